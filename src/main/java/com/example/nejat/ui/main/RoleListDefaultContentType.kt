/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.example.nejat.ui.main

object RoleListDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
