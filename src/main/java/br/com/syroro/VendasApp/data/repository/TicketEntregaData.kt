/*
 * Pairs an integer mode with a list of TicketEntregaItemData entries.
 */
package br.com.syroro.VendasApp.data.repository

data class TicketEntregaData(
    val modo: Int,
    val tickets: List<TicketEntregaItemData>
)
