package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * O nome do cliente vem direto em CLI_NOME e o valor vem em VALOR.
 * Campos ausentes continuam nulos.
 */
data class VendaAbertaRemoto(
    @SerializedName("COD_VENDA") val codVenda: String? = null,
    @SerializedName("VALOR") val valor: Double? = null,
    @SerializedName("CODIGO_CLIENTE") val codigoCliente: Int? = null,
    @SerializedName("BLOQUEIATABLET") val bloqueiaTablet: Int? = null,
    @SerializedName("COMANDA") val comanda: String? = null,
    @SerializedName("CLI_NOME") val cliNome: String? = null
)
