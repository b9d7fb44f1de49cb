/*
 * Orders ProdutoUi items by their nome values using natural ordering.
 */
package br.com.syroro.VendasApp.ui

import java.util.Comparator

class ProdutoNomeComparator : Comparator<ProdutoUi> {
    override fun compare(a: ProdutoUi, b: ProdutoUi): Int =
        compareValues(a.nome, b.nome)
}
