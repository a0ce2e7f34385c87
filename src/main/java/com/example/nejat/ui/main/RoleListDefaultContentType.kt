package com.example.nejat.ui.main

/**
 * Content-type lambda that returns null for every row, so all rows share one type.
 */
object RoleListDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
