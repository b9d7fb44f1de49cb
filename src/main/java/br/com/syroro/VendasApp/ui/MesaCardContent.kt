/*
 * Draws one row for a MesaAbertaUi: a tinted square badge with the number, a text column that
 * takes the remaining width and, in one mode, a trailing "Entrar" label. The usarNomeMesa flag
 * chooses between the two layouts, and the trimmed nomes decide whether a name line appears.
 * Content extends ColumnScope, so it can only be called from inside a Column's content.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.syroro.VendasApp.ui.theme.roxoTop

internal class MesaCardContent(
    private val usarNomeMesa: Boolean,
    private val mesa: MesaAbertaUi,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(roxoTop.copy(alpha = 0.12f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = mesa.numero.toString(),
                    color = roxoTop,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // weight(1f) lets this column take the width left by the 48dp badge and the label, so
            // long text is cut with an ellipsis instead of pushing them aside.
            Column(modifier = Modifier.weight(1f)) {
                // Trimmed once so that whitespace-only nomes count as blank in both checks below.
                val identificadorUsuario = mesa.nomes.trim()
                Text(
                    text = if (usarNomeMesa && identificadorUsuario.isNotBlank()) {
                        identificadorUsuario
                    } else {
                        "Mesa ${mesa.numero}"
                    },
                    color = Color(0xFF222222),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without usarNomeMesa the title is always "Mesa N", so a non-blank name appears
                // here as a subtitle, and it is never shown twice.
                if (!usarNomeMesa && identificadorUsuario.isNotBlank()) {
                    Text(
                        text = identificadorUsuario,
                        color = Color(0xFF5B5B5B),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The "Entrar" label is shown only in the numbered-title mode.
            if (!usarNomeMesa) {
                Text(
                    text = "Entrar",
                    color = roxoTop,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
