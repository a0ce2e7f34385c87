/*
 * Callback that builds a COMMAND packet asking the captured unit to report its position right
 * away, records it as outgoing in DefaultDataRepository under the SMS-FALLBACK tag, sends the
 * string returned by that call to the unit's phone number by SMS, then confirms with a toast.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalPacketPayload
import com.example.nejat.data.TacticalUnit
import com.example.nejat.data.UserProfileConfig
import com.example.nejat.system.HardwareController

internal class SmsFallbackPingAction(
    private val profile: UserProfileConfig,
    private val unit: TacticalUnit,
    private val context: Context
) : () -> Unit {
    /**
     * A blank profile phone number becomes "CMD" in the second field. The timestamp is in whole
     * seconds: integer division truncates, so 12,345 ms gives 12.
     */
    override fun invoke() {
        // Position ping request, sent to the unit over SMS
        val commandPacket = TacticalPacketPayload(
            "COMMAND",
            profile.phoneNumber.ifBlank { "CMD" },
            profile.callSign,
            profile.phoneNumber,
            (System.currentTimeMillis() / 1000),
            message = "درخواست استعلام موقعیت فوری (Ping) برای ${unit.callSign}"
        )
        // Recording must come first, because its return value is the text that goes out by SMS.
        val encrypted = DefaultDataRepository.recordOutgoingPacket(commandPacket, "SMS-FALLBACK")
        HardwareController.sendRealOrSimulatedSms(
            context,
            unit.phoneNumber,
            encrypted
        )
        // The toast shows once sendRealOrSimulatedSms returns.
        Toast.makeText(
            context,
            "پیامک رمزنگاری‌شده به ${unit.callSign} (${unit.phoneNumber}) ارسال شد",
            Toast.LENGTH_SHORT
        ).show()
    }
}
