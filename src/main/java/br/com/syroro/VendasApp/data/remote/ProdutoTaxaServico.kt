package br.com.syroro.VendasApp.data.remote

/**
 * Internal to the module: HttpErpApi builds it for the service charge and couvert products.
 */
internal data class ProdutoTaxaServico(val codigo: Int, val valorCusto: Double, val valorVenda: Double)
