package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Entity para a tabela itementrega.
 * Representa a quantidade de um item que foi/sera entregue em um pedido.
 *
 * Campo 'entregue': 0 = pendente de entrega (pre-pedido, PP)
 *                   1 = entregue (pedido real)
 */
@Entity(tableName = "itementrega")
/**
 * Each construction without an explicit id gets a fresh random UUID, so rebuilding a row instead
 * of using copy() inserts a new record. The createdAt and updatedAt fields are set only at
 * construction and never refreshed here.
 */
data class ItemEntregaEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val codVenda: Int,
    val codItensVendas: Int,
    val codItemEntregaFirebird: Int = 0,
    val descricao: String = "",
    val iten: String = "",
    val observacoes: String = "",
    val entregue: Int = 0,      // 0=PP (pendente), 1=pedido entregue
    val situacao: Int = 0,      // 0=pendente, 1=entregue
    val sincronizado: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
