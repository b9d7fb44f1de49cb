/*
 * Implements the PosDao contract on top of a Room database by turning each DAO call into prepared
 * SQLite statements. Writes go through per-table insert adapters that issue INSERT OR REPLACE, or
 * through UPDATE and DELETE statements bound by hand. Each write runs through performSuspending on
 * a read-write connection inside a transaction. One-shot reads run read-only and map rows into
 * entities by column name, while the observar methods return Flows from createFlow that re-run
 * their query whenever a listed table is written. The multi-step methods call the interface's own
 * bodies wrapped in one transaction, so their inner DAO calls commit or roll back together.
 */
package br.com.syroro.VendasApp.`data`.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase once and keeps it for every call. The init block builds all insert
 * adapters eagerly, so no method needs any setup call before it can be used.
 */
@Suppress("REDUNDANT_PROJECTION", "REMOVAL")
public class PosDao_Impl(
  __db: RoomDatabase,
) : PosDao {
  /**
   * Single database handle passed to performSuspending, performInTransactionSuspending and
   * createFlow. Those library calls supply the connection, so the methods here never open or close
   * connections themselves; they close only the statements they prepare.
   */
  private val __db: RoomDatabase

  /**
   * Each adapter field pairs one INSERT OR REPLACE statement with a bind function for one entity
   * type, and the insert methods reuse it for single entities and for lists. inserirItemVenda and
   * inserirItensVenda share the item adapter, and the two itementrega inserts share theirs.
   */
  private val __insertAdapterOfProdutoEntity: EntityInsertAdapter<ProdutoEntity>

  private val __insertAdapterOfGrupoEntity: EntityInsertAdapter<GrupoEntity>

  private val __insertAdapterOfTipoVendaEntity: EntityInsertAdapter<TipoVendaEntity>

  private val __insertAdapterOfVendaEntity: EntityInsertAdapter<VendaEntity>

  private val __insertAdapterOfItemVendaEntity: EntityInsertAdapter<ItemVendaEntity>

  private val __insertAdapterOfItemEntregaEntity: EntityInsertAdapter<ItemEntregaEntity>

  private val __insertAdapterOfSyncQueueEntity: EntityInsertAdapter<SyncQueueEntity>

  /**
   * Used by salvarConfiguracao, so writing a setting follows the same replace-on-conflict path as
   * the catalog tables.
   */
  private val __insertAdapterOfConfiguracaoEntity: EntityInsertAdapter<ConfiguracaoEntity>

  /**
   * Used by inserirGarcons. A null ultimoLogin is bound as SQL NULL, and observarGarconsAtivos and
   * obterGarcomPorCodigo read it back as null through isNull.
   */
  private val __insertAdapterOfGarcomEntity: EntityInsertAdapter<GarcomEntity>
  /**
   * Every field is a val assigned exactly once here. Each adapter is a small anonymous object
   * whose createQuery column list and bind positions must stay in step with each other.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfProdutoEntity = object : EntityInsertAdapter<ProdutoEntity>() {
      // OR REPLACE means a row that collides with an existing one on a primary key or unique
      // constraint is deleted and the new row is inserted. Reloading the catalog therefore
      // overwrites products instead of failing. The list has 19 column names and 19 placeholders,
      // so adding a column means extending both and the bind indices below.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `produtos` (`codigo`,`nome`,`grupoCodigo`,`grupoDescricao`,`preco`,`tempo`,`festivalItem`,`festivalProd`,`codGrupoObs`,`valorCusto`,`descricao2`,`obrigaObs`,`bloquearTablet`,`codigoTipo`,`bloqueado`,`imagem`,`estoque`,`naoListado`,`codBarra`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and follow the column list exactly: position 1 is codigo, 5 is
      // preco and 19 is codBarra. SQLite does not reject a value for belonging to another column's
      // type, so swapping two lines here would store values in the wrong columns without any
      // error.
      override fun bind(statement: SQLiteStatement, entity: ProdutoEntity) {
        statement.bindText(1, entity.codigo)
        statement.bindText(2, entity.nome)
        statement.bindText(3, entity.grupoCodigo)
        statement.bindText(4, entity.grupoDescricao)
        // Double fields are stored as REAL values, so preco, valorCusto and estoque are kept as
        // binary floating point, not as exact decimals.
        statement.bindDouble(5, entity.preco)
        // SQLiteStatement binds integers only as Long, so every Int field is widened with toLong.
        // The read side uses getLong().toInt(), which returns any Int written this way unchanged.
        statement.bindLong(6, entity.tempo.toLong())
        statement.bindLong(7, entity.festivalItem.toLong())
        statement.bindLong(8, entity.festivalProd.toLong())
        statement.bindText(9, entity.codGrupoObs)
        statement.bindDouble(10, entity.valorCusto)
        statement.bindText(11, entity.descricao2)
        statement.bindLong(12, entity.obrigaObs.toLong())
        statement.bindLong(13, entity.bloquearTablet.toLong())
        statement.bindText(14, entity.codigoTipo)
        statement.bindLong(15, entity.bloqueado.toLong())
        statement.bindText(16, entity.imagem)
        statement.bindDouble(17, entity.estoque)
        statement.bindLong(18, entity.naoListado.toLong())
        statement.bindText(19, entity.codBarra)
      }
    }
    this.__insertAdapterOfGrupoEntity = object : EntityInsertAdapter<GrupoEntity>() {
      // Eight columns for grupos. qtdLimite and qtdMin are bound as doubles and selecao, maior and
      // naoListado as integers, matching the getDouble and getLong calls in observarGrupos.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `grupos` (`codGrupoProd`,`descricao`,`selecao`,`qtdLimite`,`maior`,`qtdMin`,`cod2`,`naoListado`) VALUES (?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: GrupoEntity) {
        statement.bindText(1, entity.codGrupoProd)
        statement.bindText(2, entity.descricao)
        statement.bindLong(3, entity.selecao.toLong())
        statement.bindDouble(4, entity.qtdLimite)
        statement.bindLong(5, entity.maior.toLong())
        statement.bindDouble(6, entity.qtdMin)
        statement.bindText(7, entity.cod2)
        statement.bindLong(8, entity.naoListado.toLong())
      }
    }
    this.__insertAdapterOfTipoVendaEntity = object : EntityInsertAdapter<TipoVendaEntity>() {
      // Widest table here, with 29 columns and 29 placeholders. Unlike the other tables,
      // createdAt, updatedAt and enviadoAt are text, bound with bindText and read with getText, so
      // any ordering or comparison on them in SQL is a string comparison.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `tipovenda` (`codTipoVenda`,`tipoVenda`,`calcula10`,`calculaEntrega`,`impressora`,`codProd`,`descProdutos`,`impNome`,`tipoMesa`,`tipoComanda`,`tipoEntrega`,`comandaAuto`,`usarNome`,`cor`,`aleatoria`,`vendasEntregue`,`apk`,`valor2`,`impCliente`,`naoMostraTotal`,`padraoWhatsapp`,`zeraEntrega`,`couvert`,`createdAt`,`updatedAt`,`enviadoAt`,`enviado`,`situacaoEnvio`,`padraoPedido`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 23 bind integer fields and positions 24 to 26 bind the three text
      // timestamps. obterTipoVendaApk reads the same columns by name, so only this bind order
      // depends on the order of the column list.
      override fun bind(statement: SQLiteStatement, entity: TipoVendaEntity) {
        statement.bindLong(1, entity.codTipoVenda.toLong())
        statement.bindText(2, entity.tipoVenda)
        statement.bindLong(3, entity.calcula10.toLong())
        statement.bindLong(4, entity.calculaEntrega.toLong())
        statement.bindLong(5, entity.impressora.toLong())
        statement.bindLong(6, entity.codProd.toLong())
        statement.bindText(7, entity.descProdutos)
        statement.bindLong(8, entity.impNome.toLong())
        statement.bindLong(9, entity.tipoMesa.toLong())
        statement.bindLong(10, entity.tipoComanda.toLong())
        statement.bindLong(11, entity.tipoEntrega.toLong())
        statement.bindLong(12, entity.comandaAuto.toLong())
        statement.bindLong(13, entity.usarNome.toLong())
        statement.bindLong(14, entity.cor.toLong())
        statement.bindLong(15, entity.aleatoria.toLong())
        statement.bindLong(16, entity.vendasEntregue.toLong())
        statement.bindLong(17, entity.apk.toLong())
        statement.bindLong(18, entity.valor2.toLong())
        statement.bindLong(19, entity.impCliente.toLong())
        statement.bindLong(20, entity.naoMostraTotal.toLong())
        statement.bindLong(21, entity.padraoWhatsapp.toLong())
        statement.bindLong(22, entity.zeraEntrega.toLong())
        statement.bindLong(23, entity.couvert.toLong())
        statement.bindText(24, entity.createdAt)
        statement.bindText(25, entity.updatedAt)
        statement.bindText(26, entity.enviadoAt)
        statement.bindLong(27, entity.enviado.toLong())
        statement.bindLong(28, entity.situacaoEnvio.toLong())
        statement.bindLong(29, entity.padraoPedido.toLong())
      }
    }
    this.__insertAdapterOfVendaEntity = object : EntityInsertAdapter<VendaEntity>() {
      // Ten columns for vendas, with codVenda as text and createdAt as a Long bound unchanged.
      // Because of OR REPLACE, calling inserirVenda for an existing sale rewrites every column,
      // total and sincronizado included, with the values in the entity passed in.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `vendas` (`codVenda`,`codTipoVenda`,`mesa`,`nomeGarcom`,`nomeCliente`,`comanda`,`status`,`total`,`sincronizado`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: VendaEntity) {
        statement.bindText(1, entity.codVenda)
        statement.bindLong(2, entity.codTipoVenda.toLong())
        statement.bindText(3, entity.mesa)
        statement.bindText(4, entity.nomeGarcom)
        statement.bindText(5, entity.nomeCliente)
        statement.bindText(6, entity.comanda)
        statement.bindText(7, entity.status)
        statement.bindDouble(8, entity.total)
        // sincronizado is stored as an integer. atualizarTotalVenda and atualizarMesaVenda later
        // reset it to 0 in SQL, so the value bound here is only the starting value set by whoever
        // inserts the sale.
        statement.bindLong(9, entity.sincronizado.toLong())
        statement.bindLong(10, entity.createdAt)
      }
    }
    this.__insertAdapterOfItemVendaEntity = object : EntityInsertAdapter<ItemVendaEntity>() {
      // Thirteen columns for itens_venda. excluirItemVenda, atualizarQuantidadeItemVenda and
      // atualizarObservacaoItemVenda match on the text id, so reinserting an item with the same id
      // replaces that row.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `itens_venda` (`id`,`codVenda`,`codProduto`,`nomeProduto`,`quantidade`,`valorUnitario`,`valorTotal`,`iten`,`itemObs`,`observacao`,`cadastrado`,`sincronizado`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: ItemVendaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.codVenda)
        statement.bindText(3, entity.codProduto)
        statement.bindText(4, entity.nomeProduto)
        statement.bindDouble(5, entity.quantidade)
        statement.bindDouble(6, entity.valorUnitario)
        statement.bindDouble(7, entity.valorTotal)
        // iten is bound as text even though proximoNumeroItemDaVenda treats it as a number through
        // CAST. A value such as "3" keeps that arithmetic working, while non-numeric text counts
        // as 0 there.
        statement.bindText(8, entity.iten)
        statement.bindLong(9, entity.itemObs.toLong())
        statement.bindText(10, entity.observacao)
        // Most item queries filter on cadastrado. The single-item delete, the per-iten delete and
        // the quantity update only touch rows with cadastrado = 0, and
        // limparItensCadastradosDaVenda only touches rows with 1.
        statement.bindLong(11, entity.cadastrado.toLong())
        statement.bindLong(12, entity.sincronizado.toLong())
        statement.bindLong(13, entity.createdAt)
      }
    }
    this.__insertAdapterOfItemEntregaEntity = object : EntityInsertAdapter<ItemEntregaEntity>() {
      // Twelve columns for itementrega. Here codVenda and codItensVendas are integers, so the
      // itementrega queries take an Int codVenda, while the vendas and itens_venda queries take a
      // String.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `itementrega` (`id`,`codVenda`,`codItensVendas`,`codItemEntregaFirebird`,`descricao`,`iten`,`observacoes`,`entregue`,`situacao`,`sincronizado`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: ItemEntregaEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.codVenda.toLong())
        statement.bindLong(3, entity.codItensVendas.toLong())
        statement.bindLong(4, entity.codItemEntregaFirebird.toLong())
        statement.bindText(5, entity.descricao)
        statement.bindText(6, entity.iten)
        statement.bindText(7, entity.observacoes)
        statement.bindLong(8, entity.entregue.toLong())
        statement.bindLong(9, entity.situacao.toLong())
        statement.bindLong(10, entity.sincronizado.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
      }
    }
    this.__insertAdapterOfSyncQueueEntity = object : EntityInsertAdapter<SyncQueueEntity>() {
      // Eleven columns for sync_queue. status is free text, and obterFilaPendente and
      // excluirSyncPendentePorEntidade only look at the values 'PENDENTE' and 'ERRO', so both
      // ignore a row saved with any other status.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_queue` (`id`,`entidade`,`entidadeId`,`operacao`,`payloadJson`,`status`,`tentativas`,`erro`,`prioridade`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.entidade)
        statement.bindText(3, entity.entidadeId)
        statement.bindText(4, entity.operacao)
        statement.bindText(5, entity.payloadJson)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.tentativas.toLong())
        // erro is the only nullable field in this entity. It is copied to a local so the null
        // check and the bind see the same value. A null becomes SQL NULL, which obterFilaPendente
        // reads back as null through isNull.
        val _tmpErro: String? = entity.erro
        if (_tmpErro == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErro)
        }
        // prioridade decides queue order, because obterFilaPendente sorts on it descending before
        // it looks at createdAt.
        statement.bindLong(9, entity.prioridade.toLong())
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
      }
    }
    this.__insertAdapterOfConfiguracaoEntity = object : EntityInsertAdapter<ConfiguracaoEntity>() {
      // Three-column key/value table. observarConfiguracao and obterValorConfiguracao find rows by
      // chave, so saving the same chave again replaces the old row if chave is the conflicting
      // key.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `configuracao` (`chave`,`valor`,`updatedAt`) VALUES (?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: ConfiguracaoEntity) {
        statement.bindText(1, entity.chave)
        statement.bindText(2, entity.valor)
        statement.bindLong(3, entity.updatedAt)
      }
    }
    this.__insertAdapterOfGarcomEntity = object : EntityInsertAdapter<GarcomEntity>() {
      // Six columns for garcom. codGarcom is bound as an integer, and obterGarcomPorCodigo and
      // atualizarUltimoLoginGarcom match on it.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `garcom` (`codGarcom`,`nome`,`senha`,`apagaItemTablet`,`ativo`,`ultimoLogin`) VALUES (?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: GarcomEntity) {
        statement.bindLong(1, entity.codGarcom.toLong())
        statement.bindText(2, entity.nome)
        statement.bindText(3, entity.senha)
        statement.bindLong(4, entity.apagaItemTablet.toLong())
        statement.bindLong(5, entity.ativo.toLong())
        // A null ultimoLogin goes in as SQL NULL rather than 0, so the read methods can tell an
        // absent login apart from a timestamp of 0.
        val _tmpUltimoLogin: Long? = entity.ultimoLogin
        if (_tmpUltimoLogin == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpUltimoLogin)
        }
      }
    }
  }

  /**
   * Bulk catalog insert. The whole list runs in one write transaction, so an exception partway
   * through, say at item 300 of 500, leaves none of the list saved. An empty list writes nothing.
   * The write invalidates produtos, and observarProdutos emits again after the commit.
   */
  public override suspend fun inserirProdutos(produtos: List<ProdutoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProdutoEntity.insert(_connection, produtos)
  }

  /**
   * Same all-or-nothing batch rule for grupos, and observarGrupos re-emits once the transaction
   * commits.
   */
  public override suspend fun inserirGrupos(grupos: List<GrupoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGrupoEntity.insert(_connection, grupos)
  }

  /**
   * Batch insert for tipovenda. Rows are visible to obterTipoVendaApk as soon as this call
   * returns.
   */
  public override suspend fun inserirTiposVenda(tiposVenda: List<TipoVendaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTipoVendaEntity.insert(_connection, tiposVenda)
  }

  /**
   * Inserts one sale or, on a key collision, overwrites the whole existing row with the entity
   * given.
   */
  public override suspend fun inserirVenda(venda: VendaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVendaEntity.insert(_connection, venda)
  }

  /**
   * Single-item form of the itens_venda insert. It runs in its own transaction, separate from any
   * earlier or later call.
   */
  public override suspend fun inserirItemVenda(item: ItemVendaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemVendaEntity.insert(_connection, item)
  }

  /**
   * Batch form that shares the item adapter. A list of 10 items either all appear or, if one
   * throws, none do, and observarItensDaVenda sees the batch only after commit.
   */
  public override suspend fun inserirItensVenda(itens: List<ItemVendaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemVendaEntity.insert(_connection, itens)
  }

  /**
   * Single itementrega insert. With an existing id the old row, including its sincronizado flag,
   * is replaced by the entity's values.
   */
  public override suspend fun inserirItemEntrega(item: ItemEntregaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemEntregaEntity.insert(_connection, item)
  }

  /**
   * Batch itementrega insert, all rows in one transaction.
   */
  public override suspend fun inserirItensEntrega(itens: List<ItemEntregaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfItemEntregaEntity.insert(_connection, itens)
  }

  /**
   * Queues one sync record. If the id already exists, the stored record, tentativas and erro
   * included, is replaced by the values passed in.
   */
  public override suspend fun inserirSync(item: SyncQueueEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncQueueEntity.insert(_connection, item)
  }

  /**
   * Saves one setting. Every open observarConfiguracao flow re-runs after this, whatever key it
   * watches, because the flow tracks the whole configuracao table.
   */
  public override suspend fun salvarConfiguracao(configuracao: ConfiguracaoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConfiguracaoEntity.insert(_connection, configuracao)
  }

  /**
   * Batch insert of waiters in one transaction. limparGarcons followed by this call makes two
   * separate transactions, so observarGarconsAtivos can emit an empty list between them.
   */
  public override suspend fun inserirGarcons(garcons: List<GarcomEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGarcomEntity.insert(_connection, garcons)
  }

  /**
   * Runs the interface's own adicionarOuAtualizarItemLocal body inside one database transaction.
   * Every DAO write that body makes either persists together or, if it throws, is rolled back and
   * the exception reaches the caller.
   */
  public override suspend fun adicionarOuAtualizarItemLocal(
    venda: VendaEntity?,
    itemNovo: ItemVendaEntity?,
    itemExistenteAtualizado: ItemVendaEntity?,
    totalVenda: Double,
  ): Unit = performInTransactionSuspending(__db, {
    // super@PosDao_Impl targets the PosDao interface body, not this override. An unqualified call
    // here would recurse into this same wrapper without end.
    super@PosDao_Impl.adicionarOuAtualizarItemLocal(venda, itemNovo, itemExistenteAtualizado, totalVenda)
  })

  /**
   * Same transactional wrapping for removerItemComSync. itemId, codVenda, totalVenda and the syncs
   * list are passed on unchanged, and any exception rolls back every write the body made before
   * it.
   */
  public override suspend fun removerItemComSync(
    itemId: String,
    codVenda: String,
    totalVenda: Double,
    syncs: List<SyncQueueEntity>,
  ): Unit = performInTransactionSuspending(__db, {
    // Delegates to the interface body so the shared transaction covers all of its calls.
    super@PosDao_Impl.removerItemComSync(itemId, codVenda, totalVenda, syncs)
  })

  /**
   * Transaction wrapper for removerItemLocalComFilaPendente. Nested performSuspending calls from
   * the body join this transaction instead of committing on their own.
   */
  public override suspend fun removerItemLocalComFilaPendente(
    itemId: String,
    codVenda: String,
    totalVenda: Double,
  ): Unit = performInTransactionSuspending(__db, {
    // Arguments are forwarded in the same order as the interface declares them.
    super@PosDao_Impl.removerItemLocalComFilaPendente(itemId, codVenda, totalVenda)
  })

  /**
   * Transaction wrapper for removerItensNovosPorItenLocal. Flows on the touched tables emit once,
   * after the whole body commits, not after each inner statement.
   */
  public override suspend fun removerItensNovosPorItenLocal(
    codVenda: String,
    iten: String,
    itemIds: List<String>,
    totalVenda: Double,
  ): Unit = performInTransactionSuspending(__db, {
    // The itemIds list is handed over as it is and is not read or copied here.
    super@PosDao_Impl.removerItensNovosPorItenLocal(codVenda, iten, itemIds, totalVenda)
  })

  /**
   * Transaction wrapper for atualizarQuantidadeItemLocal, which receives both the item's new
   * totals and the sale total in one call.
   */
  public override suspend fun atualizarQuantidadeItemLocal(
    itemId: String,
    codVenda: String,
    quantidade: Double,
    valorTotal: Double,
    totalVenda: Double,
  ): Unit = performInTransactionSuspending(__db, {
    // quantidade, valorTotal and totalVenda are forwarded in order, so reordering the parameters
    // of either signature must be mirrored here.
    super@PosDao_Impl.atualizarQuantidadeItemLocal(itemId, codVenda, quantidade, valorTotal,
        totalVenda)
  })

  /**
   * Live product list for display.
   */
  public override fun observarProdutos(): Flow<List<ProdutoEntity>> {
    // Hides products whose bloqueado or bloquearTablet is anything other than 0 and sorts by
    // group, then name. For example, "Suco" in group "Bebidas" comes before "Arroz" in group
    // "Pratos", because grupoDescricao decides before nome.
    val _sql: String = "SELECT * FROM produtos WHERE bloqueado = 0 AND bloquearTablet = 0 ORDER BY grupoDescricao, nome"
    // createFlow with the table name produtos re-runs this block whenever produtos is written, so
    // each insert, replace or limparProdutos yields a fresh full list. Writes to other tables do
    // not trigger it.
    return createFlow(__db, false, arrayOf("produtos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name on each run, so the column order of SELECT * does not matter.
        // A missing column throws here instead of reading the wrong data.
        val _cursorIndexOfCodigo: Int = getColumnIndexOrThrow(_stmt, "codigo")
        val _cursorIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _cursorIndexOfGrupoCodigo: Int = getColumnIndexOrThrow(_stmt, "grupoCodigo")
        val _cursorIndexOfGrupoDescricao: Int = getColumnIndexOrThrow(_stmt, "grupoDescricao")
        val _cursorIndexOfPreco: Int = getColumnIndexOrThrow(_stmt, "preco")
        val _cursorIndexOfTempo: Int = getColumnIndexOrThrow(_stmt, "tempo")
        val _cursorIndexOfFestivalItem: Int = getColumnIndexOrThrow(_stmt, "festivalItem")
        val _cursorIndexOfFestivalProd: Int = getColumnIndexOrThrow(_stmt, "festivalProd")
        val _cursorIndexOfCodGrupoObs: Int = getColumnIndexOrThrow(_stmt, "codGrupoObs")
        val _cursorIndexOfValorCusto: Int = getColumnIndexOrThrow(_stmt, "valorCusto")
        val _cursorIndexOfDescricao2: Int = getColumnIndexOrThrow(_stmt, "descricao2")
        val _cursorIndexOfObrigaObs: Int = getColumnIndexOrThrow(_stmt, "obrigaObs")
        val _cursorIndexOfBloquearTablet: Int = getColumnIndexOrThrow(_stmt, "bloquearTablet")
        val _cursorIndexOfCodigoTipo: Int = getColumnIndexOrThrow(_stmt, "codigoTipo")
        val _cursorIndexOfBloqueado: Int = getColumnIndexOrThrow(_stmt, "bloqueado")
        val _cursorIndexOfImagem: Int = getColumnIndexOrThrow(_stmt, "imagem")
        val _cursorIndexOfEstoque: Int = getColumnIndexOrThrow(_stmt, "estoque")
        val _cursorIndexOfNaoListado: Int = getColumnIndexOrThrow(_stmt, "naoListado")
        val _cursorIndexOfCodBarra: Int = getColumnIndexOrThrow(_stmt, "codBarra")
        val _result: MutableList<ProdutoEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, so an empty or fully
        // filtered table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ProdutoEntity
          val _tmpCodigo: String
          _tmpCodigo = _stmt.getText(_cursorIndexOfCodigo)
          val _tmpNome: String
          _tmpNome = _stmt.getText(_cursorIndexOfNome)
          val _tmpGrupoCodigo: String
          _tmpGrupoCodigo = _stmt.getText(_cursorIndexOfGrupoCodigo)
          val _tmpGrupoDescricao: String
          _tmpGrupoDescricao = _stmt.getText(_cursorIndexOfGrupoDescricao)
          val _tmpPreco: Double
          _tmpPreco = _stmt.getDouble(_cursorIndexOfPreco)
          val _tmpTempo: Int
          // Integer columns come back as Long and are narrowed with toInt. A stored value outside
          // the Int range keeps only its low 32 bits.
          _tmpTempo = _stmt.getLong(_cursorIndexOfTempo).toInt()
          val _tmpFestivalItem: Int
          _tmpFestivalItem = _stmt.getLong(_cursorIndexOfFestivalItem).toInt()
          val _tmpFestivalProd: Int
          _tmpFestivalProd = _stmt.getLong(_cursorIndexOfFestivalProd).toInt()
          val _tmpCodGrupoObs: String
          _tmpCodGrupoObs = _stmt.getText(_cursorIndexOfCodGrupoObs)
          val _tmpValorCusto: Double
          _tmpValorCusto = _stmt.getDouble(_cursorIndexOfValorCusto)
          val _tmpDescricao2: String
          _tmpDescricao2 = _stmt.getText(_cursorIndexOfDescricao2)
          val _tmpObrigaObs: Int
          _tmpObrigaObs = _stmt.getLong(_cursorIndexOfObrigaObs).toInt()
          val _tmpBloquearTablet: Int
          _tmpBloquearTablet = _stmt.getLong(_cursorIndexOfBloquearTablet).toInt()
          val _tmpCodigoTipo: String
          _tmpCodigoTipo = _stmt.getText(_cursorIndexOfCodigoTipo)
          val _tmpBloqueado: Int
          _tmpBloqueado = _stmt.getLong(_cursorIndexOfBloqueado).toInt()
          val _tmpImagem: String
          _tmpImagem = _stmt.getText(_cursorIndexOfImagem)
          val _tmpEstoque: Double
          _tmpEstoque = _stmt.getDouble(_cursorIndexOfEstoque)
          val _tmpNaoListado: Int
          _tmpNaoListado = _stmt.getLong(_cursorIndexOfNaoListado).toInt()
          val _tmpCodBarra: String
          _tmpCodBarra = _stmt.getText(_cursorIndexOfCodBarra)
          _item = ProdutoEntity(_tmpCodigo,_tmpNome,_tmpGrupoCodigo,_tmpGrupoDescricao,_tmpPreco,_tmpTempo,_tmpFestivalItem,_tmpFestivalProd,_tmpCodGrupoObs,_tmpValorCusto,_tmpDescricao2,_tmpObrigaObs,_tmpBloquearTablet,_tmpCodigoTipo,_tmpBloqueado,_tmpImagem,_tmpEstoque,_tmpNaoListado,_tmpCodBarra)
          _result.add(_item)
        }
        // The list is the block's value, and createFlow emits it.
        _result
      } finally {
        // Closed in finally whether mapping succeeds or a lookup throws, so each re-run of the
        // flow releases the statement it prepared.
        _stmt.close()
      }
    }
  }

  /**
   * Live list of all groups.
   */
  public override fun observarGrupos(): Flow<List<GrupoEntity>> {
    // No filter applies here. Groups with naoListado set are still returned, sorted only by
    // descricao.
    val _sql: String = "SELECT * FROM grupos ORDER BY descricao"
    // Re-runs only when grupos changes, independent of the produtos flow even though products
    // carry their own group fields.
    return createFlow(__db, false, arrayOf("grupos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _cursorIndexOfCodGrupoProd: Int = getColumnIndexOrThrow(_stmt, "codGrupoProd")
        val _cursorIndexOfDescricao: Int = getColumnIndexOrThrow(_stmt, "descricao")
        val _cursorIndexOfSelecao: Int = getColumnIndexOrThrow(_stmt, "selecao")
        val _cursorIndexOfQtdLimite: Int = getColumnIndexOrThrow(_stmt, "qtdLimite")
        val _cursorIndexOfMaior: Int = getColumnIndexOrThrow(_stmt, "maior")
        val _cursorIndexOfQtdMin: Int = getColumnIndexOrThrow(_stmt, "qtdMin")
        val _cursorIndexOfCod2: Int = getColumnIndexOrThrow(_stmt, "cod2")
        val _cursorIndexOfNaoListado: Int = getColumnIndexOrThrow(_stmt, "naoListado")
        val _result: MutableList<GrupoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GrupoEntity
          val _tmpCodGrupoProd: String
          _tmpCodGrupoProd = _stmt.getText(_cursorIndexOfCodGrupoProd)
          val _tmpDescricao: String
          _tmpDescricao = _stmt.getText(_cursorIndexOfDescricao)
          val _tmpSelecao: Int
          _tmpSelecao = _stmt.getLong(_cursorIndexOfSelecao).toInt()
          val _tmpQtdLimite: Double
          _tmpQtdLimite = _stmt.getDouble(_cursorIndexOfQtdLimite)
          val _tmpMaior: Int
          _tmpMaior = _stmt.getLong(_cursorIndexOfMaior).toInt()
          val _tmpQtdMin: Double
          _tmpQtdMin = _stmt.getDouble(_cursorIndexOfQtdMin)
          val _tmpCod2: String
          _tmpCod2 = _stmt.getText(_cursorIndexOfCod2)
          val _tmpNaoListado: Int
          _tmpNaoListado = _stmt.getLong(_cursorIndexOfNaoListado).toInt()
          _item = GrupoEntity(_tmpCodGrupoProd,_tmpDescricao,_tmpSelecao,_tmpQtdLimite,_tmpMaior,_tmpQtdMin,_tmpCod2,_tmpNaoListado)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sale type flagged for this app.
   */
  public override suspend fun obterTipoVendaApk(): TipoVendaEntity? {
    // Picks at most one sale type with apk = 1. With several flagged rows the lowest codTipoVenda
    // wins: codes 7 and 3 both flagged give 3. It returns null when no row is flagged.
    val _sql: String = "SELECT * FROM tipovenda WHERE apk = 1 ORDER BY codTipoVenda LIMIT 1"
    // The arguments true and false ask for a read-only connection without a transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _cursorIndexOfCodTipoVenda: Int = getColumnIndexOrThrow(_stmt, "codTipoVenda")
        val _cursorIndexOfTipoVenda: Int = getColumnIndexOrThrow(_stmt, "tipoVenda")
        val _cursorIndexOfCalcula10: Int = getColumnIndexOrThrow(_stmt, "calcula10")
        val _cursorIndexOfCalculaEntrega: Int = getColumnIndexOrThrow(_stmt, "calculaEntrega")
        val _cursorIndexOfImpressora: Int = getColumnIndexOrThrow(_stmt, "impressora")
        val _cursorIndexOfCodProd: Int = getColumnIndexOrThrow(_stmt, "codProd")
        val _cursorIndexOfDescProdutos: Int = getColumnIndexOrThrow(_stmt, "descProdutos")
        val _cursorIndexOfImpNome: Int = getColumnIndexOrThrow(_stmt, "impNome")
        val _cursorIndexOfTipoMesa: Int = getColumnIndexOrThrow(_stmt, "tipoMesa")
        val _cursorIndexOfTipoComanda: Int = getColumnIndexOrThrow(_stmt, "tipoComanda")
        val _cursorIndexOfTipoEntrega: Int = getColumnIndexOrThrow(_stmt, "tipoEntrega")
        val _cursorIndexOfComandaAuto: Int = getColumnIndexOrThrow(_stmt, "comandaAuto")
        val _cursorIndexOfUsarNome: Int = getColumnIndexOrThrow(_stmt, "usarNome")
        val _cursorIndexOfCor: Int = getColumnIndexOrThrow(_stmt, "cor")
        val _cursorIndexOfAleatoria: Int = getColumnIndexOrThrow(_stmt, "aleatoria")
        val _cursorIndexOfVendasEntregue: Int = getColumnIndexOrThrow(_stmt, "vendasEntregue")
        val _cursorIndexOfApk: Int = getColumnIndexOrThrow(_stmt, "apk")
        val _cursorIndexOfValor2: Int = getColumnIndexOrThrow(_stmt, "valor2")
        val _cursorIndexOfImpCliente: Int = getColumnIndexOrThrow(_stmt, "impCliente")
        val _cursorIndexOfNaoMostraTotal: Int = getColumnIndexOrThrow(_stmt, "naoMostraTotal")
        val _cursorIndexOfPadraoWhatsapp: Int = getColumnIndexOrThrow(_stmt, "padraoWhatsapp")
        val _cursorIndexOfZeraEntrega: Int = getColumnIndexOrThrow(_stmt, "zeraEntrega")
        val _cursorIndexOfCouvert: Int = getColumnIndexOrThrow(_stmt, "couvert")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _cursorIndexOfEnviadoAt: Int = getColumnIndexOrThrow(_stmt, "enviadoAt")
        val _cursorIndexOfEnviado: Int = getColumnIndexOrThrow(_stmt, "enviado")
        val _cursorIndexOfSituacaoEnvio: Int = getColumnIndexOrThrow(_stmt, "situacaoEnvio")
        val _cursorIndexOfPadraoPedido: Int = getColumnIndexOrThrow(_stmt, "padraoPedido")
        // Declared once and assigned in exactly one branch, so the result is either a fully built
        // entity or null, never a partial one.
        val _result: TipoVendaEntity?
        if (_stmt.step()) {
          val _tmpCodTipoVenda: Int
          _tmpCodTipoVenda = _stmt.getLong(_cursorIndexOfCodTipoVenda).toInt()
          val _tmpTipoVenda: String
          _tmpTipoVenda = _stmt.getText(_cursorIndexOfTipoVenda)
          val _tmpCalcula10: Int
          _tmpCalcula10 = _stmt.getLong(_cursorIndexOfCalcula10).toInt()
          val _tmpCalculaEntrega: Int
          _tmpCalculaEntrega = _stmt.getLong(_cursorIndexOfCalculaEntrega).toInt()
          val _tmpImpressora: Int
          _tmpImpressora = _stmt.getLong(_cursorIndexOfImpressora).toInt()
          val _tmpCodProd: Int
          _tmpCodProd = _stmt.getLong(_cursorIndexOfCodProd).toInt()
          val _tmpDescProdutos: String
          _tmpDescProdutos = _stmt.getText(_cursorIndexOfDescProdutos)
          val _tmpImpNome: Int
          _tmpImpNome = _stmt.getLong(_cursorIndexOfImpNome).toInt()
          val _tmpTipoMesa: Int
          _tmpTipoMesa = _stmt.getLong(_cursorIndexOfTipoMesa).toInt()
          val _tmpTipoComanda: Int
          _tmpTipoComanda = _stmt.getLong(_cursorIndexOfTipoComanda).toInt()
          val _tmpTipoEntrega: Int
          _tmpTipoEntrega = _stmt.getLong(_cursorIndexOfTipoEntrega).toInt()
          val _tmpComandaAuto: Int
          _tmpComandaAuto = _stmt.getLong(_cursorIndexOfComandaAuto).toInt()
          val _tmpUsarNome: Int
          _tmpUsarNome = _stmt.getLong(_cursorIndexOfUsarNome).toInt()
          val _tmpCor: Int
          _tmpCor = _stmt.getLong(_cursorIndexOfCor).toInt()
          val _tmpAleatoria: Int
          _tmpAleatoria = _stmt.getLong(_cursorIndexOfAleatoria).toInt()
          val _tmpVendasEntregue: Int
          _tmpVendasEntregue = _stmt.getLong(_cursorIndexOfVendasEntregue).toInt()
          val _tmpApk: Int
          _tmpApk = _stmt.getLong(_cursorIndexOfApk).toInt()
          val _tmpValor2: Int
          _tmpValor2 = _stmt.getLong(_cursorIndexOfValor2).toInt()
          val _tmpImpCliente: Int
          _tmpImpCliente = _stmt.getLong(_cursorIndexOfImpCliente).toInt()
          val _tmpNaoMostraTotal: Int
          _tmpNaoMostraTotal = _stmt.getLong(_cursorIndexOfNaoMostraTotal).toInt()
          val _tmpPadraoWhatsapp: Int
          _tmpPadraoWhatsapp = _stmt.getLong(_cursorIndexOfPadraoWhatsapp).toInt()
          val _tmpZeraEntrega: Int
          _tmpZeraEntrega = _stmt.getLong(_cursorIndexOfZeraEntrega).toInt()
          val _tmpCouvert: Int
          _tmpCouvert = _stmt.getLong(_cursorIndexOfCouvert).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_cursorIndexOfUpdatedAt)
          val _tmpEnviadoAt: String
          _tmpEnviadoAt = _stmt.getText(_cursorIndexOfEnviadoAt)
          val _tmpEnviado: Int
          _tmpEnviado = _stmt.getLong(_cursorIndexOfEnviado).toInt()
          val _tmpSituacaoEnvio: Int
          _tmpSituacaoEnvio = _stmt.getLong(_cursorIndexOfSituacaoEnvio).toInt()
          val _tmpPadraoPedido: Int
          _tmpPadraoPedido = _stmt.getLong(_cursorIndexOfPadraoPedido).toInt()
          _result = TipoVendaEntity(_tmpCodTipoVenda,_tmpTipoVenda,_tmpCalcula10,_tmpCalculaEntrega,_tmpImpressora,_tmpCodProd,_tmpDescProdutos,_tmpImpNome,_tmpTipoMesa,_tmpTipoComanda,_tmpTipoEntrega,_tmpComandaAuto,_tmpUsarNome,_tmpCor,_tmpAleatoria,_tmpVendasEntregue,_tmpApk,_tmpValor2,_tmpImpCliente,_tmpNaoMostraTotal,_tmpPadraoWhatsapp,_tmpZeraEntrega,_tmpCouvert,_tmpCreatedAt,_tmpUpdatedAt,_tmpEnviadoAt,_tmpEnviado,_tmpSituacaoEnvio,_tmpPadraoPedido)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts delivery rows still open for one sale item.
   */
  public override suspend fun contarItensEntregaPorItemVenda(codItensVendas: Int): Int {
    // Counts itementrega rows for one sale item whose situacao is 0. Rows with any other situacao
    // are not counted.
    val _sql: String = "SELECT COUNT(*) FROM itementrega WHERE codItensVendas = ? AND situacao = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, codItensVendas.toLong())
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, so step is true and the value is 0.
        // The else branch only covers a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          // Result columns are read by 0-based index while parameters are bound 1-based, so
          // getLong(0) reads the single COUNT column.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All delivery rows of one sale.
   */
  public override suspend fun obterItensEntregaDaVenda(codVenda: Int): List<ItemEntregaEntity> {
    // Oldest first by createdAt. codVenda is an Int because itementrega stores it as an integer.
    val _sql: String = "SELECT * FROM itementrega WHERE codVenda = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, codVenda.toLong())
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodItensVendas: Int = getColumnIndexOrThrow(_stmt, "codItensVendas")
        val _cursorIndexOfCodItemEntregaFirebird: Int = getColumnIndexOrThrow(_stmt, "codItemEntregaFirebird")
        val _cursorIndexOfDescricao: Int = getColumnIndexOrThrow(_stmt, "descricao")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfObservacoes: Int = getColumnIndexOrThrow(_stmt, "observacoes")
        val _cursorIndexOfEntregue: Int = getColumnIndexOrThrow(_stmt, "entregue")
        val _cursorIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ItemEntregaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemEntregaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: Int
          _tmpCodVenda = _stmt.getLong(_cursorIndexOfCodVenda).toInt()
          val _tmpCodItensVendas: Int
          _tmpCodItensVendas = _stmt.getLong(_cursorIndexOfCodItensVendas).toInt()
          val _tmpCodItemEntregaFirebird: Int
          _tmpCodItemEntregaFirebird = _stmt.getLong(_cursorIndexOfCodItemEntregaFirebird).toInt()
          val _tmpDescricao: String
          _tmpDescricao = _stmt.getText(_cursorIndexOfDescricao)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpObservacoes: String
          _tmpObservacoes = _stmt.getText(_cursorIndexOfObservacoes)
          val _tmpEntregue: Int
          _tmpEntregue = _stmt.getLong(_cursorIndexOfEntregue).toInt()
          val _tmpSituacao: Int
          _tmpSituacao = _stmt.getLong(_cursorIndexOfSituacao).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          _item = ItemEntregaEntity(_tmpId,_tmpCodVenda,_tmpCodItensVendas,_tmpCodItemEntregaFirebird,_tmpDescricao,_tmpIten,_tmpObservacoes,_tmpEntregue,_tmpSituacao,_tmpSincronizado,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Delivery rows of one sale not yet marked as synced.
   */
  public override suspend fun obterItensEntregaPendentesDaVenda(codVenda: Int): List<ItemEntregaEntity> {
    // Same as obterItensEntregaDaVenda but limited to sincronizado = 0, so rows that
    // marcarItemEntregaSincronizado has set to 1 drop out. Oldest rows come first.
    val _sql: String = "SELECT * FROM itementrega WHERE codVenda = ? AND sincronizado = 0 ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, codVenda.toLong())
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodItensVendas: Int = getColumnIndexOrThrow(_stmt, "codItensVendas")
        val _cursorIndexOfCodItemEntregaFirebird: Int = getColumnIndexOrThrow(_stmt, "codItemEntregaFirebird")
        val _cursorIndexOfDescricao: Int = getColumnIndexOrThrow(_stmt, "descricao")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfObservacoes: Int = getColumnIndexOrThrow(_stmt, "observacoes")
        val _cursorIndexOfEntregue: Int = getColumnIndexOrThrow(_stmt, "entregue")
        val _cursorIndexOfSituacao: Int = getColumnIndexOrThrow(_stmt, "situacao")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ItemEntregaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemEntregaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: Int
          _tmpCodVenda = _stmt.getLong(_cursorIndexOfCodVenda).toInt()
          val _tmpCodItensVendas: Int
          _tmpCodItensVendas = _stmt.getLong(_cursorIndexOfCodItensVendas).toInt()
          val _tmpCodItemEntregaFirebird: Int
          _tmpCodItemEntregaFirebird = _stmt.getLong(_cursorIndexOfCodItemEntregaFirebird).toInt()
          val _tmpDescricao: String
          _tmpDescricao = _stmt.getText(_cursorIndexOfDescricao)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpObservacoes: String
          _tmpObservacoes = _stmt.getText(_cursorIndexOfObservacoes)
          val _tmpEntregue: Int
          _tmpEntregue = _stmt.getLong(_cursorIndexOfEntregue).toInt()
          val _tmpSituacao: Int
          _tmpSituacao = _stmt.getLong(_cursorIndexOfSituacao).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          _item = ItemEntregaEntity(_tmpId,_tmpCodVenda,_tmpCodItensVendas,_tmpCodItemEntregaFirebird,_tmpDescricao,_tmpIten,_tmpObservacoes,_tmpEntregue,_tmpSituacao,_tmpSincronizado,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of one sale's items.
   */
  public override fun observarItensDaVenda(codVenda: String): Flow<List<ItemVendaEntity>> {
    // Rows with cadastrado = 1 come first, then rows with 0, each group oldest first. For example,
    // a new item created at 50 and a cadastrado item created at 90 come out cadastrado first,
    // because cadastrado DESC decides before createdAt.
    val _sql: String = "SELECT * FROM itens_venda WHERE codVenda = ? ORDER BY cadastrado DESC, createdAt"
    // Watches only itens_venda, so a change to any sale's items re-runs this query for this
    // codVenda. A change to vendas, such as atualizarTotalVenda, does not.
    return createFlow(__db, false, arrayOf("itens_venda")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // codVenda is captured once and bound again on every re-run, each time on a newly prepared
        // statement.
        _stmt.bindText(_argIndex, codVenda)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodProduto: Int = getColumnIndexOrThrow(_stmt, "codProduto")
        val _cursorIndexOfNomeProduto: Int = getColumnIndexOrThrow(_stmt, "nomeProduto")
        val _cursorIndexOfQuantidade: Int = getColumnIndexOrThrow(_stmt, "quantidade")
        val _cursorIndexOfValorUnitario: Int = getColumnIndexOrThrow(_stmt, "valorUnitario")
        val _cursorIndexOfValorTotal: Int = getColumnIndexOrThrow(_stmt, "valorTotal")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfItemObs: Int = getColumnIndexOrThrow(_stmt, "itemObs")
        val _cursorIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _cursorIndexOfCadastrado: Int = getColumnIndexOrThrow(_stmt, "cadastrado")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ItemVendaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemVendaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: String
          _tmpCodVenda = _stmt.getText(_cursorIndexOfCodVenda)
          val _tmpCodProduto: String
          _tmpCodProduto = _stmt.getText(_cursorIndexOfCodProduto)
          val _tmpNomeProduto: String
          _tmpNomeProduto = _stmt.getText(_cursorIndexOfNomeProduto)
          val _tmpQuantidade: Double
          _tmpQuantidade = _stmt.getDouble(_cursorIndexOfQuantidade)
          val _tmpValorUnitario: Double
          _tmpValorUnitario = _stmt.getDouble(_cursorIndexOfValorUnitario)
          val _tmpValorTotal: Double
          _tmpValorTotal = _stmt.getDouble(_cursorIndexOfValorTotal)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpItemObs: Int
          _tmpItemObs = _stmt.getLong(_cursorIndexOfItemObs).toInt()
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_cursorIndexOfObservacao)
          val _tmpCadastrado: Int
          _tmpCadastrado = _stmt.getLong(_cursorIndexOfCadastrado).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          _item =
              ItemVendaEntity(_tmpId,_tmpCodVenda,_tmpCodProduto,_tmpNomeProduto,_tmpQuantidade,_tmpValorUnitario,_tmpValorTotal,_tmpIten,_tmpItemObs,_tmpObservacao,_tmpCadastrado,_tmpSincronizado,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Most recent item of one product in a sale that still has cadastrado = 0.
   */
  public override suspend fun obterUltimoItemNovoDaVendaPorProduto(codVenda: String, codProduto: String): ItemVendaEntity? {
    // Newest match by createdAt. For example, two new rows of the same product created at 100 and
    // 250 give the 250 row. Rows with cadastrado = 1 are never returned, and no match gives null.
    val _sql: String =
        "SELECT * FROM itens_venda WHERE codVenda = ? AND codProduto = ? AND cadastrado = 0 ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, codVenda)
        _argIndex = 2
        _stmt.bindText(_argIndex, codProduto)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodProduto: Int = getColumnIndexOrThrow(_stmt, "codProduto")
        val _cursorIndexOfNomeProduto: Int = getColumnIndexOrThrow(_stmt, "nomeProduto")
        val _cursorIndexOfQuantidade: Int = getColumnIndexOrThrow(_stmt, "quantidade")
        val _cursorIndexOfValorUnitario: Int = getColumnIndexOrThrow(_stmt, "valorUnitario")
        val _cursorIndexOfValorTotal: Int = getColumnIndexOrThrow(_stmt, "valorTotal")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfItemObs: Int = getColumnIndexOrThrow(_stmt, "itemObs")
        val _cursorIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _cursorIndexOfCadastrado: Int = getColumnIndexOrThrow(_stmt, "cadastrado")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ItemVendaEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: String
          _tmpCodVenda = _stmt.getText(_cursorIndexOfCodVenda)
          val _tmpCodProduto: String
          _tmpCodProduto = _stmt.getText(_cursorIndexOfCodProduto)
          val _tmpNomeProduto: String
          _tmpNomeProduto = _stmt.getText(_cursorIndexOfNomeProduto)
          val _tmpQuantidade: Double
          _tmpQuantidade = _stmt.getDouble(_cursorIndexOfQuantidade)
          val _tmpValorUnitario: Double
          _tmpValorUnitario = _stmt.getDouble(_cursorIndexOfValorUnitario)
          val _tmpValorTotal: Double
          _tmpValorTotal = _stmt.getDouble(_cursorIndexOfValorTotal)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpItemObs: Int
          _tmpItemObs = _stmt.getLong(_cursorIndexOfItemObs).toInt()
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_cursorIndexOfObservacao)
          val _tmpCadastrado: Int
          _tmpCadastrado = _stmt.getLong(_cursorIndexOfCadastrado).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          _result =
              ItemVendaEntity(_tmpId,_tmpCodVenda,_tmpCodProduto,_tmpNomeProduto,_tmpQuantidade,_tmpValorUnitario,_tmpValorTotal,_tmpIten,_tmpItemObs,_tmpObservacao,_tmpCadastrado,_tmpSincronizado,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of a sale's items.
   */
  public override suspend fun obterItensDaVendaLista(codVenda: String): List<ItemVendaEntity> {
    // Orders only by createdAt, unlike observarItensDaVenda, which puts cadastrado = 1 rows first.
    // An unknown codVenda gives an empty list.
    val _sql: String = "SELECT * FROM itens_venda WHERE codVenda = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, codVenda)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodProduto: Int = getColumnIndexOrThrow(_stmt, "codProduto")
        val _cursorIndexOfNomeProduto: Int = getColumnIndexOrThrow(_stmt, "nomeProduto")
        val _cursorIndexOfQuantidade: Int = getColumnIndexOrThrow(_stmt, "quantidade")
        val _cursorIndexOfValorUnitario: Int = getColumnIndexOrThrow(_stmt, "valorUnitario")
        val _cursorIndexOfValorTotal: Int = getColumnIndexOrThrow(_stmt, "valorTotal")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfItemObs: Int = getColumnIndexOrThrow(_stmt, "itemObs")
        val _cursorIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _cursorIndexOfCadastrado: Int = getColumnIndexOrThrow(_stmt, "cadastrado")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ItemVendaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemVendaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: String
          _tmpCodVenda = _stmt.getText(_cursorIndexOfCodVenda)
          val _tmpCodProduto: String
          _tmpCodProduto = _stmt.getText(_cursorIndexOfCodProduto)
          val _tmpNomeProduto: String
          _tmpNomeProduto = _stmt.getText(_cursorIndexOfNomeProduto)
          val _tmpQuantidade: Double
          _tmpQuantidade = _stmt.getDouble(_cursorIndexOfQuantidade)
          val _tmpValorUnitario: Double
          _tmpValorUnitario = _stmt.getDouble(_cursorIndexOfValorUnitario)
          val _tmpValorTotal: Double
          _tmpValorTotal = _stmt.getDouble(_cursorIndexOfValorTotal)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpItemObs: Int
          _tmpItemObs = _stmt.getLong(_cursorIndexOfItemObs).toInt()
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_cursorIndexOfObservacao)
          val _tmpCadastrado: Int
          _tmpCadastrado = _stmt.getLong(_cursorIndexOfCadastrado).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          _item =
              ItemVendaEntity(_tmpId,_tmpCodVenda,_tmpCodProduto,_tmpNomeProduto,_tmpQuantidade,_tmpValorUnitario,_tmpValorTotal,_tmpIten,_tmpItemObs,_tmpObservacao,_tmpCadastrado,_tmpSincronizado,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one sale by its text code.
   */
  public override suspend fun obterVendaPorCodigo(codVenda: String): VendaEntity? {
    // LIMIT 1 stops after the first match, and no match returns null.
    val _sql: String = "SELECT * FROM vendas WHERE codVenda = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, codVenda)
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodTipoVenda: Int = getColumnIndexOrThrow(_stmt, "codTipoVenda")
        val _cursorIndexOfMesa: Int = getColumnIndexOrThrow(_stmt, "mesa")
        val _cursorIndexOfNomeGarcom: Int = getColumnIndexOrThrow(_stmt, "nomeGarcom")
        val _cursorIndexOfNomeCliente: Int = getColumnIndexOrThrow(_stmt, "nomeCliente")
        val _cursorIndexOfComanda: Int = getColumnIndexOrThrow(_stmt, "comanda")
        val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _cursorIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: VendaEntity?
        if (_stmt.step()) {
          val _tmpCodVenda: String
          _tmpCodVenda = _stmt.getText(_cursorIndexOfCodVenda)
          val _tmpCodTipoVenda: Int
          _tmpCodTipoVenda = _stmt.getLong(_cursorIndexOfCodTipoVenda).toInt()
          val _tmpMesa: String
          _tmpMesa = _stmt.getText(_cursorIndexOfMesa)
          val _tmpNomeGarcom: String
          _tmpNomeGarcom = _stmt.getText(_cursorIndexOfNomeGarcom)
          val _tmpNomeCliente: String
          _tmpNomeCliente = _stmt.getText(_cursorIndexOfNomeCliente)
          val _tmpComanda: String
          _tmpComanda = _stmt.getText(_cursorIndexOfComanda)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_cursorIndexOfTotal)
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          _result =
              VendaEntity(_tmpCodVenda,_tmpCodTipoVenda,_tmpMesa,_tmpNomeGarcom,_tmpNomeCliente,_tmpComanda,_tmpStatus,_tmpTotal,_tmpSincronizado,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one product by codigo.
   */
  public override suspend fun obterProdutoPorCodigo(codigo: String): ProdutoEntity? {
    // Has none of the bloqueado or bloquearTablet filters of observarProdutos, so a blocked
    // product is still found here.
    val _sql: String = "SELECT * FROM produtos WHERE codigo = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, codigo)
        val _cursorIndexOfCodigo: Int = getColumnIndexOrThrow(_stmt, "codigo")
        val _cursorIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _cursorIndexOfGrupoCodigo: Int = getColumnIndexOrThrow(_stmt, "grupoCodigo")
        val _cursorIndexOfGrupoDescricao: Int = getColumnIndexOrThrow(_stmt, "grupoDescricao")
        val _cursorIndexOfPreco: Int = getColumnIndexOrThrow(_stmt, "preco")
        val _cursorIndexOfTempo: Int = getColumnIndexOrThrow(_stmt, "tempo")
        val _cursorIndexOfFestivalItem: Int = getColumnIndexOrThrow(_stmt, "festivalItem")
        val _cursorIndexOfFestivalProd: Int = getColumnIndexOrThrow(_stmt, "festivalProd")
        val _cursorIndexOfCodGrupoObs: Int = getColumnIndexOrThrow(_stmt, "codGrupoObs")
        val _cursorIndexOfValorCusto: Int = getColumnIndexOrThrow(_stmt, "valorCusto")
        val _cursorIndexOfDescricao2: Int = getColumnIndexOrThrow(_stmt, "descricao2")
        val _cursorIndexOfObrigaObs: Int = getColumnIndexOrThrow(_stmt, "obrigaObs")
        val _cursorIndexOfBloquearTablet: Int = getColumnIndexOrThrow(_stmt, "bloquearTablet")
        val _cursorIndexOfCodigoTipo: Int = getColumnIndexOrThrow(_stmt, "codigoTipo")
        val _cursorIndexOfBloqueado: Int = getColumnIndexOrThrow(_stmt, "bloqueado")
        val _cursorIndexOfImagem: Int = getColumnIndexOrThrow(_stmt, "imagem")
        val _cursorIndexOfEstoque: Int = getColumnIndexOrThrow(_stmt, "estoque")
        val _cursorIndexOfNaoListado: Int = getColumnIndexOrThrow(_stmt, "naoListado")
        val _cursorIndexOfCodBarra: Int = getColumnIndexOrThrow(_stmt, "codBarra")
        val _result: ProdutoEntity?
        if (_stmt.step()) {
          val _tmpCodigo: String
          _tmpCodigo = _stmt.getText(_cursorIndexOfCodigo)
          val _tmpNome: String
          _tmpNome = _stmt.getText(_cursorIndexOfNome)
          val _tmpGrupoCodigo: String
          _tmpGrupoCodigo = _stmt.getText(_cursorIndexOfGrupoCodigo)
          val _tmpGrupoDescricao: String
          _tmpGrupoDescricao = _stmt.getText(_cursorIndexOfGrupoDescricao)
          val _tmpPreco: Double
          _tmpPreco = _stmt.getDouble(_cursorIndexOfPreco)
          val _tmpTempo: Int
          _tmpTempo = _stmt.getLong(_cursorIndexOfTempo).toInt()
          val _tmpFestivalItem: Int
          _tmpFestivalItem = _stmt.getLong(_cursorIndexOfFestivalItem).toInt()
          val _tmpFestivalProd: Int
          _tmpFestivalProd = _stmt.getLong(_cursorIndexOfFestivalProd).toInt()
          val _tmpCodGrupoObs: String
          _tmpCodGrupoObs = _stmt.getText(_cursorIndexOfCodGrupoObs)
          val _tmpValorCusto: Double
          _tmpValorCusto = _stmt.getDouble(_cursorIndexOfValorCusto)
          val _tmpDescricao2: String
          _tmpDescricao2 = _stmt.getText(_cursorIndexOfDescricao2)
          val _tmpObrigaObs: Int
          _tmpObrigaObs = _stmt.getLong(_cursorIndexOfObrigaObs).toInt()
          val _tmpBloquearTablet: Int
          _tmpBloquearTablet = _stmt.getLong(_cursorIndexOfBloquearTablet).toInt()
          val _tmpCodigoTipo: String
          _tmpCodigoTipo = _stmt.getText(_cursorIndexOfCodigoTipo)
          val _tmpBloqueado: Int
          _tmpBloqueado = _stmt.getLong(_cursorIndexOfBloqueado).toInt()
          val _tmpImagem: String
          _tmpImagem = _stmt.getText(_cursorIndexOfImagem)
          val _tmpEstoque: Double
          _tmpEstoque = _stmt.getDouble(_cursorIndexOfEstoque)
          val _tmpNaoListado: Int
          _tmpNaoListado = _stmt.getLong(_cursorIndexOfNaoListado).toInt()
          val _tmpCodBarra: String
          _tmpCodBarra = _stmt.getText(_cursorIndexOfCodBarra)
          _result =
              ProdutoEntity(_tmpCodigo,_tmpNome,_tmpGrupoCodigo,_tmpGrupoDescricao,_tmpPreco,_tmpTempo,_tmpFestivalItem,_tmpFestivalProd,_tmpCodGrupoObs,_tmpValorCusto,_tmpDescricao2,_tmpObrigaObs,_tmpBloquearTablet,_tmpCodigoTipo,_tmpBloqueado,_tmpImagem,_tmpEstoque,_tmpNaoListado,_tmpCodBarra)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Next item number for a sale.
   */
  public override suspend fun proximoNumeroItemDaVenda(codVenda: String): Int {
    // CAST makes the maximum numeric, not textual. iten values "1", "2" and "10" give 10 + 1 = 11,
    // where a text MAX would pick "2". A sale with no items gives MAX NULL, COALESCE 0 and a
    // result of 1. Non-numeric iten text casts to 0.
    val _sql: String = "SELECT COALESCE(MAX(CAST(iten AS INTEGER)), 0) + 1 FROM itens_venda WHERE codVenda = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, codVenda)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // An aggregate without GROUP BY always yields one row, so this fallback of 0 is not
          // reached by this SQL.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * New items sharing one item number in a sale.
   */
  public override suspend fun obterItensNovosPorIten(codVenda: String, iten: String): List<ItemVendaEntity> {
    // Returns every row with that codVenda and iten whose cadastrado is 0, in no fixed order
    // because no ORDER BY is given.
    val _sql: String = "SELECT * FROM itens_venda WHERE codVenda = ? AND iten = ? AND cadastrado = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, codVenda)
        _argIndex = 2
        _stmt.bindText(_argIndex, iten)
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfCodVenda: Int = getColumnIndexOrThrow(_stmt, "codVenda")
        val _cursorIndexOfCodProduto: Int = getColumnIndexOrThrow(_stmt, "codProduto")
        val _cursorIndexOfNomeProduto: Int = getColumnIndexOrThrow(_stmt, "nomeProduto")
        val _cursorIndexOfQuantidade: Int = getColumnIndexOrThrow(_stmt, "quantidade")
        val _cursorIndexOfValorUnitario: Int = getColumnIndexOrThrow(_stmt, "valorUnitario")
        val _cursorIndexOfValorTotal: Int = getColumnIndexOrThrow(_stmt, "valorTotal")
        val _cursorIndexOfIten: Int = getColumnIndexOrThrow(_stmt, "iten")
        val _cursorIndexOfItemObs: Int = getColumnIndexOrThrow(_stmt, "itemObs")
        val _cursorIndexOfObservacao: Int = getColumnIndexOrThrow(_stmt, "observacao")
        val _cursorIndexOfCadastrado: Int = getColumnIndexOrThrow(_stmt, "cadastrado")
        val _cursorIndexOfSincronizado: Int = getColumnIndexOrThrow(_stmt, "sincronizado")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ItemVendaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemVendaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpCodVenda: String
          _tmpCodVenda = _stmt.getText(_cursorIndexOfCodVenda)
          val _tmpCodProduto: String
          _tmpCodProduto = _stmt.getText(_cursorIndexOfCodProduto)
          val _tmpNomeProduto: String
          _tmpNomeProduto = _stmt.getText(_cursorIndexOfNomeProduto)
          val _tmpQuantidade: Double
          _tmpQuantidade = _stmt.getDouble(_cursorIndexOfQuantidade)
          val _tmpValorUnitario: Double
          _tmpValorUnitario = _stmt.getDouble(_cursorIndexOfValorUnitario)
          val _tmpValorTotal: Double
          _tmpValorTotal = _stmt.getDouble(_cursorIndexOfValorTotal)
          val _tmpIten: String
          _tmpIten = _stmt.getText(_cursorIndexOfIten)
          val _tmpItemObs: Int
          _tmpItemObs = _stmt.getLong(_cursorIndexOfItemObs).toInt()
          val _tmpObservacao: String
          _tmpObservacao = _stmt.getText(_cursorIndexOfObservacao)
          val _tmpCadastrado: Int
          _tmpCadastrado = _stmt.getLong(_cursorIndexOfCadastrado).toInt()
          val _tmpSincronizado: Int
          _tmpSincronizado = _stmt.getLong(_cursorIndexOfSincronizado).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          _item =
              ItemVendaEntity(_tmpId,_tmpCodVenda,_tmpCodProduto,_tmpNomeProduto,_tmpQuantidade,_tmpValorUnitario,_tmpValorTotal,_tmpIten,_tmpItemObs,_tmpObservacao,_tmpCadastrado,_tmpSincronizado,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sync records still to be sent or retried.
   */
  public override suspend fun obterFilaPendente(): List<SyncQueueEntity> {
    // Takes 'PENDENTE' and 'ERRO' rows, highest prioridade first, then oldest first. For example,
    // rows (prioridade 2, created 100), (5, 200) and (5, 150) come out as (5, 150), (5, 200), (2,
    // 100).
    val _sql: String = "SELECT * FROM sync_queue WHERE status IN ('PENDENTE', 'ERRO') ORDER BY prioridade DESC, createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cursorIndexOfEntidade: Int = getColumnIndexOrThrow(_stmt, "entidade")
        val _cursorIndexOfEntidadeId: Int = getColumnIndexOrThrow(_stmt, "entidadeId")
        val _cursorIndexOfOperacao: Int = getColumnIndexOrThrow(_stmt, "operacao")
        val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _cursorIndexOfTentativas: Int = getColumnIndexOrThrow(_stmt, "tentativas")
        val _cursorIndexOfErro: Int = getColumnIndexOrThrow(_stmt, "erro")
        val _cursorIndexOfPrioridade: Int = getColumnIndexOrThrow(_stmt, "prioridade")
        val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SyncQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncQueueEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_cursorIndexOfId)
          val _tmpEntidade: String
          _tmpEntidade = _stmt.getText(_cursorIndexOfEntidade)
          val _tmpEntidadeId: String
          _tmpEntidadeId = _stmt.getText(_cursorIndexOfEntidadeId)
          val _tmpOperacao: String
          _tmpOperacao = _stmt.getText(_cursorIndexOfOperacao)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_cursorIndexOfPayloadJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_cursorIndexOfStatus)
          val _tmpTentativas: Int
          _tmpTentativas = _stmt.getLong(_cursorIndexOfTentativas).toInt()
          // isNull is checked before getText, so a NULL erro maps to a Kotlin null instead of
          // being read as text.
          val _tmpErro: String?
          if (_stmt.isNull(_cursorIndexOfErro)) {
            _tmpErro = null
          } else {
            _tmpErro = _stmt.getText(_cursorIndexOfErro)
          }
          val _tmpPrioridade: Int
          _tmpPrioridade = _stmt.getLong(_cursorIndexOfPrioridade).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          _item =
              SyncQueueEntity(_tmpId,_tmpEntidade,_tmpEntidadeId,_tmpOperacao,_tmpPayloadJson,_tmpStatus,_tmpTentativas,_tmpErro,_tmpPrioridade,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live view of one setting.
   */
  public override fun observarConfiguracao(chave: String): Flow<ConfiguracaoEntity?> {
    // Emits null while the key is missing and the row once it exists.
    val _sql: String = "SELECT * FROM configuracao WHERE chave = ? LIMIT 1"
    // Tracks the whole configuracao table, so saving any key re-runs this query and emits again,
    // even when this key's row is unchanged.
    return createFlow(__db, false, arrayOf("configuracao")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chave)
        val _cursorIndexOfChave: Int = getColumnIndexOrThrow(_stmt, "chave")
        val _cursorIndexOfValor: Int = getColumnIndexOrThrow(_stmt, "valor")
        val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ConfiguracaoEntity?
        if (_stmt.step()) {
          val _tmpChave: String
          _tmpChave = _stmt.getText(_cursorIndexOfChave)
          val _tmpValor: String
          _tmpValor = _stmt.getText(_cursorIndexOfValor)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
          _result = ConfiguracaoEntity(_tmpChave,_tmpValor,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a setting's value.
   */
  public override suspend fun obterValorConfiguracao(chave: String): String? {
    // Selects only valor, so the single result column is index 0.
    val _sql: String = "SELECT valor FROM configuracao WHERE chave = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chave)
        val _result: String?
        if (_stmt.step()) {
          // A NULL valor and a missing key both end up as null, so callers cannot tell the two
          // apart from this result.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of active waiters.
   */
  public override fun observarGarconsAtivos(): Flow<List<GarcomEntity>> {
    // Only rows with ativo = 1, sorted by nome. Any other ativo value hides the waiter.
    val _sql: String = "SELECT * FROM garcom WHERE ativo = 1 ORDER BY nome"
    return createFlow(__db, false, arrayOf("garcom")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _cursorIndexOfCodGarcom: Int = getColumnIndexOrThrow(_stmt, "codGarcom")
        val _cursorIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _cursorIndexOfSenha: Int = getColumnIndexOrThrow(_stmt, "senha")
        val _cursorIndexOfApagaItemTablet: Int = getColumnIndexOrThrow(_stmt, "apagaItemTablet")
        val _cursorIndexOfAtivo: Int = getColumnIndexOrThrow(_stmt, "ativo")
        val _cursorIndexOfUltimoLogin: Int = getColumnIndexOrThrow(_stmt, "ultimoLogin")
        val _result: MutableList<GarcomEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GarcomEntity
          val _tmpCodGarcom: Int
          _tmpCodGarcom = _stmt.getLong(_cursorIndexOfCodGarcom).toInt()
          val _tmpNome: String
          _tmpNome = _stmt.getText(_cursorIndexOfNome)
          val _tmpSenha: String
          _tmpSenha = _stmt.getText(_cursorIndexOfSenha)
          val _tmpApagaItemTablet: Int
          _tmpApagaItemTablet = _stmt.getLong(_cursorIndexOfApagaItemTablet).toInt()
          val _tmpAtivo: Int
          _tmpAtivo = _stmt.getLong(_cursorIndexOfAtivo).toInt()
          // A NULL ultimoLogin is kept as null, matching how the insert adapter and
          // atualizarUltimoLoginGarcom write it.
          val _tmpUltimoLogin: Long?
          if (_stmt.isNull(_cursorIndexOfUltimoLogin)) {
            _tmpUltimoLogin = null
          } else {
            _tmpUltimoLogin = _stmt.getLong(_cursorIndexOfUltimoLogin)
          }
          _item =
              GarcomEntity(_tmpCodGarcom,_tmpNome,_tmpSenha,_tmpApagaItemTablet,_tmpAtivo,_tmpUltimoLogin)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one waiter by code.
   */
  public override suspend fun obterGarcomPorCodigo(codGarcom: Int): GarcomEntity? {
    // Has no ativo filter, so an inactive waiter is still returned. No match gives null.
    val _sql: String = "SELECT * FROM garcom WHERE codGarcom = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, codGarcom.toLong())
        val _cursorIndexOfCodGarcom: Int = getColumnIndexOrThrow(_stmt, "codGarcom")
        val _cursorIndexOfNome: Int = getColumnIndexOrThrow(_stmt, "nome")
        val _cursorIndexOfSenha: Int = getColumnIndexOrThrow(_stmt, "senha")
        val _cursorIndexOfApagaItemTablet: Int = getColumnIndexOrThrow(_stmt, "apagaItemTablet")
        val _cursorIndexOfAtivo: Int = getColumnIndexOrThrow(_stmt, "ativo")
        val _cursorIndexOfUltimoLogin: Int = getColumnIndexOrThrow(_stmt, "ultimoLogin")
        val _result: GarcomEntity?
        if (_stmt.step()) {
          val _tmpCodGarcom: Int
          _tmpCodGarcom = _stmt.getLong(_cursorIndexOfCodGarcom).toInt()
          val _tmpNome: String
          _tmpNome = _stmt.getText(_cursorIndexOfNome)
          val _tmpSenha: String
          _tmpSenha = _stmt.getText(_cursorIndexOfSenha)
          val _tmpApagaItemTablet: Int
          _tmpApagaItemTablet = _stmt.getLong(_cursorIndexOfApagaItemTablet).toInt()
          val _tmpAtivo: Int
          _tmpAtivo = _stmt.getLong(_cursorIndexOfAtivo).toInt()
          val _tmpUltimoLogin: Long?
          if (_stmt.isNull(_cursorIndexOfUltimoLogin)) {
            _tmpUltimoLogin = null
          } else {
            _tmpUltimoLogin = _stmt.getLong(_cursorIndexOfUltimoLogin)
          }
          _result =
              GarcomEntity(_tmpCodGarcom,_tmpNome,_tmpSenha,_tmpApagaItemTablet,_tmpAtivo,_tmpUltimoLogin)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every product. Paired with inserirProdutos it makes two transactions, so
   * observarProdutos can emit an empty list between them.
   */
  public override suspend fun limparProdutos(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM produtos"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE produces no rows, so a single step runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every group. observarGrupos emits an empty list after this commits.
   */
  public override suspend fun limparGrupos(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM grupos"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every sale type, after which obterTipoVendaApk returns null until new rows are
   * inserted.
   */
  public override suspend fun limparTiposVenda(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM tipovenda"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks one delivery row as synced.
   */
  public override suspend fun marcarItemEntregaSincronizado(
    id: String,
    codItemEntregaFirebird: Int,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE itementrega SET codItemEntregaFirebird = ?, sincronizado = 1, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Parameters follow their order in the SQL, code then updatedAt then id, not the order of
      // the Kotlin parameters.
      _stmt.bindLong(_argIndex, codItemEntregaFirebird.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes a sale's items with cadastrado = 1.
   */
  public override suspend fun limparItensCadastradosDaVenda(codVenda: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM itens_venda WHERE codVenda = ? AND cadastrado = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, codVenda)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every item of the sale regardless of cadastrado.
   */
  public override suspend fun limparTodosItensDaVenda(codVenda: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM itens_venda WHERE codVenda = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, codVenda)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one item only if cadastrado is 0.
   */
  public override suspend fun excluirItemVenda(itemId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM itens_venda WHERE id = ? AND cadastrado = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every new item sharing one iten in a sale.
   */
  public override suspend fun excluirItensNovosPorIten(codVenda: String, iten: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM itens_venda WHERE codVenda = ? AND iten = ? AND cadastrado = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, codVenda)
      _argIndex = 2
      _stmt.bindText(_argIndex, iten)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes quantity and line total of a new item.
   */
  public override suspend fun atualizarQuantidadeItemVenda(
    itemId: String,
    quantidade: Double,
    valorTotal: Double,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE itens_venda SET quantidade = ?, valorTotal = ?, sincronizado = 0 WHERE id = ? AND cadastrado = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // quantidade and valorTotal are bound as given, with no check that valorTotal equals
      // quantidade times valorUnitario.
      _stmt.bindDouble(_argIndex, quantidade)
      _argIndex = 2
      _stmt.bindDouble(_argIndex, valorTotal)
      _argIndex = 3
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets an item's observacao and clears its sincronizado.
   */
  public override suspend fun atualizarObservacaoItemVenda(itemId: String, observacao: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE itens_venda SET observacao = ?, sincronizado = 0 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, observacao)
      _argIndex = 2
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores a new sale total.
   */
  public override suspend fun atualizarTotalVenda(codVenda: String, total: Double): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE vendas SET total = ?, sincronizado = 0 WHERE codVenda = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindDouble(_argIndex, total)
      _argIndex = 2
      _stmt.bindText(_argIndex, codVenda)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes a sale's mesa and resets its sincronizado to 0.
   */
  public override suspend fun atualizarMesaVenda(codVenda: String, mesa: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE vendas SET mesa = ?, sincronizado = 0 WHERE codVenda = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, mesa)
      _argIndex = 2
      _stmt.bindText(_argIndex, codVenda)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records the outcome of one sync attempt.
   */
  public override suspend fun atualizarStatusSync(
    id: String,
    status: String,
    tentativas: Int,
    erro: String?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE sync_queue
        |        SET status = ?,
        |            tentativas = ?,
        |            erro = ?,
        |            updatedAt = ?
        |        WHERE id = ?
        |    
        """.trimMargin()
    // trimMargin removes the margin bars, and the leftover newlines and spaces do not matter to
    // SQLite.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Bind order follows the SET list: status, tentativas, erro and updatedAt, then id in the
      // WHERE clause.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, tentativas.toLong())
      _argIndex = 3
      // A null erro is written as SQL NULL, which clears an error stored by an earlier failed
      // attempt.
      if (erro == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, erro)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every waiter. observarGarconsAtivos emits an empty list after this commits.
   */
  public override suspend fun limparGarcons(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM garcom"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores a login timestamp for one waiter.
   */
  public override suspend fun atualizarUltimoLoginGarcom(codGarcom: Int, timestamp: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE garcom SET ultimoLogin = ? WHERE codGarcom = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, codGarcom.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes queued sync work for one entity.
   */
  public override suspend fun excluirSyncPendentePorEntidade(entidadeId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue WHERE entidadeId = ? AND status IN ('PENDENTE', 'ERRO')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, entidadeId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lets Room ask which type converters this DAO needs.
   */
  public companion object {
    /**
     * Every column maps to a String, Int, Long or Double and is bound directly, so no converters
     * are required and the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
