/*
 * Renders one tappable product card for a sales grid, showing the image, the name, up to three
 * selected details, an optional note, the price and minus/plus controls, with quantity badges over
 * the top-right corner. ProdutoCard keeps no state of its own. Every quantity, note and price
 * comes from the caller, and each tap goes back out through the callbacks. MiniControleQuantidade
 * draws the round icon buttons. formatarQuantidadeBadge builds badge text by trying a whole number
 * first, then a simple fraction from formatarFracao, then a trimmed three-decimal number.
 */
package br.com.syroro.VendasApp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.common.normalizarImagemParaCoil
import coil.compose.AsyncImage
import java.util.Locale

/**
 * When valorExibicao is non-null it replaces produto.preco as the shown price. A null
 * onObservacaoClick hides the note button entirely. possuiObservacao only switches that button's
 * label.
 */
@Composable
fun ProdutoCard(
    produto: ProdutoUi,
    quantidadeSelecionada: Double = 0.0,
    quantidadeCadastrada: Double = 0.0,
    detalhesSelecionados: List<String> = emptyList(),
    observacaoTexto: String = "",
    valorExibicao: Double? = null,
    onObservacaoClick: (() -> Unit)? = null,
    possuiObservacao: Boolean = false,
    onClick: () -> Unit,
    onAdicionarClick: () -> Unit,
    onRemoverClick: () -> Unit
) {
    // A tap anywhere on the card runs onClick. The note and quantity buttons inside handle their
    // own taps with their own callbacks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        // The content column is drawn first in this Box, so the badge column declared after it
        // overlays the top-right corner of the image.
        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The image is fixed at 90dp tall and cropped to fill. Its top corners are rounded
                // to the same 14dp as the card, so it follows the card's outline.
                AsyncImage(
                    model = normalizarImagemParaCoil(produto.imagem),
                    contentDescription = produto.nome,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(90.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 14.dp,
                                topEnd = 14.dp
                            )
                        ),
                    contentScale = ContentScale.Crop
                )

                Column(
                    modifier = Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // minLines and maxLines are set to the same value, so the name always takes
                    // exactly 2 lines with no details and exactly 1 line with details. This keeps
                    // the text block height predictable.
                    Text(
                        text = produto.nome,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF444444),
                        overflow = TextOverflow.Ellipsis,
                        minLines = if (detalhesSelecionados.isEmpty()) 2 else 1,
                        maxLines = if (detalhesSelecionados.isEmpty()) 2 else 1
                    )

                    // Only the first three details are shown, each cut to one line. Extra entries
                    // in the list are silently dropped.
                    detalhesSelecionados.take(3).forEach { detalhe ->
                        Text(
                            text = detalhe,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF777777),
                            modifier = Modifier.padding(top = 2.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Trimming means a note made only of whitespace shows nothing. A real note is
                    // shown with the "Obs: " prefix and without its surrounding spaces.
                    val observacaoLimpa = observacaoTexto.trim()
                    if (observacaoLimpa.isNotBlank()) {
                        Text(
                            text = "Obs: $observacaoLimpa",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF666666),
                            modifier = Modifier.padding(top = 4.dp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                    }

                    // The label reads "Editar obs." when possuiObservacao is true and "Obs."
                    // otherwise. The note text itself does not decide the label.
                    if (onObservacaoClick != null) {
                        Spacer(modifier = Modifier.height(6.dp))

                        TextButton(
                            onClick = { onObservacaoClick() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = if (possuiObservacao) {
                                    "Editar obs."
                                } else {
                                    "Obs."
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight(1f) gives the price all the width left after the controls, which
                        // keeps the minus and plus buttons pinned to the right edge.
                        Text(
                            text = formatarMoeda(valorExibicao ?: produto.preco),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF4B4B4B)
                        )

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Minus is disabled once the selected quantity is 0 or below. Plus is
                            // always enabled, so this card sets no upper limit; any cap must come
                            // from onAdicionarClick.
                            MiniControleQuantidade(
                                icone = Icons.Default.Remove,
                                contentDescription = "Remover ${produto.nome}",
                                habilitado = quantidadeSelecionada > 0.0,
                                onClick = onRemoverClick
                            )

                            MiniControleQuantidade(
                                icone = Icons.Default.Add,
                                contentDescription = "Adicionar ${produto.nome}",
                                habilitado = true,
                                onClick = onAdicionarClick
                            )
                        }
                    }
                }
            }

            // Badges stack downward with 4dp gaps: grey for the registered quantity above pink for
            // the selected one. Each badge appears only for a quantity strictly greater than zero.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                if (quantidadeCadastrada > 0.0) {
                    Badge(
                        containerColor = Color(0xFF9E9E9E),
                        modifier = Modifier.defaultMinSize(minWidth = 30.dp, minHeight = 30.dp)
                    ) {
                        Text(
                            text = formatarQuantidadeBadge(
                                quantidade = quantidadeCadastrada
                            ),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                if (quantidadeSelecionada > 0.0) {
                    Badge(
                        containerColor = Color(0xFFE91E63),
                        modifier = Modifier.defaultMinSize(minWidth = 30.dp, minHeight = 30.dp)
                    ) {
                        Text(
                            text = formatarQuantidadeBadge(
                                quantidade = quantidadeSelecionada
                            ),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * A 40dp circular slot holds a 40dp IconButton with a 22dp icon. The icon is dark grey when
 * enabled and light grey when disabled.
 */
@Composable
private fun MiniControleQuantidade(
    icone: ImageVector,
    contentDescription: String,
    habilitado: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        IconButton(
            onClick = onClick,
            enabled = habilitado,
            modifier = Modifier.size(40.dp)
        ) {
            Icon(
                imageVector = icone,
                contentDescription = contentDescription,
                modifier = Modifier.size(22.dp),
                tint = if (habilitado) {
                    Color(0xFF4B4B4B)
                } else {
                    Color(0xFFBDBDBD)
                }
            )
        }
    }
}

/**
 * Locale.US fixes the decimal separator to a dot whatever the device language. Worked outputs: 3.0
 * gives "3", 1.5 gives "1 1/2", and 0.37 matches no fraction, so it gives "0.37".
 */
private fun formatarQuantidadeBadge(quantidade: Double): String {
    // A zero remainder from % 1.0 means the value is whole. toInt then drops the ".0", so 4.0
    // shows as "4".
    if (quantidade % 1.0 == 0.0) {
        return quantidade.toInt().toString()
    }

    val fracao = formatarFracao(quantidade)
    if (fracao.isNotBlank()) return fracao

    // %.3f rounds to three decimals, for example 0.37 becomes "0.370". Trailing zeros are trimmed,
    // then any dangling dot, giving "0.37".
    return String.format(Locale.US, "%.3f", quantidade).trimEnd('0').trimEnd('.')
}

// Tenta representar a parte decimal como fração simples (ex.: "1 1/2"); vazio se nenhuma servir
private fun formatarFracao(valor: Double): String {
    // Denominators are tried in this order and the first match wins. So 0.5 becomes 1/2 rather
    // than 2/4, 3/6 or 4/8.
    val denominadores = listOf(2, 3, 4, 5, 6, 8, 10)
    // floor splits the value into a whole part and a remainder in [0, 1). For 2.75 that gives
    // parteInteira 2 and parteFracionaria 0.75.
    val parteInteira = kotlin.math.floor(valor).toInt()
    val parteFracionaria = valor - parteInteira
    denominadores.forEach { denominador ->
        val numerador = kotlin.math.round(parteFracionaria * denominador).toInt()
        // A numerator of zero is rejected, so a tiny remainder never shows as "0/2". A match must
        // lie within 0.001 of the real remainder; 0.333 passes for 1/3, but 0.37 fails every
        // denominator.
        if (numerador > 0 && kotlin.math.abs(
                parteFracionaria - numerador.toDouble() / denominador
            ) < 0.001
        ) {
            // The whole part is left out when it is zero, so 0.5 reads "1/2" instead of "0 1/2".
            return (if (parteInteira > 0) "$parteInteira " else "") + "$numerador/$denominador"
        }
    }
    // An empty result tells formatarQuantidadeBadge to fall back to the decimal form.
    return ""
}
