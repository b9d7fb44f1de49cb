/*
 * Holds one sale-type record as it arrives in JSON, with Gson mapping each uppercase key through
 * its SerializedName annotation onto a camelCase Kotlin property. Every property is nullable and
 * defaults to null, so any key the JSON omits or sends as null leaves that property null. Code
 * that reads these values must handle null before using them.
 */
package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor, which Gson can call before filling the fields it finds. The timestamp fields stay
 * raw strings and are never parsed here. Equality, hashCode and copy cover all thirty properties.
 */
data class TipoVendaRemoto(
    @SerializedName("CODTIPOVENDA") val codTipoVenda: Int? = null,
    @SerializedName("TIPOVENDA") val tipoVenda: String? = null,
    @SerializedName("CALCULA10") val calcula10: Int? = null,
    @SerializedName("CALCULAENTREGA") val calculaEntrega: Int? = null,
    @SerializedName("IMPRESSORA") val impressora: Int? = null,
    @SerializedName("COD_PROD") val codProd: Int? = null,
    @SerializedName("DESCPRODUTOS") val descProdutos: String? = null,
    @SerializedName("IMPNOME") val impNome: Int? = null,
    @SerializedName("TIPOMESA") val tipoMesa: Int? = null,
    @SerializedName("TIPOCOMANDA") val tipoComanda: Int? = null,
    @SerializedName("TIPOENTREGA") val tipoEntrega: Int? = null,
    @SerializedName("COMANDAAUTO") val comandaAuto: Int? = null,
    @SerializedName("USARNOME") val usarNome: Int? = null,
    @SerializedName("COR") val cor: Int? = null,
    @SerializedName("ALEATORIA") val aleatoria: Int? = null,
    @SerializedName("VENDASENTREGUE") val vendasEntregue: Int? = null,
    @SerializedName("APK") val apk: Int? = null,
    @SerializedName("VALOR2") val valor2: Int? = null,
    @SerializedName("IMPCLIENTE") val impCliente: Int? = null,
    @SerializedName("NAOMOSTRATOTAL") val naoMostraTotal: Int? = null,
    @SerializedName("PADRAOWHATSAPP") val padraoWhatsapp: Int? = null,
    @SerializedName("ZERAENTREGA") val zeraEntrega: Int? = null,
    @SerializedName("COUVERT") val couvert: Int? = null,
    @SerializedName("CREATED_AT") val createdAt: String? = null,
    @SerializedName("UPDATED_AT") val updatedAt: String? = null,
    @SerializedName("ENVIADO_AT") val enviadoAt: String? = null,
    @SerializedName("ENVIADO") val enviado: Int? = null,
    @SerializedName("SITUACAOENVIO") val situacaoEnvio: Int? = null,
    @SerializedName("PADRAOPEDIDO") val padraoPedido: Int? = null,
)
