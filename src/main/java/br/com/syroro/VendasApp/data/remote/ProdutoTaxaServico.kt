package br.com.syroro.VendasApp.data.remote

/**
 * Private at file level, so only code in this file can use it.
 */
private data class ProdutoTaxaServico(val codigo: Int, val valorCusto: Double, val valorVenda: Double)
