/*
 * Initializes the TTS player, then polls forever: every eight seconds it fetches packets and then
 * units from the server. Any failure is swallowed, and a failure in the packet fetch skips units
 * for that round.
 */
package com.example.nejat.ui.main

import android.content.Context
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.system.TtsPlayer
import kotlinx.coroutines.delay

/** حلقه‌ی تکرار: هر ۸ ثانیه بسته‌ها و واحدها از سرور دریافت می‌شوند */
internal suspend fun pollServerData(context: Context) {
    TtsPlayer.init(context)
    while (true) {
        delay(8000L) // هر ۸ ثانیه یک بار
        try {
            DefaultDataRepository.fetchPacketsFromServer()
            DefaultDataRepository.fetchUnitsFromServer()
        } catch (_: Throwable) {
            // نادیده گرفتن خطاها
        }
    }
}
