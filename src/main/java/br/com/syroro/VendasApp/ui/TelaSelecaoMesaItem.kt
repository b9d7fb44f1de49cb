/*
 * Draws one entry of a lazy list of open tables as a clickable card, using the index to find the
 * table in the held list. Tapping the card passes that table to the selection callback. The card
 * body is drawn by MesaCardContent, which gets usarNomeMesa as given.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TelaSelecaoMesaItem(
    private val items: List<MesaAbertaUi>,
    private val carregando: Boolean,
    private val onSelecionarMesa: (MesaAbertaUi) -> Unit,
    private val usarNomeMesa: Boolean,
) {
    /**
     * This is called for each list slot. The index must be within items, or the lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        with(item) {
            val mesa = items[index]
            // While carregando is true the click is turned off, so no selection can fire during
            // loading. Each card's click sends its own mesa.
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
                with(MesaCardContent(usarNomeMesa, mesa)) { Content() }
            }
        }
    }
}
