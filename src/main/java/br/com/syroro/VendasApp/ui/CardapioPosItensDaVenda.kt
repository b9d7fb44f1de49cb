/*
 * Streams a sale's items into the collector from the view model's repository for the given
 * vendaId.
 */
package br.com.syroro.VendasApp.ui

import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<ItemVendaEntity>>.emitItensDaVenda(
    model: CardapioPosViewModel,
    vendaId: String
) {
    emitAll(model.repository.observarItensDaVenda(vendaId))
}
