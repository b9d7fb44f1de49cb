/*
 * Immutable record keyed by string codigo; every field besides codigo and descricao defaults to
 * zero.
 */
package br.com.syroro.VendasApp.ui

data class GrupoProdutoUi(
    val codigo: String,
    val descricao: String,
    val selecao: Int = 0,
    val qtdLimite: Double = 0.0,
    val qtdMin: Double = 0.0,
    val maior: Int = 0,
    val naoListado: Int = 0
)
