package com.example.nejat.ui.main

// Default item key: no key for any item
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
