/*
 * Holds one serializable log record pairing an encrypted raw payload with its decrypted summary
 * and verification flag.
 */
package com.example.nejat.data

import kotlinx.serialization.Serializable

/**
 * Since triagePriority has a default of 10, input that omits it still decodes.
 */
@Serializable
data class EncryptedLogEntry(
    val id: String,
    val timestamp: String,
    val direction: String,
    val transport: String,
    val rawEncrypted: String,
    val decryptedSummary: String,
    val verified: Boolean,
    val triagePriority: Int = 10
)
