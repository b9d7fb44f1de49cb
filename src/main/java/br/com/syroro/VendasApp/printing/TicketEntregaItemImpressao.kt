/*
 * A single delivery ticket entry; observacoes defaults to an empty list.
 */
package br.com.syroro.VendasApp.printing

data class TicketEntregaItemImpressao(
    val codigo: String,
    val descricao: String,
    val observacoes: List<String> = emptyList()
)
