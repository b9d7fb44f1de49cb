/*
 * Holds an open table's number and its names, which are blank unless given.
 */
package br.com.syroro.VendasApp.ui

data class MesaAbertaUi(
    val numero: Int,
    val nomes: String = ""
)
