package com.example.nejat

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.example.nejat.ai.TacticalAiEngine
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.OperationalStatus
import com.example.nejat.data.TacticalPacketPayload
import com.example.nejat.data.TacticalRole
import com.example.nejat.security.CryptoEngine
import com.example.nejat.ui.theme.tacticalAmber
import com.example.nejat.ui.theme.tacticalCyan
import com.example.nejat.ui.theme.tacticalEmerald
import com.example.nejat.ui.theme.tacticalRed
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class PacketJobsTest {
    private val env = AppEnv { url -> profileOf(TacticalRole.AGENT, url) }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(rule)
    private val logs get() = DefaultDataRepository.logs.value

    private fun packet(type: String, phone: String, message: String?) = Json.encodeToString(
        TacticalPacketPayload(type, "U-9", "Viper", phone, 1L, 35.7, 51.4, 80, "SUP", message)
    )

    @Test fun statusAndSosAreLoggedStoredAndResent() {
        rule.click("ارسال گزارش")
        rule.type("متن پیام", "وضعیت پایدار")
        rule.click("ارسال وضعیت")
        rule.await { env.get("/api/packets").contains(logs.first().rawEncrypted) }
        rule.await { ShadowToast.getTextOfLatestToast() == "ارسال به سرور ${env.url} موفق بود" }
        val normal = TacticalAiEngine.evaluateUnitAndMessage(null, "وضعیت پایدار", OperationalStatus.NORMAL)
        assertEquals(listOf("OUT", "HTTP-DATA", normal.urgencyScore), logs.first().run { listOf(direction, transport, triagePriority) })
        rule.click("SOS اضطراری")
        val sos = logs.first()
        rule.await { env.get("/api/packets").contains(sos.rawEncrypted) }
        assertEquals(100, sos.triagePriority)
        assertTrue(sos.decryptedSummary.contains("(SOS)"))
        env.restartServer()
        rule.click("ارسال مجدد بسته")
        rule.await { env.get("/api/packets").contains(sos.rawEncrypted) }
    }

    @Test fun pollingLogsOtherSendersPacketsAndRefreshesUnits() {
        env.post("/api/sync", """{"payload":"${CryptoEngine.encryptPacket(packet("STATUS", "0950", "از ویپر"), KEY)}"}""")
        env.post("/api/sync", """{"payload":"${CryptoEngine.encryptPacket(packet("STATUS", "0911", "خودی"), KEY)}"}""")
        env.post("/api/sync", """{"unitId":"U-9","callSign":"Viper","roleName":"r","phoneNumber":"0950"}""")
        rule.mainClock.advanceTimeBy(8_000)
        rule.await { logs.isNotEmpty() && DefaultDataRepository.units.value.isNotEmpty() }
        assertEquals(listOf("IN" to "BACKEND-POLL"), logs.map { it.direction to it.transport })
        assertEquals("[Viper] (STATUS): از ویپر", logs.single().decryptedSummary)
        assertEquals(listOf("Viper"), DefaultDataRepository.units.value.map { it.callSign })
    }

    @Test fun incomingSmsIsDecryptedAlertedSpokenAndLogged() {
        // A sender new to the roster, after a removal, joins it without replacing another unit.
        val owl = DefaultDataRepository.addOrUpdateUnit("Owl", "0937")
        DefaultDataRepository.addOrUpdateUnit("Eagle", "0936")
        DefaultDataRepository.removeUnit(owl.unitId)
        receiveSms("0950", CryptoEngine.encryptPacket(packet("SOS", "", "کمک فوری"), KEY))
        rule.awaitText("Viper (0950): کمک فوری")
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech).lastSpokenText.contains("کمک فوری"))
        assertEquals(listOf("0936" to "Eagle", "0950" to "Viper"), DefaultDataRepository.units.value.map { it.phoneNumber to it.callSign })
        assertEquals(listOf("IN", "SMS-FALLBACK", true), logs.first().run { listOf(direction, transport, verified) })
        receiveSms("0950", CryptoEngine.encryptPacket(packet("SOS", "", "کمک"), "OTHER"))
        assertEquals(false to 95, logs.first().run { verified to triagePriority })
    }

    @Test fun incomingAlertDismisses() {
        DefaultDataRepository.onIncomingSmsPacket("0950", CryptoEngine.encryptPacket(packet("STATUS", "", "سلام"), KEY))
        rule.click("بستن هشدار")
        rule.await { DefaultDataRepository.incomingAlert.value == null }
        assertEquals(0, rule.onAllNodesWithText("Viper (0950): سلام").fetchSemanticsNodes().size)
    }

    /** The colour of the badge behind a text, in its padding left of the text. */
    private fun badgeColour(screen: Bitmap, text: String) =
        rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInWindow.let { Color(screen.getPixel(it.left.toInt() - 2, it.center.y.toInt())) }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cryptoLogShowsEntriesAndTestsCipherText() {
        DefaultDataRepository.onIncomingSmsPacket("0950", "not-a-packet")
        val sent = DefaultDataRepository.recordOutgoingPacket(Json.decodeFromString(packet("STATUS", "0911", "تست")), "HTTP-DATA")
        rule.click("رمز و ارتباطات")
        rule.awaitText("HTTP-DATA | ${logs.first().timestamp}")
        rule.awaitText("SMS-FALLBACK | ${logs.last().timestamp}")
        rule.awaitText("اولویت: 95")
        val normal = "اولویت: ${logs.first().triagePriority}"
        assertEquals(listOf(tacticalCyan, tacticalAmber, tacticalEmerald, tacticalRed),
            listOf("HTTP-DATA", "SMS-FALLBACK", normal, "اولویت: 95").map { badgeColour(rule.screenshot(), it) })
        rule.click(sent)
        rule.click("رمزگشایی آزمایشی")
        rule.awaitText("\"senderCallSign\":\"Viper\"")
        rule.type("متن رمز آزمایشی", "not-a-packet")
        rule.click("رمزگشایی آزمایشی")
        rule.awaitText("رمزگشایی ناموفق")
        rule.click("پاک کردن لاگ‌ها")
        rule.await { logs.isEmpty() }
    }

    @Test fun newCommanderKeyEncryptsLaterPackets() {
        rule.click("رمز و ارتباطات")
        rule.type("کلید جدید فرمانده", " new-key ")
        rule.click("به‌روزرسانی کلید")
        assertEquals("NEW-KEY", DefaultDataRepository.profile.value.tacticalCryptoKey)
        rule.click("ارسال گزارش")
        rule.click("ارسال وضعیت")
        val cipher = logs.first().rawEncrypted
        assertTrue(CryptoEngine.decryptPacket(cipher, "NEW-KEY").isSuccess)
        assertTrue(CryptoEngine.decryptPacket(cipher, KEY).isFailure)
    }
}
