/*
 * Writes one ConfiguracaoEntity into the configuracao table, overwriting any row that clashes on a
 * key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ConfiguracaoInsertAdapter : EntityInsertAdapter<ConfiguracaoEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `configuracao` (`chave`,`valor`,`updatedAt`) VALUES (?,?,?)"

    /**
     * Indices 1–3 follow the column order in createQuery, so reordering either side swaps the
     * stored values.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ConfiguracaoEntity) {
        statement.bindText(1, entity.chave)
        statement.bindText(2, entity.valor)
        statement.bindLong(3, entity.updatedAt)
    }
}
