/*
 * Sends the encrypted packet and its payload through DefaultDataRepository.syncPacketWithServer,
 * then shows a short toast with the result. Both messages name config.serverBaseUrl. The failure
 * message says the packet was recorded but the server has not answered yet.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalPacketPayload
import com.example.nejat.data.UserProfileConfig

suspend fun sendPacketToServer(
    encrypted: String,
    payload: TacticalPacketPayload,
    context: Context,
    config: UserProfileConfig,
) {
    val result = DefaultDataRepository.syncPacketWithServer(encrypted, payload)
    val msg =
        result.fold(
            onSuccess = { "ارسال به سرور ${config.serverBaseUrl} موفق بود" },
            onFailure = {
                "بسته ثبت شد (سرور ${config.serverBaseUrl} هنوز پاسخ نداد)"
            },
        )
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
