/*
 * Flat value holder whose fields default to zero, empty or false, so only codVenda must be
 * supplied.
 */
package br.com.syroro.VendasApp.data.repository

data class VendaMesaUiData(
    val codVenda: String,
    val valor: Double = 0.0,
    val codigoCliente: Int = 0,
    val bloqueiaTablet: Int = 0,
    val comanda: String = "",
    val nomeCliente: String = "",
    val existeNoErp: Boolean = false
)
