/*
 * Defines, creates, checks and clears the nine-table SQLite schema behind AppDatabase, and hands
 * out its single PosDao. Room calls createOpenDelegate when the database is opened. The delegate
 * creates every table on a fresh file, drops them all when asked, and on each open compares the
 * live tables with the expected layout column by column. The same nine table names also appear in
 * the invalidation tracker, the clear routine and the drop routine. Adding, renaming or retyping a
 * column means editing the CREATE statement, the matching validation block and the identity hash
 * together, or validation rejects the file.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room entry point for AppDatabase. The base class calls these overrides to open, validate and
 * observe the database, so their results must agree with each other table by table.
 */
@Suppress("ClassName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first posDao call and then reused. Every caller of posDao shares this
   * one PosDao_Impl bound to this database instance.
   */
  private val posDaoLazy: Lazy<PosDao> = lazy {
    PosDao_Impl(this)
  }

  /**
   * Returns a fresh delegate. It holds no state of its own and works only on the connection that
   * Room passes to each callback.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version (15), the identity hash and a legacy hash. The identity
    // hash must equal the string that createAllTables stores in room_master_table, because Room
    // compares the two when it opens an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(15, "ba9e91caeeb3a89edeee0259b117c7e6", "917fdeb69cc567cb0197c9a1e1e2d3bc") {
      // Runs only on a brand-new database. IF NOT EXISTS keeps a repeated run from failing on
      // tables that already exist. No foreign keys or indices are declared, so statement order
      // does not matter.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and codigo is the sole primary key. INTEGER and REAL columns
        // must match the types listed in the produtos validation block exactly.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `produtos` (`codigo` TEXT NOT NULL, `nome` TEXT NOT NULL, `grupoCodigo` TEXT NOT NULL, `grupoDescricao` TEXT NOT NULL, `preco` REAL NOT NULL, `tempo` INTEGER NOT NULL, `festivalItem` INTEGER NOT NULL, `festivalProd` INTEGER NOT NULL, `codGrupoObs` TEXT NOT NULL, `valorCusto` REAL NOT NULL, `descricao2` TEXT NOT NULL, `obrigaObs` INTEGER NOT NULL, `bloquearTablet` INTEGER NOT NULL, `codigoTipo` TEXT NOT NULL, `bloqueado` INTEGER NOT NULL, `imagem` TEXT NOT NULL, `estoque` REAL NOT NULL, `naoListado` INTEGER NOT NULL, `codBarra` TEXT NOT NULL, PRIMARY KEY(`codigo`))")
        // codGrupoProd is a TEXT key. No constraint links produtos.grupoCodigo to this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grupos` (`codGrupoProd` TEXT NOT NULL, `descricao` TEXT NOT NULL, `selecao` INTEGER NOT NULL, `qtdLimite` REAL NOT NULL, `maior` INTEGER NOT NULL, `qtdMin` REAL NOT NULL, `cod2` TEXT NOT NULL, `naoListado` INTEGER NOT NULL, PRIMARY KEY(`codGrupoProd`))")
        // codVenda is TEXT here and in itens_venda, but INTEGER in itementrega. Joining across
        // those tables therefore compares values of different types.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vendas` (`codVenda` TEXT NOT NULL, `codTipoVenda` INTEGER NOT NULL, `mesa` TEXT NOT NULL, `nomeGarcom` TEXT NOT NULL, `nomeCliente` TEXT NOT NULL, `comanda` TEXT NOT NULL, `status` TEXT NOT NULL, `total` REAL NOT NULL, `sincronizado` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`codVenda`))")
        // Each item row is keyed by its own TEXT id. codVenda points at a sale only by convention,
        // with no foreign key, so deleting a sale leaves its items in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `itens_venda` (`id` TEXT NOT NULL, `codVenda` TEXT NOT NULL, `codProduto` TEXT NOT NULL, `nomeProduto` TEXT NOT NULL, `quantidade` REAL NOT NULL, `valorUnitario` REAL NOT NULL, `valorTotal` REAL NOT NULL, `iten` TEXT NOT NULL, `itemObs` INTEGER NOT NULL, `observacao` TEXT NOT NULL, `cadastrado` INTEGER NOT NULL, `sincronizado` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // codVenda and codItensVendas are INTEGER columns, not the TEXT keys used in vendas and
        // itens_venda.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `itementrega` (`id` TEXT NOT NULL, `codVenda` INTEGER NOT NULL, `codItensVendas` INTEGER NOT NULL, `codItemEntregaFirebird` INTEGER NOT NULL, `descricao` TEXT NOT NULL, `iten` TEXT NOT NULL, `observacoes` TEXT NOT NULL, `entregue` INTEGER NOT NULL, `situacao` INTEGER NOT NULL, `sincronizado` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // erro is the only nullable column in this table. Every other queue field must always be
        // supplied on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_queue` (`id` TEXT NOT NULL, `entidade` TEXT NOT NULL, `entidadeId` TEXT NOT NULL, `operacao` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `tentativas` INTEGER NOT NULL, `erro` TEXT, `prioridade` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A key/value table keyed by chave. Writing the same key twice either fails or replaces
        // the row, depending on the conflict strategy of the DAO insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `configuracao` (`chave` TEXT NOT NULL, `valor` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`chave`))")
        // Unlike the other tables, createdAt, updatedAt and enviadoAt are stored as TEXT here.
        // Validation expects TEXT for them too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tipovenda` (`codTipoVenda` INTEGER NOT NULL, `tipoVenda` TEXT NOT NULL, `calcula10` INTEGER NOT NULL, `calculaEntrega` INTEGER NOT NULL, `impressora` INTEGER NOT NULL, `codProd` INTEGER NOT NULL, `descProdutos` TEXT NOT NULL, `impNome` INTEGER NOT NULL, `tipoMesa` INTEGER NOT NULL, `tipoComanda` INTEGER NOT NULL, `tipoEntrega` INTEGER NOT NULL, `comandaAuto` INTEGER NOT NULL, `usarNome` INTEGER NOT NULL, `cor` INTEGER NOT NULL, `aleatoria` INTEGER NOT NULL, `vendasEntregue` INTEGER NOT NULL, `apk` INTEGER NOT NULL, `valor2` INTEGER NOT NULL, `impCliente` INTEGER NOT NULL, `naoMostraTotal` INTEGER NOT NULL, `padraoWhatsapp` INTEGER NOT NULL, `zeraEntrega` INTEGER NOT NULL, `couvert` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `enviadoAt` TEXT NOT NULL, `enviado` INTEGER NOT NULL, `situacaoEnvio` INTEGER NOT NULL, `padraoPedido` INTEGER NOT NULL, PRIMARY KEY(`codTipoVenda`))")
        // ultimoLogin is the only nullable column, so a row can exist before any login value is
        // stored.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `garcom` (`codGarcom` INTEGER NOT NULL, `nome` TEXT NOT NULL, `senha` TEXT NOT NULL, `apagaItemTablet` INTEGER NOT NULL, `ativo` INTEGER NOT NULL, `ultimoLogin` INTEGER, PRIMARY KEY(`codGarcom`))")
        // Bookkeeping table where Room stores the identity hash. It is not one of the app tables
        // listed in dropAllTables, clearAllTables or the tracker.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one hash row. The value must match the
        // identity hash passed to the constructor above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba9e91caeeb3a89edeee0259b117c7e6')")
      }

      // Drops the nine app tables but leaves room_master_table in place. Any table added to
      // createAllTables also has to be added here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `produtos`")
        connection.execSQL("DROP TABLE IF EXISTS `grupos`")
        connection.execSQL("DROP TABLE IF EXISTS `vendas`")
        connection.execSQL("DROP TABLE IF EXISTS `itens_venda`")
        connection.execSQL("DROP TABLE IF EXISTS `itementrega`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `configuracao`")
        connection.execSQL("DROP TABLE IF EXISTS `tipovenda`")
        connection.execSQL("DROP TABLE IF EXISTS `garcom`")
      }

      // Nothing extra runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open. It sets up the change tracking that InvalidationTracker uses to notify
      // observers of writes to the nine tables listed in createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. None of the tables here is an FTS table, so this only
      // clears such triggers if a file happens to contain them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration other than the validation Room performs.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo, reads the real one from the connection with
      // read, and compares them. It returns a failure for the first table that differs, so later
      // tables go unchecked in that open. Only when all nine match does it report success with no
      // message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Keys are column names. TableInfo equality compares the column maps, so the names here
        // must match the CREATE statement exactly.
        val _columnsProdutos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, notNull, primary-key position (1 for the single key
        // column, 0 otherwise), default value (none) and where the column came from. For example,
        // codigo is expected as TEXT, NOT NULL, key position 1.
        _columnsProdutos.put("codigo", TableInfo.Column("codigo", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("nome", TableInfo.Column("nome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("grupoCodigo", TableInfo.Column("grupoCodigo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("grupoDescricao", TableInfo.Column("grupoDescricao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("preco", TableInfo.Column("preco", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("tempo", TableInfo.Column("tempo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("festivalItem", TableInfo.Column("festivalItem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("festivalProd", TableInfo.Column("festivalProd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("codGrupoObs", TableInfo.Column("codGrupoObs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("valorCusto", TableInfo.Column("valorCusto", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("descricao2", TableInfo.Column("descricao2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("obrigaObs", TableInfo.Column("obrigaObs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("bloquearTablet", TableInfo.Column("bloquearTablet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("codigoTipo", TableInfo.Column("codigoTipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("bloqueado", TableInfo.Column("bloqueado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("imagem", TableInfo.Column("imagem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("estoque", TableInfo.Column("estoque", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("naoListado", TableInfo.Column("naoListado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProdutos.put("codBarra", TableInfo.Column("codBarra", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live table must have no foreign keys and no indices. An index added
        // to the file without being listed here makes validation fail.
        val _foreignKeysProdutos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProdutos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProdutos: TableInfo = TableInfo("produtos", _columnsProdutos, _foreignKeysProdutos, _indicesProdutos)
        // Reads the current column, foreign-key and index layout of produtos from the open file.
        val _existingProdutos: TableInfo = read(connection, "produtos")
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation at this point.
        if (!_infoProdutos.equals(_existingProdutos)) {
          // The message names the table and entity class, then prints the expected layout followed
          // by the found one, so the two can be compared line by line.
          return RoomOpenDelegate.ValidationResult(false, """
              |produtos(br.com.syroro.VendasApp.data.local.ProdutoEntity).
              | Expected:
              |""".trimMargin() + _infoProdutos + """
              |
              | Found:
              |""".trimMargin() + _existingProdutos)
        }
        // Same check for grupos: eight columns with codGrupoProd as the only key column.
        val _columnsGrupos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGrupos.put("codGrupoProd", TableInfo.Column("codGrupoProd", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("descricao", TableInfo.Column("descricao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("selecao", TableInfo.Column("selecao", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("qtdLimite", TableInfo.Column("qtdLimite", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("maior", TableInfo.Column("maior", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("qtdMin", TableInfo.Column("qtdMin", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("cod2", TableInfo.Column("cod2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGrupos.put("naoListado", TableInfo.Column("naoListado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGrupos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGrupos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGrupos: TableInfo = TableInfo("grupos", _columnsGrupos, _foreignKeysGrupos, _indicesGrupos)
        val _existingGrupos: TableInfo = read(connection, "grupos")
        if (!_infoGrupos.equals(_existingGrupos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |grupos(br.com.syroro.VendasApp.data.local.GrupoEntity).
              | Expected:
              |""".trimMargin() + _infoGrupos + """
              |
              | Found:
              |""".trimMargin() + _existingGrupos)
        }
        // vendas check. codVenda is expected as TEXT at key position 1, and codTipoVenda as
        // INTEGER.
        val _columnsVendas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVendas.put("codVenda", TableInfo.Column("codVenda", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("codTipoVenda", TableInfo.Column("codTipoVenda", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("mesa", TableInfo.Column("mesa", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("nomeGarcom", TableInfo.Column("nomeGarcom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("nomeCliente", TableInfo.Column("nomeCliente", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("comanda", TableInfo.Column("comanda", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("total", TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("sincronizado", TableInfo.Column("sincronizado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVendas.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVendas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVendas: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVendas: TableInfo = TableInfo("vendas", _columnsVendas, _foreignKeysVendas, _indicesVendas)
        val _existingVendas: TableInfo = read(connection, "vendas")
        if (!_infoVendas.equals(_existingVendas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vendas(br.com.syroro.VendasApp.data.local.VendaEntity).
              | Expected:
              |""".trimMargin() + _infoVendas + """
              |
              | Found:
              |""".trimMargin() + _existingVendas)
        }
        // itens_venda check: thirteen columns, all NOT NULL, keyed by id.
        val _columnsItensVenda: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItensVenda.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("codVenda", TableInfo.Column("codVenda", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("codProduto", TableInfo.Column("codProduto", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("nomeProduto", TableInfo.Column("nomeProduto", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("quantidade", TableInfo.Column("quantidade", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("valorUnitario", TableInfo.Column("valorUnitario", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("valorTotal", TableInfo.Column("valorTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("iten", TableInfo.Column("iten", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("itemObs", TableInfo.Column("itemObs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("observacao", TableInfo.Column("observacao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("cadastrado", TableInfo.Column("cadastrado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("sincronizado", TableInfo.Column("sincronizado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItensVenda.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItensVenda: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesItensVenda: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoItensVenda: TableInfo = TableInfo("itens_venda", _columnsItensVenda, _foreignKeysItensVenda, _indicesItensVenda)
        val _existingItensVenda: TableInfo = read(connection, "itens_venda")
        if (!_infoItensVenda.equals(_existingItensVenda)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |itens_venda(br.com.syroro.VendasApp.data.local.ItemVendaEntity).
              | Expected:
              |""".trimMargin() + _infoItensVenda + """
              |
              | Found:
              |""".trimMargin() + _existingItensVenda)
        }
        // itementrega check. codVenda and codItensVendas must be INTEGER here, matching the CREATE
        // statement for this table.
        val _columnsItementrega: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItementrega.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("codVenda", TableInfo.Column("codVenda", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("codItensVendas", TableInfo.Column("codItensVendas", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("codItemEntregaFirebird", TableInfo.Column("codItemEntregaFirebird", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("descricao", TableInfo.Column("descricao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("iten", TableInfo.Column("iten", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("observacoes", TableInfo.Column("observacoes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("entregue", TableInfo.Column("entregue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("situacao", TableInfo.Column("situacao", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("sincronizado", TableInfo.Column("sincronizado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItementrega.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItementrega: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesItementrega: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoItementrega: TableInfo = TableInfo("itementrega", _columnsItementrega, _foreignKeysItementrega, _indicesItementrega)
        val _existingItementrega: TableInfo = read(connection, "itementrega")
        if (!_infoItementrega.equals(_existingItementrega)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |itementrega(br.com.syroro.VendasApp.data.local.ItemEntregaEntity).
              | Expected:
              |""".trimMargin() + _infoItementrega + """
              |
              | Found:
              |""".trimMargin() + _existingItementrega)
        }
        // sync_queue check. The expected column set must agree with the queue table's CREATE
        // statement, including the nullable erro column.
        val _columnsSyncQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entidade", TableInfo.Column("entidade", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entidadeId", TableInfo.Column("entidadeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("operacao", TableInfo.Column("operacao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("tentativas", TableInfo.Column("tentativas", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false, so this column is expected without NOT NULL. Adding NOT NULL to it in
        // the file would fail validation.
        _columnsSyncQueue.put("erro", TableInfo.Column("erro", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("prioridade", TableInfo.Column("prioridade", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncQueue: TableInfo = TableInfo("sync_queue", _columnsSyncQueue, _foreignKeysSyncQueue, _indicesSyncQueue)
        val _existingSyncQueue: TableInfo = read(connection, "sync_queue")
        if (!_infoSyncQueue.equals(_existingSyncQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_queue(br.com.syroro.VendasApp.data.local.SyncQueueEntity).
              | Expected:
              |""".trimMargin() + _infoSyncQueue + """
              |
              | Found:
              |""".trimMargin() + _existingSyncQueue)
        }
        // configuracao check: just chave, valor and updatedAt, with chave as the key.
        val _columnsConfiguracao: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConfiguracao.put("chave", TableInfo.Column("chave", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracao.put("valor", TableInfo.Column("valor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConfiguracao.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConfiguracao: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConfiguracao: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConfiguracao: TableInfo = TableInfo("configuracao", _columnsConfiguracao, _foreignKeysConfiguracao, _indicesConfiguracao)
        val _existingConfiguracao: TableInfo = read(connection, "configuracao")
        if (!_infoConfiguracao.equals(_existingConfiguracao)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |configuracao(br.com.syroro.VendasApp.data.local.ConfiguracaoEntity).
              | Expected:
              |""".trimMargin() + _infoConfiguracao + """
              |
              | Found:
              |""".trimMargin() + _existingConfiguracao)
        }
        // tipovenda check. Its INTEGER key codTipoVenda has the same type as vendas.codTipoVenda.
        val _columnsTipovenda: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTipovenda.put("codTipoVenda", TableInfo.Column("codTipoVenda", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("tipoVenda", TableInfo.Column("tipoVenda", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("calcula10", TableInfo.Column("calcula10", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("calculaEntrega", TableInfo.Column("calculaEntrega", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("impressora", TableInfo.Column("impressora", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("codProd", TableInfo.Column("codProd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("descProdutos", TableInfo.Column("descProdutos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("impNome", TableInfo.Column("impNome", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("tipoMesa", TableInfo.Column("tipoMesa", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("tipoComanda", TableInfo.Column("tipoComanda", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("tipoEntrega", TableInfo.Column("tipoEntrega", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("comandaAuto", TableInfo.Column("comandaAuto", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("usarNome", TableInfo.Column("usarNome", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("cor", TableInfo.Column("cor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("aleatoria", TableInfo.Column("aleatoria", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("vendasEntregue", TableInfo.Column("vendasEntregue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("apk", TableInfo.Column("apk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("valor2", TableInfo.Column("valor2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("impCliente", TableInfo.Column("impCliente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("naoMostraTotal", TableInfo.Column("naoMostraTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("padraoWhatsapp", TableInfo.Column("padraoWhatsapp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("zeraEntrega", TableInfo.Column("zeraEntrega", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("couvert", TableInfo.Column("couvert", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The timestamp columns of this table are checked as TEXT, not INTEGER as in the other
        // tables.
        _columnsTipovenda.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("enviadoAt", TableInfo.Column("enviadoAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("enviado", TableInfo.Column("enviado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("situacaoEnvio", TableInfo.Column("situacaoEnvio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTipovenda.put("padraoPedido", TableInfo.Column("padraoPedido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTipovenda: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTipovenda: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTipovenda: TableInfo = TableInfo("tipovenda", _columnsTipovenda, _foreignKeysTipovenda, _indicesTipovenda)
        val _existingTipovenda: TableInfo = read(connection, "tipovenda")
        if (!_infoTipovenda.equals(_existingTipovenda)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tipovenda(br.com.syroro.VendasApp.data.local.TipoVendaEntity).
              | Expected:
              |""".trimMargin() + _infoTipovenda + """
              |
              | Found:
              |""".trimMargin() + _existingTipovenda)
        }
        // garcom check: six columns keyed by the INTEGER codGarcom.
        val _columnsGarcom: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGarcom.put("codGarcom", TableInfo.Column("codGarcom", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGarcom.put("nome", TableInfo.Column("nome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGarcom.put("senha", TableInfo.Column("senha", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGarcom.put("apagaItemTablet", TableInfo.Column("apagaItemTablet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGarcom.put("ativo", TableInfo.Column("ativo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected to be nullable, matching ultimoLogin INTEGER without NOT NULL in the CREATE
        // statement.
        _columnsGarcom.put("ultimoLogin", TableInfo.Column("ultimoLogin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGarcom: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGarcom: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGarcom: TableInfo = TableInfo("garcom", _columnsGarcom, _foreignKeysGarcom, _indicesGarcom)
        val _existingGarcom: TableInfo = read(connection, "garcom")
        if (!_infoGarcom.equals(_existingGarcom)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |garcom(br.com.syroro.VendasApp.data.local.GarcomEntity).
              | Expected:
              |""".trimMargin() + _infoGarcom + """
              |
              | Found:
              |""".trimMargin() + _existingGarcom)
        }
        // All nine tables matched, so the open proceeds and no message is returned.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls its methods in the order it needs: create or migrate,
    // then validate, then open.
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observers are notified only about the tables named here. A new table missing from this list
    // would never trigger observer updates.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "produtos", "grupos", "vendas", "itens_venda", "itementrega", "sync_queue", "configuracao", "tipovenda", "garcom")
  }

  /**
   * false tells the clear routine that no foreign keys need handling, which holds because no table
   * declares any. The table list matches the tracker list.
   */
  public override fun clearAllTables() {
    super.performClear(false, "produtos", "grupos", "vendas", "itens_venda", "itementrega", "sync_queue", "configuracao", "tipovenda", "garcom")
  }

  /**
   * Maps each DAO to the converter classes it needs. Only PosDao is registered, and its list comes
   * from PosDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PosDao::class, PosDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are required, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Produces no automatic migrations. Moving from an older schema version relies on whatever
   * migrations are supplied when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazy instance, so repeated calls give the same PosDao object.
   */
  public override fun posDao(): PosDao = posDaoLazy.value
}
