/*
 * Authenticates a commander by phone and password through DefaultDataRepository. It also passes a
 * call sign and crypto key taken from the form states, with fallbacks for blanks. On a successful
 * Result, the UserProfileConfig goes to onComplete. On a failure, its message goes into
 * commanderAuthErrorState and a toast. The verifying flag is reset after the call either way.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.UserProfileConfig

internal suspend fun submitCommanderAuth(
    phone: String,
    pass: String,
    callSignState: MutableState<String>,
    cryptoKeyState: MutableState<String>,
    isVerifyingCommanderState: MutableState<Boolean>,
    onComplete: (UserProfileConfig) -> Unit,
    context: Context,
    commanderAuthErrorState: MutableState<String>
) {
    // A blank call sign falls back to a fixed default, and a blank crypto key falls back to a
    // random one from the repository.
    val callSign = callSignState.value.trim().ifBlank { "فرمانده" }
    val cryptoKey = cryptoKeyState.value.trim().ifBlank { DefaultDataRepository.randomTacticalKey() }
    val authResult: Result<UserProfileConfig> = DefaultDataRepository.authenticateCommander(phone, pass, callSign, cryptoKey)
    isVerifyingCommanderState.value = false
    val failure: Throwable? = authResult.exceptionOrNull()
    if (failure == null) {
        onComplete(authResult.getOrThrow())
    } else {
        // A failure without a message gets a fixed fallback text. The toast then reads the state,
        // so both show the same text.
        commanderAuthErrorState.value = failure.message
            ?: "احراز هویت یا ثبت فرمانده ناموفق بود"
        Toast.makeText(context, commanderAuthErrorState.value, Toast.LENGTH_LONG).show()
    }
}
