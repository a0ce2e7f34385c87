/*
 * Fetches the unit list from the server through DefaultDataRepository, turns the outcome into a
 * status message held in a Compose MutableState, and shows that same message in a short toast. On
 * success the message names the profile's server base URL and the number of fetched units; on
 * failure it names the URL and says the local/SMS list is shown instead.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.UserProfileConfig
import kotlinx.coroutines.CoroutineScope

internal class FetchUnitsSyncTask(
    private val context: Context,
    private val profile: UserProfileConfig,
    private val syncStatusText: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = DefaultDataRepository.fetchUnitsFromServer()
        // Writing to the MutableState value recomposes any UI reading it, and it must be set
        // before the toast below, which reads it back.
        syncStatusText.value =
            result.fold(
                onSuccess = { fetched ->
                    "همگام‌سازی با ${profile.serverBaseUrl} انجام شد (${fetched.size} واحد)"
                },
                onFailure = {
                    "سرور ${profile.serverBaseUrl} در دسترس نیست؛ نمایش لیست محلی/SMS"
                }
            )
        Toast.makeText(context, syncStatusText.value, Toast.LENGTH_SHORT).show()
    }
}
