/*
 * Input for one payment: amount in cents, method, optional installment count and order id.
 */
package br.com.syroro.VendasApp.payment

data class PagamentoRequest(
    val amountInCents: Long,
    val forma: FormaPagamentoOperadora,
    val parcelas: Int?,
    val orderId: String
)
