package br.com.syroro.VendasApp.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<ItemDaVendaUi>>.emitItensDaVenda(
    model: CardapioPosViewModel,
    vendaId: String
) {
    // Suspends here, forwarding each repository list until that flow completes.
    emitAll(model.repository.observarItensDaVenda(vendaId))
}
