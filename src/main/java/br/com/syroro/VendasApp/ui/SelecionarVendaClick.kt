/*
 * A click callback that passes the bound sale's codVenda to onSelecionarVenda.
 */
package br.com.syroro.VendasApp.ui

internal class SelecionarVendaClick(
    private val onSelecionarVenda: (String) -> Unit,
    private val venda: VendaAbertaUi
) : () -> Unit {
    override fun invoke() {
        onSelecionarVenda(venda.codVenda)
    }
}
