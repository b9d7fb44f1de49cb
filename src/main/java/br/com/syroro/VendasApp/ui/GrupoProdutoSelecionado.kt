package br.com.syroro.VendasApp.ui

/**
 * File-private; total is held as given and not derived from itemPrincipal or detalhes.
 */
private data class GrupoProdutoSelecionado(
    val chave: String,
    val produto: ProdutoUi,
    val itemPrincipal: ItemCarrinhoUi,
    val detalhes: List<String>,
    val total: Double
)
