/*
 * No-argument callback that passes mesa.numero to onSelecionarMesa when invoked.
 */
package br.com.syroro.VendasApp.ui

internal class SelecionarMesaAction(
    private val onSelecionarMesa: (Int) -> Unit,
    private val mesa: MesaAbertaUi,
) : () -> Unit {
    override fun invoke() {
        onSelecionarMesa(mesa.numero)
    }
}
