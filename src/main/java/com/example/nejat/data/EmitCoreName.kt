package com.example.nejat.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun DefaultDataRepository.emitCoreName(emit: FlowCollector<List<String>>) {
        emit.emit(listOf("Nejat Tactical Core"))
    }
