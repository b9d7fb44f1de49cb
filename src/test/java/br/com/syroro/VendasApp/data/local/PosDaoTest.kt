/*
 * Exercises PosDao on a Room database file opened under Robolectric the same way the app opens it,
 * so each test runs against the real schema, queries and transactions. abrir builds the database
 * before every test and fechar closes it afterwards; the last test closes and reopens it itself so
 * it can change the file in between. The tests cover the group and product flows with blocked
 * products left out, one configuration value per key, adding, updating and removing items with the
 * sale total and sync queue kept in step, and a schema version change that must not wipe the
 * sales.
 */
package br.com.syroro.VendasApp.data.local

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosDaoTest {
    private lateinit var db: AppDatabase
    private lateinit var dao: PosDao

    @Before
    fun abrir() {
        // Built as MainActivity builds it.
        db = Room.databaseBuilder(
            ApplicationProvider.getApplicationContext(),
            AppDatabase::class.java,
            "pos_garcom.db"
        ).fallbackToDestructiveMigrationOnDowngrade().build()
        dao = db.posDao()
    }

    @After
    fun fechar() = db.close()

    @Test
    fun produtosEGruposVoltamPelosFlowsSemOsBloqueados() = runBlocking {
        dao.inserirGrupos(listOf(GrupoEntity("2", "LANCHES"), GrupoEntity("1", "BEBIDAS")))
        dao.inserirProdutos(
            listOf(
                ProdutoEntity("10", "X-BURGUER", "2", "LANCHES", 25.0, codGrupoObs = "3"),
                ProdutoEntity("1", "REFRIGERANTE", "1", "BEBIDAS", 6.0),
                ProdutoEntity("30", "BLOQUEADO", "1", "BEBIDAS", 1.0, bloqueado = 1),
                ProdutoEntity("31", "SO NO CAIXA", "1", "BEBIDAS", 1.0, bloquearTablet = 1)
            )
        )

        // Groups come back sorted, not in insertion order: LANCHES was inserted first but comes
        // last.
        assertEquals(listOf("BEBIDAS", "LANCHES"), dao.observarGrupos().first().map { it.descricao })
        val produtos = dao.observarProdutos().first()
        // Products 30 (bloqueado = 1) and 31 (bloquearTablet = 1) are left out of the flow. The
        // other two come back with 1 before 10.
        assertEquals(listOf("1", "10"), produtos.map { it.codigo })
        assertEquals("3", produtos[1].codGrupoObs)
    }

    @Test
    fun configuracaoGuardaUmValorPorChave() = runBlocking {
        assertNull(dao.obterValorConfiguracao("HOST"))
        dao.salvarConfiguracao(ConfiguracaoEntity("HOST", "http://127.0.0.1:8878"))
        // A second save under the same key replaces the value instead of adding a row.
        dao.salvarConfiguracao(ConfiguracaoEntity("HOST", "http://10.0.0.5:8878"))

        assertEquals("http://10.0.0.5:8878", dao.obterValorConfiguracao("HOST"))
        assertEquals("http://10.0.0.5:8878", dao.observarConfiguracao("HOST").first()?.valor)
    }

    @Test
    fun itensDaVendaEntramESaemComOTotal() = runBlocking {
        val venda = VendaEntity(codVenda = "V1", mesa = "5", nomeGarcom = "JOAO")
        val item = ItemVendaEntity("i1", "V1", "1", "REFRIGERANTE", 1.0, 6.0, 6.0, iten = "1")
        // The first call creates both the sale and the item and sets the total to 6.0.
        dao.adicionarOuAtualizarItemLocal(venda, item, null, 6.0)
        // The same product again updates the existing row instead of adding one.
        dao.adicionarOuAtualizarItemLocal(null, null, item.copy(quantidade = 2.0, valorTotal = 12.0), 12.0)
        val enviado = ItemVendaEntity("i2", "V1", "10", "X-BURGUER", 1.0, 25.0, 25.0, iten = "2", cadastrado = 1)
        dao.inserirItemVenda(enviado)
        dao.inserirSync(SyncQueueEntity(entidade = "ITEM", entidadeId = "i1", operacao = "INSERT", payloadJson = "{}"))

        assertEquals(listOf(2.0, 1.0), dao.observarItensDaVenda("V1").first().sortedBy { it.id }.map { it.quantidade })
        assertEquals(12.0, dao.obterVendaPorCodigo("V1")!!.total, 0.0)
        // Items numbered 1 and 2 make 3 the next number.
        assertEquals(3, dao.proximoNumeroItemDaVenda("V1"))

        // Removing the unsent item i1 also drops its pending sync row, which is why the queue is
        // empty at the end.
        dao.removerItemLocalComFilaPendente("i1", "V1", 0.0)
        // An item already sent to the ERP is not removed locally, alone or with the new items of
        // its number.
        dao.removerItemLocalComFilaPendente("i2", "V1", 0.0)
        dao.inserirItemVenda(enviado.copy(id = "i3", cadastrado = 0))
        // Each removal passes the new sale total, and the last one, 0.0, is what the total
        // assertion below sees.
        dao.removerItensNovosPorItenLocal("V1", "2", listOf("i3"), 0.0)

        assertEquals(listOf("i2"), dao.obterItensDaVendaLista("V1").map { it.id })
        assertEquals(0.0, dao.obterVendaPorCodigo("V1")!!.total, 0.0)
        assertEquals(emptyList<SyncQueueEntity>(), dao.obterFilaPendente())
    }

    @Test
    fun versaoDeEsquemaSemMigracaoNaoApagaAsVendas() = runBlocking {
        dao.inserirVenda(VendaEntity(codVenda = "V1", mesa = "5", nomeGarcom = "JOAO"))
        db.close()
        // The file as an earlier schema version left it.
        val arquivo = ApplicationProvider.getApplicationContext<Context>().getDatabasePath("pos_garcom.db").path
        // Setting the user_version of the closed file to 14 makes Room see an earlier schema
        // version on the next open.
        SQLiteDatabase.openDatabase(arquivo, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 14 }

        abrir()
        // The first query is what makes Room open the file and check its version. runCatching
        // absorbs any failure so that the file can still be inspected afterwards.
        runCatching { dao.obterVendaPorCodigo("V1") }

        // Opened read-only outside Room, the file must still hold the one sale inserted before.
        SQLiteDatabase.openDatabase(arquivo, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(1L, DatabaseUtils.queryNumEntries(it, "vendas"))
        }
    }
}
