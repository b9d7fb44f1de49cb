package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class TelaSelecaoMesaItem(
    private val items: List<MesaAbertaUi>,
    private val carregando: Boolean,
    private val onSelecionarMesa: (MesaAbertaUi) -> Unit,
    private val usarNomeMesa: Boolean,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        with(item) {
            // The index must lie within items, or this throws IndexOutOfBoundsException. The lazy
            // list's item count has to match items.size.
            val mesa = items[index]
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !carregando,
                        onClick = { onSelecionarMesa(mesa) }
                    ),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF9F9F9)),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = mesaLabel(mesa, usarNomeMesa),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        StatusChip(mesa.status)
                    }

                    // The totals row appears when the status is "OCUPADA" in any letter case, or
                    // when a total exists whatever the status. A table reported as free but
                    // carrying a total still shows the totals row.
                    if (mesa.status.equals("OCUPADA", ignoreCase = true) || mesa.valorTotal != null) {
                        // An occupied table with no total yet shows the formatted value of 0.0
                        // rather than hiding the row.
                        val valorTxt = formatCurrency(mesa.valorTotal ?: 0.0)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "Total: $valorTxt",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = "Abrir / lançar itens →",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                                color = Color(0xFFB45309),
                            )
                        }
                    } else {
                        // Reached only when the status is not "OCUPADA" and there is no total.
                        Text(
                            text = "Mesa livre • Toque para iniciar um pedido",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF555555),
                        )
                    }
                }
            }
        }
    }
}
