/*
 * Writes one SyncQueueEntity into the sync_queue table. Saving an entry again with a matching key
 * replaces its status, tentativas and erro.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SyncQueueInsertAdapter : EntityInsertAdapter<SyncQueueEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_queue` (`id`,`entidade`,`entidadeId`,`operacao`,`payloadJson`,`status`,`tentativas`,`erro`,`prioridade`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.entidade)
        statement.bindText(3, entity.entidadeId)
        statement.bindText(4, entity.operacao)
        statement.bindText(5, entity.payloadJson)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.tentativas.toLong())
        // erro is the only nullable field. It is held in a local val so the null check smart-casts
        // it, and a missing error is stored as SQL NULL.
        val _tmpErro: String? = entity.erro
        if (_tmpErro == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpErro)
        }
        statement.bindLong(9, entity.prioridade.toLong())
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
    }
}
