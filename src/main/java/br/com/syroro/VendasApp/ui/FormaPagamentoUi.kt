/*
 * Lists the four payment methods, each with its display title.
 */
package br.com.syroro.VendasApp.ui

enum class FormaPagamentoUi(val titulo: String) {
    CREDITO("Crédito"),
    DEBITO("Débito"),
    PIX("Pix"),
    DINHEIRO("Dinheiro")
}
