/*
 * Adapts a per-item content-type function into an index-based lookup over one fixed item list.
 */
package com.example.nejat.ui.main

private class ContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
