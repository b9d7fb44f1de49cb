/*
 * Draws the app's start screen purely from its parameters, keeping no state of its own. The caller
 * supplies the connection id, store name and loading flag, and receives clicks through the two
 * callbacks. The demo flag, derived once from the connection id, chooses the server label, the
 * displayed store name and the description text. While carregando is true, both the menu button
 * and the Entrar button are disabled, and the Entrar label becomes a spinner, so neither callback
 * can fire again until the caller clears the flag.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.syroro.VendasApp.ui.common.AppConstants
import br.com.syroro.VendasApp.ui.theme.roxoBottom
import br.com.syroro.VendasApp.ui.theme.roxoTop

@Composable
fun TelaInicial(
    idConexao: String,
    nomeLoja: String,
    carregando: Boolean,
    onEntrarClick: () -> Unit,
    onMenuClick: () -> Unit
) {
    // Computed on every recomposition from idConexao alone, so changing the connection id is
    // enough to switch between demo and real presentation.
    val ehDemonstracao = AppConstants.servidorEhDemonstracao(idConexao)
    // In demo mode a blank name or the demo host itself is replaced by a generic label
    val nomeLojaExibicao = if (ehDemonstracao) {
        // takeUnless yields null when the name is blank or mentions the demo host in any letter
        // case, and the elvis operator then supplies the label. For example, "" or
        // "DEMO-HOST.example" becomes the generic label, while "Loja Centro" is kept as is.
        nomeLoja.takeUnless { it.isBlank() || it.contains("demo-host.example", ignoreCase = true) }
            ?: "Ambiente de demonstração"
    } else nomeLoja

    // The background is applied before the status and navigation bar paddings, so the gradient
    // also fills behind the system bars while the content stays inset from them and from the extra
    // 20/16 dp margins.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(roxoTop, roxoBottom)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the title to the start edge and the menu button to the end edge of
        // the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "VendasApp",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The menu is disabled during loading so its callback cannot run while an entry
            // attempt is in progress.
            IconButton(
                onClick = onMenuClick,
                enabled = !carregando,
                content = {
                    Icon(Icons.Filled.Menu, contentDescription = "Menu", tint = Color.White)
                }
            )
        }

        // Filling the space left below the header lets Alignment.Center place the card in the
        // middle of the remaining height rather than of the whole screen.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "VendasApp",
                        color = roxoTop,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Spacer(Modifier.height(12.dp))
                    // In demo mode a red notice replaces the server line, so the demo connection
                    // id is never shown.
                    if (ehDemonstracao) {
                        Text(
                            "Modo demonstração",
                            color = Color(0xFFD32F2F),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // The raw connection id is interpolated without formatting, for example
                        // "Servidor 3".
                        Text(
                            "Servidor $idConexao",
                            color = Color(0xFF4B4B4B),
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // In demo mode the fallback label keeps this name non-blank, so the check only
                    // skips the name outside demo mode. There, a blank nomeLoja such as "  " drops
                    // both the text and its 8 dp spacer.
                    if (nomeLojaExibicao.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            nomeLojaExibicao,
                            color = roxoTop,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The same demo flag picks this description, which keeps it consistent with
                    // the label above.
                    Text(
                        if (ehDemonstracao) {
                            "Ambiente de avaliação. Nenhum pedido real será enviado."
                        } else {
                            "A conexão consulta o servidor local e carrega os produtos do Firebird."
                        },
                        color = Color(0xFF6B6B6B),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(24.dp))
                    // Disabling the button while carregando blocks repeated onEntrarClick calls.
                    // The button keeps its full width, so swapping its content does not shift the
                    // layout horizontally.
                    Button(
                        onClick = onEntrarClick,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !carregando
                    ) {
                        if (carregando) {
                            // The spinner is tinted white so it contrasts with the button's own
                            // colour.
                            CircularProgressIndicator(color = Color.White)
                        } else {
                            Text("Entrar")
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // The nested card has no click handler and only shows static text, so tapping
                    // it does nothing.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6F2FF))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The content description gives the decorative icon a spoken label for
                            // accessibility services.
                            Icon(
                                imageVector = Icons.Outlined.AutoStories,
                                contentDescription = "Ebook vendas",
                                tint = Color(0xFF7A5A0A),
                                modifier = Modifier.size(26.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The title and the subtitle are stacked in their own column, so they
                            // sit together beside the icon, which the row centres vertically
                            // against them.
                            Column {
                                Text(
                                    "Ebook - Vendas",
                                    color = Color.Black,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    "Link para download em breve.",
                                    color = Color(0xFF7A5A0A),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
