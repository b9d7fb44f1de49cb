/*
 * Shows a dialog for editing a server address as separate host and port fields and hands back the
 * result joined as "host:port". The incoming value is split by a private helper, and both field
 * states are remembered keyed on that value, so a new value passed in resets the fields. Saving
 * trims each field and puts the default in place of any blank one.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.syroro.VendasApp.ui.common.AppConstants

@Composable
fun DialogoConfiguracao(
    valorAtual: String,
    onSalvar: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on valorAtual so the split runs again only when the caller passes a different address,
    // not on every recomposition.
    val partes = remember(valorAtual) {
        separarServidorParaEdicao(valorAtual)
    }

    // Keyed like partes, so typed edits survive recomposition but are replaced when valorAtual
    // changes.
    var ip by remember(valorAtual) { mutableStateOf(partes.first) }
    var porta by remember(valorAtual) { mutableStateOf(partes.second) }

    // On Salvar, a blank host becomes servidor.example and a blank port becomes 8878, so a blank
    // host with port "9000" saves "servidor.example:9000".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Servidor") },
        confirmButton = {
            TextButton(
                onClick = {
                    val ipFinal = ip.trim().ifBlank { "servidor.example" }
                    val portaFinal = porta.trim().ifBlank { "8878" }
                    onSalvar("$ipFinal:$portaFinal")
                }
            ) {
                Text("Salvar")
            }
        },
        dismissButton = {
            Row {
                // Empties both fields; saving them blank keeps the defaults below.
                TextButton(onClick = { ip = ""; porta = "" }) {
                    Text(AppConstants.TEXTO_LIMPAR)
                }
                TextButton(onClick = onDismiss) {
                    Text("Cancelar")
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = ip,
                    onValueChange = { ip = it },
                    label = { Text("IP do Servidor") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Non-digits are dropped and the port is cut to five characters, so typing
                // "80a80123" leaves "80801".
                OutlinedTextField(
                    value = porta,
                    onValueChange = { re ->
                        porta = re.filter { letra -> letra.isDigit() }.take(5)
                    },
                    label = { Text("Porta") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
    )
}

private fun separarServidorParaEdicao(valor: String): Pair<String, String> {
    val limpo = valor.trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .trimEnd('/')

    if (limpo.isBlank()) {
        return "" to "8878"
    }

    // With limit 2 only the first colon splits, so everything after it stays in the port.
    val partes = limpo.split(":", limit = 2)
    val host = partes.getOrNull(0)?.trim().orEmpty()
    val porta = partes.getOrNull(1)?.trim()?.ifBlank { "8878" } ?: "8878"

    // The default host comes back empty, so the field shows blank and saving it blank restores the
    // default.
    return if (host.equals("servidor.example", ignoreCase = true)) {
        "" to porta
    } else {
        host to porta
    }
}
