/*
 * Holds a payment request's amount in cents, transaction and installment options, and order id.
 */
package br.com.syroro.VendasApp.ui

data class StonePagamentoRequest(
    val amountInCents: Long,
    val transactionType: String,
    val installmentType: String?,
    val installmentCount: Int?,
    val orderId: String
)
