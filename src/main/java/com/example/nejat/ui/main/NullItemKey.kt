package com.example.nejat.ui.main

// Default item key: no key for any item
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
