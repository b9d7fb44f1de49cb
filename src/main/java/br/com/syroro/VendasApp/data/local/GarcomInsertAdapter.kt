/*
 * Writes one GarcomEntity into the garcom table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class GarcomInsertAdapter : EntityInsertAdapter<GarcomEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `garcom` (`codGarcom`,`nome`,`senha`,`apagaItemTablet`,`ativo`,`ultimoLogin`) VALUES (?,?,?,?,?,?)"

    /**
     * Text fields go through bindText, which takes a non-null String, so only ultimoLogin needs a
     * null branch.
     */
    protected override fun bind(statement: SQLiteStatement, entity: GarcomEntity) {
        statement.bindLong(1, entity.codGarcom.toLong())
        statement.bindText(2, entity.nome)
        statement.bindText(3, entity.senha)
        statement.bindLong(4, entity.apagaItemTablet.toLong())
        statement.bindLong(5, entity.ativo.toLong())
        // ultimoLogin is copied into a local val so the null check smart-casts it to Long. A
        // missing login is stored as SQL NULL, not 0.
        val _tmpUltimoLogin: Long? = entity.ultimoLogin
        if (_tmpUltimoLogin == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpUltimoLogin)
        }
    }
}
