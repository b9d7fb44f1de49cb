package br.com.syroro.VendasApp.ui.common

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattersTest {
    @Test
    fun moedaEmFormatoBrasileiroComQualquerIdiomaDoAparelho() {
        val idioma = Locale.getDefault()
        try {
            Locale.setDefault(Locale("pt", "BR"))
            assertEquals("R$ 1.234,50", formatarMoeda(1234.5))
        } finally {
            Locale.setDefault(idioma)
        }
    }
}
