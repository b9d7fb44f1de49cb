/*
 * Orders open-table entries ascending by numero, for any API that takes a Comparator.
 */
package br.com.syroro.VendasApp.data.repository

import java.util.Comparator

class MesaAbertaNumeroComparator : Comparator<MesaAbertaUiData> {
    override fun compare(a: MesaAbertaUiData, b: MesaAbertaUiData): Int {
        return compareValues(a.numero, b.numero)
    }
}
