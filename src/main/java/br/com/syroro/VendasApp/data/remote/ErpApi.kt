/*
 * Declares the contract for reaching a remote ERP backend: queries that return lists of the
 * *Remoto types, commands (several named with Firebird) that return nothing, an Int or a Double, a
 * raw SQL call and a push of one sync-queue entry. Every method suspends, so callers must run it
 * from a coroutine. Most methods take host, user and pass on each call instead of holding a
 * session, so the interface keeps no shared state; obterCredenciais and enviarNfceVendaApi are the
 * exceptions. The companion's create is the only factory shown and returns an HttpErpApi.
 */
package br.com.syroro.VendasApp.data.remote

import br.com.syroro.VendasApp.data.local.SyncQueueEntity

import com.google.gson.JsonElement

import java.io.IOException

interface ErpApi {

    companion object {
        /**
         * Builds a new HttpErpApi on each call, so callers that want one shared instance must keep
         * it themselves.
         */
        fun create(): ErpApi = HttpErpApi()
    }

    @Throws(IOException::class)
    suspend fun consultarGarcons(
        host: String,
        user: String,
        pass: String
    ): List<GarcomRemoto>

    suspend fun consultarProdutos(
        host: String,
        user: String,
        pass: String,
        campoValor: String
    ): List<ProdutoRemoto>

    suspend fun consultarGrupos(
        host: String,
        user: String,
        pass: String
    ): List<GrupoRemoto>

    suspend fun consultarTiposVenda(
        host: String,
        user: String,
        pass: String
    ): List<TipoVendaRemoto>

    suspend fun consultarMesasAbertas(
        host: String,
        user: String,
        pass: String,
        codTipoVenda: Int
    ): List<MesaAbertaRemoto>

    suspend fun consultarVendaAbertaMesa(
        host: String,
        user: String,
        pass: String,
        numeroMesa: Int
    ): List<VendaAbertaRemoto>

    /**
     * codVenda is a String here and in enviarNfceVendaApi but an Int in the write methods, so
     * callers convert between the two forms.
     */
    suspend fun consultarItensVenda(
        host: String,
        user: String,
        pass: String,
        codVenda: String
    ): List<ItemVendaRemoto>

    /**
     * Takes only a base URL, unlike the query methods, and yields a CredenciaisConexao rather than
     * needing host, user and pass.
     */
    suspend fun obterCredenciais(
        baseUrl: String
    ): CredenciaisConexao

    suspend fun proximoCodigoVenda(
        host: String,
        user: String,
        pass: String
    ): Int

    suspend fun proximoCodigoItemVenda(
        host: String,
        user: String,
        pass: String
    ): Int

    suspend fun alterarNumeroMesaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        novoNumeroMesa: Int
    )

    suspend fun criarVendaMesa(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        mesa: Int,
        codGarcom: Int,
        nomeGarcom: String,
        codTipoVenda: Int,
        codLocal: Int,
        codCaixa: Int,
        cliNome: String,
        comanda: Int
    )

    suspend fun garantirCaixaAberto(
        host: String,
        user: String,
        pass: String,
        codLocal: Int
    ): Int

    /**
     * Kotlin overrides cannot redeclare default values, so the null default for itemObs set here
     * holds for every implementation, and callers that omit it pass null.
     */
    suspend fun inserirItemVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codItemVenda: Int,
        codVenda: Int,
        codProduto: Int,
        quantidade: Double,
        itemSequencia: Int,
        codGarcom: Int,
        nomeGarcom: String,
        valorCusto: Double,
        valorVenda: Double,
        observacao: String,
        codTipoVenda: Int,
        codCaixa: Int,
        cor: Int,
        itemObs: Int? = null
    )

    suspend fun excluirItemVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codItemVenda: Int
    )

    suspend fun atualizarTotalVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        total: Double
    )

    suspend fun atualizarCpfVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        cpf: String
    )

    suspend fun calcularTaxasServicoVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codGarcom: Int,
        nomeGarcom: String,
        codTipoVenda: Int,
        codCaixa: Int,
        cor: Int,
        calcula10: Boolean,
        couvert: Boolean,
        campoValor: String
    ): Double

    suspend fun atualizarObservacaoItemVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codItemVenda: Int,
        observacao: String
    )

    /**
     * The three card codes default to empty strings here, and like all interface defaults these
     * bind every implementation; the result is a Double.
     */
    suspend fun registrarPagamentoVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codLocal: Int,
        codCaixa: Int,
        codGarcom: Int,
        valor: Double,
        forma: String,
        parcelas: Int,
        atk: String,
        codigoCartaoCredito: String = "",
        codigoCartaoDebito: String = "",
        codigoCartaoPix: String = ""
    ): Double

    suspend fun confirmarVendaMesaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    )

    suspend fun solicitarImpressaoVendaPcFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    )

    /**
     * The target is chosen by idConexao instead of host, user and pass.
     */
    suspend fun enviarNfceVendaApi(
        idConexao: Int,
        codVenda: String
    ): NfceApiResultado

    /**
     * entregue and situacao default to 0 for any implementation when callers leave them out.
     */
    suspend fun inserirItemEntregaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codItensVendas: Int,
        entregue: Int = 0,
        situacao: Int = 0
    ): Int

    /**
     * Returns the raw Gson JsonElement, leaving parsing to the caller, unlike the typed query
     * methods.
     */
    suspend fun executarSql(
        host: String,
        user: String,
        pass: String,
        sql: String
    ): JsonElement

    /**
     * Also declares IOException for Java callers; it takes the SyncQueueEntity first, ahead of the
     * connection parameters.
     */
    @Throws(IOException::class)
    suspend fun enviarSync(
        item: SyncQueueEntity,
        host: String,
        user: String,
        pass: String
    )
}
