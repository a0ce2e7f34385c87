/*
 * Downloads the update APK described by a version manifest through UpdateEngine, writing percent
 * and megabyte progress into Compose state holders, then hands the finished file to the system
 * installer. Of the two overloads, one reads the manifest from a State and reports failure only
 * through a toast. The other takes the manifest directly and also writes success or error text to
 * a status banner. Both overloads clear the downloading flag once the download call returns.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.nejat.data.VersionManifest
import com.example.nejat.update.UpdateEngine
import java.io.File

/** دانلود APK با گزارش درصد و حجم به downloadProgressPct/downloadedMbText و باز کردن صفحه نصب */
internal suspend fun downloadAndInstallUpdate(
    context: Context,
    latestManifest: State<VersionManifest>,
    downloadProgressPct: MutableIntState,
    downloadedMbText: MutableState<String>,
    isDownloadingUpdate: MutableState<Boolean>,
    downloadedApkFile: MutableState<File?>,
) {
    val result = UpdateEngine.downloadApkWithProgress(
        context = context,
        url = latestManifest.value.apkUrl,
        versionCode = latestManifest.value.versionCode,
    ) { pct, downloadedBytes, totalBytes ->
        downloadProgressPct.value = pct
        // Bytes are divided by 1024*1024 as floats, so 5,242,880 of 10,485,760 bytes shows as 5.0
        // / 10.0 MB.
        val downloadedMb = downloadedBytes / (1024f * 1024f)
        val totalMb = totalBytes / (1024f * 1024f)
        downloadedMbText.value = "%.1f".format(downloadedMb) + " / " +
            ("%.1f".format(totalMb)) + " MB"
    }
    // This is cleared before the result is inspected, so the flag drops on both success and
    // failure.
    isDownloadingUpdate.value = false
    result.onSuccess { apkFile ->
        downloadedApkFile.value = apkFile
        UpdateEngine.triggerApkInstall(context, apkFile)
    }
    result.onFailure {
        Toast.makeText(context, "خطا در دانلود: ${it.message}", Toast.LENGTH_LONG).show()
    }
}

internal suspend fun downloadAndInstallUpdate(
    context: Context,
    manifest: VersionManifest,
    downloadProgress: MutableIntState,
    downloadBytesLabel: MutableState<String>,
    isDownloading: MutableState<Boolean>,
    downloadedFile: MutableState<File?>,
    statusBanner: MutableState<String>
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

/**
 * Progress sink for the manifest overload; it builds the same one-decimal megabyte label as the
 * other overload.
 */
private fun reportDownloadProgress(
    progress: MutableIntState,
    bytesLabel: MutableState<String>,
    percent: Int,
    downloaded: Long,
    total: Long,
) {
    progress.intValue = percent
    val mb = 1024f * 1024f
    bytesLabel.value = "${"%.1f".format(downloaded / mb)} / ${"%.1f".format(total / mb)} MB"
}
