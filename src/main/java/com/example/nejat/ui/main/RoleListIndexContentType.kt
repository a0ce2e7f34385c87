package com.example.nejat.ui.main

/**
 * Maps a row index to the caller's content type for that item. The index must be within items.
 */
class RoleListIndexContentType<T>(
    private val contentType: (T) -> Any?, // Captured for the indexed content type lambda.
    private val items: List<T> // Captured for the indexed content type lambda.
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
