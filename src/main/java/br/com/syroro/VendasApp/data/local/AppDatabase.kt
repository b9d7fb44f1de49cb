package br.com.syroro.VendasApp.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any entity needs a version bump. Because of the destructive fallback, each bump without
 * a migration wipes local data.
 */
@Database(
    entities = [
        GarcomEntity::class,
        CategoriaEntity::class,
        ProdutoEntity::class,
        OpcaoEntity::class,
        ListaProdutoEntity::class,
        ListaProdutoItemEntity::class,
        ProdutoSubgrupoEntity::class,
        ProdutoListaEntity::class,
        ConfiguracaoEntity::class,
        PromocaoEntity::class,
        FormaPagamentoEntity::class,
        ReverseAliasEntity::class,
        VendaCabecalhoEntity::class,
        VendaItemEntity::class,
        VendaItemOpcaoEntity::class,
        VendaPagamentoEntity::class,
        VendaCabecalhoReverseLogEntity::class,
        VendaItemReverseLogEntity::class,
        VendaItemOpcaoReverseLogEntity::class,
        ReverseLogEntity::class,
        PedidoLocalRegistroEntity::class,
        SyncFilaLegadoEntity::class,
        SyncLogRegistroEntity::class,
        ContaCorrenteEntity::class
    ],
    version = 27,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun posDao(): PosDao
}
