package com.example.nejat.ai

/**
 * نتیجه ارزیابی موتور قضاوت سیستم یک (System 1)
 */
data class SystemOneJudgment(
    val category: TriageCategory,       // دسته‌بندی تریاژ عملیاتی
    val urgencyScore: Int,              // امتیاز عددی فوریت
    val anomalyDetected: Boolean,       // شناسایی وضعیت ناهنجار
    val confidence: Float,              // ضریب اطمینان
    val recommendedActionFa: String     // پیشنهاد عملیاتی به فارسی
)
