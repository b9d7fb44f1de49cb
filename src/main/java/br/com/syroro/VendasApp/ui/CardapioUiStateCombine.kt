package br.com.syroro.VendasApp.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Emits only after every flow has emitted once; transform gets values in array order.
 */
class CardapioUiStateCombine(
    private val flows: Array<Flow<Any?>>,
    private val transform: suspend (Array<Any?>) -> CardapioUiState
) : Flow<CardapioUiState> {

    override suspend fun collect(collector: FlowCollector<CardapioUiState>) {
        collector.emitAll(combine(*flows) { valores -> transform(valores) })
    }
}
