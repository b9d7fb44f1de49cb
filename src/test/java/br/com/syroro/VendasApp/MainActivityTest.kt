/*
 * Walks through the waiter's screens against the ERP: start-up and server settings, waiter login,
 * tables, sales, menu, composite products, notes, table change, sending, payment and sync. Most
 * tests log in with entrarComoJoao, open a table from mesaNova, and then check both the screen and
 * the ERP's tables through sql. Because mesaNova steps by 2, mesa + 1 is also unused, which the
 * table-change and open-table tests rely on. Some steps go straight to the view model or the
 * repository on the UI thread or in runBlocking, where the screen offers no direct path.
 */
package br.com.syroro.VendasApp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import br.com.syroro.VendasApp.data.local.SyncQueueEntity
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.HttpErpApiTest
import androidx.activity.compose.setContent
import br.com.syroro.VendasApp.data.repository.adicionarProdutoCompostoNaComanda
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.FormaPagamentoUi
import br.com.syroro.VendasApp.ui.GrupoProdutoUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.TelaProdutoCompostoScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTeste() {
    @Test
    fun iniciaNaTelaInicialDepoisDoSplash() {
        // The splash covers the home screen until the 2000 ms advance of the test clock.
        rule.onNodeWithText("Entrar").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("Entrar").assertIsDisplayed()
        rule.onNodeWithText("Servidor servidor.example:8878").assertIsDisplayed()
    }

    @Test
    fun configuraOServidorELimparVoltaAoPadrao() {
        configurarServidor()
        tocar("Menu")
        clicar("Limpar")
        clicar("Salvar")
        // Clearing the fields and saving returns the server shown at start-up.
        esperar("Servidor servidor.example:8878")
        tocar("Menu")
        clicar("Cancelar")
        rule.onNodeWithText("Servidor servidor.example:8878").assertIsDisplayed()
    }

    @Test
    fun entrarCarregaOsGarconsEServidorForaDoArDaMensagem() {
        // No ERP answers on port 9, so the first query fails and the app stays on the home screen.
        configurarServidor(porta = 9)
        clicar("Entrar")
        mensagem("Falha ao consultar TIPOVENDA em api.php")
        rule.onNodeWithText("Entrar").assertIsDisplayed()

        configurarServidor()
        clicar("Entrar")
        esperar("JOAO")
        rule.onNodeWithText("MARIA").assertIsDisplayed()
        // Only active waiters are listed; PEDRO INATIVO comes from the ERP but is not shown.
        rule.onNodeWithText("PEDRO INATIVO").assertDoesNotExist()
    }

    @Test
    fun loginDoGarcomRecusaSenhaErradaEAceitaACerta() {
        configurarServidor()
        clicar("Entrar")
        clicar("JOAO")
        campo("Senha").performTextReplacement("999")
        clicar("Confirmar")
        mensagem("Senha do garçom inválida.")
        campo("Senha").performTextReplacement("123")
        clicar("Confirmar")
        esperar("Mesas abertas")
    }

    @Test
    fun mesasAbertasDoErpRecarregarEAbrirMesaNova() {
        entrarComoJoao()
        val (mesa, _) = mesaComPedidoEnviado("REFRIGERANTE LATA")
        // The sale was sent after the list loaded, so the table shows up only after a reload.
        tocar("Recarregar mesas")
        clicarMesa(mesa)
        esperar("REFRIGERANTE LATA")
        voltar()
        esperar("Mesas abertas")
        // mesaNova steps by 2, so the next number is free and opens as a new table for the same
        // waiter.
        abrirMesa(mesa + 1)
        rule.onNodeWithText("Garçom JOAO").assertIsDisplayed()
    }

    @Test
    fun mesaComDuasVendasPedeEscolhaENovaVendaPedeONome() {
        entrarComoJoao()
        val (mesa, codVenda) = mesaComPedidoEnviado("SUCO NATURAL")
        // A second open sale on the same table, for customer BIA, with a code kept apart from the
        // first by 100000; two sales make the app ask which one to open.
        runBlocking { ErpApi.create().criarVendaMesa(HttpErpApiTest.ERP_URL, "LOCAL", "LOCAL", codVenda + 100000, mesa, 1, "JOAO", 1, 88, 10, "BIA", 0) }
        clicarMesa(mesa)
        esperar("Vendas abertas")
        esperar("BIA")
        clicar("Venda $codVenda")
        esperar("SUCO NATURAL")
        voltar()
        esperar("Mesas abertas")
        clicarMesa(mesa)
        // A new sale on a table that already has sales asks for the customer's name before it
        // opens.
        clicar("Nova venda")
        campo("Nome do cliente").performTextReplacement("CAIO")
        clicar("Abrir venda")
        esperar("Garçom JOAO")
        esperar("Mesa $mesa")
    }

    @Test
    fun cardapioPorGrupoEBusca() {
        entrarComoJoao()
        abrirMesa(mesaNova())
        clicar("LANCHES")
        esperar("X-BURGUER")
        rule.onNodeWithText("REFRIGERANTE LATA").assertDoesNotExist()
        // The search finds SUCO NATURAL even with LANCHES selected, while X-BURGUER drops out
        // because it does not match.
        campo("Buscar produto").performTextReplacement("suco")
        esperar("SUCO NATURAL")
        rule.onNodeWithText("X-BURGUER").assertDoesNotExist()
    }

    @Test
    fun adicionarERemoverMudamQuantidadeETotal() {
        entrarComoJoao()
        abrirMesa(mesaNova())
        clicar("BEBIDAS")
        adicionar("REFRIGERANTE LATA")
        adicionar("REFRIGERANTE LATA")
        // Two cans at 6.00 each make 12.00.
        esperar("R$ 12,00")
        tocar("Remover REFRIGERANTE LATA")
        // itens() sums quantities as Double, so one unit left reads 1.0.
        rule.waitUntil(30_000) { itens() == 1.0 }
        // The price on the card and the total in the footer.
        assertEquals(2, rule.onAllNodesWithText("R$ 6,00").fetchSemanticsNodes().size)
    }

    @Test
    fun produtoCompostoComSeusComponentes() {
        entrarComoJoao()
        abrirMesa(mesaNova())
        clicar("LANCHES")
        tocar("Adicionar X-BURGUER")
        esperar("Monte o produto composto selecionando os itens abaixo.")
        // ADICIONAL BACON, the first of its group by name.
        rule.onAllNodes(isToggleable())[0].performClick()
        esperar("Total previsto: R$ 29,00")
        clicar("Adicionar")
        // The main product and its one component each count one unit, making 2.0.
        rule.waitUntil(30_000) { itens() == 2.0 }
        clicar("Produtos Selecionados")
        esperar("1 ADICIONAL BACON")
        esperar("R$ 29,00")
    }

    @Test
    fun umSaborSoTambemSubstituiOPrecoDoProdutoPrincipal() {
        // The flavour costs 40.00 against the pizza's 45.00, so choosing only one flavour should
        // set the price to 40.00.
        val pizza = ProdutoUi("40", "PIZZA", 45.0, "", "LANCHES", "2", codGrupoObs = "4")
        val sabor = ProdutoUi("41", "CALABRESA", 40.0, "", "SABORES", "4")
        var componentes = emptyList<ComponenteCompostoUi>()
        rule.runOnUiThread {
            // The composite screen is put on its own in place of the app's content, and the chosen
            // components are captured through the callback.
            rule.activity.setContent {
                TelaProdutoCompostoScreen(pizza, listOf(pizza, sabor), listOf(GrupoProdutoUi("4", "SABORES", selecao = 2)), mapOf("41" to 1.0), {}, { componentes = it }, {})
            }
        }
        esperar("Total previsto: R$ 40,00")
        clicar("Adicionar")
        val repositorio = rule.activity.viewModel.repository
        runBlocking {
            // The captured components go straight into the repository's local sale V1, whose
            // stored total must be the flavour's price.
            repositorio.adicionarProdutoCompostoNaComanda(componentes, pizza, 0.0, "V1", true, "1", "JOAO")
            assertEquals(40.0, repositorio.dao.obterVendaPorCodigo("V1")!!.total, 0.0)
        }
    }

    @Test
    fun observacaoDoItem() {
        entrarComoJoao()
        abrirMesa(mesaNova())
        clicar("BEBIDAS")
        adicionar("SUCO NATURAL")
        clicar("Produtos Selecionados")
        clicar("Obs.")
        campo("Observação").performTextReplacement("SEM GELO")
        clicar("Salvar")
        mensagem("Observação salva.")
        esperar("Obs: SEM GELO")
    }

    @Test
    fun trocarDeMesaNoErp() {
        entrarComoJoao()
        val mesa = mesaNova()
        abrirMesa(mesa)
        clicar("BEBIDAS")
        adicionar("REFRIGERANTE LATA")
        // The footer's table label opens the table change dialog.
        clicar("Mesa: $mesa")
        campo("Número da nova mesa").performTextReplacement((mesa + 1).toString())
        clicar("Trocar")
        mensagem("Mesa alterada para ${mesa + 1}.")
        esperar("Mesa ${mesa + 1}")
        // Exactly one ERP sale carries the new table number after the change.
        assertEquals(1, sql("select count(*) as N from VENDA where NMESA = ${mesa + 1}")[0]["N"].asInt)
    }

    @Test
    fun voltarDoCardapioEnviaOPedidoSemDuplicar() {
        entrarComoJoao()
        val (mesa, codVenda) = mesaComPedidoEnviado("REFRIGERANTE LATA", "SUCO NATURAL")
        assertEquals(2, sql("select count(*) as N from ITENS_VENDAS where COD_VENDA = $codVenda")[0]["N"].asInt)
        // CONFIRMA = 1 marks the sale as sent to the ERP when leaving the menu.
        assertEquals(1, sql("select CONFIRMA from VENDA where COD_VENDA = $codVenda")[0]["CONFIRMA"].asInt)
        // Back into the sale and out again: nothing is sent twice.
        clicarMesa(mesa)
        esperar("SUCO NATURAL")
        voltar()
        esperar("Mesas abertas")
        // Waits for any send that leaving the sale might start, so a duplicate would already be in
        // ITENS_VENDAS before the count.
        rule.waitForIdle()
        assertEquals(2, sql("select count(*) as N from ITENS_VENDAS where COD_VENDA = $codVenda")[0]["N"].asInt)
    }

    @Test
    fun pagamentoComTaxasEContaNoPc() {
        val codVenda = vendaNaTelaDePagamento("LANCHES", "PORCAO DE FRITAS")
        // 30.00, its 10% and the 8.00 couvert.
        esperar("R$ 41,00")
        clicar("Conta")
        mensagem("Impressão solicitada no PC.")
        // Asking for the bill sets IMPRIME_FECHA on the ERP sale, so the PC prints it.
        assertEquals(1, sql("select IMPRIME_FECHA from VENDA where COD_VENDA = $codVenda")[0]["IMPRIME_FECHA"].asInt)
    }

    @Test
    fun voltarPassaPorCadaTelaAteAInicial() {
        entrarComoJoao()
        abrirMesa(mesaNova())
        voltar()
        esperar("Mesas abertas")
        voltar()
        // Back from the tables returns to the password screen; back again leaves it.
        esperar("Senha")
        voltar()
        esperar("Entrar")
        rule.onNodeWithText("Senha").assertDoesNotExist()
    }

    @Test
    fun sincronizarAgoraEnviaAFila() {
        entrarComoJoao()
        val (_, codVenda) = mesaComPedidoEnviado("REFRIGERANTE LATA")
        val vm = rule.activity.viewModel
        runBlocking {
            // A queued update of the sale total to 77.0, which the ERP should hold once the queue
            // has been sent.
            vm.repository.dao.inserirSync(SyncQueueEntity(entidade = "venda_total", entidadeId = "$codVenda", operacao = "update", payloadJson = """{"codVenda": $codVenda, "total": 77.0}"""))
        }
        rule.runOnUiThread { vm.sincronizarAgora() }
        rule.waitUntil(30_000) { sql("select VALOR from VENDA where COD_VENDA = $codVenda")[0]["VALOR"].asDouble == 77.0 }
        // The queue is empty only after each pending entry has been sent.
        rule.waitUntil(30_000) { runBlocking { vm.repository.dao.obterFilaPendente().isEmpty() } }
    }

    @Test
    fun pagamentoRapidoQuitaAVendaEVoltaAsMesas() {
        entrarComoJoao()
        val mesa = mesaNova()
        abrirMesa(mesa)
        clicar("BEBIDAS")
        adicionar("SUCO NATURAL")
        rule.runOnUiThread { rule.activity.viewModel.pagamentoRapido(FormaPagamentoUi.DINHEIRO) }
        // Cash is not switched on for this connection, so the quick payment is refused.
        mensagem("Dinheiro está desativada")
        rule.runOnUiThread { rule.activity.viewModel.pagamentoRapido(FormaPagamentoUi.CREDITO) }
        appPagamentoResponde()
        mensagem("Pagamento rápido concluído.")
        esperar("Mesas abertas")
        val venda = sql("select PAGO, TOTAL_PAGO from VENDA where NMESA = $mesa")[0]
        assertEquals(1, venda["PAGO"].asInt)
        // The juice alone is 8.00, the least the sale can have been paid.
        assertTrue(venda["TOTAL_PAGO"].asDouble >= 8.0)
    }
}
