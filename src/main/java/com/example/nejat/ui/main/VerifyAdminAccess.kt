/*
 * Checks the typed admin password with the repository. On success it saves the current profile
 * marked admin-verified with rank ADMIN, closes the dialog and shows a confirmation toast;
 * otherwise it sets an error message and leaves the dialog open.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.UserProfileConfig

internal suspend fun verifyAdminAccess(
    context: Context,
    adminBypassPasswordInput: MutableState<String>,
    profile: State<UserProfileConfig>,
    showAdminBypassDialog: MutableState<Boolean>,
    adminBypassError: MutableState<String?>,
) {
    val password = adminBypassPasswordInput.value
    val result = DefaultDataRepository.verifyAdminPassword(password)
    // A failed verification call and a false result are treated alike: both produce the
    // wrong-password error.
    if (result.getOrNull() == true) {
        val currentProfile = profile.value
        val updatedProfile = currentProfile.copy(isAdminVerified = true, rank = "ADMIN")
        DefaultDataRepository.saveUserProfile(updatedProfile)
        showAdminBypassDialog.value = false
        Toast.makeText(context, "ورود به عنوان ادمین کل تایید شد", Toast.LENGTH_SHORT).show()
    } else {
        adminBypassError.value = "رمز عبور ادمین نادرست است"
    }
}
