/*
 * Suspending task that passes the captured string and its packet to
 * DefaultDataRepository.syncPacketWithServer when a coroutine invokes it.
 */
package com.example.nejat.ui.main

import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.TacticalPacketPayload
import kotlinx.coroutines.CoroutineScope

internal class SyncPacketTask(
    private val encrypted: String,
    private val pkt: TacticalPacketPayload
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DefaultDataRepository.syncPacketWithServer(encrypted, pkt)
    }
}
