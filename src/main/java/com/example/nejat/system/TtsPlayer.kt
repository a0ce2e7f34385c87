package com.example.nejat.system

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Reads incoming alerts aloud through Android's TextToSpeech. */
object TtsPlayer {
    private var tts: TextToSpeech? = null

    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale("fa", "IR")
        }
    }

    fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "nejat-${System.nanoTime()}")
    }
}
