/*
 * Wraps a per-item content-type function as an index-based one, so callers pass a position rather
 * than an item.
 */
package com.example.nejat.ui.main

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items makes List.get throw IndexOutOfBoundsException.
        return contentType.invoke(items[index])
    }
}
