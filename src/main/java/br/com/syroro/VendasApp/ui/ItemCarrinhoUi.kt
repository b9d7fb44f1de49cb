/*
 * Immutable record for one cart line; total is stored as given, not derived here from qtd and
 * valorUnitario, and the later fields have defaults.
 */
package br.com.syroro.VendasApp.ui

data class ItemCarrinhoUi(
    val id: String,
    val codigoProduto: String,
    val nome:String,
    val qtd: Double,
    val valorUnitario: Double,
    val total: Double,
    val cadastrado: Boolean = false,
    val iten: String = "",
    val itemObs: Int = 0,
    val observacao: String = "",
    val grupo: String = ""
)
