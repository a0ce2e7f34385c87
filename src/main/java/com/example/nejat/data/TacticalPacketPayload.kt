/*
 * Serializable message carrying the sender's identity and time, plus optional position, battery,
 * status code, text, version manifest and commander phone fields.
 */
package com.example.nejat.data

import kotlinx.serialization.Serializable

/**
 * Every field with a default may be absent from decoded input and then takes its default.
 */
@Serializable
data class TacticalPacketPayload(
    val type: String,
    val senderId: String,
    val senderCallSign: String,
    val senderPhone: String = "",
    val timestamp: Long,

    // Payloads
    val latitude: Double? = null,
    val longitude: Double? = null,
    val battery: Int? = null,
    val statusCode: String? = null,
    val message: String? = null,

    // Update payload attachment
    val updateVersion: VersionManifest? = null,

    val commanderPhone: String = ""
)
