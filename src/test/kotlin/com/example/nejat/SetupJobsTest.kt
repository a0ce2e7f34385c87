package com.example.nejat

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.UserProfileConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class SetupJobsTest {
    private val env = AppEnv()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(env).around(rule)
    private val profile get() = DefaultDataRepository.profile.value

    private fun signIn(role: TacticalRole, phone: String, password: String) {
        rule.click(role.titleFa)
        rule.type("شماره تلفن من", phone)
        rule.type("آدرس سرور", env.url)
        rule.type("کلید رمزنگاری تاکتیکی", "alpha-key")
        rule.type("رمز عبور ورود", password)
        rule.click("ورود و ذخیره پروفایل")
    }

    /** The server's profile is stored first, then the setup saves it with its key upper-cased. */
    private fun awaitCommanderProfile() = rule.await { profile.isInitialized && profile.tacticalCryptoKey == "ALPHA-KEY" }

    @Test fun agentSetupIsSavedAndReloaded() {
        rule.click(TacticalRole.AGENT.titleFa)
        rule.type("نام رمز (Call Sign)", "Hawk")
        rule.type("شماره تلفن من", "0911")
        rule.type("شماره فرمانده", "0912")
        rule.type("آدرس سرور", env.url + "/")
        rule.type("کلید رمزنگاری تاکتیکی", "alpha-key")
        rule.click("ورود و ذخیره پروفایل")
        rule.awaitText("Hawk | OPR")
        val saved = profile
        assertEquals(listOf("Hawk", "0911", "0912", env.url, "ALPHA-KEY", TacticalRole.AGENT),
            listOf(saved.callSign, saved.phoneNumber, saved.commanderPhone, saved.serverBaseUrl, saved.tacticalCryptoKey, saved.role))
        // A new process: the in-memory state is gone and initStorage reads the stored profile.
        env.resetMemory()
        rule.activityRule.scenario.recreate()
        rule.awaitText("Hawk | OPR")
        assertEquals(saved, profile)
        // Saved again with the key left blank: each save gets a key of its own, never a shared fixed one.
        val blankKeys = List(2) {
            rule.click("تغییر نقش")
            rule.click("ورود و ذخیره پروفایل")
            rule.awaitText("Hawk | OPR")
            profile.tacticalCryptoKey
        }
        assertTrue(blankKeys.none { it.isBlank() } && blankKeys[0] != blankKeys[1])
    }

    @Test fun adminSignInNeedsTheRightPassword() {
        signIn(TacticalRole.ADMIN, "0900", "wrong")
        rule.awaitText("رمز عبور ادمین نادرست است!")
        assertFalse(profile.isInitialized)
        rule.type("رمز عبور ورود", ADMIN_PASS)
        rule.click("ورود و ذخیره پروفایل")
        rule.awaitText("مدیریت ادمین")
        assertEquals(TacticalRole.ADMIN, profile.role)
        assertTrue(profile.isInitialized)
    }

    @Test fun commanderRegistersThenSignsIn() {
        signIn(TacticalRole.COMMANDER, "0912", "cmd-pass")
        awaitCommanderProfile()
        assertEquals(listOf("COMMANDER", "0912", "CMD-0912", "ALPHA-KEY"),
            listOf(profile.roleName, profile.phoneNumber, profile.unitId, profile.tacticalCryptoKey))
        rule.click("تغییر نقش")
        rule.type("رمز عبور ورود", "cmd-pass")
        rule.click("ورود و ذخیره پروفایل")
        awaitCommanderProfile()
        rule.click("تغییر نقش")
        rule.type("رمز عبور ورود", "other")
        rule.click("ورود و ذخیره پروفایل")
        rule.awaitText("رمز فرمانده برای این شماره نادرست است")
        assertFalse(profile.isInitialized)
    }

    @Test fun changeRoleReturnsToSetup() {
        DefaultDataRepository.saveUserProfile(profileOf(TacticalRole.AGENT, env.url))
        rule.click("تغییر نقش")
        rule.awaitText(TacticalRole.COMMANDER.titleFa)
        assertFalse(profile.isInitialized)
    }

    @Test fun adminElevationNeedsTheRightPassword() {
        DefaultDataRepository.saveUserProfile(profileOf(TacticalRole.COMMANDER, env.url))
        rule.click("ورود ادمین")
        rule.type("رمز ادمین کل", "wrong")
        rule.click("تایید رمز")
        rule.awaitText("رمز عبور ادمین نادرست است")
        assertFalse(profile.isAdminVerified)
        rule.type("رمز ادمین کل", ADMIN_PASS)
        rule.click("تایید رمز")
        rule.awaitText("مدیریت ادمین")
        assertEquals("ADMIN" to true, profile.rank to profile.isAdminVerified)
    }

    @Test fun changedAdminPasswordSignsIn() {
        DefaultDataRepository.saveUserProfile(profileOf(TacticalRole.ADMIN, env.url))
        rule.click("مدیریت ادمین")
        rule.type("رمز فعلی ادمین", ADMIN_PASS)
        rule.type("رمز جدید ادمین", "new-pass")
        rule.click("تغییر رمز ادمین")
        rule.awaitText("رمز ادمین تغییر کرد")
        runBlocking {
            assertEquals(true, DefaultDataRepository.verifyAdminPassword("new-pass").getOrNull())
            assertEquals(false, DefaultDataRepository.verifyAdminPassword(ADMIN_PASS).getOrNull())
        }
    }
}
