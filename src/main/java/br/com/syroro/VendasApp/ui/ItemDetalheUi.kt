/*
 * Immutable pairing of a name with a Double quantidade.
 */
package br.com.syroro.VendasApp.ui

data class ItemDetalheUi(
    val nome: String,
    val quantidade: Double
)
