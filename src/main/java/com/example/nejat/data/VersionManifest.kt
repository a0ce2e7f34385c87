package com.example.nejat.data

import kotlinx.serialization.Serializable

/**
 * Describes one published release: where its APK lies and whether installing it is mandatory.
 */
@Serializable
data class VersionManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256Checksum: String = "",
    val isMandatory: Boolean = false,
    val minApiLevel: Int = 29,
    val releaseNotes: String = ""
)
