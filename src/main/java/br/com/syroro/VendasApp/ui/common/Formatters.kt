/*
 * Formats values for display: currency in Brazilian style regardless of device locale, and item
 * quantities as whole numbers, fractions or short decimals.
 */
package br.com.syroro.VendasApp.ui.common

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun formatarMoeda(valor: Double): String {
    val format = DecimalFormat("R$ #,##0.00", DecimalFormatSymbols(Locale.US))

    // Swaps grouping and decimal through a placeholder '#'. With the US ',' grouping and '.'
    // decimal symbols, "R$ 1,234.50" becomes "R$ 1.234,50" whatever the device's locale.
    return format.format(valor)
        .replace('.', '#')
        .replace(',', '.')
        .replace('#', ',')
}

fun formatarQuantidadeItem(quantidade: Double): String {
    // Whole quantities drop the decimal part, so 2.0 prints as "2".
    if (quantidade % 1.0 == 0.0) {
        return quantidade.toInt().toString()
    }

    val fracoes = listOf(2, 3, 4, 5, 6, 8, 10)
    val inteiro = kotlin.math.floor(quantidade).toInt()
    val decimal = quantidade - inteiro

    // Denominators are tried in order and the first within 0.001 wins: 1.5 gives "1 1/2", while
    // 0.25 fails on 2 and 3 and gives "1/4".
    fracoes.forEach { denominador ->
        val numerador = kotlin.math.round(decimal * denominador).toInt()
        if (numerador > 0 && numerador < denominador && kotlin.math.abs(decimal - numerador.toDouble() / denominador) < 0.001) {
            val parteFracionaria = "$numerador/$denominador"
            return if (inteiro > 0) {
                "$inteiro $parteFracionaria"
            } else {
                parteFracionaria
            }
        }
    }

    // Fallback keeps three decimals, then trims trailing zeros and any bare point, so 1.1234 gives
    // "1.123".
    return String.format(Locale.US, "%.3f", quantidade).trimEnd('0').trimEnd('.')
}
