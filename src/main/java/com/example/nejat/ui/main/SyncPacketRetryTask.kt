/*
 * Suspending task that passes the captured string and packet together to
 * DefaultDataRepository.syncPacketWithServer each time a coroutine invokes it.
 */
package com.example.nejat.ui.main

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalPacketPayload
import kotlinx.coroutines.CoroutineScope

internal class SyncPacketRetryTask(
    private val encrypted: String,
    private val pkt: TacticalPacketPayload
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DefaultDataRepository.syncPacketWithServer(encrypted, pkt)
    }
}
