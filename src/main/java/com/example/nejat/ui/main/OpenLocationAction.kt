/*
 * Callback that passes the captured unit's latitude, longitude and call sign to
 * HardwareController.openLocationInExternalMap when invoked.
 */
package com.example.nejat.ui.main

import android.content.Context
import com.example.nejat.data.TacticalUnit
import com.example.nejat.system.HardwareController

internal class OpenLocationAction(
    private val context: Context,
    private val unit: TacticalUnit
) : () -> Unit {
    override fun invoke() {
        HardwareController.openLocationInExternalMap(
            context,
            unit.latitude,
            unit.longitude,
            unit.callSign
        )
    }
}
