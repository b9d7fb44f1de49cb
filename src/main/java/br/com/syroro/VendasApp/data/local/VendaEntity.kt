/*
 * Defines a Room row for a sale in the "vendas" table, keyed by its string code, with defaults for
 * most fields.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Omitting createdAt stamps each new instance with the current epoch milliseconds.
 */
@Entity(tableName = "vendas")
data class VendaEntity(
    @PrimaryKey val codVenda: String,
    val codTipoVenda: Int = 0,
    val mesa: String,
    val nomeGarcom: String,
    val nomeCliente: String = "",
    val comanda: String = "",
    val status: String = "PENDENTE",
    val total: Double = 0.0,
    val sincronizado: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
