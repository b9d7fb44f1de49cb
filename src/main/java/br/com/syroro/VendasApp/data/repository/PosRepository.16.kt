package br.com.syroro.VendasApp.data.repository

/**
 * Its only member is ServidorHttpConfig, which is private to this class.
 */
class PosRepository {

    // Display text and base URL of an HTTP server configuration.
    private data class ServidorHttpConfig(
        val textoExibicao: String,
        val baseUrl: String
    )

}
