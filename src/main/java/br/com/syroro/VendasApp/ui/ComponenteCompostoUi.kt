package br.com.syroro.VendasApp.ui

/**
 * valorTotal is stored as given, not derived from quantidade here. selecaoSabores marks a flavor of
 * a flavor-selection group, even when it is the only one chosen.
 */
data class ComponenteCompostoUi(
    val produto: ProdutoUi,
    val quantidade: Double,
    val valorUnitario: Double,
    val valorTotal: Double,
    val selecaoSabores: Boolean = false
)
