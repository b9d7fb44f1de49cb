/*
 * Holds one response that Gson fills from a JSON object whose keys are the uppercase names in each
 * SerializedName annotation. Every property is a nullable String, so callers get each value as
 * text and must convert it themselves, and any key missing from the JSON leaves its property null.
 */
package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin emits a no-argument constructor that
 * Gson can call before it sets fields. A property can be renamed while its annotation stays, but
 * changing an annotation string stops it matching the JSON key. Data class equality and toString
 * cover all thirty properties, including the PASS and SENHACERT values.
 */
data class CredenciaisResponse(
    @SerializedName("HOST")              val host: String? = null,
    @SerializedName("USR")               val user: String? = null,
    @SerializedName("PASS")              val pass: String? = null,
    @SerializedName("COD_LOCAL")         val codLocal: String? = null,
    @SerializedName("CODIGOCARTAO_D")    val codigoCartaoDebito: String? = null,
    @SerializedName("CODIGOCARTAO_C")    val codigoCartaoCredito: String? = null,
    @SerializedName("CODIGOCARTAO_P")    val codigoCartaoPix: String? = null,
    @SerializedName("NFCE")              val nfce: String? = null,
    @SerializedName("CNPJ")              val cnpj: String? = null,
    @SerializedName("IE")                val ie: String? = null,
    @SerializedName("NOMEFANTASIA1")     val nomeFantasia1: String? = null,
    @SerializedName("NOMEFANTASIA2")     val nomeFantasia2: String? = null,
    @SerializedName("ENDERECO")          val endereco: String? = null,
    @SerializedName("NUMERO")            val numero: String? = null,
    @SerializedName("COMPLEMENTO")       val complemento: String? = null,
    @SerializedName("CIDADE")            val cidade: String? = null,
    @SerializedName("UF")                val uf: String? = null,
    @SerializedName("CEP")               val cep: String? = null,
    @SerializedName("FONE")              val fone: String? = null,
    @SerializedName("CODIBGE")           val codIbge: String? = null,
    @SerializedName("BAIRRO")            val bairro: String? = null,
    @SerializedName("NFCEAMBIENTE")      val nfceAmbiente: String? = null,
    @SerializedName("SSLTYPE")           val sslType: String? = null,
    @SerializedName("SENHACERT")         val senhaCert: String? = null,
    @SerializedName("NFCESERIE")         val nfceSerie: String? = null,
    @SerializedName("NFCENUMERO")        val nfceNumero: String? = null,
    @SerializedName("PARCELAS")          val parcelas: String? = null,
    @SerializedName("IMPTICKET")         val impTicket: String? = null,
    @SerializedName("DINHEIRO")          val dinheiro: String? = null,
    @SerializedName("ATALHOS")           val atalhos: String? = null
)
