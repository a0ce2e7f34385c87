package com.example.nejat.data

import kotlinx.serialization.Serializable

// مدل هشدار برای پیام‌های ورودی
@Serializable
data class IncomingMessageAlert(
    val id: String,
    val senderCallSign: String,
    val senderPhone: String,
    val messageText: String,
    val isSos: Boolean = false,
    val timestampEpochSec: Long = System.currentTimeMillis() / 1000
)
