/*
 * Checks the entered admin password through DefaultDataRepository. On success it builds a
 * UserProfileConfig from the form states, filling blanks with defaults, and hands it to
 * onComplete. On failure it sets an error message and shows a toast. The verifying flag is cleared
 * after the check in both cases, so the caller is expected to set it before launching this suspend
 * function.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.UserProfileConfig

internal suspend fun submitAdminPassword(
    onComplete: (UserProfileConfig) -> Unit,
    context: Context,
    adminPasswordInputState: MutableState<String>,
    isVerifyingAdminState: MutableState<Boolean>,
    selectedRoleState: MutableState<TacticalRole>,
    callSignState: MutableState<String>,
    myPhoneState: MutableState<String>,
    commanderPhoneState: MutableState<String>,
    serverUrlState: MutableState<String>,
    serverKeyState: MutableState<String>,
    cryptoKeyState: MutableState<String>,
    adminPasswordErrorState: MutableState<String>
) {
    val verifiedResult: Result<Boolean> = DefaultDataRepository.verifyAdminPassword(adminPasswordInputState.value)
    // A failed verification counts as a wrong password.
    val isVerified: Boolean = verifiedResult.getOrDefault(false)
    // Cleared before branching, so the loading indicator stops whether the password was right,
    // wrong or the check returned a failure Result.
    isVerifyingAdminState.value = false
    if (isVerified) {
        val savedRole = selectedRoleState.value.name
        // A blank or whitespace-only call sign falls back to the role's titleFa. A non-blank call
        // sign is kept untrimmed, unlike the fields below.
        val savedCallSign = callSignState.value.ifBlank { selectedRoleState.value.titleFa }
        val savedMyPhone = myPhoneState.value.trim()
        val savedCommanderPhone = commanderPhoneState.value.trim()
        // A blank server URL falls back to a fixed default address.
        val savedServer = serverUrlState.value.trim().ifBlank { "https://relay.example" }
        val savedServerKey = serverKeyState.value.trim()
        // A blank crypto key falls back to a random one.
        val savedCryptoKey = cryptoKeyState.value.trim().ifBlank { DefaultDataRepository.randomTacticalKey() }
        // Arguments are positional, so their order must follow UserProfileConfig's constructor
        // parameters.
        onComplete(
            UserProfileConfig(
                true,
                savedRole,
                savedCallSign,
                savedMyPhone,
                savedCommanderPhone,
                savedServer,
                savedServerKey,
                savedCryptoKey
            )
        )
    } else {
        // The state holds the longer message for on-screen display, while the toast shows a
        // shorter one.
        adminPasswordErrorState.value =
            "رمز عبور ادمین نادرست است! فقط ادمین کل مجاز به ورود است."
        Toast.makeText(context, "رمز عبور ادمین نادرست است", Toast.LENGTH_LONG).show()
    }
}
