/*
 * Lists four operational statuses, each pairing a Persian display label with a short code and
 * priority score.
 */
package com.example.nejat.data

/**
 * Scores rise with urgency, from 10 for NORMAL to 100 for SOS_CRITICAL.
 */
enum class OperationalStatus(val labelFa: String, val code: String, val priorityScore: Int) {
    NORMAL("وضعیت سفید - عادی", "OK", 10),
    MISSION_ACTIVE("در حال ماموریت", "MSN", 40),
    NEED_SUPPORT("نیاز به پشتیبانی", "SUP", 75),
    SOS_CRITICAL("اضطراری / درگیری (SOS)", "SOS", 100)
}
