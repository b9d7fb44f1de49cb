package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Mesa aberta lida do servidor remoto.
 */
data class MesaAbertaRemoto(
    @SerializedName("NMESA") val nmesa: Int? = null,
    @SerializedName("NOMES") val nomes: String? = null
)
