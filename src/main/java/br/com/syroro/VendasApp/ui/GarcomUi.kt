/*
 * Immutable record holding an integer code, a name and apagaItemTablet.
 */
package br.com.syroro.VendasApp.ui

data class GarcomUi(
    val codGarcom: Int,
    val nome: String,
    val apagaItemTablet: Int
)
