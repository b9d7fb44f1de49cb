/*
 * Drives the payment screen of a freshly opened table sale through card, Pix and cash, and checks
 * two things: the request handed to the terminal's payment app, and the MOVIMENTO and VENDA rows
 * the ERP ends up with. Every test starts from porcaoNaTelaDePagamento, and the amount assertions
 * depend on its 41,00 total. Card and Pix tests wait for the started activity and let AppPagamento
 * answer through appPagamentoResponde before checking the message shown.
 */
package br.com.syroro.VendasApp

import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.terminal.AppPagamento

/** Card and Pix through the terminal's payment app (its stand-in), cash without it. */
class PagamentoTest : AppTeste() {
    /** A sale of a PORCAO DE FRITAS on a new table, on the payment screen: its ERP code. */
    private fun porcaoNaTelaDePagamento(): Int {
        val codVenda = vendaNaTelaDePagamento("LANCHES", "PORCAO DE FRITAS")
        // 30.00, its 10% and the 8.00 couvert.
        esperar("R$ 41,00")
        return codVenda
    }

    /**
     * Rows come back in COD_MOVIMENTO order, so single() in the tests also asserts that exactly
     * one movement was written.
     */
    private fun movimentos(codVenda: Int) =
        sql("select TIPO_MOV, VALOR, TEFNSU from MOVIMENTO where COD_VENDA = $codVenda order by COD_MOVIMENTO")

    @Test
    fun creditoParceladoAprovadoERegistradoComAAutorizacao() {
        val codVenda = porcaoNaTelaDePagamento()
        // The connection allows 3 installments.
        credencial("PARCELAS", "3")
        // Two presses of + go from one installment to three, within the limit of 3 set just above.
        clicar("+")
        clicar("+")
        esperar("3x")
        clicar("Confirmar pagamento")
        // The payment app is reached by starting an activity. Waiting up to 30 s for it keeps the
        // intent from being read before the screen's asynchronous work has started it.
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val pedido = shadowOf(rule.activity).peekNextStartedActivity().data!!
        // The amount goes in cents: R$ 41,00 becomes 4100.
        assertEquals("4100", pedido.getQueryParameter("amount"))
        assertEquals("CREDIT", pedido.getQueryParameter("transaction_type"))
        assertEquals("3", pedido.getQueryParameter("installment_count"))
        // order_id is the ERP sale code that porcaoNaTelaDePagamento returned.
        assertEquals("$codVenda", pedido.getQueryParameter("order_id"))
        appPagamentoResponde()
        mensagem("Venda quitada")

        val movimento = movimentos(codVenda).single()
        assertEquals("CARTAO", movimento["TIPO_MOV"].asString)
        assertEquals(41.0, movimento["VALOR"].asDouble, 0.001)
        // Only the STN prefix of the stored TEFNSU is checked, not the whole value.
        assertEquals(true, movimento["TEFNSU"].asString.startsWith("STN"))
        assertEquals(1, sql("select PAGO from VENDA where COD_VENDA = $codVenda")[0]["PAGO"].asInt)
    }

    @Test
    fun pixRecusadoOuSemAppDePagamentoNaoRegistraNada() {
        val codVenda = porcaoNaTelaDePagamento()
        clicar("Pix")
        // recusarProxima makes the next answer a refusal carrying this text, which the screen
        // shows as is.
        AppPagamento.recusarProxima = "Saldo insuficiente."
        clicar("Confirmar pagamento")
        appPagamentoResponde()
        mensagem("Saldo insuficiente.")

        // A terminal without the payment app: the provider's cancelled answer.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).checkActivities(true)
        clicar("Confirmar pagamento")
        mensagem("Aplicativo de pagamento da Stone não encontrado nesta maquininha.")
        // Neither the refusal nor the missing app leaves a MOVIMENTO row.
        assertEquals(emptyList<Any>(), movimentos(codVenda))
    }

    @Test
    fun dinheiroRegistradoSemOTerminal() {
        val codVenda = porcaoNaTelaDePagamento()
        // The connection allows cash.
        credencial("DINHEIRO", "1")
        // Cash is chosen through the view model, not by a click.
        rule.activity.viewModel.selecionarFormaPagamento(br.com.syroro.VendasApp.ui.FormaPagamentoUi.DINHEIRO)
        clicar("Confirmar pagamento")
        mensagem("Venda quitada")
        // No activity was started, so cash never reaches the payment app.
        assertNull(shadowOf(rule.activity).peekNextStartedActivity())
        // A VISTA is the TIPO_MOV written for cash.
        assertEquals("A VISTA", movimentos(codVenda).single()["TIPO_MOV"].asString)
    }

    @Test
    fun cartaoParcialDeixaORestante() {
        val codVenda = porcaoNaTelaDePagamento()
        clicar("Débito")
        // 20,00 pays only part of the 41,00. The remaining 21,00 stays open and PAGO stays 0.
        campo("Valor").performTextReplacement("20,00")
        clicar("Confirmar pagamento")
        appPagamentoResponde()
        mensagem("Pagamento registrado. Restante: R$ 21,00")
        esperar("21,00")
        assertEquals(20.0, movimentos(codVenda).single()["VALOR"].asDouble, 0.001)
        assertEquals(0, sql("select PAGO from VENDA where COD_VENDA = $codVenda")[0]["PAGO"].asInt)
    }
}
