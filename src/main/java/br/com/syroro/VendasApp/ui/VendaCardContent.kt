/*
 * Lays out one sale as a row: an icon tile on the left, a weighted column with a bold title line
 * and a grey detail line, and the formatted value on the right. Both text lines come from
 * VendaAbertaUi fields. Each line falls back to the sale code when the fields it prefers are blank
 * or unset.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.theme.roxoTop

// The content of a sale's card in the list of a table's sales.
@Composable
internal fun VendaCardContent(venda: VendaAbertaUi) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A fixed 44dp rounded tile, so the icon keeps the same footprint on every card.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = Color(0xFFF0E7FF),
                    shape = RoundedCornerShape(14.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            Icon(
                imageVector = Icons.Default.ReceiptLong,
                contentDescription = null,
                tint = roxoTop
            )
        }

        // Weight 1f gives this column only the width left after the icon tile and the value, so
        // long text ellipsizes instead of pushing the value out.
        Column(
            modifier = Modifier.weight(
                weight = 1f
            )
        ) {
            // Takes the first non-blank choice: client name, then comanda, then sale code. For
            // example, a blank name with comanda "12" gives "Comanda 12".
            val nomeLinha = when {
                venda.nomeCliente.isNotBlank() -> {
                    venda.nomeCliente
                }

                venda.comanda.isNotBlank() -> {
                    "Comanda ${venda.comanda}"
                }

                else -> {
                    "Venda ${venda.codVenda}"
                }
            }

            // Builds the detail line. For example, comanda "5" and codigoCliente 30 give "Comanda:
            // 5 • Cliente: 30".
            val infoLinha = buildString {
                if (venda.comanda.isNotBlank()) {
                    append("Comanda: ${venda.comanda}")
                }

                // A client code of zero or less counts as no client.
                if (venda.codigoCliente > 0) {
                    // This tests the text built so far, so the separator appears only after a
                    // comanda entry.
                    if (isNotBlank()) {
                        append(" • ")
                    }

                    append("Cliente: ${venda.codigoCliente}")
                }

                // This is true only when nothing above was appended, so the line is never empty.
                if (isBlank()) {
                    append("Código: ${venda.codVenda}")
                }
            }

            Text(
                text = nomeLinha,
                color = Color(0xFF222222),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )

            Text(
                text = infoLinha,
                color = Color(0xFF666666),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The value is unweighted, so it is measured at its natural width before the weighted
        // column takes the rest.
        Text(
            text = formatarMoeda(venda.valor),
            color = roxoTop,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
