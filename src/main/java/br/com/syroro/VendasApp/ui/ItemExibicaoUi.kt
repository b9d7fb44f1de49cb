/*
 * Read-only value for one listed item: title, quantity, total, a registered flag and detail lines,
 * empty by default.
 */
package br.com.syroro.VendasApp.ui

data class ItemExibicaoUi(
    val titulo: String,
    val quantidade: Double,
    val total: Double,
    val cadastrado: Boolean,
    val detalhes: List<ItemDetalheUi> = emptyList()
)
