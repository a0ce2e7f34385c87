/*
 * Posts one TacticalUnit, serialized with the shared json instance, to the server's units endpoint
 * on the IO dispatcher, sending the key from _profile as a header. Connect and read each time out
 * after 6 seconds, and any exception becomes a failed Result; otherwise the response body is
 * returned.
 */
package com.example.nejat.data

import java.io.OutputStreamWriter
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

internal suspend fun DefaultDataRepository.Companion.syncUnitWithServer(unit: TacticalUnit): Result<String> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val baseUrl = _profile.value.serverBaseUrl
                val syncKey = _profile.value.serverApiKey
                val url = URL("$baseUrl/api/v1/units")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 6000
                    readTimeout = 6000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("X-Nejat-Server-Key", syncKey)
                }
                val body = json.encodeToString(unit)
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = connection.responseCode
                // A status outside 200..299, such as 401, throws "HTTP 401", which runCatching
                // turns into a failure.
                if (code !in 200..299) error("HTTP $code")
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            }
        }
    }
