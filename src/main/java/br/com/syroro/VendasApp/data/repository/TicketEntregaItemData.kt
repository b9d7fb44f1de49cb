/*
 * One ticket item: code and description strings, plus an observacoes list that defaults to empty.
 */
package br.com.syroro.VendasApp.data.repository

data class TicketEntregaItemData(
    val codigo: String,
    val descricao: String,
    val observacoes: List<String> = emptyList()
)
