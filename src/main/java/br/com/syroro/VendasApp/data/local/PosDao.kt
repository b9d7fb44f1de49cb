/*
 * Room data-access interface for a point-of-sale's local store. It upserts reference data
 * (products, groups, sale types, waiters) and sale rows, exposes Flow queries that re-emit
 * whenever their tables change, and offers transactional helpers that edit a sale's items. Each
 * item-editing helper pairs a row change with writing a caller-computed sale total through
 * atualizarTotalVenda, which also resets the sale's sincronizado to 0. Each also either queues or
 * purges sync_queue entries for that item. Nothing here sums item values, and the helpers can only
 * update or delete items whose cadastrado is 0.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PosDao {
    /**
     * With REPLACE, inserting a row whose primary key already exists deletes the old row and
     * writes the new one, so every insert in this group acts as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirVenda(venda: VendaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirItemVenda(item: ItemVendaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirSync(item: SyncQueueEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirProdutos(produtos: List<ProdutoEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirGrupos(grupos: List<GrupoEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirTiposVenda(tiposVenda: List<TipoVendaEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirItensVenda(itens: List<ItemVendaEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirItemEntrega(item: ItemEntregaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirItensEntrega(itens: List<ItemEntregaEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun salvarConfiguracao(configuracao: ConfiguracaoEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirGarcons(garcons: List<GarcomEntity>)

    /**
     * Only products with both bloqueado and bloquearTablet at 0 are emitted, sorted by group
     * description and then by name.
     */
    @Query("SELECT * FROM produtos WHERE bloqueado = 0 AND bloquearTablet = 0 ORDER BY grupoDescricao, nome")
    fun observarProdutos(): Flow<List<ProdutoEntity>>
    @Query("SELECT * FROM grupos ORDER BY descricao")
    fun observarGrupos(): Flow<List<GrupoEntity>>
    /**
     * If several sale types have apk = 1, the one with the lowest codTipoVenda is returned; the
     * result is null when none has it.
     */
    @Query("SELECT * FROM tipovenda WHERE apk = 1 ORDER BY codTipoVenda LIMIT 1")
    suspend fun obterTipoVendaApk(): TipoVendaEntity?
    @Query("SELECT COUNT(*) FROM itementrega WHERE codItensVendas = :codItensVendas AND situacao = 0")
    suspend fun contarItensEntregaPorItemVenda(codItensVendas: Int): Int
    /**
     * Returns every delivery row of the sale, synced or not, oldest first.
     */
    @Query("SELECT * FROM itementrega WHERE codVenda = :codVenda ORDER BY createdAt")
    suspend fun obterItensEntregaDaVenda(codVenda: Int): List<ItemEntregaEntity>
    @Query("SELECT * FROM itementrega WHERE codVenda = :codVenda AND sincronizado = 0 ORDER BY createdAt")
    suspend fun obterItensEntregaPendentesDaVenda(codVenda: Int): List<ItemEntregaEntity>
    /**
     * Items with cadastrado = 1 come before new ones because of DESC; within each group the oldest
     * comes first.
     */
    @Query("SELECT * FROM itens_venda WHERE codVenda = :codVenda ORDER BY cadastrado DESC, createdAt")
    fun observarItensDaVenda(codVenda: String): Flow<List<ItemVendaEntity>>
    /**
     * Picks the newest unregistered row of this product in the sale, or null if there is none.
     */
    @Query("SELECT * FROM itens_venda WHERE codVenda = :codVenda AND codProduto = :codProduto AND cadastrado = 0 ORDER BY createdAt DESC LIMIT 1")
    suspend fun obterUltimoItemNovoDaVendaPorProduto(codVenda: String, codProduto: String): ItemVendaEntity?
    @Query("SELECT * FROM itens_venda WHERE codVenda = :codVenda ORDER BY createdAt")
    suspend fun obterItensDaVendaLista(codVenda: String): List<ItemVendaEntity>
    @Query("SELECT * FROM vendas WHERE codVenda = :codVenda LIMIT 1")
    suspend fun obterVendaPorCodigo(codVenda: String): VendaEntity?
    @Query("SELECT * FROM produtos WHERE codigo = :codigo LIMIT 1")
    suspend fun obterProdutoPorCodigo(codigo: String): ProdutoEntity?
    @Query("SELECT COALESCE(MAX(CAST(iten AS INTEGER)), 0) + 1 FROM itens_venda WHERE codVenda = :codVenda")
    suspend fun proximoNumeroItemDaVenda(codVenda: String): Int
    /**
     * Returns every new row sharing one item number, which can be more than one row.
     */
    @Query("SELECT * FROM itens_venda WHERE codVenda = :codVenda AND iten = :iten AND cadastrado = 0")
    suspend fun obterItensNovosPorIten(codVenda: String, iten: String): List<ItemVendaEntity>
    /**
     * Entries that failed earlier (ERRO) are retried together with PENDENTE ones, higher
     * prioridade first and then oldest first.
     */
    @Query("SELECT * FROM sync_queue WHERE status IN ('PENDENTE', 'ERRO') ORDER BY prioridade DESC, createdAt ASC")
    suspend fun obterFilaPendente(): List<SyncQueueEntity>
    /**
     * Emits null while no row has this key and re-emits when the row is saved.
     */
    @Query("SELECT * FROM configuracao WHERE chave = :chave LIMIT 1")
    fun observarConfiguracao(chave: String): Flow<ConfiguracaoEntity?>
    @Query("SELECT valor FROM configuracao WHERE chave = :chave LIMIT 1")
    suspend fun obterValorConfiguracao(chave: String): String?
    @Query("SELECT * FROM garcom WHERE ativo = 1 ORDER BY nome")
    fun observarGarconsAtivos(): Flow<List<GarcomEntity>>
    @Query("SELECT * FROM garcom WHERE codGarcom = :codGarcom LIMIT 1")
    suspend fun obterGarcomPorCodigo(codGarcom: Int): GarcomEntity?
    @Query("DELETE FROM produtos")
    suspend fun limparProdutos()
    @Query("DELETE FROM grupos")
    suspend fun limparGrupos()
    @Query("DELETE FROM tipovenda")
    suspend fun limparTiposVenda()
    /**
     * Stores the server-side code and flags the delivery row as synced in a single statement.
     */
    @Query("UPDATE itementrega SET codItemEntregaFirebird = :codItemEntregaFirebird, sincronizado = 1, updatedAt = :updatedAt WHERE id = :id")
    suspend fun marcarItemEntregaSincronizado(id: String, codItemEntregaFirebird: Int, updatedAt: Long)
    /**
     * Only registered rows go; items with cadastrado = 0 in the same sale are kept.
     */
    @Query("DELETE FROM itens_venda WHERE codVenda = :codVenda AND cadastrado = 1")
    suspend fun limparItensCadastradosDaVenda(codVenda: String)
    @Query("DELETE FROM itens_venda WHERE codVenda = :codVenda")
    suspend fun limparTodosItensDaVenda(codVenda: String)
    /**
     * Clearing sincronizado marks the item as locally changed.
     */
    @Query("UPDATE itens_venda SET observacao = :observacao, sincronizado = 0 WHERE id = :itemId")
    suspend fun atualizarObservacaoItemVenda(itemId: String, observacao: String)
    /**
     * Clearing sincronizado marks the sale as locally changed.
     */
    @Query("UPDATE vendas SET mesa = :mesa, sincronizado = 0 WHERE codVenda = :codVenda")
    suspend fun atualizarMesaVenda(codVenda: String, mesa: String)
    /**
     * Overwrites status, attempt count and error wholesale, so the caller must pass the already
     * incremented tentativas.
     */
    @Query("UPDATE sync_queue SET status = :status, tentativas = :tentativas, erro = :erro, updatedAt = :updatedAt WHERE id = :id")
    suspend fun atualizarStatusSync(id: String, status: String, tentativas: Int, erro: String?, updatedAt: Long)
    @Query("DELETE FROM garcom")
    suspend fun limparGarcons()
    @Query("UPDATE garcom SET ultimoLogin = :timestamp WHERE codGarcom = :codGarcom")
    suspend fun atualizarUltimoLoginGarcom(codGarcom: Int, timestamp: Long)

    /**
     * The sale, when given, is upserted first on every path so it exists before its items are
     * touched. If itemExistenteAtualizado is non-null, it wins and itemNovo is ignored.
     */
    @Transaction
    suspend fun adicionarOuAtualizarItemLocal(
        venda: VendaEntity?,
        itemNovo: ItemVendaEntity?,
        itemExistenteAtualizado: ItemVendaEntity?,
        totalVenda: Double
    ) {
        venda?.let { inserirVenda(it) }

        if (itemExistenteAtualizado != null) {
            // This update only matches rows with cadastrado = 0, so for a registered item nothing
            // changes while the total below is still written.
            atualizarQuantidadeItemVenda(
                itemId = itemExistenteAtualizado.id,
                quantidade = itemExistenteAtualizado.quantidade,
                valorTotal = itemExistenteAtualizado.valorTotal
            )
            atualizarTotalVenda(itemExistenteAtualizado.codVenda, totalVenda)
            return
        }

        // If both items are null, only the optional sale upsert happens and the total is left
        // alone.
        if (itemNovo == null) return

        inserirItemVenda(itemNovo)
        atualizarTotalVenda(itemNovo.codVenda, totalVenda)
    }

    /**
     * Deletes the item, rewrites the total and enqueues the given sync entries as one
     * all-or-nothing unit.
     */
    @Transaction
    suspend fun removerItemComSync(
        itemId: String,
        codVenda: String,
        totalVenda: Double,
        syncs: List<SyncQueueEntity>
    ) {
        excluirItemVenda(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
        syncs.forEach { inserirSync(it) }
    }

    /**
     * Because the item's PENDENTE and ERRO queue entries are deleted, a change that never reached
     * the queue processor is dropped instead of sent.
     */
    @Transaction
    suspend fun removerItemLocalComFilaPendente(itemId: String, codVenda: String, totalVenda: Double) {
        excluirItemVenda(itemId)
        excluirSyncPendentePorEntidade(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
    }

    /**
     * itemIds must hold the ids of the rows removed by excluirItensNovosPorIten, since the delete
     * does not report them and only those ids get their queue entries purged.
     */
    @Transaction
    suspend fun removerItensNovosPorItenLocal(
        codVenda: String,
        iten: String,
        itemIds: List<String>,
        totalVenda: Double
    ) {
        excluirItensNovosPorIten(codVenda, iten)
        itemIds.forEach { excluirSyncPendentePorEntidade(it) }
        atualizarTotalVenda(codVenda, totalVenda)
    }

    /**
     * Pending queue entries for the item are removed and no new one is queued here.
     */
    @Transaction
    suspend fun atualizarQuantidadeItemLocal(
        itemId: String,
        codVenda: String,
        quantidade: Double,
        valorTotal: Double,
        totalVenda: Double
    ) {
        atualizarQuantidadeItemVenda(itemId, quantidade, valorTotal)
        excluirSyncPendentePorEntidade(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
    }
    /**
     * The cadastrado = 0 guard leaves registered items unchanged.
     */
    @Query("UPDATE itens_venda SET quantidade = :quantidade, valorTotal = :valorTotal, sincronizado = 0 WHERE id = :itemId AND cadastrado = 0")
    suspend fun atualizarQuantidadeItemVenda(itemId: String, quantidade: Double, valorTotal: Double)
    /**
     * Registered items are never deleted by this statement.
     */
    @Query("DELETE FROM itens_venda WHERE id = :itemId AND cadastrado = 0")
    suspend fun excluirItemVenda(itemId: String)
    @Query("DELETE FROM itens_venda WHERE codVenda = :codVenda AND iten = :iten AND cadastrado = 0")
    suspend fun excluirItensNovosPorIten(codVenda: String, iten: String)
    /**
     * Only PENDENTE and ERRO entries are removed. Entries in any other status stay queued.
     */
    @Query("DELETE FROM sync_queue WHERE entidadeId = :entidadeId AND status IN ('PENDENTE', 'ERRO')")
    suspend fun excluirSyncPendentePorEntidade(entidadeId: String)
    /**
     * The total is written as given and the sale is marked unsynced.
     */
    @Query("UPDATE vendas SET total = :total, sincronizado = 0 WHERE codVenda = :codVenda")
    suspend fun atualizarTotalVenda(codVenda: String, total: Double)
}
