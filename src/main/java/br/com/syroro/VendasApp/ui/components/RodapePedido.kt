/*
 * Draws a stateless Compose footer from its parameters: a top row holds the waiter name and table
 * label on the left and the formatted total on the right, and a full-width button sits below. The
 * composable keeps no state of its own. Each tap goes back to the caller through one of the two
 * lambdas. The table label forwards taps only while mesaAlteravel is true.
 */
package br.com.syroro.VendasApp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.theme.fundoRodape
import br.com.syroro.VendasApp.ui.theme.roxoValor

/**
 * Footer of an order, showing the waiter, the table and the order total above a full-width payment
 * button.
 */
@Composable
fun RodapePedido(
    nomeGarcom: String,
    mesa: String,
    valorTotal: Double,
    mesaAlteravel: Boolean = true,
    onMesaClick: () -> Unit,
    onImprimirClick: () -> Unit,
) {
    // Trims before the blank check, so "  12 " shows as "12" and "   " shows as "-" rather than an
    // empty label.
    val mesaTexto = mesa.trim().ifBlank { "-" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(fundoRodape)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes this group take only the width left after the total is measured, so
            // a long waiter name is squeezed instead of pushing the total out of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 20 dp white circle around a 14 dp icon leaves a 3 dp ring on each side; the
                // content description is what accessibility services read.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Person,
                        contentDescription = "Garçom",
                        modifier = Modifier.size(14.dp),
                        tint = roxoValor,
                    )
                }
                Spacer(Modifier.size(8.dp))
                Column {
                    // The name is not trimmed, so only an empty or all-whitespace name falls back
                    // to the "Garçom" placeholder.
                    Text(
                        text = nomeGarcom.ifBlank { "Garçom" },
                        color = Color(0xFF444444),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // When mesaAlteravel is false, the clickable modifier is disabled, so
                    // onMesaClick is never invoked, and grey replaces the accent color to signal
                    // it.
                    Text(
                        text = "Mesa: $mesaTexto",
                        modifier = Modifier.clickable(enabled = mesaAlteravel, onClick = onMesaClick),
                        color = if (mesaAlteravel) roxoValor else Color(0xFF666666),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // The explicit 24 sp size overrides the size from bodyLarge, because explicit Text
            // parameters take precedence over the style.
            Text(
                text = formatarMoeda(valorTotal),
                color = roxoValor,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        Spacer(Modifier.size(8.dp))

        // The whole 42 dp-high button calls onImprimirClick, whatever its label says.
        Button(
            onClick = onImprimirClick,
            modifier = Modifier.fillMaxWidth().height(42.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            Text("Pagamento", fontWeight = FontWeight.Bold)
        }
    }
}
