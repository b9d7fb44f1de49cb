package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Grupo de produtos lido do servidor remoto.
 */
data class GrupoRemoto(
    @SerializedName("COD_GRUPO_PROD") val codGrupoProd: String?  = null,
    @SerializedName("DESCRICAO")      val descricao: String?     = null,
    @SerializedName("SELECAO")        val selecao: Int?           = null,
    @SerializedName("QTDLIMITE")      val qtdLimite: Double?      = null,
    @SerializedName("MAIOR")          val maior: Int?             = null,
    @SerializedName("QTDMIN")         val qtdMin: Double?         = null,
    @SerializedName("COD2")           val cod2: String?           = null,
    @SerializedName("NAOLISTADO")     val naoListado: Int?        = null
)
