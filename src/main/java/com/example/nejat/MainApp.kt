package com.example.nejat

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import com.example.nejat.ui.theme.NejatTheme
import kotlinx.serialization.Serializable

/** The app's only navigation key: the main screen. */
@Serializable
data object Main : NavKey

@Composable
fun MainApp() {
    NejatTheme { MainNavigation() }
}
