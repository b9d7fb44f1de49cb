package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Garçom lido do servidor remoto.
 */
data class GarcomRemoto(
    @SerializedName("COD_GARCOM")    val codGarcom: Int?         = null,
    @SerializedName("NOME")          val nome: String?           = null,
    @SerializedName("SENHA")         val senha: String?          = null,
    @SerializedName("APAGAITEMTABLET") val apagaItemTablet: Int? = null
)
