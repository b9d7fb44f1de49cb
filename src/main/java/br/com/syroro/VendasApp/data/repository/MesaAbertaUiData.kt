package br.com.syroro.VendasApp.data.repository

/**
 * Dados de UI de uma mesa aberta
 */
data class MesaAbertaUiData(
    val numero: Int,
    val nomes: String = ""
)
