/*
 * Writes one VendaEntity into the vendas table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VendaInsertAdapter : EntityInsertAdapter<VendaEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vendas` (`codVenda`,`codTipoVenda`,`mesa`,`nomeGarcom`,`nomeCliente`,`comanda`,`status`,`total`,`sincronizado`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    /**
     * codVenda is bound as text here and in itens_venda, but itementrega binds its codVenda as a
     * Long. codTipoVenda is bound as a Long, matching codTipoVenda in tipovenda.
     */
    protected override fun bind(statement: SQLiteStatement, entity: VendaEntity) {
        statement.bindText(1, entity.codVenda)
        statement.bindLong(2, entity.codTipoVenda.toLong())
        statement.bindText(3, entity.mesa)
        statement.bindText(4, entity.nomeGarcom)
        statement.bindText(5, entity.nomeCliente)
        statement.bindText(6, entity.comanda)
        statement.bindText(7, entity.status)
        // total is bound as given. Nothing here recomputes it from itens_venda rows.
        statement.bindDouble(8, entity.total)
        statement.bindLong(9, entity.sincronizado.toLong())
        statement.bindLong(10, entity.createdAt)
    }
}
