/*
 * Emits a single-item list holding the fixed core name to the given collector.
 */
package com.example.nejat.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun DefaultDataRepository.emitCoreName(collector: FlowCollector<List<String>>) {
        collector.emit(listOf("Nejat Tactical Core"))
    }
