/*
 * Robolectric Compose tests that drive the app's admin and update screens against the test
 * environment's server and check where each version manifest ends up. One path fetches it, one
 * publishes it, one downloads the APK it points to, and one receives it in an encrypted SMS
 * packet. Each path is checked through the repository's latest manifest, the server's stored copy,
 * the install intent or the log.
 */
package com.example.nejat

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalPacketPayload
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.VersionManifest
import com.example.nejat.security.CryptoEngine
import java.io.File
import kotlin.random.Random
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class UpdateJobsTest {
    /**
     * Each test starts from an admin-role profile built from the environment's server URL.
     */
    private val env = AppEnv { url -> profileOf(TacticalRole.ADMIN, url) }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes env the outer rule, so it is set up before the activity launches and torn
     * down after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(rule)
    /**
     * A getter, so each access reads the repository's current value rather than one captured when
     * the test was built.
     */
    private val latest get() = DefaultDataRepository.latestUpdateManifest.value
    /**
     * Code 12 and name 2.0.0 reappear in the expected banners and in the saved file name
     * nejat-12.apk.
     */
    private val manifest = VersionManifest(12, "2.0.0", "https://hq.example/app.apk", "", true, 29, "notes")

    @Test fun fetchedManifestBecomesTheLatest() {
        env.post("/api/update/manifest", Json.encodeToString(manifest))
        rule.click("مدیریت ادمین")
        rule.click("دریافت مانیفست")
        rule.awaitText("نسخه جدید از سرور دریافت شد: v2.0.0 (کد 12)")
        assertEquals(manifest, latest)
        // Pointing the address at a path the server lacks makes the same button report a
        // connection failure.
        rule.type("آدرس مانیفست نسخه", "${env.url}/missing")
        rule.click("دریافت مانیفست")
        rule.awaitText("عدم ارتباط با ${env.url}/missing")
    }

    @Test fun publishedManifestIsServedAndAWrongKeyIsRefused() {
        rule.click("مدیریت ادمین")
        rule.type("کد نسخه", "12")
        rule.type("نام نسخه", "2.0.0")
        rule.type("آدرس APK", "https://hq.example/app.apk")
        rule.type("یادداشت انتشار", "notes")
        rule.click("انتشار نسخه")
        rule.awaitText("فرمان آپدیت اجباری نسخه v2.0.0 روی سرور ثبت شد!")
        // The form fields typed above must produce exactly this manifest once the server stores
        // and returns it.
        assertEquals(manifest, Json.decodeFromString<VersionManifest>(env.get("/api/update/manifest")))
        // With a changed API key the server answers 401, yet the UI still reports the version as
        // saved locally.
        DefaultDataRepository.saveUserProfile(DefaultDataRepository.profile.value.copy(serverApiKey = "bad"))
        rule.click("انتشار نسخه")
        rule.awaitText("نسخه محلی ثبت شد (خطا در ارتباط با سرور: HTTP 401)")
    }

    @Test fun downloadReportsProgressAndOpensTheInstaller() {
        // 300,000 bytes shows as 0.3 MB at one decimal, matching the progress text below.
        val apk = Random.nextBytes(300_000).also { File(env.releases, "app.apk").writeBytes(it) }
        DefaultDataRepository.updateManifest(manifest.copy(apkUrl = "${env.url}/releases/app.apk"))
        rule.click("به‌روزرسانی")
        rule.click("دانلود و نصب نسخه")
        rule.awaitText("100% | 0.3 / 0.3 MB")
        // The installer opens after the download's last progress report, with this banner.
        rule.awaitText("دانلود کامل شد")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertEquals("content://com.example.nejat.fileprovider/updates/nejat-12.apk", intent.dataString)
        // Reading through the FileProvider URI must return the downloaded bytes unchanged.
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
        DefaultDataRepository.updateManifest(manifest.copy(apkUrl = "${env.url}/releases/none.apk"))
        rule.click("دانلود و نصب نسخه")
        rule.awaitText("خطا در دانلود درون‌برنامه‌ای: HTTP 404")
    }

    @Test fun smsAnnouncedUpdateReplacesTheManifest() {
        val packet = TacticalPacketPayload("UPDATE", "HQ", "HQ", "0900", 1L, updateVersion = manifest)
        // The UPDATE packet from 0900 carries the manifest in updateVersion and is encrypted with
        // KEY before delivery.
        receiveSms("0900", CryptoEngine.encryptPacket(Json.encodeToString(packet), KEY))
        assertEquals(manifest, latest)
        // The newest log entry comes first and records the SMS transport.
        assertEquals("SMS-UPDATE", DefaultDataRepository.logs.value.first().transport)
    }
}
