package com.example.nejat

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class UnitJobsTest {
    private val env = AppEnv { url -> profileOf(TacticalRole.COMMANDER, url, phone = "0912") }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(rule)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val units get() = DefaultDataRepository.units.value
    private fun serverUnits() = env.get("/api/sync?phone=")

    private fun enrol(callSign: String, phone: String) {
        rule.type("نام رمز نیروی جدید", callSign)
        rule.type("شماره نیروی جدید", phone)
        rule.click("ثبت نیرو")
    }

    @Test fun enrolAddsUpdatesAndRetriesTheSync() {
        enrol("Falcon", "0935")
        rule.awaitText("Falcon · U-101")
        rule.await { serverUnits().contains("\"0935\"") }
        assertTrue(serverUnits().contains("\"commanderPhone\": \"0912\""))
        enrol("Falcon-2", "0935")
        rule.await { serverUnits().contains("Falcon-2") }
        assertEquals(listOf("U-101" to "Falcon-2"), units.map { it.unitId to it.callSign })
        env.restartServer()
        rule.click("ارسال مجدد نیرو")
        rule.await { serverUnits().contains("Falcon-2") }
    }

    @Test fun selectingAUnitMarksItsCard() {
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        rule.click("Falcon · U-101")
        rule.onNodeWithText("Falcon · U-101").assertIsSelected()
    }

    @Test fun fetchShowsTheCommandersUnitsOrTheLocalList() {
        env.post("/api/auth/commander", """{"phone":"0912","password":"p","unitName":"Hawk","cryptoKey":"K1"}""")
        env.post("/api/sync", """{"unitId":"U-7","callSign":"Own","roleName":"r","phoneNumber":"0940","commanderPhone":"0912"}""")
        env.post("/api/sync", """{"unitId":"U-8","callSign":"Other","roleName":"r","phoneNumber":"0941","commanderPhone":"0999"}""")
        rule.click("دریافت نیروها از سرور")
        rule.awaitText("(1 واحد)")
        assertEquals(listOf("Own"), units.map { it.callSign })
        env.stopServer()
        rule.click("دریافت نیروها از سرور")
        rule.awaitText("در دسترس نیست؛ نمایش لیست محلی/SMS")
    }

    @Test fun removeDeletesTheUnit() {
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        DefaultDataRepository.addOrUpdateUnit("Eagle", "0936")
        rule.onAllNodesWithText("حذف")[0].performClick()
        rule.await { units.size == 1 }
        assertEquals("نیروی Falcon حذف شد", ShadowToast.getTextOfLatestToast())
        // A unit enrolled after a removal gets an id of its own, so removing it leaves the others.
        DefaultDataRepository.removeUnit(DefaultDataRepository.addOrUpdateUnit("Owl", "0937").unitId)
        assertEquals(listOf("Eagle"), units.map { it.callSign })
    }

    @Test fun callDialsTheUnit() {
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        rule.click("تماس")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:0935", intent.action to intent.dataString)
    }

    @Test fun mapOpensTheUnitsCoordinates() {
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        DefaultDataRepository._units.value = units.map { it.copy(latitude = 35.7, longitude = 51.4) }
        rule.click("نقشه")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "geo:35.7,51.4?q=35.7,51.4(Falcon)", intent.action to intent.dataString)
    }

    @Test fun smsPingSendsTheLoggedCipherText() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        rule.click("پینگ SMS")
        val log = DefaultDataRepository.logs.value.first()
        assertEquals(listOf("OUT", "SMS-FALLBACK"), listOf(log.direction, log.transport))
        assertTrue(log.decryptedSummary.contains("(COMMAND)"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("0935" to log.rawEncrypted, sent.destinationAddress to sent.parts.joinToString(""))
    }

    @Test fun agentSeesUnitsWithoutDelete() {
        DefaultDataRepository.saveUserProfile(profileOf(TacticalRole.AGENT, env.url))
        DefaultDataRepository.addOrUpdateUnit("Falcon", "0935")
        rule.awaitText("Falcon · U-101")
        assertEquals(0, rule.onAllNodesWithText("حذف").fetchSemanticsNodes().size)
    }
}
