package br.com.syroro.VendasApp

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.HttpErpApiTest
import br.com.syroro.VendasApp.ui.common.AppSession
import com.google.gson.JsonObject
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import br.com.syroro.VendasApp.printing.StonePrintBridgeActivity
import stubs.terminal.AppImpressora
import stubs.terminal.AppPagamento
import org.robolectric.annotation.Config

/** The app as a waiter uses it: MainActivity under Robolectric, against the ERP stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1400dp")
abstract class AppTeste {
    @get:Rule(order = 0)
    val sessaoLimpa = object : ExternalResource() {
        override fun before() = AppSession.limpar()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    protected val erp = URI(HttpErpApiTest.ERP_URL)

    protected fun sql(sql: String): List<JsonObject> = runBlocking {
        ErpApi.create().executarSql(HttpErpApiTest.ERP_URL, "LOCAL", "LOCAL", sql).asJsonArray.map { it.asJsonObject }
    }

    private fun esperarNo(alvo: SemanticsMatcher, nome: String): SemanticsNodeInteraction {
        try {
            rule.waitUntil(30_000) { rule.onAllNodes(alvo).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("\"$nome\" não apareceu; mensagem: ${rule.activity.viewModel.uiState.value.mensagemErro}", e)
        }
        return rule.onAllNodes(alvo)[0]
    }

    protected fun esperar(texto: String, substring: Boolean = false) = esperarNo(hasText(texto, substring = substring), texto)

    protected fun campo(rotulo: String) = rule.onNode(hasSetTextAction() and hasText(rotulo))

    /** Taps the control holding [texto] once it is enabled (controls are disabled while loading). */
    protected fun clicar(texto: String) = esperarNo(hasText(texto) and isEnabled(), texto).performClick()

    /** Taps the icon control described as [descricao] once it is enabled. */
    protected fun tocar(descricao: String) = esperarNo(hasContentDescription(descricao) and isEnabled(), descricao).performClick()

    protected fun voltar() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    protected fun mensagem(texto: String) {
        esperar(texto, substring = true)
        clicar("OK")
    }

    protected fun configurarServidor(host: String = erp.host, porta: Int = erp.port) {
        rule.mainClock.advanceTimeBy(2000)
        tocar("Menu")
        campo("IP do Servidor").performTextReplacement(host)
        campo("Porta").performTextReplacement(porta.toString())
        clicar("Salvar")
        esperar("Servidor $host:$porta")
    }

    protected fun entrarComoJoao() {
        configurarServidor()
        clicar("Entrar")
        clicar("JOAO")
        campo("Senha").performTextReplacement("123")
        clicar("Confirmar")
        esperar("Mesas abertas")
    }

    /** The table list holds every open table of the ERP: scrolls to [mesa] and taps it. */
    protected fun clicarMesa(mesa: Int) {
        rule.waitUntil(30_000) {
            rule.activity.viewModel.uiState.value.let { !it.carregando && it.mesasAbertas.any { m -> m.numero == mesa } }
        }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Mesa $mesa"))
        clicar("Mesa $mesa")
    }

    /** A table no other test of this run opened; its next number (some tests move a sale there) is free too. */
    protected fun mesaNova(): Int {
        ultimaMesa += 2
        return ultimaMesa
    }

    protected fun abrirMesa(numero: Int) {
        campo("Nova mesa").performTextReplacement(numero.toString())
        clicar("Abrir")
        esperar("Mesa $numero")
    }

    protected fun itens() = rule.activity.viewModel.uiState.value.itensCarrinho.sumOf { it.qtd }

    /** Taps a product's + and waits for the sale to hold one unit more. */
    protected fun adicionar(produto: String) {
        val antes = itens()
        tocar("Adicionar $produto")
        rule.waitUntil(30_000) { itens() > antes }
    }

    /** A table with a sent sale holding [produtos]: its number and the ERP sale code. */
    protected fun mesaComPedidoEnviado(vararg produtos: String): Pair<Int, Int> {
        val mesa = mesaNova()
        abrirMesa(mesa)
        clicar("BEBIDAS")
        produtos.forEach { adicionar(it) }
        voltar()
        esperar("Mesas abertas")
        rule.waitUntil(30_000) { sql("select COD_VENDA from VENDA where NMESA = $mesa").isNotEmpty() }
        return mesa to sql("select COD_VENDA from VENDA where NMESA = $mesa")[0]["COD_VENDA"].asInt
    }

    /** The terminal's payment app answers the request MainActivity sent it. */
    protected fun appPagamentoResponde() {
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity()?.data?.scheme == "payment-app" }
        val app = Robolectric.buildActivity(AppPagamento::class.java, shadowOf(rule.activity).nextStartedActivity).setup().get()
        val retorno = shadowOf(app).nextStartedActivity
        // singleTop: the return deep link reaches the running MainActivity.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, retorno) }
    }

    /** MainActivity's next print goes through the bridge to the printer app and back: the printed text. */
    protected fun impressoraImprime(): String {
        return imprimirPelaPonte(proximaIntent())
    }

    protected fun proximaIntent(): Intent {
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    protected fun imprimirPelaPonte(intentPonte: Intent): String {
        passarPelaPonte(intentPonte)
        return AppImpressora.ultimaImpressao!!.readText()
    }

    protected fun passarPelaPonte(intentPonte: Intent) {
        val ponte = Robolectric.buildActivity(StonePrintBridgeActivity::class.java, intentPonte).setup()
        val impressora = Robolectric.buildActivity(AppImpressora::class.java, shadowOf(ponte.get()).nextStartedActivity).setup().get()
        // The regulusprint return reaches the bridge, which is singleTop.
        ponte.newIntent(shadowOf(impressora).nextStartedActivity)
    }

    /** A setting of the connection's credentials (saved as the connection saves them, then in the session). */
    protected fun credencial(chave: String, valor: String) = runBlocking {
        val repositorio = rule.activity.viewModel.repository
        repositorio.dao.salvarConfiguracao(ConfiguracaoEntity(chave, valor))
        repositorio.garantirTipoVendaCarregado()
    }

    /** A new table with [produtos] of [grupo], on the payment screen: the sale's ERP code. */
    protected fun vendaNaTelaDePagamento(grupo: String, vararg produtos: String): Int {
        entrarComoJoao()
        abrirMesa(mesaNova())
        clicar(grupo)
        produtos.forEach { adicionar(it) }
        clicar("Pagamento")
        esperar("Total da venda")
        return rule.activity.viewModel.uiState.value.codVenda.toInt()
    }

    companion object {
        private var ultimaMesa = 2000 + (System.nanoTime() / 1000 % 4000).toInt() * 2
    }
}
