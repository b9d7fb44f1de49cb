/*
 * Calls ErpApi over HTTP against the ERP server at ERP_URL with fixed credentials. It checks menu
 * queries, the table-sale life cycle, service charge and payments, NFC-e submission, and how
 * failures surface. Each test takes fresh sale codes from proximoCodigoVenda, so reruns don't
 * collide with existing rows. The life-cycle tests follow the order the server needs: cashier
 * open, sale created, items inserted, then total or charges, then confirmation or payment. linha
 * reads the first row of a raw SQL result to check columns the typed calls don't return.
 */
package br.com.syroro.VendasApp.data.remote

import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** ErpApi as the app creates it, against the ERP stand-in (stubs/erp) that the test command starts. */
class HttpErpApiTest {
    private val api = ErpApi.create()
    private val host = ERP_URL
    private val u = "LOCAL"
    private val p = "LOCAL"

    /**
     * executarSql returns a JSON array of row objects. linha throws when the query yields no rows,
     * because it reads index 0.
     */
    private fun linha(sql: String): JsonObject = runBlocking { api.executarSql(host, u, p, sql).asJsonArray[0].asJsonObject }

    @Test
    fun cardapioTiposGruposProdutosEGarcons() = runBlocking {
        assertEquals(listOf("MESA", "COMANDA"), api.consultarTiposVenda(host, u, p).map { it.tipoVenda })
        assertEquals(listOf("ADICIONAIS", "BEBIDAS", "LANCHES", "SERVICOS"), api.consultarGrupos(host, u, p).map { it.descricao })
        assertEquals(listOf("JOAO", "MARIA"), api.consultarGarcons(host, u, p).map { it.nome })

        // Prices come from the column named by the last argument, here valor_venda_2.
        val produtos = api.consultarProdutos(host, u, p, "valor_venda_2").associateBy { it.codigoProduto }
        assertEquals(6.5, produtos.getValue("1").valor!!, 0.001)
        // SUCO NATURAL: VALOR_VENDA_2 10.00 less the promotion's 1.50.
        assertEquals(8.5, produtos.getValue("2").valor!!, 0.001)
        // A product with several barcodes gets them joined by commas in codBarra, and the order
        // isn't relied on, hence the set comparison.
        assertEquals(setOf("7891000100103", "7891000100110"), produtos.getValue("1").codBarra!!.split(",").toSet())
        assertEquals("3", produtos.getValue("10").codGrupoObs)
        // Product 30 is left out of the result.
        assertTrue("30" !in produtos)
    }

    @Test
    fun vendaNaMesaComItensTotalEConfirmacao() = runBlocking {
        val codVenda = api.proximoCodigoVenda(host, u, p)
        // Each call hands out a new code one above the last.
        assertEquals(codVenda + 1, api.proximoCodigoVenda(host, u, p))
        val caixa = api.garantirCaixaAberto(host, u, p, 1)
        // A second call returns the cashier that is already open instead of opening another.
        assertEquals(caixa, api.garantirCaixaAberto(host, u, p, 1))
        // Keeps the table within 40 to 89 and varies it by sale code, so reruns land on different
        // tables.
        val mesa = 40 + codVenda % 50

        api.criarVendaMesa(host, u, p, codVenda, mesa, 1, "JOAO", 1, 1, caixa, "ANA", 0)
        // Two X-BURGUER at 25.0 make 50.0 and one can makes 6.0; the 56.0 total set below is their
        // sum.
        api.inserirItemVendaFirebird(host, u, p, api.proximoCodigoItemVenda(host, u, p), codVenda, 10, 2.0, 1, 1, "JOAO", 10.0, 25.0, "SEM CEBOLA", 1, caixa, 0)
        api.inserirItemVendaFirebird(host, u, p, api.proximoCodigoItemVenda(host, u, p), codVenda, 1, 1.0, 2, 1, "JOAO", 2.5, 6.0, "", 1, caixa, 0)
        api.atualizarTotalVendaFirebird(host, u, p, codVenda, 56.0)
        api.confirmarVendaMesaFirebird(host, u, p, codVenda)

        // The open-tables entry carries the client name given when the sale was created.
        assertTrue(api.consultarMesasAbertas(host, u, p, 1).any { it.nmesa == mesa && it.nomes == "ANA" })
        val venda = api.consultarVendaAbertaMesa(host, u, p, mesa).single { it.codVenda == codVenda.toString() }
        assertEquals(56.0, venda.valor!!, 0.001)
        val itens = api.consultarItensVenda(host, u, p, codVenda.toString())
        assertEquals(listOf("X-BURGUER", "REFRIGERANTE LATA"), itens.map { it.descricao })
        assertEquals(50.0, itens[0].total!!, 0.001)
        assertEquals("SEM CEBOLA", itens[0].descObsItem)
        assertEquals(1, itens[0].cadastrado)
        assertEquals(1, linha("select CONFIRMA from VENDA where COD_VENDA = $codVenda").get("CONFIRMA").asInt)
    }

    @Test
    fun servicoCouvertPagamentoComRestanteEQuitacaoENfce() = runBlocking {
        val codVenda = api.proximoCodigoVenda(host, u, p)
        val caixa = api.garantirCaixaAberto(host, u, p, 1)
        api.criarVendaMesa(host, u, p, codVenda, 90, 2, "MARIA", 1, 1, caixa, "", 0)
        api.inserirItemVendaFirebird(host, u, p, api.proximoCodigoItemVenda(host, u, p), codVenda, 10, 2.0, 1, 2, "MARIA", 10.0, 25.0, "", 1, caixa, 0)

        // 50.00 of items, 10% of them and the 8.00 couvert; a second call doesn't add them again.
        assertEquals(63.0, api.calcularTaxasServicoVendaFirebird(host, u, p, codVenda, 2, "MARIA", 1, caixa, 0, true, true, "VALOR_VENDA"), 0.001)
        assertEquals(63.0, api.calcularTaxasServicoVendaFirebird(host, u, p, codVenda, 2, "MARIA", 1, caixa, 0, true, true, "VALOR_VENDA"), 0.001)
        // The charges add two item rows to the one product row, three in all.
        assertEquals(3, api.consultarItensVenda(host, u, p, codVenda.toString()).size)

        // Each payment returns what is left: 63.00 − 20.00 = 43.00, and PAGO stays 0 while
        // anything remains.
        assertEquals(43.0, api.registrarPagamentoVendaFirebird(host, u, p, codVenda, 1, caixa, 2, 20.0, "DINHEIRO", 1, ""), 0.001)
        assertEquals(0, linha("select PAGO from VENDA where COD_VENDA = $codVenda").get("PAGO").asInt)
        // Paying the 43.00 remainder by card returns 0.0 and closes the sale, and ATK-9 is stored
        // as TEFNSU on the CARTAO movement.
        assertEquals(0.0, api.registrarPagamentoVendaFirebird(host, u, p, codVenda, 1, caixa, 2, 43.0, "CREDITO", 2, "ATK-9"), 0.001)
        val venda = linha("select PAGO, VENDAFECHADA, TOTAL_PAGO from VENDA where COD_VENDA = $codVenda")
        assertEquals(1, venda.get("PAGO").asInt)
        assertEquals(1, venda.get("VENDAFECHADA").asInt)
        assertEquals("ATK-9", linha("select TEFNSU from MOVIMENTO where COD_VENDA = $codVenda and TIPO_MOV = 'CARTAO'").get("TEFNSU").asString)

        // Unlike the other calls, this one takes no host or credentials.
        val nfce = api.enviarNfceVendaApi(1, codVenda.toString())
        assertTrue(nfce.retorno.startsWith("Status: 200"))
        assertTrue(nfce.satXml.contains("<nNF>$codVenda</nNF>"))
        // vNF is the 63.00 that includes the service charge and couvert.
        assertTrue(nfce.satXml.contains("<vNF>63.00</vNF>"))
    }

    @Test
    fun servidorForaDoArEErroDeSqlViramIOException() = runBlocking {
        try {
            // Nothing answers at this address, and the resulting IOException has to name the host.
            api.consultarGarcons("http://127.0.0.1:9", u, p)
            fail()
        } catch (e: IOException) {
            assertTrue(e.message!!, e.message!!.contains("127.0.0.1"))
        }
        try {
            api.executarSql(host, u, p, "select NADA from TABELA_QUE_NAO_EXISTE")
            fail()
        } catch (e: IOException) {
            // A SQL error comes back as HTTP 500 and surfaces as an IOException whose message
            // holds the status, api.php and the server's text.
            assertTrue(e.message!!, e.message!!.startsWith("HTTP 500 em api.php:") && e.message!!.contains("TABELA_QUE_NAO_EXISTE"))
        }
    }

    companion object {
        /** The stand-in's address: the system property vendasapp.erpUrl, set in pom.xml. */
        val ERP_URL: String = System.getProperty("vendasapp.erpUrl") ?: "http://127.0.0.1:8878"
    }
}
