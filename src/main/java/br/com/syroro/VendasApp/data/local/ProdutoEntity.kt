/*
 * Defines the Room table of products: one row per product with its name, group, price, stock and a
 * set of flag columns.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The string codigo is the only key, so two products with the same codigo collide. Every column
 * from tempo onward has a default, so callers may leave them out.
 */
@Entity(tableName = "produtos")
data class ProdutoEntity(

    @PrimaryKey
    val codigo: String,

    val nome: String,
    val grupoCodigo: String,
    val grupoDescricao: String,
    val preco: Double,
    val tempo: Int = 0,

    val festivalItem: Int = 0,
    val festivalProd: Int = 0,

    val codGrupoObs: String       = "",
    val valorCusto: Double        = 0.0,
    val descricao2: String        = "",
    val obrigaObs: Int            = 0,
    val bloquearTablet: Int       = 0,
    val codigoTipo: String        = "",
    val bloqueado: Int            = 0,
    val imagem: String            = "",
    val estoque: Double = 0.0,
    val naoListado: Int = 0,
    val codBarra: String = ""
)
