/*
 * Outcome read from an operator's return URI: approval, optional message, and authorization code,
 * blank when absent.
 */
package br.com.syroro.VendasApp.payment

data class PagamentoResultado(
    val aprovado: Boolean,
    val mensagem: String? = null,
    val autorizacao: String = ""
)
