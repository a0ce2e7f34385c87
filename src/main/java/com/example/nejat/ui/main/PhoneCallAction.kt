/*
 * Zero-argument callback that, when invoked, asks HardwareController to start a phone call to the
 * captured unit's phone number.
 */
package com.example.nejat.ui.main

import android.content.Context

import com.example.nejat.data.TacticalUnit
import com.example.nejat.system.HardwareController

internal class PhoneCallAction(
    private val context: Context,
    private val unit: TacticalUnit
) : Function0<Unit> {
    override fun invoke() {
        HardwareController.initiatePhoneCall(context, unit.phoneNumber)
    }
}
