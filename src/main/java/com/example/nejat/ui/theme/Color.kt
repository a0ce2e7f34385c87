package com.example.nejat.ui.theme

import androidx.compose.ui.graphics.Color

val tacticalEmerald = Color(0xFF2ECC71)
val tacticalAmber = Color(0xFFFFB300)
val tacticalCyan = Color(0xFF26C6DA)
val tacticalRed = Color(0xFFEF5350)
