/*
 * Holds one queued sync operation as a Room row, with its payload stored as JSON text, its status
 * and a retry count.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Each new row gets a random UUID as its id, and both timestamps are read from the clock when the
 * row is built. It starts as PENDENTE with zero tentativas.
 */
@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val entidade: String,
    val entidadeId: String,
    val operacao: String,
    val payloadJson: String,
    val status: String = "PENDENTE",
    val tentativas: Int = 0,
    val erro: String? = null,
    val prioridade: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
