/*
 * Payment methods an operator can run: credit, debit or PIX.
 */
package br.com.syroro.VendasApp.payment

enum class FormaPagamentoOperadora {
    CREDITO,
    DEBITO,
    PIX
}
