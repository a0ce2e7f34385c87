package com.example.nejat

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.UserProfileConfig
import com.example.nejat.system.TtsPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val ADMIN_PASS = "hq-secret"
const val SERVER_KEY = "srv-key"
const val KEY = "K1"

/**
 * Starts stubs/nejat_server.py on a free port and clears the app's in-memory state before the
 * activity starts; profile, when given, is the profile saved before the launch.
 */
class AppEnv(private val profile: ((String) -> UserProfileConfig)? = null) : ExternalResource() {
    lateinit var url: String
    val releases: File = Files.createTempDirectory("releases").toFile()
    private var server: Process? = null

    fun startServer(port: Int = 0) {
        server = ProcessBuilder(
            "python3", "stubs/nejat_server.py", "--port", "$port",
            "--admin-password", ADMIN_PASS, "--server-key", SERVER_KEY, "--releases", releases.path,
        ).redirectErrorStream(true).start()
        url = server!!.inputStream.bufferedReader().readLine().substringAfter("on ")
    }

    fun stopServer() = server!!.run { destroy(); waitFor() }

    /** A new, empty server on the same address. */
    fun restartServer() = stopServer().also { startServer(url.substringAfterLast(':').toInt()) }

    override fun before() {
        startServer()
        resetMemory()
        profile?.let { DefaultDataRepository.saveUserProfile(it(url)) }
    }

    /** Forgets what the process holds in memory, as a new process would; stored preferences stay. */
    fun resetMemory() {
        for ((cls, name) in listOf(DefaultDataRepository::class.java to "appContext", TtsPlayer::class.java to "tts")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        DefaultDataRepository._profile.value = UserProfileConfig()
        DefaultDataRepository._units.value = emptyList()
        DefaultDataRepository.clearAllLogs()
        DefaultDataRepository.dismissIncomingAlert()
        DefaultDataRepository.updateManifest(manifestAtStart)
    }

    override fun after() {
        stopServer()
    }

    fun get(path: String): String = http("GET", path, null).second

    fun post(path: String, body: String, key: String = SERVER_KEY): Pair<Int, String> = http("POST", path, body, key)

    private fun http(method: String, path: String, body: String?, key: String = SERVER_KEY): Pair<Int, String> {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("X-Nejat-Server-Key", key)
        if (body != null) conn.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to stream.bufferedReader().readText()
    }

    private companion object {
        val manifestAtStart = DefaultDataRepository.latestUpdateManifest.value
    }
}

fun profileOf(role: TacticalRole, url: String, phone: String = "0911", key: String = KEY) = UserProfileConfig(
    isInitialized = true, roleName = role.name, callSign = "Hawk", phoneNumber = phone, commanderPhone = "0912",
    serverBaseUrl = url, serverApiKey = SERVER_KEY, tacticalCryptoKey = key,
)

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

fun AppRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

fun AppRule.click(text: String) = onNodeWithText(text).performClick()

fun AppRule.await(condition: () -> Boolean) = waitUntil(10_000, condition)

fun AppRule.awaitText(text: String) = await { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The activity's window as drawn (native graphics). */
fun AppRule.screenshot(): Bitmap {
    val window = activity.window
    val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}

/** Delivers body as an incoming SMS from phone: GSM SMS-DELIVER PDUs (UCS-2) to the manifest's receiver. */
fun receiveSms(phone: String, body: String) {
    val address = (if (phone.length % 2 == 1) phone + "F" else phone).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
    val timestamp = byteArrayOf(0x62, 0x21, 0x51, 0x21, 0, 0, 0)
    val pdus = body.chunked(67).map { part ->
        val data = part.toByteArray(Charsets.UTF_16BE)
        byteArrayOf(0, 0x04, phone.length.toByte(), 0x81.toByte()) + address + byteArrayOf(0, 0x08) + timestamp +
            byteArrayOf(data.size.toByte()) + data
    }
    val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus.toTypedArray<Any>())
        .putExtra("format", "3gpp")
    ApplicationProvider.getApplicationContext<android.app.Application>().sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}
