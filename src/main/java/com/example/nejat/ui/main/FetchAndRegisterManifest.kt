/*
 * Pulls a version manifest from the user-entered URL, hands it to the shared repository on
 * success, and reports either outcome through the banner state and a short toast.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.update.UpdateEngine

internal suspend fun fetchAndRegisterManifest(
    context: Context,
    jsonUrlInput: androidx.compose.runtime.MutableState<String>,
    statusBanner: androidx.compose.runtime.MutableState<String>
) {
    // getOrNull turns any fetch failure into null, so the error detail is dropped here.
    val remote = UpdateEngine.fetchRemoteManifest(jsonUrlInput.value).getOrNull()
    if (remote != null) {
        DefaultDataRepository.updateManifest(remote)
        statusBanner.value = "نسخه جدید از سرور دریافت شد: v${remote.versionName} (کد ${remote.versionCode})"
    } else {
        statusBanner.value = "عدم ارتباط با ${jsonUrlInput.value}"
    }
    Toast.makeText(context, statusBanner.value, Toast.LENGTH_SHORT).show()
}
