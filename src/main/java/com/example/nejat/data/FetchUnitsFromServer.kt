/*
 * Downloads the unit list from the server, replaces the repository's `_units` with it, and
 * persists the result. A commander's trimmed phone number is sent both as a URL-encoded query
 * parameter and as a header. Any network or decoding failure is returned as a failed `Result` and
 * leaves `_units` unchanged.
 */
package com.example.nejat.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DefaultDataRepository.Companion.fetchUnitsFromServer(): Result<List<TacticalUnit>> = withContext(Dispatchers.IO) {
    runCatching {
        val baseUrl = _profile.value.serverBaseUrl
        val serverKey = _profile.value.serverApiKey

        // If commander, append phoneNumber query param
        val queryStr = if (_profile.value.role == TacticalRole.COMMANDER && _profile.value.phoneNumber.isNotBlank()) {
            "?commanderPhone=${URLEncoder.encode(_profile.value.phoneNumber.trim(), "UTF-8")}"
        } else {
            ""
        }

        val url = URL("$baseUrl/api/v1/units$queryStr")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.setRequestProperty("X-Nejat-Server-Key", serverKey)
        if (_profile.value.role == TacticalRole.COMMANDER) {
            conn.setRequestProperty("X-Commander-Phone", _profile.value.phoneNumber.trim())
        }

        val responseText = conn.inputStream.bufferedReader().use { it.readText() }
        // If decoding fails, it throws before `_units` is touched.
        val loadedUnits = json.decodeFromString<List<TacticalUnit>>(responseText)

        // The server list replaces the local units outright rather than being merged with them.
        _units.value = loadedUnits
        persistAll()
        loadedUnits
    }
}
