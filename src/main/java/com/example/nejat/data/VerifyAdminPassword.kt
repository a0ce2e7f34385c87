/*
 * Asks the server whether an admin password is accepted by posting it as JSON to the admin auth
 * endpoint, with 5-second connect and read timeouts.
 */
package com.example.nejat.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun DefaultDataRepository.Companion.verifyAdminPassword(password: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            // Exceptions such as timeouts are mapped to false by the trailing recoverCatching, so
            // the Result is always a success.
            runCatching {
                val baseUrl = _profile.value.serverBaseUrl
                val url = URL("$baseUrl/api/v1/admin/auth")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // JsonPrimitive escapes quotes and backslashes in the password when it is
                // interpolated.
                val body = """{"password":${JsonPrimitive(password)}}"""
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
                // Only status 200 counts as accepted; 403 and every other status give false.
                when (connection.responseCode) {
                    200 -> true
                    403 -> false
                    else -> false
                }
            }.recoverCatching { false }
        }
    }
