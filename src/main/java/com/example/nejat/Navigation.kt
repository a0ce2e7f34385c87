/*
 * Keeps a back stack that starts at Main and shows its top entry through NavDisplay. Screens push
 * keys through onNavigate, and back pops the last key.
 */
package com.example.nejat

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.example.nejat.ui.main.MainScreen

@Composable
fun MainNavigation() {
    val backStack = rememberNavBackStack(Main)
    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            // Only Main has an entry in this provider, so any other key pushed by MainScreen has
            // no match here.
            entry<Main> {
                MainScreen(
                    onNavigate = { navKey -> backStack.add(navKey) }
                )
            }
        }
    )
}
