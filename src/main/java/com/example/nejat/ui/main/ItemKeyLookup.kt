/*
 * Wraps a per-item key function as a lookup by position in items.
 */
package com.example.nejat.ui.main

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
