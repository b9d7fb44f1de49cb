/*
 * One text setting per unique key; updatedAt defaults to when the object is built.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "configuracao")
data class ConfiguracaoEntity(
    @PrimaryKey val chave: String,
    val valor: String,
    val updatedAt: Long = System.currentTimeMillis()
)
