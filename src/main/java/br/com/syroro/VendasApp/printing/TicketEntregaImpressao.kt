/*
 * One delivery-ticket print job; dataHora defaults to the moment of construction.
 */
package br.com.syroro.VendasApp.printing

import java.util.Date

data class TicketEntregaImpressao(
    val modo: Int,
    val tickets: List<TicketEntregaItemImpressao>,
    val dataHora: Date = Date()
)
