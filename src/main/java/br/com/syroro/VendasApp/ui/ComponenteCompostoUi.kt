package br.com.syroro.VendasApp.ui

/**
 * valorTotal is stored as given, not derived from quantidade here.
 */
data class ComponenteCompostoUi(
    val produto: ProdutoUi,
    val quantidade: Double,
    val valorUnitario: Double,
    val valorTotal: Double
)
