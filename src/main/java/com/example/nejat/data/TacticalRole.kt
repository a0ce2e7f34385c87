/*
 * Defines three roles, each pairing a Persian display title and subtitle with a short Latin badge
 * code.
 */
package com.example.nejat.data

/**
 * Declaration order sets the ordinals: ADMIN is 0, COMMANDER is 1 and AGENT is 2.
 */
enum class TacticalRole(val titleFa: String, val badge: String, val subtitleFa: String) {
    ADMIN(
        titleFa = "ادمین کل (HQ)",
        badge = "HQ-ADMIN",
        subtitleFa = "مدیریت سرور hq-server.example، انتشار آپدیت و سیاست‌های امنیتی کل سامانه"
    ),
    COMMANDER(
        titleFa = "فرمانده گردان",
        badge = "CMD",
        subtitleFa = "ثبت و مدیریت نیروهای عملیاتی، تعیین کلید رمزنگاری، مشاهده نقشه و ارسال دستور"
    ),
    AGENT(
        titleFa = "نیروی عملیاتی",
        badge = "OPR",
        subtitleFa = "ارسال موقعیت GPS، دکمه اضطراری SOS، دریافت دستورات و ارتباط امن با فرمانده"
    )
}
