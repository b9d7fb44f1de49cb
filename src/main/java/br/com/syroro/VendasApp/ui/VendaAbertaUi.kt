/*
 * Immutable value holding a sale entry's fields; only codVenda has no default.
 */
package br.com.syroro.VendasApp.ui

data class VendaAbertaUi(
    val codVenda: String,
    val valor: Double = 0.0,
    val codigoCliente: Int = 0,
    val bloqueiaTablet: Int = 0,
    val comanda: String = "",
    val nomeCliente: String = ""
)
