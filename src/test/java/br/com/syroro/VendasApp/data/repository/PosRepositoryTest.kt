/*
 * Tests PosRepository end to end over a Room database file and the ERP server at
 * HttpErpApiTest.ERP_URL, so every step passes through both the local tables and the remote SQL.
 * Before each test the session is cleared, the database built and the repository connected, which
 * loads groups, products, waiters and the sale type. entrar then logs a waiter in and stores the
 * waiter in AppSession for later calls to read. vendaEnviada creates a local sale, adds products
 * with a running total, sends the sale and reloads it from the ERP, and returns the ERP code the
 * rest of each test works with. mesaLivre hands out table numbers so tests don't find each other's
 * open sales.
 */
package br.com.syroro.VendasApp.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import br.com.syroro.VendasApp.data.local.AppDatabase
import br.com.syroro.VendasApp.data.local.SyncQueueEntity
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.HttpErpApiTest
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.GarcomUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PosRepository as MainActivity creates it, on Room and the ERP stand-in. */
@RunWith(RobolectricTestRunner::class)
class PosRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var repo: PosRepository
    private val servidor = HttpErpApiTest.ERP_URL

    @Before
    fun abrir() = runBlocking {
        // AppSession holds shared state, so clearing it first keeps values such as impTicket or
        // the logged-in waiter from carrying over between tests.
        AppSession.limpar()
        db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "pos_garcom.db")
            .fallbackToDestructiveMigrationOnDowngrade().build()
        repo = PosRepository(dao = db.posDao(), api = ErpApi.create())
        // Connecting here fills Room with the menu and waiters that every test reads.
        repo.conectarCarregarProdutosEGarcons(servidor)
    }

    @After
    fun fechar() = db.close()

    /**
     * Raw SQL on the ERP, used to check what the repository wrote there.
     */
    private fun sql(sql: String) = runBlocking { repo.api.executarSql(servidor, "LOCAL", "LOCAL", sql).asJsonArray }

    private suspend fun produto(codigo: String): ProdutoUi {
        val p = repo.observarProdutos().first().single { it.codigo == codigo }
        // The UI model is rebuilt from the Room row and keeps codGrupoObs, which composite
        // products need for their component group.
        return ProdutoUi(p.codigo, p.nome, p.preco, p.imagem, p.grupoDescricao, p.grupoCodigo, codGrupoObs = p.codGrupoObs)
    }

    private suspend fun entrar() {
        // The waiter returned by the login is the one whose code and name fill AppSession.
        val garcom = repo.confirmarLoginGarcom("123", GarcomUi(1, "JOAO", 1))
        AppSession.codGarcom = garcom.codGarcom
        AppSession.nomeGarcom = garcom.nome
        // Loads the sale type into the session before any sale is created.
        repo.garantirTipoVendaCarregado()
    }

    /** A new sale on [mesa] with [produtos] (one each), sent to the ERP and reloaded from it: its ERP code. */
    private suspend fun vendaEnviada(mesa: Int, vararg produtos: String): Int {
        entrar()
        val venda = repo.criarNovaVendaLocalDaMesa(mesa, "JOAO", "CLIENTE $mesa")
        var total = 0.0
        produtos.forEachIndexed { i, codigo ->
            val p = produto(codigo)
            // total is the sale total before this product, and the last flag is true only for the
            // first product. For products 1 then 10 the calls get 0.0 and then 6.0.
            repo.adicionarProdutoNaComanda(venda.codVenda, mesa.toString(), "JOAO", p, total, i == 0)
            total += p.preco
        }
        // Returns the ERP sale code. Reloading the table with it makes the sale and its items
        // available in Room under that code, which the tests then use.
        val codFb = repo.confirmarSaidaMesaFirebird(venda.codVenda)
        repo.carregarVendaDaMesaTempoReal(mesa, "JOAO", codFb.toString())
        return codFb
    }

    /** A table no other test of this run used (100 to 900; the app's tests use 2000 and up). */
    private fun mesaLivre(): Int {
        // ultimaMesa lives in the companion, so the counter keeps rising across all tests of one
        // run.
        ultimaMesa += 1
        return ultimaMesa
    }

    @Test
    fun conectarCarregaCardapioGarconsETipoDeVendaEServidorForaDoArDaMensagem() = runBlocking {
        assertEquals(listOf("ADICIONAIS", "BEBIDAS", "LANCHES", "SERVICOS"), repo.observarGrupos().first().map { it.descricao })
        val produtos = repo.observarProdutos().first().associateBy { it.codigo }
        assertEquals(8.0, produtos.getValue("2").preco, 0.001)
        assertEquals("3", produtos.getValue("10").codGrupoObs)
        // Component group 3 is hidden, but its products stay: they are components.
        assertTrue("20" in produtos && "30" !in produtos)
        assertEquals(listOf("JOAO", "MARIA"), repo.observarGarconsAtivos().first().map { it.nome })
        // The connection id is the host and port taken from servidor.
        assertEquals("127.0.0.1:8878", repo.observarIdConexao().first()?.valor)
        assertEquals(1, AppSession.codTipoVenda)
        assertEquals("1", repo.dao.obterValorConfiguracao("ID_CONEXAO"))

        // The failing connection reports the first query, TIPOVENDA, and the message keeps that
        // prefix.
        val erro = runCatching { repo.conectarCarregarProdutosEGarcons("127.0.0.1:9") }.exceptionOrNull()!!
        assertTrue(erro.message!!, erro.message!!.startsWith("Falha ao consultar TIPOVENDA em api.php:"))
        // The data loaded before stays.
        assertEquals(4, repo.observarGrupos().first().size)
    }

    @Test
    fun loginDoGarcomComSenhaCertaEErrada() = runBlocking {
        // A wrong password and a blank one are rejected with different messages.
        assertEquals("Senha do garçom inválida.", runCatching { repo.confirmarLoginGarcom("999", GarcomUi(1, "JOAO", 1)) }.exceptionOrNull()?.message)
        assertEquals("Informe a senha do garçom.", runCatching { repo.confirmarLoginGarcom(" ", GarcomUi(2, "MARIA", 0)) }.exceptionOrNull()?.message)
        val maria = repo.confirmarLoginGarcom("456", GarcomUi(2, "MARIA", 0))
        assertTrue(maria.ultimoLogin != null)
    }

    @Test
    fun produtosSimplesECompostoEntramEItemNaoEnviadoSai() = runBlocking {
        entrar()
        // Comanda 12a is stored as 12.
        val venda = repo.criarNovaVendaLocalDaMesa(7, "JOAO", "ANA", "12a")
        assertEquals("12", venda.comanda)
        val refri = produto("1")
        repo.adicionarProdutoNaComanda(venda.codVenda, "7", "JOAO", refri, 0.0, true)
        // Adding the same product again raises its row to quantity 2 instead of adding a second
        // row.
        repo.adicionarProdutoNaComanda(venda.codVenda, "7", "JOAO", refri, 6.0, false)
        val bacon = produto("20")
        // The composite's main item carries 25.0 + 2 × 4.0 = 33.0 and the component row carries
        // 0.0, so the sale total is 12 + 33 = 45.
        repo.adicionarProdutoCompostoNaComanda(
            componentes = listOf(ComponenteCompostoUi(bacon, 2.0, 4.0, 8.0)),
            produtoPrincipal = produto("10"), totalAtual = 12.0, codVenda = venda.codVenda,
            primeiraInclusao = false, mesa = "7", nomeGarcom = "JOAO"
        )
        var itens = repo.observarItensDaVenda(venda.codVenda).first()
        assertEquals(listOf(2.0, 1.0, 2.0), itens.map { it.quantidade })
        // The composite carries its components' value; they share its item number.
        assertEquals(listOf(12.0, 33.0, 0.0), itens.map { it.valorTotal })
        assertEquals(itens[1].iten, itens[2].iten)
        assertEquals(45.0, repo.dao.obterVendaPorCodigo(venda.codVenda)!!.total, 0.001)

        // Each removal takes one unit at a time: the soda goes from 2 to 1 (total 39.0), then the
        // composite goes together with its component (total 6.0).
        repo.removerProdutoDaComanda(venda.codVenda, refri, 45.0)
        repo.removerProdutoDaComanda(venda.codVenda, produto("10"), 39.0)
        itens = repo.observarItensDaVenda(venda.codVenda).first()
        assertEquals(listOf(1.0), itens.map { it.quantidade })
        assertEquals(6.0, repo.dao.obterVendaPorCodigo(venda.codVenda)!!.total, 0.001)
    }

    @Test
    fun pedidoEnviadoDuasVezesNaoDuplicaEApareceNasMesasAbertas() = runBlocking {
        val mesa = mesaLivre()
        val codFb = vendaEnviada(mesa, "1", "10")
        // Two products give two ERP rows, ordered by ITEN.
        val itensErp = sql("select COD_PROD, QUANT, ITEN from ITENS_VENDAS where COD_VENDA = $codFb order by ITEN")
        assertEquals(2, itensErp.size())
        // VALOR is 6.00 + 25.00 = 31.00.
        assertEquals(31.0, sql("select VALOR from VENDA where COD_VENDA = $codFb")[0].asJsonObject["VALOR"].asDouble, 0.001)
        assertEquals(1, sql("select CONFIRMA from VENDA where COD_VENDA = $codFb")[0].asJsonObject["CONFIRMA"].asInt)

        // Reloaded from the ERP, the items count as sent: a second send adds nothing.
        assertTrue(repo.observarItensDaVenda(codFb.toString()).first().all { it.cadastrado == 1 })
        // A second send returns the same code and inserts no rows.
        assertEquals(codFb, repo.confirmarSaidaMesaFirebird(codFb.toString()))
        assertEquals(2, sql("select count(*) as N from ITENS_VENDAS where COD_VENDA = $codFb")[0].asJsonObject["N"].asInt)

        // A new item on the sent sale goes after the sent ones.
        repo.adicionarProdutoNaComanda(codFb.toString(), mesa.toString(), "JOAO", produto("2"), 31.0, false)
        repo.confirmarSaidaMesaFirebird(codFb.toString())
        // The new item takes ITEN 3, after the two sent ones.
        assertEquals(listOf(1, 2, 3), sql("select ITEN from ITENS_VENDAS where COD_VENDA = $codFb order by ITEN").map { it.asJsonObject["ITEN"].asInt })

        assertTrue(repo.consultarMesasAbertasTempoReal().any { it.numero == mesa && it.nomes == "CLIENTE $mesa" })
        assertEquals(listOf(codFb.toString()), repo.consultarVendasAbertasDaMesaTempoReal(mesa).map { it.codVenda })
    }

    @Test
    fun observacaoDeItemNaoEnviadoFicaLocalEDeEnviadoVaiAoErp() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "10")
        val enviado = repo.observarItensDaVenda(codFb.toString()).first().single()
        // For a sent item (true), the observation is trimmed and written to the ERP row, whose
        // code is the local id without the ERP- prefix.
        repo.atualizarObservacaoItemVenda(enviado.id, true, "  SEM CEBOLA ")
        assertEquals("SEM CEBOLA", sql("select DESC_OBS_ITEM from ITENS_VENDAS where COD_ITENS_VENDAS = ${enviado.id.removePrefix("ERP-")}")[0].asJsonObject["DESC_OBS_ITEM"].asString)

        repo.adicionarProdutoNaComanda(codFb.toString(), "1", "JOAO", produto("1"), 25.0, false)
        val novo = repo.observarItensDaVenda(codFb.toString()).first().single { it.cadastrado == 0 }
        // For an unsent item (false), the observation stays in Room.
        repo.atualizarObservacaoItemVenda(novo.id, false, "GELADO")
        assertEquals(listOf("SEM CEBOLA", "GELADO"), repo.observarItensDaVenda(codFb.toString()).first().map { it.observacao })
    }

    @Test
    fun trocaDeMesaNoErpENoRoom() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1")
        // Adding 1000 moves the sale to a table outside mesaLivre's range.
        val nova = mesaLivre() + 1000
        repo.alterarNumeroMesaFirebird(codFb, nova)
        assertEquals(nova, sql("select NMESA from VENDA where COD_VENDA = $codFb")[0].asJsonObject["NMESA"].asInt)
        assertEquals(nova.toString(), repo.dao.obterVendaPorCodigo(codFb.toString())!!.mesa)
        // Table 0 is refused with a message.
        assertEquals("Informe um número de mesa válido.", runCatching { repo.alterarNumeroMesaFirebird(codFb, 0) }.exceptionOrNull()?.message)
    }

    @Test
    fun taxaDeServicoEPagamentoComRestanteEQuitacao() = runBlocking {
        // Two X-BURGUER at 25.00 make the 50.00 of items.
        val codFb = vendaEnviada(mesaLivre(), "10", "10")
        // MESA charges 10% and the couvert: 50.00 + 5.00 + 8.00.
        assertEquals(63.0, repo.calcularTaxasServicoVendaFirebird(codFb), 0.001)
        assertEquals(43.0, repo.registrarPagamentoVendaFirebird(codFb, 20.0, "DINHEIRO"), 0.001)
        // The last payment carries the PIX code, returns 0.0 left to pay and marks the sale PAGO.
        assertEquals(0.0, repo.registrarPagamentoVendaFirebird(codFb, 43.0, "PIX", 1, "PIX-1"), 0.001)
        assertEquals(1, sql("select PAGO from VENDA where COD_VENDA = $codFb")[0].asJsonObject["PAGO"].asInt)
        // A zero amount is refused before anything is registered.
        assertEquals("Valor do pagamento deve ser maior que zero.", runCatching { repo.registrarPagamentoVendaFirebird(codFb, 0.0, "PIX") }.exceptionOrNull()?.message)
    }

    @Test
    fun pedidoDeImpressaoNoPc() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1")
        // A print request sets IMPRIME_FECHA to 1 on the sale.
        repo.solicitarImpressaoVendaPcFirebird(codFb)
        assertEquals(1, sql("select IMPRIME_FECHA from VENDA where COD_VENDA = $codFb")[0].asJsonObject["IMPRIME_FECHA"].asInt)
    }

    @Test
    fun nfceDeVendaPagaChegaAoPedidoImpressoEVendaNaoPagaERecusada() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1", "2")
        // Before any payment the NFC-e is refused, and the message gives the 14,00 still open
        // (6.00 + 8.00 for products 1 and 2).
        assertEquals(
            "A NFC-e só pode ser enviada depois da venda totalmente paga. Restante: R$ 14,00",
            runCatching { repo.enviarNfceVendaApi(codFb, "") }.exceptionOrNull()?.message
        )
        repo.registrarPagamentoVendaFirebird(codFb, 14.0, "CREDITO", 1, "ATK-1")
        repo.enviarNfceVendaApi(codFb, "529.982.247-25")
        // The CPF is stored without its punctuation.
        assertEquals("52998224725", sql("select CPF from VENDA where COD_VENDA = $codFb")[0].asJsonObject["CPF"].asString)

        // Read back from VENDA.SATXML, as the app does after sending.
        val pedido = repo.consultarPedidoNfceAutorizadaFirebird(codFb)
        assertEquals(codFb.toString(), pedido.codVenda)
        assertEquals(listOf("REFRIGERANTE LATA", "SUCO NATURAL"), pedido.itens.map { it.descricao })
        assertEquals(14.0, pedido.total, 0.001)
        assertEquals("52998224725", pedido.cpfConsumidor)
        // An NFC-e access key is 44 digits long.
        assertEquals(44, pedido.chaveNfce.length)
        assertTrue(pedido.protocoloNfce.isNotBlank() && pedido.qrCodeConteudo.isNotBlank())
        // The payment method comes out as the display name of CREDITO.
        assertEquals("Cartão de Crédito", pedido.formaPagamento)
    }

    @Test
    fun itensParaImpressaoPorTipoDeLista() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1", "1", "10")
        // The charges have to exist for the type 6 rows to appear.
        repo.calcularTaxasServicoVendaFirebird(codFb)
        val itens = repo.consultarItensPedidoImpressaoFirebird(codFb)
        // Type 0 folds the same product; type 1 holds the composite; type 6 the service charge and couvert.
        assertEquals(listOf("REFRIGERANTE LATA" to 0, "X-BURGUER" to 1, "TAXA DE SERVICO 10%" to 6, "COUVERT ARTISTICO" to 6),
            itens.map { it.descricao to it.tipoListaImpressao })
        assertEquals(2.0, itens[0].quantidade, 0.001)
        // The two sodas at 6.00 fold into one row of 2 units and 12.00.
        assertEquals(12.0, itens[0].valorTotal, 0.001)
    }

    @Test
    fun ticketsDeRetiradaNoRoomENoErpSemRepetir() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1", "1", "10")
        // Without AppSession.impTicket set to 1, nothing is generated and the call returns null.
        assertEquals(null, repo.gerarTicketsEntregaVendaSQLiteESincronizar(codFb))
        AppSession.impTicket = 1
        val tickets = repo.gerarTicketsEntregaVendaSQLiteESincronizar(codFb)!!
        // One ticket a unit: the two sodas are separate items here.
        assertEquals(listOf("X-BURGUER", "REFRIGERANTE LATA", "REFRIGERANTE LATA"), tickets.tickets.map { it.descricao })
        assertTrue(tickets.tickets.all { it.codigo.startsWith("CP") })
        // Each ticket is also written to ITEMENTREGA.
        assertEquals(3, sql("select count(*) as N from ITEMENTREGA where COD_VENDA = $codFb")[0].asJsonObject["N"].asInt)
        repo.gerarTicketsEntregaVendaSQLiteESincronizar(codFb)
        // Calling again adds no tickets: Room still holds 3.
        assertEquals(3, repo.dao.obterItensEntregaDaVenda(codFb).size)
    }

    @Test
    fun filaDeSyncEnviaOQueEstaNaFilaEMarcaErro() = runBlocking {
        val codFb = vendaEnviada(mesaLivre(), "1")
        // VENDA_TOTAL/UPDATE takes codVenda and total from the JSON payload and writes the total
        // to VALOR.
        repo.dao.inserirSync(SyncQueueEntity(id = "ok", entidade = "VENDA_TOTAL", entidadeId = "$codFb", operacao = "UPDATE", payloadJson = """{"codVenda": $codFb, "total": 99.5}"""))
        // MESA/MOVER is not a known operation, so this entry stays pending with an error.
        repo.dao.inserirSync(SyncQueueEntity(id = "ruim", entidade = "MESA", entidadeId = "1", operacao = "MOVER", payloadJson = "{}"))
        repo.processarFilaSync()

        assertEquals(99.5, sql("select VALOR from VENDA where COD_VENDA = $codFb")[0].asJsonObject["VALOR"].asDouble, 0.001)
        val pendentes = repo.dao.obterFilaPendente()
        // Processed entries leave the pending list; the failed one stays, with status ERRO and its
        // message.
        assertEquals(listOf("ruim"), pendentes.map { it.id })
        assertEquals("ERRO", pendentes[0].status)
        assertEquals("Operação de sincronização não reconhecida: MESA/MOVER.", pendentes[0].erro)
    }

    companion object {
        /**
         * The starting point, taken from the clock, falls within 100 to 799, so reruns against the
         * same ERP data begin at different tables.
         */
        private var ultimaMesa = 100 + (System.nanoTime() / 1000 % 700).toInt()
    }
}
