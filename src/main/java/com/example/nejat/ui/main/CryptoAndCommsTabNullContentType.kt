/*
 * Content-type lambda that returns null for every item it receives.
 */
package com.example.nejat.ui.main

object CryptoAndCommsTabNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
