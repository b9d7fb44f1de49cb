/*
 * Writes one ItemEntregaEntity into the itementrega table, replacing any row that clashes on a
 * key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ItemEntregaInsertAdapter : EntityInsertAdapter<ItemEntregaEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `itementrega` (`id`,`codVenda`,`codItensVendas`,`codItemEntregaFirebird`,`descricao`,`iten`,`observacoes`,`entregue`,`situacao`,`sincronizado`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * The id at placeholder 1 is text, but codVenda, codItensVendas and codItemEntregaFirebird are
     * bound as integers. ItemVendaInsertAdapter and VendaInsertAdapter bind codVenda as text
     * instead, so a join on codVenda across these tables compares an integer with text.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ItemEntregaEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.codVenda.toLong())
        statement.bindLong(3, entity.codItensVendas.toLong())
        statement.bindLong(4, entity.codItemEntregaFirebird.toLong())
        statement.bindText(5, entity.descricao)
        statement.bindText(6, entity.iten)
        statement.bindText(7, entity.observacoes)
        statement.bindLong(8, entity.entregue.toLong())
        // entregue, situacao and sincronizado are widened with toLong().
        statement.bindLong(9, entity.situacao.toLong())
        statement.bindLong(10, entity.sincronizado.toLong())
        // createdAt and updatedAt fill placeholders 11 and 12, the last of the twelve.
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
    }
}
