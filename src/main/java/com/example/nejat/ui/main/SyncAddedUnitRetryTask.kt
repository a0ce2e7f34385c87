/*
 * Suspending task that passes the captured added unit to DefaultDataRepository.syncUnitWithServer
 * when a coroutine runs it.
 */
package com.example.nejat.ui.main

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalUnit
import kotlinx.coroutines.CoroutineScope

internal class SyncAddedUnitRetryTask(
    private val added: TacticalUnit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DefaultDataRepository.syncUnitWithServer(added)
    }
}
