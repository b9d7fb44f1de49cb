package br.com.syroro.VendasApp.data.remote

/**
 * Only retorno is required; satXml may be omitted when constructing.
 */
data class NfceApiResultado(
    /** Retorno da API. */
    val retorno: String,
    /** XML do SAT. */
    val satXml: String = ""
)
