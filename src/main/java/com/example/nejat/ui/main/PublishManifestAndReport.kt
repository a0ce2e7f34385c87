/*
 * Sends a new manifest to the server set in the profile, using its API key, then writes a success
 * or failure message into the banner and shows it in a long toast.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import com.example.nejat.data.UserProfileConfig
import com.example.nejat.data.VersionManifest
import com.example.nejat.update.UpdateEngine

internal suspend fun publishManifestAndReport(
    profile: UserProfileConfig,
    newManifest: VersionManifest,
    context: Context,
    statusBanner: androidx.compose.runtime.MutableState<String>
) {
    UpdateEngine.publishManifestToServer(profile.serverBaseUrl, profile.serverApiKey, newManifest).fold(
        onSuccess = { statusBanner.value = "فرمان آپدیت اجباری نسخه v${newManifest.versionName} روی سرور ثبت شد!" },
        onFailure = { statusBanner.value = "نسخه محلی ثبت شد (خطا در ارتباط با سرور: ${it.message})" }
    )
    // This runs after fold, so the toast always shows whichever message was just set.
    Toast.makeText(context, statusBanner.value, Toast.LENGTH_LONG).show()
}
