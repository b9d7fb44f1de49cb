/*
 * Writes one GrupoEntity into the grupos table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class GrupoInsertAdapter : EntityInsertAdapter<GrupoEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `grupos` (`codGrupoProd`,`descricao`,`selecao`,`qtdLimite`,`maior`,`qtdMin`,`cod2`,`naoListado`) VALUES (?,?,?,?,?,?,?,?)"

    /**
     * Text, Long and Double binds follow each column's position in createQuery. Every value here
     * is non-null, so no bindNull branch is needed.
     */
    protected override fun bind(statement: SQLiteStatement, entity: GrupoEntity) {
        statement.bindText(1, entity.codGrupoProd)
        statement.bindText(2, entity.descricao)
        statement.bindLong(3, entity.selecao.toLong())
        statement.bindDouble(4, entity.qtdLimite)
        // qtdLimite and qtdMin are stored as REAL.
        statement.bindLong(5, entity.maior.toLong())
        statement.bindDouble(6, entity.qtdMin)
        statement.bindText(7, entity.cod2)
        statement.bindLong(8, entity.naoListado.toLong())
    }
}
