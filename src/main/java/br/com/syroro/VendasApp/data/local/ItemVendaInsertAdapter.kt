/*
 * Writes one ItemVendaEntity into the itens_venda table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ItemVendaInsertAdapter : EntityInsertAdapter<ItemVendaEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `itens_venda` (`id`,`codVenda`,`codProduto`,`nomeProduto`,`quantidade`,`valorUnitario`,`valorTotal`,`iten`,`itemObs`,`observacao`,`cadastrado`,`sincronizado`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ItemVendaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.codVenda)
        statement.bindText(3, entity.codProduto)
        statement.bindText(4, entity.nomeProduto)
        // quantidade, valorUnitario and valorTotal are bound separately. Nothing here checks that
        // valorTotal equals quantidade times valorUnitario, for example 2.0 × 5.5 = 11.0.
        statement.bindDouble(5, entity.quantidade)
        statement.bindDouble(6, entity.valorUnitario)
        statement.bindDouble(7, entity.valorTotal)
        statement.bindText(8, entity.iten)
        // itemObs, cadastrado and sincronizado are converted with toLong() and bound as integers.
        statement.bindLong(9, entity.itemObs.toLong())
        statement.bindText(10, entity.observacao)
        statement.bindLong(11, entity.cadastrado.toLong())
        statement.bindLong(12, entity.sincronizado.toLong())
        // createdAt is the thirteenth and last placeholder. This insert has no updatedAt column,
        // unlike the one for itementrega.
        statement.bindLong(13, entity.createdAt)
    }
}
