/*
 * Holds one tracked unit's identity, position, battery, network and status as a serializable
 * value.
 */
package com.example.nejat.data

import kotlinx.serialization.Serializable

/**
 * Only unitId, callSign, roleName and phoneNumber must be given; the other fields default, with
 * position 0,0 and battery 100.
 */
@Serializable
data class TacticalUnit(
    val unitId: String,
    val callSign: String,       // تگ رهگیری
    val roleName: String,       // نقش عملیاتی
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val batteryLevel: Int = 100,
    val networkType: String = "نامشخص",
    val isDataConnected: Boolean = false,
    val statusCode: String = "OK",
    val lastSeenEpochSec: Long = 0L,
    val phoneNumber: String,    // شماره مستقیم فرد
    val commanderPhone: String = "" // شماره فرمانده
)
