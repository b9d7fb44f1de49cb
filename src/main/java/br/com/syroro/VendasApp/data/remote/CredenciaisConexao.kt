package br.com.syroro.VendasApp.data.remote

/**
 * Only host, user and pass are required; other fields default to an empty string or 0, except
 * parcelas, which defaults to 1. As a data class, equality compares every field, including pass
 * and senhaCert.
 */
data class CredenciaisConexao(
    val host: String,
    val user: String,
    val pass: String,
    val codLocal: String = "",
    val idConexao: String = "",    // Conexão na API de NFC-e
    val codigoCartaoDebito: String = "",
    val codigoCartaoCredito: String = "",
    val codigoCartaoPix: String = "",
    val nfce: String = "",

    // Identificação fiscal da loja
    val cnpj: String = "",
    val ie: String = "",
    val nomeFantasia1: String = "",
    val nomeFantasia2: String = "",
    val nomeLoja: String = "",
    val endereco: String = "",
    val numero: String = "",
    val complemento: String = "",
    val cidade: String = "",
    val uf: String = "",
    val cep: String = "",
    val fone: String = "",
    val codIbge: String = "",
    val bairro: String = "",

    // Parâmetros NFC-e
    val nfceAmbiente: Int = 0,
    val sslType: Int = 0,
    val senhaCert: String = "",    // Senha do certificado digital
    val nfceSerie: Int = 0,        // Série NFC-e
    val nfceNumero: Int = 0,       // Número de NFC-e

    // Flags operacionais
    val parcelas: Int = 1,
    val impTicket: Int = 0,        // Imprimir ticket
    val dinheiro: Int = 0,         // Venda em dinheiro
    val atalhos: Int = 0,
)
