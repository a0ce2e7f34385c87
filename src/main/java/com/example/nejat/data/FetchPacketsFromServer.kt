/*
 * Pulls encrypted packets from the server, decrypts each one with the profile's tactical key, and
 * merges new ones into the repository companion's shared state. Each accepted packet sets
 * `_incomingAlert`, is spoken through `TtsPlayer`, and is prepended to `_logs`. `persistAll` runs
 * once at the end, and only if at least one packet was added. A network or response-parse failure
 * makes the whole call a failed `Result`, while a failure on a single packet only skips that
 * packet.
 */
package com.example.nejat.data

import com.example.nejat.security.CryptoEngine
import com.example.nejat.system.TtsPlayer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs on the IO dispatcher and returns the number of packets added to the log.
 */
suspend fun DefaultDataRepository.Companion.fetchPacketsFromServer(): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        val baseUrl = _profile.value.serverBaseUrl
        val serverKey = _profile.value.serverApiKey
        val tacticalKey = _profile.value.tacticalCryptoKey

        val url = URL("$baseUrl/api/v1/packets")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.setRequestProperty("X-Nejat-Server-Key", serverKey)

        // Reading `inputStream` sends the request and throws for HTTP error statuses, so the outer
        // `runCatching` turns a bad response into a failed result.
        val responseText = conn.inputStream.bufferedReader().use { it.readText() }
        val array = json.parseToJsonElement(responseText).jsonArray

        var newCount = 0
        // This set is built once before the loop from the log as it stands, and later entries are
        // not added to it.
        val existingIds = _logs.value.map { it.id }.toSet()

        for (element in array) {
            val obj = element.jsonObject
            val packetId = obj[""]?.jsonPrimitive?.content ?: ""
            val encryptedPayload = obj["encrypted"]?.jsonPrimitive?.content ?: ""
            val senderPhone = obj["senderPhone"]?.jsonPrimitive?.content ?: ""

            // A packet is skipped if it has no id, has no payload, or its id is already logged.
            if (packetId.isBlank() || encryptedPayload.isBlank() || existingIds.contains(packetId)) continue

            // Try decrypting
            val decryptedRes = CryptoEngine.decryptPacket(encryptedPayload, tacticalKey)
            // A packet that cannot be decrypted is dropped without affecting the others.
            if (decryptedRes.isFailure) continue
            val decryptedJson = decryptedRes.getOrThrow()

            // A packet that fails to decode or process is skipped without aborting the sync
            runCatching {
                val payload = json.decodeFromString<TacticalPacketPayload>(decryptedJson)

                val isCrit = payload.type == "" || payload.statusCode == ""
                val text = payload.message ?: if (payload.type == "") "درخواست فوری کمک و امداد" else "بروزرسانی موقعیت"
                // When the call sign is blank, the sender's phone number is used as the display
                // name.
                val senderName = payload.senderCallSign.takeIf { it.isNotBlank() } ?: senderPhone
                val inc = IncomingMessageAlert(packetId, senderName, senderPhone, text, isCrit)

                // Each packet overwrites the alert, so after the loop it holds the last packet
                // processed.
                _incomingAlert.value = inc

                val ttsPrefix = if (isCrit) "هشدار اضطراری اس\u200cاو\u200cاس از ${inc.senderCallSign}: " else "پیام جدید از ${inc.senderCallSign}: "
                TtsPlayer.speak("$ttsPrefix$text")

                val entry = EncryptedLogEntry(
                    id = packetId,
                    timestamp = currentTimeStr(),
                    direction = "",
                    transport = "HTTPS-SERVER",
                    rawEncrypted = encryptedPayload,
                    decryptedSummary = "[${payload.senderCallSign}] (${payload.type}): $text",
                    verified = true,
                    triagePriority = if (isCrit) 100 else 70
                )

                // New entries go at the head of the list, so the newest packet comes first.
                _logs.update { listOf(entry) + it }
                newCount++
            }
        }

        if (newCount > 0) {
            persistAll()
        }
        newCount
    }
}
