package br.com.syroro.VendasApp.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Entity para a tabela itens_entregas.
 * Representa a quantidade de um item que foi/sera entregue em um pedido.
 *
 * Campo 'entregue': 0 = pendente de entrega (pre-pedido, PP)
 *                   1 = entregue (pedido real)
 */
@Entity(
    tableName = "itens_entregas",
    foreignKeys = [
        ForeignKey(
            entity = PedidoEntity::class,
            parentColumns = ["id"],
            childColumns = ["cod_venda"],
            onDelete = ForeignKey.RESTRICT
        )
    ],
    indices = [Index("cod_venda"), Index("entregue"), Index("situacao")]
)
/**
 * A pedido with delivery rows cannot be deleted until those rows are removed. Each construction
 * without an explicit id gets a fresh random UUID, so rebuilding a row instead of using copy()
 * inserts a new record. The createdAt and updatedAt fields are set only at construction and never
 * refreshed here.
 */
data class ItemEntregaEntity(
    @PrimaryKey
    @ColumnInfo(name = "id") val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "cod_venda") val codVenda: Int,
    @ColumnInfo(name = "cod_itens_vendas") val codItensVendas: Int,
    @ColumnInfo(name = "cod_item_entrega_firebird") val codItemEntregaFirebird: Int = 0,
    val descricao: String = "",
    val iten: String = "",
    val observacoes: String = "",
    val entregue: Int = 0,      // 0=PP (pendente), 1=pedido entregue
    val situacao: Int = 0,      // 0=pendente, 1=entregue
    val sincronizado: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
)
