/*
 * Scores one message and an optional unit against fixed keyword and telemetry rules. Keyword flags
 * from the lowercased text pick a single triage category by first match. The same flags raise the
 * status priority score into an urgency value, which then drives the anomaly flag and confidence.
 * Nothing is kept between calls.
 */
package com.example.nejat.ai

import com.example.nejat.data.OperationalStatus
import com.example.nejat.data.TacticalUnit
import kotlin.math.max
import kotlin.math.min

/**
 * موتور ارزیابی آفلاین.
 * این کلاس متن پیام، وضعیت عملیاتی و داده‌های تلمتری واحد را با قواعد کلیدواژه‌ای
 * بررسی کرده و دسته‌بندی تریاژ و امتیاز فوریت ارائه می‌دهد.
 */
object TacticalAiEngine {

    /**
     * A null unit counts as connected with a full battery, so only text and status matter. An
     * empty message sets no keyword flag.
     */
    fun evaluateUnitAndMessage(
        unit: TacticalUnit?,
        messageText: String,
        status: OperationalStatus
    ): SystemOneJudgment {
        val textLower = messageText.lowercase()
        
        // 1. شناسایی کلمات کلیدی عملیاتی در متن پیام
        val hasSos = textLower.contains("sos") || textLower.contains("درگیر") || 
                     textLower.contains("خطر") || textLower.contains("حمله") || textLower.contains("کمک")
        
        val hasMedical = textLower.contains("مجروح") || textLower.contains("زخمی") || 
                         textLower.contains("پزشک") || textLower.contains("امداد") || textLower.contains("خونریزی")
                         
        val hasDataIssues = textLower.contains("آنتن") || textLower.contains("اینترنت") || 
                            textLower.contains("قطع") || textLower.contains("sms") || textLower.contains("آپدیت")
                            
        // Battery below 20 counts as low; exactly 20 does not.
        val hasLowBattery = (unit?.batteryLevel ?: 100) < 20

        // 2. دسته‌بندی تریاژ
        val categoryType: TriageCategory = when {
            // Order sets precedence: a medical word wins even when SOS words or SOS_CRITICAL
            // status are also present.
            hasMedical -> TriageCategory.MEDICAL_EVAC
            hasSos || status == OperationalStatus.SOS_CRITICAL -> TriageCategory.TACTICAL_REINFORCEMENT
            // A disconnected unit alone is enough here. A null unit never matches, because null ==
            // false is false.
            hasDataIssues || unit?.isDataConnected == false -> TriageCategory.COMMS_OUTAGE
            hasLowBattery || status == OperationalStatus.NEED_SUPPORT -> TriageCategory.LOGISTICS_SUPPLY
            else -> TriageCategory.ROUTINE_CHECK
        }

        // 3. محاسبه امتیاز فوریت
        var computedUrgency = status.priorityScore
        
        if (hasMedical) computedUrgency = max(computedUrgency, 95)
        if (hasSos) computedUrgency = max(computedUrgency, 92)
        // Penalties add after the floors and cap at 100. For example, priority 40 with SOS text,
        // no data and low battery goes 92, then 100, then 100.
        if (unit?.isDataConnected == false) computedUrgency = min(100, computedUrgency + 15)
        if (hasLowBattery) computedUrgency = min(100, computedUrgency + 10)

        // 4. تشخیص ناهنجاری و تعیین ضریب اطمینان بر اساس آستانه‌ها
        val isAnomalous = computedUrgency >= 75 || (unit?.isDataConnected == false && hasLowBattery)
        
        // Thresholds are checked top down, so urgency 90 gives 0.96, 60 gives 0.88 and 30 gives
        // 0.92.
        val confidence = when {
            computedUrgency >= 85 -> 0.96f
            computedUrgency >= 50 -> 0.88f
            else -> 0.92f
        }

        // The advice depends only on the category, never on urgency.
        val actionPlanFa = when (categoryType) {
            TriageCategory.MEDICAL_EVAC -> "اعزام فوری تیم امداد به مختصات GPS و باز کردن کانال تماس اضطراری"
            TriageCategory.TACTICAL_REINFORCEMENT -> "هشدار به فرمانده گردان، قفل امنیتی داده‌های حساس و ارسال مختصات از طریق SMS"
            TriageCategory.COMMS_OUTAGE -> "تغییر خودکار پروتکل به SMS رمزنگاری‌شده (AES-256) و ارسال لینک آپدیت/دستور آفلاین"
            TriageCategory.LOGISTICS_SUPPLY -> "کاهش نرخ نمونه‌برداری GPS برای ذخیره باتری و اعلام به واحد پشتیبانی"
            TriageCategory.ROUTINE_CHECK -> "ثبت در لاگ فرماندهی؛ ادامه پایش استاندارد"
        }

        return SystemOneJudgment(
            category = categoryType,
            urgencyScore = computedUrgency,
            anomalyDetected = isAnomalous,
            confidence = confidence,
            recommendedActionFa = actionPlanFa
        )
    }
}
