/*
 * Stores one waiter row per code; ativo defaults to 1, apagaItemTablet to 0, ultimoLogin to null.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "garcom")
data class GarcomEntity(
    @PrimaryKey val codGarcom: Int,
    val nome: String,
    val senha: String = "",
    val apagaItemTablet: Int = 0,
    val ativo: Int = 1,
    val ultimoLogin: Long? = null
)
