/*
 * Renders the payment screen for a table's order: a header with back navigation, the order total,
 * payment-method cards, an amount field, an installment stepper for credit, a confirm button and
 * three print buttons. TelaPagamentoScreen keeps no payment state of its own, so the caller must
 * pass each new value back in after it receives it through a callback, or the screen will not
 * change. BotaoFormaPagamento draws one method card and reports a tap with that card's
 * FormaPagamentoUi. The only local state belongs to the NFC-e CPF dialog, which the NFC-e button
 * opens and which closes before onImprimirNfce is called.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import br.com.syroro.VendasApp.ui.common.AppSession
import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.theme.fundoTela
import br.com.syroro.VendasApp.ui.theme.roxoValor

/**
 * Payment screen driven by its caller. Apart from the CPF dialog, it holds no state: every value
 * comes in as a parameter and every change goes out through a callback. While processando is true,
 * navigation, the value field, installments, confirm, and the print buttons are disabled.
 */
@Composable
fun TelaPagamentoScreen(
    nomeLoja: String,
    mesa: String,
    nomeGarcom: String,
    totalPedido: Double,
    formaSelecionada: FormaPagamentoUi,
    parcelas: Int,
    valorPagamento: String,
    processando: Boolean,
    onSelecionarForma: (FormaPagamentoUi) -> Unit,
    onAlterarParcelas: (Int) -> Unit,
    onAlterarValor: (String) -> Unit,
    onConfirmarPagamento: () -> Unit,
    onImprimirPedido: () -> Unit,
    onImprimirNfce: (String) -> Unit,
    onImprimirTicket: () -> Unit,
    onVoltar: () -> Unit
) {
    // Controls whether the CPF dialog is shown. It is kept with remember, not rememberSaveable, so
    // an open dialog is lost when the activity is recreated.
    var exibirCpfNfce by remember { mutableStateOf(false) }
    // Holds only digits and at most 11 of them, because the dialog's field filters every edit
    // before storing it.
    var cpfNfce by remember { mutableStateOf("") }

    // Only the screen content sits inside this Surface. The dialog is declared after it, so it is
    // drawn over the screen.
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back navigation is blocked while processando is true, so the user cannot leave
                // while a payment is being sent.
                IconButton(onClick = onVoltar, enabled = !processando) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                }

                // weight(1f) gives the title block all the width left after the back icon.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "VendasApp",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // mesa and nomeGarcom are inserted exactly as given, with no check for empty
                    // values.
                    Text(
                        text = "Mesa $mesa • Garçom $nomeGarcom",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF666666)
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Total da venda",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFF777777)
                    )

                    // The total is for display only. This screen never compares it with
                    // valorPagamento, so any check for partial payment or overpayment must happen
                    // in the caller.
                    Text(
                        text = formatarMoeda(totalPedido),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = roxoValor
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = "Forma de pagamento",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // Dinheiro só é oferecido quando habilitado na sessão
            if(AppSession.dinheiro == 1) {
                // With cash enabled, four cards form a 2x2 grid, and each card takes half of its
                // row through weight(1f).
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        BotaoFormaPagamento(
                            forma = FormaPagamentoUi.CREDITO,
                            selecionada = formaSelecionada == FormaPagamentoUi.CREDITO,
                            modifier = Modifier.weight(1f),
                            onClick = onSelecionarForma
                        )
                        BotaoFormaPagamento(
                            forma = FormaPagamentoUi.DEBITO,
                            selecionada = formaSelecionada == FormaPagamentoUi.DEBITO,
                            modifier = Modifier.weight(1f),
                            onClick = onSelecionarForma
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        BotaoFormaPagamento(
                            forma = FormaPagamentoUi.PIX,
                            selecionada = formaSelecionada == FormaPagamentoUi.PIX,
                            modifier = Modifier.weight(1f),
                            onClick = onSelecionarForma
                        )
                        BotaoFormaPagamento(
                            forma = FormaPagamentoUi.DINHEIRO,
                            selecionada = formaSelecionada == FormaPagamentoUi.DINHEIRO,
                            modifier = Modifier.weight(1f),
                            onClick = onSelecionarForma
                        )
                    }
                }
            }else {
                // Without cash, the three remaining cards share one row. If formaSelecionada is
                // still DINHEIRO in this branch, no card is shown as selected.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    BotaoFormaPagamento(
                        forma = FormaPagamentoUi.CREDITO,
                        selecionada = formaSelecionada == FormaPagamentoUi.CREDITO,
                        modifier = Modifier.weight(1f),
                        onClick = onSelecionarForma
                    )
                    BotaoFormaPagamento(
                        forma = FormaPagamentoUi.DEBITO,
                        selecionada = formaSelecionada == FormaPagamentoUi.DEBITO,
                        modifier = Modifier.weight(1f),
                        onClick = onSelecionarForma
                    )
                    BotaoFormaPagamento(
                        forma = FormaPagamentoUi.PIX,
                        selecionada = formaSelecionada == FormaPagamentoUi.PIX,
                        modifier = Modifier.weight(1f),
                        onClick = onSelecionarForma
                    )
                }
            }


            Spacer(modifier = Modifier.height(14.dp))

            // Each keystroke goes to onAlterarValor unfiltered, so the caller must parse and
            // validate the text. The field shows only the valorPagamento it passes back.
            OutlinedTextField(
                value = valorPagamento,
                onValueChange = onAlterarValor,
                modifier = Modifier.fillMaxWidth(),
                enabled = !processando,
                label = { Text("Valor") },
                singleLine = true
            )

            // The installment stepper appears only for CREDITO. Switching to another method hides
            // it but leaves parcelas with the caller, so the old count comes back if credit is
            // chosen again.
            if (formaSelecionada == FormaPagamentoUi.CREDITO) {
                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = "Parcelas",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Disabled at 1 installment, so the stepper never asks for 0. For example,
                    // with parcelas = 2 a tap sends 1, and the button then disables.
                    TextButton(
                        onClick = { onAlterarParcelas(parcelas - 1) },
                        enabled = !processando && parcelas > 1
                    ) {
                        Text("-")
                    }

                    Text(
                        text = "${parcelas}x",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(72.dp),
                        textAlign = TextAlign.Center
                    )

                    // Disabled at 12, so through the stepper the caller only ever receives values
                    // from 1 to 12. With parcelas = 11 a tap sends 12, and the button then
                    // disables.
                    TextButton(
                        onClick = { onAlterarParcelas(parcelas + 1) },
                        enabled = !processando && parcelas < 12
                    ) {
                        Text("+")
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Disabling the button while processando is true keeps a second tap from calling
            // onConfirmarPagamento again during the same submission.
            Button(
                onClick = onConfirmarPagamento,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = !processando,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = roxoValor)
            ) {
                // While processing, the spinner replaces the icon and the label, and the disabled
                // state keeps it from being tapped.
                if (processando) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Confirmar pagamento",
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The three print buttons split the row equally through weight(1f), and all are
            // disabled while processando is true.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Button(
                    onClick = onImprimirPedido,
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp),
                    enabled = !processando,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF455A64))
                ) {
                    Text("Conta", fontWeight = FontWeight.Bold)
                }

                // Clearing cpfNfce before the dialog opens keeps a CPF typed for an earlier NFC-e
                // from being reused.
                Button(
                    onClick = {
                        cpfNfce = ""
                        exibirCpfNfce = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp),
                    enabled = !processando,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                ) {
                    Text("NFC-e", fontWeight = FontWeight.Bold)
                }

                Button(
                    onClick = onImprimirTicket,
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp),
                    enabled = !processando,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB45309))
                ) {
                    Text("Ticket", fontWeight = FontWeight.Bold)
                }
            }

            // Fixed helper text describing what confirming does. Nothing on this screen triggers
            // that work except onConfirmarPagamento.
            Text(
                text = "Ao confirmar, o app envia a venda e os itens para o Firebird, grava o movimento de pagamento e fecha a venda quando o total estiver quitado.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF666666),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    if (exibirCpfNfce) {
        // "Imprimir" is enabled only when the field is blank or holds exactly 11 digits. For
        // example, "123" disables it, while an empty field sends "" just like "Sem CPF". Both
        // buttons close the dialog before calling onImprimirNfce. Dismissing the dialog from
        // outside closes it without printing.
        AlertDialog(
            onDismissRequest = { exibirCpfNfce = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        exibirCpfNfce = false
                        onImprimirNfce(cpfNfce)
                    },
                    enabled = !processando && (cpfNfce.isBlank() || cpfNfce.length == 11)
                ) {
                    Text("Imprimir")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        exibirCpfNfce = false
                        onImprimirNfce("")
                    },
                    enabled = !processando
                ) {
                    Text("Sem CPF")
                }
            },
            title = { Text("Imprimir NFC-e") },
            text = {
                Column {
                    Text("Informe o CPF do consumidor para sair em destaque na NFC-e. Deixe em branco para emitir sem CPF.")
                    Spacer(modifier = Modifier.height(12.dp))
                    // Non-digit characters are removed and the text is cut to 11 digits, so typing
                    // or pasting "123.456.789-09" stores "12345678909". No CPF check-digit
                    // validation is done here.
                    OutlinedTextField(
                        value = cpfNfce,
                        onValueChange = { valor -> cpfNfce = valor.filter { it.isDigit() }.take(11) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !processando,
                        label = { Text("CPF do consumidor") },
                        singleLine = true
                    )
                }
            }
        )
    }
}

/**
 * Draws one payment method as a tappable card 76 dp tall. The card's look depends only on
 * selecionada, and a tap always sends this card's own forma to onClick, whatever the current
 * selection is.
 */
@Composable
private fun BotaoFormaPagamento(
    forma: FormaPagamentoUi,
    selecionada: Boolean,
    modifier: Modifier = Modifier,
    onClick: (FormaPagamentoUi) -> Unit
) {
    // A selected card is filled with roxoValor and shows white content, while an unselected card
    // is white with dark grey content. The two values are always swapped together, so the text
    // stays readable.
    val background = if (selecionada) roxoValor else Color.White
    val content = if (selecionada) Color.White else Color(0xFF444444)

    // Only Modifier.clickable handles taps here, with no enabled flag, so the card responds to
    // taps whether or not it is selected.
    Card(
        modifier = modifier
            .height(76.dp)
            .clickable { onClick(forma) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = background),
        elevation = CardDefaults.cardElevation(defaultElevation = if (selecionada) 5.dp else 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // DINHEIRO gets the Payments icon, and every other method shares the CreditCard icon,
            // PIX included.
            Icon(
                imageVector = if (forma == FormaPagamentoUi.DINHEIRO) Icons.Outlined.Payments else Icons.Outlined.CreditCard,
                contentDescription = null,
                tint = content
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The label comes from forma.titulo and is centred inside the 8 dp padding, so a long
            // title wraps within the card's width.
            Text(
                text = forma.titulo,
                color = content,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
