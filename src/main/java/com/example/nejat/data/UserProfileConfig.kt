/*
 * Holds the user's setup as one serializable record in which every field has a default, so a
 * stored object with missing keys still decodes.
 */
package com.example.nejat.data

import kotlinx.serialization.Serializable

/**
 * Only the constructor properties are serialized. role has no backing field, so it is never
 * written and is recomputed from roleName on each read.
 */
@Serializable
data class UserProfileConfig(
    val isInitialized: Boolean = false,
    val roleName: String = TacticalRole.COMMANDER.name, // default to COMMANDER
    val callSign: String = "",
    val phoneNumber: String = "",
    val commanderPhone: String = "",
    val serverBaseUrl: String = "https://server.example",
    val serverApiKey: String = "YOUR_SERVER_API_KEY",
    val tacticalCryptoKey: String = "YOUR_TACTICAL_CRYPTO_KEY",
    val commanderPassword: String = "",
    val unitId: String = "",
    val isAdminVerified: Boolean = false,
    val rank: String = ""
) {
    // Falls back to COMMANDER when roleName is not a valid TacticalRole
    val role: TacticalRole
        get() = runCatching { TacticalRole.valueOf(roleName) }.getOrDefault(TacticalRole.COMMANDER)
}
