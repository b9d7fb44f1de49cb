/*
 * Draws one order item as a white rounded card. A header row shows the title and the formatted
 * quantity, then one indented line per entry in detalhes, then the formatted total. When
 * cadastrado is true, the title, quantity and total are all drawn in gray instead of their fixed
 * colors. Number and money text comes from formatarQuantidadeItem and formatarMoeda.
 */
package br.com.syroro.VendasApp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import br.com.syroro.VendasApp.ui.ItemExibicaoUi
import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.common.formatarQuantidadeItem

/**
 * The caller's modifier is applied to the card before fillMaxWidth, so it can add padding or other
 * layout around the full-width card.
 */
@Composable
fun ItemPedidoCard(item: ItemExibicaoUi, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all width left over after the quantity is measured,
                // so the quantity stays at the row's right edge however long the title is.
                Text(
                    text = item.titulo,
                    modifier = Modifier.weight(1f),
                    color = if (item.cadastrado) Color.Gray else Color(0xFF444444),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = formatarQuantidadeItem(item.quantidade),
                    color = if (item.cadastrado) Color.Gray else Color(0xFFE91E63),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Each detail gets its own small gray line, indented 8dp, with its quantity before its
            // name. With no details, the spacer follows the header row directly.
            if (item.detalhes.isNotEmpty()) {
                item.detalhes.forEach { detalhe ->
                    Text(
                        text = "${formatarQuantidadeItem(detalhe.quantidade)} ${detalhe.nome}",
                        modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // align(Alignment.End) places the total at the card's right edge, under the quantity.
            Text(
                text = formatarMoeda(item.total),
                modifier = Modifier.align(Alignment.End),
                color = if (item.cadastrado) Color.Gray else Color(0xFF4B4B4B),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
