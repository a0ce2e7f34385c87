package com.example.nejat.system

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.widget.Toast

/** SMS, map and dialer hand-offs to the device. */
object HardwareController {

    /** Sends through SmsManager when SEND_SMS is granted, else opens the SMS app with the text. */
    fun sendRealOrSimulatedSms(ctx: Context, phone: String, text: String) {
        if (ctx.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            val sms = ctx.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            // calculateLength gives the message count and the code unit size: 1 for GSM 7-bit, 2 for UCS-2.
            val (count, _, _, unitSize) = SmsMessage.calculateLength(text, false).toList()
            if (count > 1) {
                val parts = ArrayList(text.chunked(if (unitSize == 1) 153 else 67))
                sms.sendMultipartTextMessage(phone, null, parts, null, null)
            } else {
                sms.sendTextMessage(phone, null, text, null, null)
            }
        } else {
            start(ctx, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text))
        }
    }

    fun openLocationInExternalMap(ctx: Context, lat: Double, lng: Double, label: String) {
        start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")))
    }

    fun initiatePhoneCall(ctx: Context, phone: String) {
        start(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    private fun start(ctx: Context, intent: Intent) {
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "برنامه‌ای برای این کار روی دستگاه نیست", Toast.LENGTH_SHORT).show()
        }
    }
}
