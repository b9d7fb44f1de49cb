/*
 * Holds one order item's values for printing, with defaults for unit, flags and grouping fields.
 */
package br.com.syroro.VendasApp.printing

data class ItemPedidoImpressao(
    val codigo: String,
    val descricao: String,
    val quantidade: Double,
    val unidade: String = "UN",
    val valorUnitario: Double,
    val valorTotal: Double,
    val cadastrado: Boolean = false,
    val iten: String = "",
    val itemObs: Int = 0,
    val grupo: String = "",
    val tipoListaImpressao: Int = 0
)
