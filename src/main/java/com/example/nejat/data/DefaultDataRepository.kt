/*
 * Keeps the app's shared state (user profile, unit roster, message log and latest update manifest)
 * in companion-object StateFlows that screens can observe, and mirrors all four as JSON in one
 * SharedPreferences file. initStorage must run first: it stores the application context and
 * reloads saved state once, and until then persistAll does nothing. Every local change updates a
 * flow and then calls persistAll, which rewrites all four keys together. Network calls run on
 * Dispatchers.IO against the profile's server base URL and return Result values. Incoming SMS and
 * polled packets are decrypted with the profile's key, turned into log entries, and may upsert
 * units or raise an alert.
 */
package com.example.nejat.data

import android.content.Context
import com.example.nejat.ai.TacticalAiEngine
import com.example.nejat.security.CryptoEngine
import com.example.nejat.system.TtsPlayer
import com.example.nejat.update.UpdateEngine
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Instances hold no state of their own; everything lives in the companion object, so every
 * instance and caller shares one profile, roster and log.
 */
class DefaultDataRepository : DataRepository {

    /**
     * The flow is cold, so emitCoreName runs again with this collector each time the flow is
     * collected.
     */
    override fun getData(): Flow<List<String>> = flow {
        emitCoreName(this)
    }

    companion object {
        /**
         * initStorage reads only these names, so renaming the file or any key below leaves data
         * saved under the old names unread.
         */
        private const val PREFS_NAME = "nejat_tactical_prefs_v2"
        private const val KEY_PROFILE = "user_profile_json"
        private const val KEY_UNITS = "enrolled_units_json"
        private const val KEY_LOGS = "encrypted_logs_json"
        private const val KEY_MANIFEST = "latest_manifest_json"

        /**
         * Null until initStorage runs; it is both the run-once guard for loading and the switch
         * that lets persistAll write.
         */
        private var appContext: Context? = null
        /**
         * ignoreUnknownKeys lets saved or server JSON with extra fields still decode;
         * encodeDefaults writes default-valued fields too, so stored JSON carries every field.
         */
        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * Each mutable flow is paired with a read-only public view; code in this module writes
         * through value or update, and observers collect the StateFlow.
         */
        internal val _profile = MutableStateFlow(UserProfileConfig())
        val profile: StateFlow<UserProfileConfig> = _profile.asStateFlow()

        internal val _units = MutableStateFlow<List<TacticalUnit>>(emptyList())
        val units: StateFlow<List<TacticalUnit>> = _units.asStateFlow()

        internal val _logs = MutableStateFlow<List<EncryptedLogEntry>>(emptyList())
        val logs: StateFlow<List<EncryptedLogEntry>> = _logs.asStateFlow()

        /**
         * Built-in manifest that stays in use until a saved one is loaded, one arrives by SMS, or
         * updateManifest replaces it.
         */
        private val _latestUpdateManifest = MutableStateFlow(
            VersionManifest(
                versionCode = 9,
                versionName = "1.1.6",
                apkUrl = "https://server.example/releases/app-latest.apk",
                sha256Checksum = "6d425dca868aab4f84ae839be9f0065e474ac092eeb2b6c2532e7fd8ced5165c",
                isMandatory = false,
                minApiLevel = 29,
                releaseNotes = "پشتیبانی از چند فرمانده با اطلاعات و نیروهای مجزا، نقشه خارجی، استتار کلیدهای رمز و بازطراحی مینیمال تب امنیت"
            )
        )
        val latestUpdateManifest: StateFlow<VersionManifest> = _latestUpdateManifest.asStateFlow()

        /**
         * Holds at most one pending alert, so a new SMS replaces any alert that has not yet been
         * dismissed.
         */
        internal val _incomingAlert = MutableStateFlow<IncomingMessageAlert?>(null)
        val incomingAlert: StateFlow<IncomingMessageAlert?> = _incomingAlert.asStateFlow()

        /**
         * Observers read null as no alert to show.
         */
        fun dismissIncomingAlert() {
            _incomingAlert.value = null
        }

        fun initStorage(context: Context) {
            // Only the first call loads; later calls are ignored, even with another context. The
            // application context is kept rather than the caller's, so a short-lived context is
            // not retained.
            if (appContext == null) {
                appContext = context.applicationContext
                val prefs = appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                
                // Load Profile
                prefs.getString(KEY_PROFILE, null)?.let { jsonStr ->
                    runCatching {
                        // Each key decodes in its own runCatching, so corrupt JSON under one key
                        // leaves that flow at its default without stopping the others from
                        // loading.
                        val loadedProfile = json.decodeFromString<UserProfileConfig>(jsonStr)
                        // Profiles saved with one specific legacy host, or with the plain-http
                        // form of the default host, are rewritten to the https default; every
                        // other URL is kept as it is.
                        val migratedUrl = if (loadedProfile.serverBaseUrl.contains("203.0.113.10") || loadedProfile.serverBaseUrl.startsWith("http://server.example")) {
                            "https://server.example"
                        } else {
                            loadedProfile.serverBaseUrl
                        }
                        // The migrated URL lives only in memory until the next persistAll writes
                        // it back.
                        _profile.value = loadedProfile.copy(serverBaseUrl = migratedUrl)
                    }
                }

                // Load Units
                prefs.getString(KEY_UNITS, null)?.let { jsonStr ->
                    runCatching {
                        _units.value = json.decodeFromString<List<TacticalUnit>>(jsonStr)
                    }
                }

                // Load Logs
                prefs.getString(KEY_LOGS, null)?.let { jsonStr ->
                    runCatching {
                        _logs.value = json.decodeFromString<List<EncryptedLogEntry>>(jsonStr)
                    }
                }

                // Load Manifest
                prefs.getString(KEY_MANIFEST, null)?.let { jsonStr ->
                    runCatching {
                        // A saved manifest replaces the built-in one unconditionally, whatever its
                        // version numbers.
                        _latestUpdateManifest.value = json.decodeFromString<VersionManifest>(jsonStr)
                    }
                }
            }
        }

        internal fun persistAll() {
            // Before initStorage this returns silently, so any change made earlier exists only in
            // memory and is lost on restart.
            val ctx = appContext ?: return
            // All four keys go through one editor, and apply() returns before the disk write
            // finishes. Every writer keeps the log newest-first, so take(100) keeps the 100 most
            // recent entries; in memory the list can grow past 100 until fetchPacketsFromServer
            // trims it.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PROFILE, json.encodeToString(_profile.value))
                .putString(KEY_UNITS, json.encodeToString(_units.value))
                .putString(KEY_LOGS, json.encodeToString(_logs.value.take(100))) // Store latest 100 logs offline
                .putString(KEY_MANIFEST, json.encodeToString(_latestUpdateManifest.value))
                .apply()
        }

        /**
         * A new SimpleDateFormat is built on each call, so this non-thread-safe class is never
         * shared between the IO threads that call it. The result has time of day only and no date.
         */
        internal fun currentTimeStr(): String {
            return SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        }

        /** A key of its own for a profile whose key field was left blank. */
        internal fun randomTacticalKey(): String = UUID.randomUUID().toString().uppercase()

        /** One past the highest numbered "U-" id in the roster, so a removal never frees an id that is still in use. */
        private fun nextUnitId(): String =
            "U-${(_units.value.mapNotNull { it.unitId.removePrefix("U-").toIntOrNull() }.maxOrNull() ?: 100) + 1}"

        // Save Commander/Agent Info
        fun saveUserProfile(newProfile: UserProfileConfig) {
            // A blank key gets a fresh random one instead of being saved empty; a typed key of "
            // ab12 " is stored as "AB12".
            val cleanKey = newProfile.tacticalCryptoKey.trim().uppercase().ifEmpty { randomTacticalKey() }
            // Trailing slashes are stripped so that later calls can append "/api/..." without a
            // doubled slash; a base ending in "//" loses both.
            val cleanUrl = newProfile.serverBaseUrl.trim().trimEnd('/').ifEmpty { "https://server.example" }
            // The current profile is ignored: every field comes from newProfile, except the
            // cleaned URL and key.
            _profile.update { newProfile.copy(serverBaseUrl = cleanUrl, tacticalCryptoKey = cleanKey) }
            persistAll()
        }

        fun resetRoleSelection() {
            // Only the initialized flag is cleared; role, phone, key and server stay saved for the
            // next setup.
            _profile.update { it.copy(isInitialized = false) }
            persistAll()
        }

        fun updateCommanderKey(newKey: String) {
            val cleanKey = newKey.trim().uppercase()
            // Blank input is ignored here, unlike saveUserProfile, which would generate a random
            // key instead.
            if (cleanKey.isNotEmpty()) {
                _profile.update { it.copy(tacticalCryptoKey = cleanKey) }
                persistAll()
            }
        }

        // Add or update unit locally/from server sync
        fun addOrUpdateUnit(callSign: String, phoneNumber: String, role: TacticalRole = TacticalRole.AGENT): TacticalUnit {
            val cleanPhone = phoneNumber.trim()
            // The phone number is the identity: a match updates that unit, otherwise a new one is
            // created. The input is trimmed but stored phones are compared exactly as stored.
            val existing = _units.value.find { it.phoneNumber == cleanPhone }
            val currentProfile = _profile.value
            // Only a commander profile stamps its own phone on units; any other role passes an
            // empty string.
            val commanderPhone = if (currentProfile.role == TacticalRole.COMMANDER) {
                currentProfile.phoneNumber.trim()
            } else {
                ""
            }
            
            val unit = if (existing != null) {
                // An existing unit keeps its id, position, battery and status. Its commander phone
                // changes only if it was blank, so a unit already tied to one commander keeps that
                // link.
                existing.copy(
                    callSign = callSign.trim(), 
                    roleName = role.titleFa,
                    commanderPhone = existing.commanderPhone.ifBlank { commanderPhone }
                )
            } else {
                // New units start at 0,0 with full battery and normal status until a real report
                // arrives. The id comes from nextUnitId: roster ids U-101 and U-105 give U-106,
                // and an empty roster gives U-101.
                TacticalUnit(
                    unitId = nextUnitId(),
                    callSign = callSign.trim(),
                    roleName = role.titleFa,
                    latitude = 0.0,
                    longitude = 0.0,
                    batteryLevel = 100,
                    networkType = "ثبت شده (در انتظار سیگنال)",
                    isDataConnected = false,
                    statusCode = OperationalStatus.NORMAL.code,
                    lastSeenEpochSec = System.currentTimeMillis() / 1000,
                    phoneNumber = cleanPhone,
                    commanderPhone = commanderPhone
                )
            }
            // Dropping every entry with this phone before appending keeps phones unique and moves
            // the unit to the end of the list.
            _units.update { current -> current.filter { it.phoneNumber != cleanPhone } + unit }
            persistAll()
            return unit
        }

        // Remove Unit
        fun removeUnit(unitId: String) {
            // An unknown id leaves the roster unchanged, but storage is still rewritten.
            _units.update { current -> current.filter { it.unitId != unitId } }
            persistAll()
        }

        // Clear all logs
        fun clearAllLogs() {
            // persistAll then writes the empty list, so the stored log is cleared as well.
            _logs.update { emptyList() }
            persistAll()
        }

        // Record an outbound outgoing packet
        fun recordOutgoingPacket(payload: TacticalPacketPayload, transport: String): String {
            // Encrypts with whatever key the profile holds at this moment; only a receiver holding
            // the same key can decrypt it.
            val key = _profile.value.tacticalCryptoKey
            val payloadJson = json.encodeToString(payload)
            val encryptedStr = CryptoEngine.encryptPacket(payloadJson, key)

            // Run AI analysis over the payload
            val status = OperationalStatus.entries.find { it.code == payload.statusCode } ?: OperationalStatus.NORMAL
            // An unknown status code falls back to NORMAL. The sender is looked up by id and is
            // null when it is not in the roster; that null goes to the AI engine as it is.
            val senderUnit = _units.value.find { it.unitId == payload.senderId }
            // A missing message is passed as empty text.
            val aiJudgment = TacticalAiEngine.evaluateUnitAndMessage(senderUnit, payload.message ?: "", status)

            // The entry keeps both the ciphertext and a readable summary, and the AI urgency score
            // becomes its triage priority.
            val logEntry = EncryptedLogEntry(
                id = UUID.randomUUID().toString(),
                timestamp = currentTimeStr(),
                direction = "OUT",
                transport = transport,
                rawEncrypted = encryptedStr,
                decryptedSummary = "[${payload.senderCallSign}] (${payload.type}): ${payload.message ?: "ارسال موقعیت GPS"}",
                verified = true,
                triagePriority = aiJudgment.urgencyScore
            )
            // New entries go to the front, which keeps the log newest-first.
            _logs.update { listOf(logEntry) + it }
            persistAll()
            // Returns the ciphertext for the caller to send over its own transport; this method
            // only encrypts and logs.
            return encryptedStr
        }

        // Call backend sync endpoint for a single unit
        suspend fun syncUnitWithServer(unit: TacticalUnit): Result<String> = withContext(Dispatchers.IO) {
            // The base is read from the profile on every call, so a server change takes effect on
            // the next request.
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/sync")
            // openConnection does no network work. The connection is made when the output stream
            // is first used inside runCatching, so connect errors come back as a failed Result.
            // Both timeouts are 5 seconds.
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                // The unit is serialized whole with the shared Json settings.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(json.encodeToString(unit))
                }
                // Any non-2xx code becomes a failure that carries only the code; unlike the other
                // calls, this one does not read the error body.
                if (conn.responseCode !in 200..299) {
                    // return@withContext leaves straight from inside the inline runCatching
                    // lambda, so getOrElse never sees this value.
                    return@withContext Result.failure(Exception("خطای پاسخ سرور: ${conn.responseCode}"))
                }
                val resp = conn.inputStream.bufferedReader().use { reader -> reader.readText() }
                return@withContext Result.success(resp)
            }.getOrElse { err ->
                return@withContext Result.failure(err)
            }
        }

        /**
         * Posts a ciphertext the caller has already made, to the same sync endpoint that
         * syncUnitWithServer uses. The sender's id, call sign, phone and commander phone go
         * alongside it as separate fields.
         */
        suspend fun syncPacketWithServer(encryptedPacket: String, payload: TacticalPacketPayload): Result<String> = withContext(Dispatchers.IO) {
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/sync")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                // The map serializes as a flat JSON object with these five keys.
                val reqMap = mapOf(
                    "payload" to encryptedPacket,
                    "unitId" to payload.senderId,
                    "callSign" to payload.senderCallSign,
                    "phoneNumber" to payload.senderPhone,
                    "commanderPhone" to payload.commanderPhone
                )
                OutputStreamWriter(conn.outputStream).use { it.write(json.encodeToString(reqMap)) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    // Reading the error body is best effort: a missing or unreadable stream
                    // becomes fixed text, so the HTTP code is still reported.
                    val errBody = try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error" } catch (_: Exception) { "Unknown error" }
                    return@withContext Result.failure(Exception("سرور وب HTTP $code است: $errBody"))
                }
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                Result.success(resp)
            }.getOrElse { err ->
                Result.failure(err)
            }
        }

        // Call backend fetch endpoint to poll active units
        suspend fun fetchUnitsFromServer(): Result<List<TacticalUnit>> = withContext(Dispatchers.IO) {
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            // The device's own phone is URL-encoded, so a leading "+" reaches the server as %2B
            // instead of being read as a space.
            val url = URL("$cleanBase/api/sync?phone=${URLEncoder.encode(_profile.value.phoneNumber, "UTF-8")}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                // HttpURLConnection throws from inputStream on an error status, so that case also
                // ends up as a failed Result.
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                val fetchedUnits = json.decodeFromString<List<TacticalUnit>>(respStr)
                // Update local state cache with real network nodes!
                _units.update {
                    // The server list replaces the local roster wholesale, dropping units known
                    // only locally. Duplicates collapse by trimmed phone, or by unit id when the
                    // phone is blank, and the first one is kept: rows with phones " 555 " and
                    // "555" become one.
                    fetchedUnits.distinctBy { it.phoneNumber.trim().ifEmpty { it.unitId } }
                }
                persistAll()
                // Returns the fetched list from before deduplication, so its size can differ from
                // the stored roster.
                Result.success(fetchedUnits)
            }.getOrElse { err ->
                Result.failure(err)
            }
        }

        // Backend commander login check API
        suspend fun authenticateCommander(phone: String, pass: String, callSign: String, cryptoKey: String): Result<UserProfileConfig> = withContext(Dispatchers.IO) {
            // The server URL comes from the current profile, so it must already be set before
            // login.
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/auth/commander")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                val authObj = mapOf("phone" to phone, "password" to pass, "unitName" to callSign, "cryptoKey" to cryptoKey)
                conn.outputStream.bufferedWriter().use { it.write(json.encodeToString(authObj)) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    val errBody = try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error" } catch (_: Exception) { "Unknown error" }
                    return@withContext Result.failure(Exception("ورود ناموفق. سرور وب پاسخ HTTP $code داد: $errBody"))
                }
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                // A 2xx body that contains an "error" key anywhere is treated as a rejected login,
                // before any decoding.
                if (respStr.contains("\"error\"")) {
                    return@withContext Result.failure(Exception("رمز عبور ادمین فرمانده اشتباه یا شماره موبایل ناموجود است."))
                }
                val profile = json.decodeFromString<UserProfileConfig>(respStr)
                // The lambda ignores the old profile: the decoded server profile replaces it, with
                // the current base URL kept.
                _profile.update { 
                    // The unit id comes from the phone's last four digits: a phone ending 1234
                    // gives CMD-1234, and a three-digit phone 123 gives CMD-123.
                    val unitId = if (profile.phoneNumber.length >= 4) "CMD-${profile.phoneNumber.takeLast(4)}" else "CMD-${profile.phoneNumber}"
                    profile.copy(unitId = unitId, isInitialized = true, serverBaseUrl = cleanBase) 
                }
                persistAll()
                // Returns the stored profile, which has the derived id and the initialized flag,
                // rather than the raw server reply.
                Result.success(_profile.value)
            }.getOrElse { err ->
                Result.failure(err)
            }
        }

        /**
         * Tells a wrong password apart from a failure. A 401 gives success(false); other non-2xx
         * codes and network errors give failure; any 2xx gives success(true) without reading the
         * body.
         */
        suspend fun verifyAdminPassword(password: String): Result<Boolean> = withContext(Dispatchers.IO) {
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/admin/auth")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                val authObj = mapOf("password" to password)
                conn.outputStream.bufferedWriter().use { it.write(json.encodeToString(authObj)) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    if (code == 401) return@withContext Result.success(false)
                    val errBody = try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Error" } catch (_: Exception) { "Error" }
                    return@withContext Result.failure(Exception("خطای ارتباط با پایگاه داده: $errBody"))
                }
                Result.success(true)
            }.getOrElse { err ->
                Result.failure(err)
            }
        }

        /**
         * Only exactly 200 counts as success; any other code, including other 2xx codes, is
         * reported as a failure.
         */
        suspend fun changeAdminPassword(oldPass: String, newPass: String): Result<String> = withContext(Dispatchers.IO) {
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/admin/auth")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                val authObj = mapOf("oldPassword" to oldPass, "newPassword" to newPass)
                conn.outputStream.bufferedWriter().use { it.write(json.encodeToString(authObj)) }
                val code = conn.responseCode
                val resp = if (code == 200) conn.inputStream.bufferedReader().use { it.readText() } else ""
                if (code == 200) {
                    Result.success(resp)
                } else {
                    // The error body takes precedence. When it is absent or unreadable the message
                    // falls back to resp, which is empty for every non-200 code.
                    val errBody = try { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: resp } catch (_: Exception) { resp }
                    Result.failure(Exception("خطا در تغییر رمز: $errBody"))
                }
            }.getOrElse { err ->
                Result.failure(err)
            }
        }

        /**
         * The result counts only the new packets from other senders that were added to the log,
         * not how many rows the server returned.
         */
        suspend fun fetchPacketsFromServer(): Result<Int> = withContext(Dispatchers.IO) {
            val cleanBase = _profile.value.serverBaseUrl.trim().trimEnd('/')
            val url = URL("$cleanBase/api/packets")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
            }

            runCatching {
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                // A local serializable row type. id defaults to empty when missing, but
                // raw_payload is required, so a row without it makes the whole list fail to
                // decode.
                @Serializable
                data class PacketRow(val id: String = "", val raw_payload: String)
                val rawPackets = json.decodeFromString<List<PacketRow>>(respStr)
                
                val currentUnitId = _profile.value.unitId
                val tacticalKey = _profile.value.tacticalCryptoKey
                var newOutCount = 0

                // The server row id becomes the log id, so a packet already logged by an earlier
                // poll is skipped. The check is against the log as it stood before this poll.
                val existingIds = _logs.value.map { it.id }.toSet()

                val newLogs = rawPackets.mapNotNull { row ->
                    if (row.id in existingIds) return@mapNotNull null

                    // Decrypt packets from server
                    val decodeRes = try {
                        // A thrown exception and a failed Result both drop the row silently, so a
                        // packet under a different key never reaches the log.
                        CryptoEngine.decryptPacket(row.raw_payload, tacticalKey)
                    } catch (e: Exception) {
                        return@mapNotNull null
                    }

                    if (decodeRes.isSuccess) {
                        val plain = decodeRes.getOrThrow()
                        try {
                            // Priority is set by type: SOS 99, COMMAND_ACK 90, anything else 75.
                            val pkt = json.decodeFromString<TacticalPacketPayload>(plain)
                            // Skip packets sent by this device
                            if (pkt.senderId == currentUnitId || pkt.senderPhone == _profile.value.phoneNumber) {
                                return@mapNotNull null
                            }
                            // Counted inside the mapping, so the count matches exactly the entries
                            // produced.
                            newOutCount++
                            EncryptedLogEntry(
                                id = row.id,
                                timestamp = currentTimeStr(),
                                direction = "IN",
                                transport = "BACKEND-POLL",
                                rawEncrypted = row.raw_payload,
                                decryptedSummary = "[${pkt.senderCallSign}] (${pkt.type}): ${pkt.message ?: "بروزرسانی موقعیت GPS"}",
                                verified = true,
                                triagePriority = if (pkt.type == "SOS") 99 else if (pkt.type == "COMMAND_ACK") 90 else 75
                            )
                        } catch (e: Exception) {
                            // A packet that decrypts but is not a valid payload is dropped and not
                            // counted.
                            null
                        }
                    } else null
                }

                if (newLogs.isNotEmpty()) {
                    // New rows go in front, in server order, and the whole log is then trimmed to
                    // 100. Nothing is saved when there is nothing new.
                    _logs.update { (newLogs + it).take(100) }
                    persistAll()
                }
                Result.success(newOutCount)
            }.getOrElse { err -> Result.failure(err) }
        }

        // Receive raw SMS packet and decode locally
        fun onIncomingSmsPacket(senderPhone: String, rawBody: String) {
            // Every path below adds a log entry, whether the body is an update, a packet, or
            // unreadable.
            val key = _profile.value.tacticalCryptoKey

            // First, check whether this is an update manifest packet
            val updateParse = UpdateEngine.parseSmsUpdatePayload(rawBody, key)
            // Update packets are tried first. One that parses replaces the manifest with no
            // version check and is never treated as a message.
            if (updateParse.isSuccess) {
                val m = updateParse.getOrThrow()
                _latestUpdateManifest.update { m }
                val logEntry = EncryptedLogEntry(
                    id = UUID.randomUUID().toString(),
                    timestamp = currentTimeStr(),
                    direction = "IN",
                    transport = "SMS-UPDATE",
                    rawEncrypted = rawBody,
                    decryptedSummary = "دریافت نسخه جدید از طریق SMS: v${m.versionName} (${m.apkUrl})",
                    verified = true,
                    triagePriority = 90
                )
                _logs.update { listOf(logEntry) + it }
                persistAll()
                return
            }

            // Tactical Encryption decoding check
            val decoded = CryptoEngine.decryptPacket(rawBody, key)
            if (decoded.isSuccess) {
                val plainText = decoded.getOrThrow()
                
                // Parse JSON structure; fall back to the raw plain text on any failure
                val previewLog = runCatching {
                    // Any failure in this block (parsing, unit upsert, alert or speech) falls back
                    // to a summary of the raw plaintext; steps that finished before the failure
                    // stay in effect.
                    val topPayload = json.decodeFromString<TacticalPacketPayload>(plainText)
                    // The phone inside the packet takes precedence; the SMS sender number is used
                    // only when that field is blank.
                    val actualSenderPhone = topPayload.senderPhone.ifBlank { senderPhone }
                    val sCall = topPayload.senderCallSign
                    val msg = topPayload.message
                        ?: if (topPayload.type == "SOS") "درخواست فوری کمک و امداد" else "بروزرسانی موقعیت GPS"

                    // Find matching unit or synthesize a new one directly from Packet payload!
                    val existingUnit = _units.value.find { it.phoneNumber == actualSenderPhone || it.callSign == sCall }
                    // An unmatched sender gets the next free U- id.
                    val updatedUnitId = existingUnit?.unitId ?: nextUnitId()
                    
                    // Each reported field overrides the stored value, falling back to that value
                    // and then to a default: a packet with latitude but no battery keeps the
                    // unit's old battery. commanderPhone is not passed, so it takes the class
                    // default instead of the stored value.
                    val expandedUnit = TacticalUnit(
                        unitId = updatedUnitId,
                        callSign = sCall.ifBlank { existingUnit?.callSign ?: actualSenderPhone },
                        roleName = existingUnit?.roleName ?: TacticalRole.AGENT.titleFa,
                        latitude = topPayload.latitude ?: existingUnit?.latitude ?: 0.0,
                        longitude = topPayload.longitude ?: existingUnit?.longitude ?: 0.0,
                        batteryLevel = topPayload.battery ?: existingUnit?.batteryLevel ?: 100,
                        networkType = "SMS-CRYPTO",
                        isDataConnected = false,
                        statusCode = topPayload.statusCode ?: existingUnit?.statusCode ?: "OK",
                        lastSeenEpochSec = System.currentTimeMillis() / 1000,
                        phoneNumber = actualSenderPhone
                    )
                    // Replacing by unit id puts the rebuilt unit at the end of the roster.
                    _units.update { current -> current.filter { it.unitId != expandedUnit.unitId } + expandedUnit }

                    // Counts as an emergency if either the packet type or its status code is SOS.
                    val isEmergency = (topPayload.type == "SOS" || topPayload.statusCode == "SOS")
                    
                    // Overwrites any alert still showing.
                    _incomingAlert.value = IncomingMessageAlert(
                        id = UUID.randomUUID().toString(),
                        senderCallSign = topPayload.senderCallSign.ifBlank { actualSenderPhone },
                        senderPhone = actualSenderPhone,
                        messageText = msg,
                        isSos = isEmergency
                    )
                    
                    // The spoken text follows the alert, with a different opening for emergencies.
                    if (isEmergency) {
                        TtsPlayer.speak("هشدار اضطراری اس\u200cاو\u200cاس از ${topPayload.senderCallSign.ifBlank { actualSenderPhone }}: $msg")
                    } else {
                        TtsPlayer.speak("پیام جدید از ${topPayload.senderCallSign.ifBlank { actualSenderPhone }}: $msg")
                    }
                    "[${topPayload.senderCallSign}] (${topPayload.type}): $msg"
                }.getOrElse {
                    "پیام رمزگشایی\u200cشده از $senderPhone: $plainText"
                }

                // Every decrypted SMS gets a flat priority of 75, parsed or not and whatever its
                // type.
                val logEntry = EncryptedLogEntry(
                    id = UUID.randomUUID().toString(),
                    timestamp = currentTimeStr(),
                    direction = "IN",
                    transport = "SMS-FALLBACK",
                    rawEncrypted = rawBody,
                    decryptedSummary = previewLog,
                    verified = true,
                    triagePriority = 75
                )
                _logs.update { listOf(logEntry) + it }
                persistAll()
            } else {
                // Decryption failed: log it as a failure packet (likely a key mismatch)
                val logEntry = EncryptedLogEntry(
                    id = UUID.randomUUID().toString(),
                    timestamp = currentTimeStr(),
                    direction = "IN",
                    transport = "SMS-FALLBACK",
                    rawEncrypted = rawBody,
                    decryptedSummary = "خطای رمزگشایی از $senderPhone (عدم تطابق کلید رمز فرمانده)",
                    verified = false,
                    triagePriority = 95
                )
                // A failed decryption still logs the raw body, marked unverified with priority 95,
                // and changes neither the roster nor the alert.
                _logs.update { listOf(logEntry) + it }
                persistAll()
            }
        }

        // Replace the latest known update manifest
        fun updateManifest(manifest: VersionManifest) {
            // Replaces the manifest unconditionally and saves it, so initStorage reloads it after
            // a restart.
            _latestUpdateManifest.update { manifest }
            persistAll()
        }
    }
}
