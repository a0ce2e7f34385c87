package com.example.nejat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val TacticalColors = darkColorScheme(
    primary = tacticalEmerald,
    onPrimary = Color.Black,
    secondary = tacticalCyan,
    error = tacticalRed,
    background = Color(0xFF0F1612),
    surface = Color(0xFF16201A),
    surfaceVariant = Color(0xFF22302A),
)

@Composable
fun NejatTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TacticalColors, content = content)
}
