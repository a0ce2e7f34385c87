package com.example.nejat

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.nejat.data.TacticalRole
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a user does; the README's start command runs this class. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppEnv()).around(rule)

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun launchesToSetupWithTheThreeRoles() {
        TacticalRole.entries.forEach { rule.onNodeWithText(it.titleFa).assertIsDisplayed() }
        File("target/screen-setup.png").outputStream().use { rule.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun showsTheCoreName() {
        rule.onNodeWithText("Nejat Tactical Core").assertIsDisplayed()
    }
}
