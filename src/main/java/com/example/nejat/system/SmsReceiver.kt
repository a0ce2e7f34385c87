package com.example.nejat.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.example.nejat.data.DefaultDataRepository

/** Hands each received SMS, its parts joined, to the repository for decryption. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        DefaultDataRepository.initStorage(context)
        TtsPlayer.init(context)
        messages.filterNotNull().groupBy { it.displayOriginatingAddress }.forEach { (sender, parts) ->
            DefaultDataRepository.onIncomingSmsPacket(sender, parts.joinToString("") { it.displayMessageBody })
        }
    }
}
