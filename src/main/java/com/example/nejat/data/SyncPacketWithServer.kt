/*
 * Uploads a tactical packet to the configured server on the IO dispatcher, reading the base URL
 * and key from the shared _profile state at call time. When the payload has a position, it first
 * builds a TacticalUnit and passes it to syncUnitWithServer, then posts the packet JSON to the
 * packet endpoint. Network errors and non-2xx statuses come back as a failed Result, and a 2xx
 * response returns the body text.
 */
package com.example.nejat.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun DefaultDataRepository.Companion.syncPacketWithServer(payload: TacticalPacketPayload, encryptedPacket: String): Result<String> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val baseUrl = _profile.value.serverBaseUrl
                val syncKey = _profile.value.serverApiKey
                val lat = payload.latitude
                val lng = payload.longitude
                // Units with a known position are also pushed to the unit list; failures there are ignored
                if (lat != null && lng != null && lat != 0.0) {
                    // The unit ID is the last four characters of the sender phone, so
                    // "09121234567" gives "4567"; a blank phone falls back to "101".
                    val unitId = payload.senderPhone.takeLast(4).ifBlank { "101" }
                    // A missing battery defaults to 100 and a missing status code to an empty
                    // string, and the unit is marked as data-connected over HTTP.
                    val unit = TacticalUnit(
                        unitId = unitId,
                        callSign = payload.senderCallSign,
                        roleName = _profile.value.role.titleFa,
                        latitude = lat,
                        longitude = lng,
                        batteryLevel = payload.battery ?: 100,
                        networkType = "HTTP-DATA",
                        isDataConnected = true,
                        statusCode = payload.statusCode.orEmpty(),
                        lastSeenEpochSec = payload.timestamp,
                        phoneNumber = payload.senderPhone,
                    )
                    runCatching { syncUnitWithServer(unit) }
                }
                val url = URL("$baseUrl/api/v1/packet")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 6000
                    readTimeout = 6000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("X-Nejat-Server-Key", syncKey)
                }
                // Interpolating JsonPrimitive writes each string as a quoted, escaped JSON
                // literal, so the body stays valid JSON for any phone, type or ciphertext.
                val body = """{"senderId":${JsonPrimitive(payload.senderId)},"senderPhone":${JsonPrimitive(payload.senderPhone)},"type":${JsonPrimitive(payload.type)},"encrypted":${JsonPrimitive(encryptedPacket)}}"""
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = connection.responseCode
                // error throws IllegalStateException, which runCatching turns into a failed Result
                // with a message such as "HTTP 500".
                if (code !in 200..299) error("HTTP $code")
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            }
        }
    }
