package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "itens_venda")
/**
 * The caller must supply a unique id. valorTotal is stored as given and is not derived from
 * quantidade times valorUnitario.
 */
data class ItemVendaEntity(
    @PrimaryKey val id: String,
    val codVenda: String,
    val codProduto: String,
    val nomeProduto: String,
    val quantidade: Double,
    val valorUnitario: Double,
    val valorTotal: Double,
    // Campos adicionais do Firebird
    val iten: String = "",              // IITEN - 'C' para combo, '' para item normal
    val itemObs: Int = 0,               // IITEM_OBS (0=SEM,1=USO_INTERNO,2=NO_CUPOM,3=NO_CUPOM e CHEF)
    val observacao: String = "",        // OBSERVACAO
    val cadastrado: Int = 0,            // CADASTRADO (0=novo, 1=sinc Firebird)
    val sincronizado: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
