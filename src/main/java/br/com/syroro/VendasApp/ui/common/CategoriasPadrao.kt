/*
 * Fixed, ordered list of three default category names, shared read-only.
 */
package br.com.syroro.VendasApp.ui.common

object CategoriasPadrao {
    val LISTA = listOf(
        "DESTAQUES",
        "ESPRESSO C LEITE",
        "FILTRADOS"
    )
}
