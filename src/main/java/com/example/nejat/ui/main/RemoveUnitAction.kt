/*
 * Callback that removes the captured unit from DefaultDataRepository, then shows a short toast
 * naming its call sign.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalUnit

internal class RemoveUnitAction(
    private val unit: TacticalUnit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Removal goes by unitId alone, so the other fields of the captured unit play no part in
        // it.
        DefaultDataRepository.removeUnit(unit.unitId)
        Toast.makeText(
            context,
            "نیروی ${unit.callSign} حذف شد",
            Toast.LENGTH_SHORT
        ).show()
    }
}
