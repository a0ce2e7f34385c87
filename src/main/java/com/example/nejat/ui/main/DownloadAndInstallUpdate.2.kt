package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import com.example.nejat.data.VersionManifest
import com.example.nejat.update.UpdateEngine
import java.io.File

private suspend fun downloadAndInstallUpdate(
    context: Context,
    manifest: VersionManifest,
    downloadProgress: androidx.compose.runtime.MutableIntState,
    downloadBytesLabel: androidx.compose.runtime.MutableState<String>,
    isDownloading: androidx.compose.runtime.MutableState<Boolean>,
    downloadedFile: androidx.compose.runtime.MutableState<File?>,
    statusBanner: androidx.compose.runtime.MutableState<String>
) {
    UpdateEngine.downloadApkWithProgress(context, manifest.apkUrl, manifest.versionCode) { progress, downloaded, total ->
        reportDownloadProgress(downloadProgress, downloadBytesLabel, progress, downloaded, total)
    }.onSuccess { apkFile ->
        isDownloading.value = false
        downloadedFile.value = apkFile
        statusBanner.value = "دانلود کامل شد (${apkFile.name}). در حال باز کردن صفحه نصب..."
        UpdateEngine.triggerApkInstall(context, apkFile)
    }.onFailure { err ->
        isDownloading.value = false
        statusBanner.value = "خطا در دانلود درون‌برنامه‌ای: ${err.message}"
        Toast.makeText(context, statusBanner.value, Toast.LENGTH_LONG).show()
    }
}

private fun reportDownloadProgress(
    progress: androidx.compose.runtime.MutableIntState,
    bytesLabel: androidx.compose.runtime.MutableState<String>,
    percent: Int,
    downloaded: Long,
    total: Long,
) {
    progress.intValue = percent
    val mb = 1024f * 1024f
    bytesLabel.value = "${"%.1f".format(downloaded / mb)} / ${"%.1f".format(total / mb)} MB"
}
