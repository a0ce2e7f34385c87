/*
 * Zero-argument callback that passes the captured unit's unitId to the onSelect handler when
 * invoked.
 */
package com.example.nejat.ui.main

import com.example.nejat.data.TacticalUnit

internal class UnitSelectAction(
    private val onSelect: (String) -> Unit,
    private val unit: TacticalUnit
) : Function0<Unit> {
    override fun invoke() {
        onSelect(unit.unitId)
    }
}
