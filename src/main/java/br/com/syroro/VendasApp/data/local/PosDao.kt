package br.com.syroro.VendasApp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PosDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirVenda(venda: VendaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirItemVenda(item: ItemVendaEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun inserirSync(item: SyncQueueEntity)

    /**
     * totalVenda comes from the caller and is written as is; nothing is summed here. All steps
     * commit or roll back together.
     */
    @Transaction
    suspend fun adicionarOuAtualizarItemLocal(
        venda: VendaEntity?,
        itemNovo: ItemVendaEntity?,
        itemExistenteAtualizado: ItemVendaEntity?,
        totalVenda: Double
    ) {
        // Written first so the total update below finds the vendas row. REPLACE overwrites any row
        // with the same key.
        venda?.let { inserirVenda(it) }

        // When an updated existing item is given it wins: itemNovo is ignored and nothing is
        // inserted.
        if (itemExistenteAtualizado != null) {
            atualizarQuantidadeItemVenda(
                itemId = itemExistenteAtualizado.id,
                quantidade = itemExistenteAtualizado.quantidade,
                valorTotal = itemExistenteAtualizado.valorTotal
            )
            atualizarTotalVenda(itemExistenteAtualizado.codVenda, totalVenda)
            return
        }

        if (itemNovo == null) return

        inserirItemVenda(itemNovo)
        atualizarTotalVenda(itemNovo.codVenda, totalVenda)
    }

    @Transaction
    suspend fun removerItemComSync(
        itemId: String,
        codVenda: String,
        totalVenda: Double,
        syncs: List<SyncQueueEntity>
    ) {
        excluirItemVenda(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
        // With an empty list this only deletes the item and updates the total.
        syncs.forEach { inserirSync(it) }
    }

    @Transaction
    suspend fun removerItemLocalComFilaPendente(itemId: String, codVenda: String, totalVenda: Double) {
        excluirItemVenda(itemId)
        excluirSyncPendentePorEntidade(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
    }

    @Transaction
    suspend fun removerItensNovosPorItenLocal(
        codVenda: String,
        iten: String,
        itemIds: List<String>,
        totalVenda: Double
    ) {
        excluirItensNovosPorIten(codVenda, iten)
        // Pending syncs are cleared by the ids passed in, not by the rows the delete above
        // matched.
        itemIds.forEach { excluirSyncPendentePorEntidade(it) }
        atualizarTotalVenda(codVenda, totalVenda)
    }

    @Transaction
    suspend fun atualizarQuantidadeItemLocal(
        itemId: String,
        codVenda: String,
        quantidade: Double,
        valorTotal: Double,
        totalVenda: Double
    ) {
        atualizarQuantidadeItemVenda(itemId, quantidade, valorTotal)
        // Pending queue entries for this item are dropped, and nothing is queued here.
        excluirSyncPendentePorEntidade(itemId)
        atualizarTotalVenda(codVenda, totalVenda)
    }
    @Query("UPDATE itens_venda SET quantidade = :quantidade, valorTotal = :valorTotal WHERE id = :itemId")
    suspend fun atualizarQuantidadeItemVenda(itemId: String, quantidade: Double, valorTotal: Double)
    @Query("DELETE FROM itens_venda WHERE id = :itemId")
    suspend fun excluirItemVenda(itemId: String)
    @Query("DELETE FROM itens_venda WHERE codVenda = :codVenda AND iten = :iten")
    suspend fun excluirItensNovosPorIten(codVenda: String, iten: String)
    /**
     * Only PENDENTE entries are removed. Entries in any other status stay queued.
     */
    @Query("DELETE FROM sync_queue WHERE entidadeId = :entidadeId AND status = 'PENDENTE'")
    suspend fun excluirSyncPendentePorEntidade(entidadeId: String)
    @Query("UPDATE vendas SET totalLiquido = :total WHERE codVenda = :codVenda")
    suspend fun atualizarTotalVenda(codVenda: String, total: Double)
}
