package br.com.syroro.VendasApp.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any entity needs a version bump and a migration. A bump without one fails to open, since
 * only a downgrade falls back to recreating the tables.
 */
@Database(
    entities = [
        GarcomEntity::class,
        GrupoEntity::class,
        ProdutoEntity::class,
        ConfiguracaoEntity::class,
        VendaEntity::class,
        ItemVendaEntity::class,
        ItemEntregaEntity::class,
        SyncQueueEntity::class,
        TipoVendaEntity::class
    ],
    version = 15,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun posDao(): PosDao
}
