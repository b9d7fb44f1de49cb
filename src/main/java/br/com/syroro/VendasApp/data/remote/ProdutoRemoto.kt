/*
 * Holds one product record as read from JSON, with Gson matching each upper-case key in
 * @SerializedName to its Kotlin property. Every property is nullable and defaults to null, so a
 * key absent from the payload leaves that property null.
 */
package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * BLOQUEADO, NAOLISTADO and similar fields are Int? rather than Boolean, so callers must compare
 * the number themselves and also decide how to treat null.
 */
data class ProdutoRemoto(
    @SerializedName("CODIGO_PRODUTO") val codigoProduto: String? = null,
    @SerializedName("DESCRICAO") val descricao: String? = null,
    @SerializedName("GRUPO") val grupo: String? = null,
    @SerializedName("VALOR") val valor: Double? = null,
    @SerializedName("TEMPO") val tempo: Int? = null,
    @SerializedName("FESTIVAL_ITEM") val festivalItem: Int? = null,
    @SerializedName("FESTIVAL_PROD") val festivalProd: Int? = null,
    @SerializedName("CODGRUPOOBS") val codGrupoObs: String? = null,
    @SerializedName("VALOR_CUSTO") val valorCusto: Double? = null,
    @SerializedName("DESCRICAO2") val descricao2: String? = null,
    @SerializedName("OBRIGAOBS") val obrigaObs: Int? = null,
    @SerializedName("BLOQUEARTABLET") val bloquearTablet: Int? = null,
    @SerializedName("CODIGO_TIPO") val codigoTipo: String? = null,
    @SerializedName("BLOQUEADO") val bloqueado: Int? = null,
    @SerializedName("IMAGEM") val imagem: String? = null,
    @SerializedName("ESTOQUE") val estoque: Double? = null,
    @SerializedName("NAOLISTADO") val naoListado: Int? = null,
    @SerializedName("CODBARRA") val codBarra: String? = null
)
