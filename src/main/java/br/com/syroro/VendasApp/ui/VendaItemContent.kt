/*
 * Renders one list entry as a clickable card, passing taps to the selection callback only while
 * not loading. The items, the flag and the callback are fixed for each instance.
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

/**
 * Builds the Composable for each venda item in the LazyColumn.
 */
internal class VendaItemContent(
    private val items: List<VendaAbertaUi>,
    private val carregando: Boolean,
    private val onSelecionarVenda: (VendaAbertaUi) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items' bounds, or List.get throws IndexOutOfBoundsException, so
        // the lazy list's count must match items.size.
        val venda = items[index]

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !carregando) {
                    // Passes the exact entry read at this index; while carregando is true the
                    // clickable is disabled and this never runs.
                    onSelecionarVenda(venda)
                },
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF9F9F9)
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 1.dp
            )
        ) {
            VendaCardContent(venda = venda)
        }
    }
}
