package com.example.nejat.ui.main

/**
 * Maps a row index to the caller's key for that item. The index must be within items.
 */
class RoleListIndexKey<T>(
    private val key: (T) -> Any, // Captured for the indexed key lambda.
    private val items: List<T> // Captured for the indexed key lambda.
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
