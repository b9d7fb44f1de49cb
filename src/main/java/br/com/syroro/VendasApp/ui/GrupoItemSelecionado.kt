package br.com.syroro.VendasApp.ui

/**
 * File-private, so only this file can build it; total is stored, never recomputed.
 */
private data class GrupoItemSelecionado(
    val chave: String,
    val principal: ItemCarrinhoUi,
    val observacoes: List<ItemCarrinhoUi>,
    val total: Double
)
