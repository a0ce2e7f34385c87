/*
 * Fixed set of five triage outcomes, each carrying a Persian display label in labelFa.
 */
package com.example.nejat.ai

enum class TriageCategory(val labelFa: String) {
    MEDICAL_EVAC("امداد و تخلیه پزشکی"),
    TACTICAL_REINFORCEMENT("پشتیبانی تاکتیکی / درگیری"),
    COMMS_OUTAGE("اختلال ارتباطی / سوییچ به SMS"),
    LOGISTICS_SUPPLY("تدارکات و باتری/تجهیزات"),
    ROUTINE_CHECK("گزارش وضعیت عادی")
}
