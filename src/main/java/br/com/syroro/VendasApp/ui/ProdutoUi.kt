/*
 * Read-only product record with id, name, price, image, category and group code required, while
 * timing, flag, cost, stock, observation-group, type and barcode fields default to zero or empty,
 * so callers need set only what they know.
 */
package br.com.syroro.VendasApp.ui

data class ProdutoUi(
    val id: String,
    val nome: String,
    val preco: Double,
    val imagem: String,
    val categoria: String,
    val grupoCodigo: String,
    val tempo: Int = 0,
    val festivalItem: Int = 0,
    val festivalProd: Int = 0,
    val codGrupoObs: String = "",
    val valorCusto: Double = 0.0,
    val descricao2: String = "",
    val obrigaObs: Int = 0,
    val bloquearTablet: Int = 0,
    val codigoTipo: String = "",
    val estoque: Double = 0.0,
    val codBarra: String = ""
)
