/*
 * Runs whole sales through the app and checks what the printer app receives: the NFC-e after
 * payment, tickets, the bridge activity's own timing and the order receipt. Each test gets a fresh
 * table on the payment screen from AppTeste, turns on connection settings with credencial, and
 * pays in cash where a paid sale is needed. The printed text comes back through imprimirPelaPonte,
 * which runs the bridge and the printer app in turn. The order matters: a setting is saved before
 * the step that reads it, and AppImpressora.erroProxima is set before the print it should fail.
 */
package br.com.syroro.VendasApp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.performTextReplacement
import br.com.syroro.VendasApp.printing.PedidoImpressao
import br.com.syroro.VendasApp.printing.StonePrintBridgeActivity
import br.com.syroro.VendasApp.printing.StonePrinterProvider
import br.com.syroro.VendasApp.ui.FormaPagamentoUi
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.terminal.AppImpressora

/** NFC-e, order receipt and pickup tickets through the terminal's printer app (its stand-in). */
class ImpressaoTest : AppTeste() {
    /** A new table with [produtos] from BEBIDAS, on the payment screen: its ERP code. */
    private fun bebidasNaTelaDePagamento(vararg produtos: String): Int {
        // Cash is switched on only after the sale reaches the payment screen, so every test using
        // this helper starts from the same connection state.
        val codVenda = vendaNaTelaDePagamento("BEBIDAS", *produtos)
        // The connection allows cash.
        credencial("DINHEIRO", "1")
        return codVenda
    }

    private fun pagarEmDinheiro() {
        // The payment form is picked on the view model directly, on the UI thread, rather than by
        // tapping it on screen.
        rule.runOnUiThread { rule.activity.viewModel.selecionarFormaPagamento(FormaPagamentoUi.DINHEIRO) }
        clicar("Confirmar pagamento")
        mensagem("Venda quitada")
    }

    @Test
    fun nfceDeVendaPagaImpressaComItensETotal() {
        // One can at 6.00 and one juice at 8.00, the prices the total below is traced from.
        bebidasNaTelaDePagamento("REFRIGERANTE LATA", "SUCO NATURAL")
        pagarEmDinheiro()
        clicar("NFC-e")
        // The digits are typed unformatted; the assertion further down expects them printed with
        // dots and a dash.
        campo("CPF do consumidor").performTextReplacement("52998224725")
        clicar("Imprimir")
        mensagem("NFC-e autorizada e enviada para impressão.")
        val texto = impressoraImprime()
        assertTrue(texto, texto.contains("DANFE NFC-e"))
        assertTrue(texto, texto.contains("REFRIGERANTE LATA") && texto.contains("SUCO NATURAL"))
        // 6.00 + 8.00, its 10% and the 8.00 couvert.
        assertTrue(texto, texto.contains("Valor total R$ 23,40"))
        assertTrue(texto, texto.contains("CPF consumidor: 529.982.247-25"))
        assertTrue(texto, texto.contains("CHAVE DE ACESSO"))
    }

    @Test
    fun nfceDeVendaNaoPagaERecusada() {
        // Unpaid: 6.00 + 0.60 (10%) + 8.00 couvert = 14.60, the remainder the refusal message
        // shows.
        bebidasNaTelaDePagamento("REFRIGERANTE LATA")
        clicar("NFC-e")
        clicar("Sem CPF")
        mensagem("A NFC-e só pode ser enviada depois da venda totalmente paga. Restante: R$ 14,60")
    }

    @Test
    fun ticketsDeRetiradaDepoisDoPagamentoQuitado() {
        // Two units of the same product, so the print should hold two separate pickup tickets, one
        // per unit.
        val codVenda = bebidasNaTelaDePagamento("REFRIGERANTE LATA", "REFRIGERANTE LATA")
        // The connection asks for tickets.
        credencial("IMPTICKET", "1")
        pagarEmDinheiro()
        val texto = impressoraImprime()
        assertEquals(2, Regex("Retirada").findAll(texto).count())
        assertEquals(2, Regex("REFRIGERANTE LATA").findAll(texto).count())
        // Each ticket code is CP followed by a CODITEMENTREGA of this sale in the ERP, so two rows
        // mean two codes, each of which must appear on the print.
        val codigos = sql("select CODITEMENTREGA from ITEMENTREGA where COD_VENDA = $codVenda").map { "CP${it["CODITEMENTREGA"].asInt}" }
        assertEquals(2, codigos.size)
        codigos.forEach { assertTrue(texto, texto.contains(it)) }
        assertEquals("Ticket enviado para impressão com sucesso.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun botaoTicketEErroDaImpressoraNaMensagemDaPonte() {
        bebidasNaTelaDePagamento("SUCO NATURAL")
        // Tickets are not turned on yet, so the first tap has nothing to print.
        clicar("Ticket")
        mensagem("Nenhum ticket de retirada para imprimir.")
        credencial("IMPTICKET", "2")
        AppImpressora.erroProxima = "papel"
        clicar("Ticket")
        mensagem("Tickets de retirada enviados para impressão.")
        // The printer app's error comes back to the bridge, which reports it in a toast rather
        // than in a dialog.
        passarPelaPonte(proximaIntent())
        assertEquals("Erro ao imprimir ticket: error=papel", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ponteAguardaAImpressoraAntesDeVoltarAoApp() {
        val intent = Intent(rule.activity, StonePrintBridgeActivity::class.java)
            .putExtra(StonePrintBridgeActivity.EXTRA_PRINTABLE_CONTENT, "[]")
        val ponte = Robolectric.buildActivity(StonePrintBridgeActivity::class.java, intent).setup()
        // With an empty list and the printer app not yet shown, the bridge is still waiting after
        // 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(ponte.get().isFinishing)
        // The printer app comes up and then returns without the return link.
        ponte.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(ponte.get().isFinishing)
    }

    @Test
    fun reciboDoPedidoComOsItensDoErp() {
        entrarComoJoao()
        val (mesa, codVenda) = mesaComPedidoEnviado("REFRIGERANTE LATA", "REFRIGERANTE LATA", "SUCO NATURAL")
        val repositorio = rule.activity.viewModel.repository
        // The items are read back from the ERP, so the receipt shows what was sent rather than the
        // local cart.
        val itens = runBlocking { repositorio.consultarItensPedidoImpressaoFirebird(codVenda) }
        val pedido = PedidoImpressao(nomeFantasia1 = "SABOR DA VILA", codVenda = "$codVenda", mesa = "$mesa", itens = itens, total = itens.sumOf { it.valorTotal })
        val texto = imprimirPelaPonte(StonePrinterProvider().criarIntentImpressao(rule.activity, pedido))
        assertTrue(texto, texto.contains("PEDIDO"))
        assertTrue(texto, texto.contains("REFRIGERANTE LATA") && texto.contains("SUCO NATURAL"))
        // 6.00 + 6.00 + 8.00 = 20.00; the receipt's total is the sum of the ERP item totals, with
        // no 10% and no couvert.
        assertTrue(texto, texto.contains("Total R$ 20,00"))
        assertTrue(texto, texto.contains("MESA: $mesa"))
    }
}
