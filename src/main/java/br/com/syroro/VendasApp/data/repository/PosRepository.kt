/*
 * Keeps a local point-of-sale store (PosDao) and the remote ERP (ErpApi) in step, and copies
 * settings into the process-wide AppSession object that the rest of the app reads. Connecting
 * downloads credentials, sale types, product groups, products and waiters, saves them as
 * configuration rows and tables, and fills AppSession. Later calls read HOST, USR and PASS back
 * from the configuration table. A table sale is either loaded from the ERP or created locally with
 * a "LOCAL-" code. Items are then added and removed locally until confirmarSaidaMesaFirebird
 * pushes the unsent ones to Firebird. Other members build Firebird SQL for printing, tickets and
 * NFC-e data, map the JSON rows, and drain the sync queue.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.local.TipoVendaEntity
import br.com.syroro.VendasApp.data.local.VendaEntity
import br.com.syroro.VendasApp.data.remote.CredenciaisConexao
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.ItemVendaRemoto
import br.com.syroro.VendasApp.data.remote.MesaAbertaRemoto
import br.com.syroro.VendasApp.data.remote.NfceApiResultado
import br.com.syroro.VendasApp.data.remote.TipoVendaRemoto
import br.com.syroro.VendasApp.data.remote.VendaAbertaRemoto
import br.com.syroro.VendasApp.printing.ItemPedidoImpressao
import br.com.syroro.VendasApp.printing.NfceXmlParser
import br.com.syroro.VendasApp.printing.PedidoImpressao
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.GarcomUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.AppSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Both collaborators are internal rather than private because the delivery-ticket helper gets this
 * instance and works through them.
 */
class PosRepository(
    internal val dao: PosDao,
    internal val api: ErpApi
) {
    /**
     * These observers hand back the DAO flows unchanged, so the UI sees table changes made by the
     * write methods below without any mapping here.
     */
    fun observarProdutos(): Flow<List<ProdutoEntity>> = dao.observarProdutos()
    fun observarGrupos(): Flow<List<GrupoEntity>> = dao.observarGrupos()
    fun observarGarconsAtivos(): Flow<List<GarcomEntity>> = dao.observarGarconsAtivos()
    fun observarItensDaVenda(codVenda: String): Flow<List<ItemVendaEntity>> = dao.observarItensDaVenda(codVenda)
    /**
     * Reads SERVIDOR_HTTP, which holds the normalized "host:port" text written by salvarIdConexao.
     * It does not read ID_CONEXAO, which holds the identifier from the credentials response.
     */
    fun observarIdConexao() = dao.observarConfiguracao(CHAVE_SERVIDOR_HTTP)
    fun observarNomeLoja() = dao.observarConfiguracao(CHAVE_NOME_LOJA)

    // Saves the server address in its normalized display form.
    suspend fun salvarIdConexao(idConexao: String) {
        val servidor = normalizarServidorHttp(idConexao)
        dao.salvarConfiguracao(
        ConfiguracaoEntity(
        chave = CHAVE_SERVIDOR_HTTP,
        valor = servidor.textoExibicao
        )
        )
    }

    companion object {
        // Configuration keys.
        private const val CHAVE_IMP_TICKET = "IMPTICKET"
        private const val CHAVE_NFCE = "NFCE"
        /**
         * SERVIDOR_HTTP and ID_CONEXAO are separate rows; the first is written from user input,
         * the second from the server's credentials reply.
         */
        private const val CHAVE_SERVIDOR_HTTP = "SERVIDOR_HTTP"
        private const val CHAVE_ID_CONEXAO = "ID_CONEXAO"
        private const val CHAVE_HOST = "HOST"
        private const val CHAVE_NOME_FANTASIA1 = "NOMEFANTASIA1"
        private const val CHAVE_NOME_FANTASIA2 = "NOMEFANTASIA2"
        private const val CHAVE_ENDERECO = "ENDERECO"
        private const val CHAVE_BAIRRO = "BAIRRO"
        private const val CHAVE_CIDADE = "CIDADE"
        private const val CHAVE_UF = "UF"
        private const val CHAVE_CEP = "CEP"
        private const val CHAVE_CNPJ = "CNPJ"
        private const val CHAVE_IE = "IE"
        private const val CHAVE_NUMERO = "NUMERO"
        private const val CHAVE_COMPLEMENTO = "COMPLEMENTO"
        private const val CHAVE_FONE = "FONE"
        private const val CHAVE_NOME_LOJA = "NOME_LOJA"
        private const val CHAVE_PASS = "PASS"
        private const val CHAVE_USER = "USR"
        private const val CHAVE_NFCE_NUMERO = "NFCENUMERO"
        private const val CHAVE_NFCE_SERIE = "NFCESERIE"
        private const val CHAVE_SENHA_CERT = "SENHACERT"
        private const val CHAVE_NFCE_AMBIENTE = "NFCEAMBIENTE"
        private const val CHAVE_COD_LOCAL = "COD_LOCAL"
        private const val CHAVE_COD_IBGE = "CODIBGE"
        private const val CHAVE_PARCELAS = "PARCELAS"
        private const val CHAVE_DINHEIRO = "DINHEIRO"
        private const val CHAVE_COD_CARTAO_PIX = "CODIGOCARTAO_P"
        private const val CHAVE_COD_CARTAO_CREDITO = "CODIGOCARTAO_C"
        private const val CHAVE_COD_CARTAO_DEBITO = "CODIGOCARTAO_D"
        private const val CHAVE_SSL_TYPE = "SSLTYPE"
        private const val CHAVE_ATALHOS = "ATALHOS"
        private const val CHAVE_TIPOVENDA_NAO_MOSTRA_TOTAL = "TIPOVENDA_NAO_MOSTRA_TOTAL"
        private const val CHAVE_TIPOVENDA_CALCULA10 = "TIPOVENDA_CALCULA10"
        private const val CHAVE_TIPOVENDA_COUVERT = "TIPOVENDA_COUVERT"
        private const val CHAVE_TIPOVENDA_CAMPO_VALOR = "TIPOVENDA_CAMPO_VALOR"
        private const val CHAVE_TIPOVENDA_USAR_NOME = "TIPOVENDA_USAR_NOME"
        private const val CHAVE_TIPOVENDA_TIPO_MESA = "TIPOVENDA_TIPO_MESA"
        private const val CHAVE_TIPOVENDA_TIPO_COMANDA = "TIPOVENDA_TIPO_COMANDA"
        private const val CHAVE_TIPOVENDA_CODIGO = "TIPOVENDA_CODIGO"
    }

    // Reads the server settings, fetches credentials, sales types, groups, products and waiters
    // from the ERP, and then replaces the local tables with them.
    suspend fun conectarCarregarProdutosEGarcons(idConexao: String) {
        // All DAO and network work of the connection runs on the IO dispatcher, so callers may
        // invoke this from the main thread.
        withContext(Dispatchers.IO) {
            // salvarIdConexao normalizes again, which gives the same result, because an already
            // normalized "host:port" maps to itself.
            val servidor = normalizarServidorHttp(idConexao)
            salvarIdConexao(servidor.textoExibicao)

            // Each remote step is wrapped so the thrown message names the step that failed, and
            // the original exception is kept as the cause.
            val credenciais = try {
                api.obterCredenciais(servidor.baseUrl)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao conectar no servidor ${servidor.textoExibicao}: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Credentials are saved and applied before the sale types are fetched. If a later step
            // throws, the new HOST/USR/PASS and session values stay in place while the tables keep
            // their old content.
            salvarConfiguracoesConexao(credenciais)
            aplicarCredenciaisNaSessao(credenciais)

            val tiposVenda = try {
                carregarTiposVendaDoErp(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar TIPOVENDA em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Only a sale type flagged apk == 1 is usable. When several carry the flag, the first
            // in the ERP order, after dropping duplicate codes, wins.
            val tipoVendaSelecionado = tiposVenda.firstOrNull { it.apk == 1 }
                ?: throw IllegalStateException("A conexão funcionou, mas não existe TIPOVENDA com APK = 1.")
            // Order matters: aplicarTipoVendaNaSessao sets AppSession.campoValor, tipoComanda and
            // the other fields that salvarConfiguracoesTipoVenda reads back. The product query at
            // the next step also uses campoValor to pick the price column.
            aplicarTipoVendaNaSessao(tipoVendaSelecionado)
            salvarConfiguracoesTipoVenda(tipoVendaSelecionado)

            val gruposRemotos = try {
                api.consultarGrupos(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar grupos em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Groups with a blank code or description are dropped. cod2 falls back to the group
            // code, and distinctBy keeps the first row for a repeated code.
            val grupos = gruposRemotos.mapNotNull { remoto ->
                val codigo = remoto.codGrupoProd?.trim().orEmpty()
                val descricao = remoto.descricao?.trim().orEmpty()
                if (codigo.isBlank() || descricao.isBlank()) return@mapNotNull null

                GrupoEntity(
                    codGrupoProd = codigo,
                    descricao = descricao,
                    selecao = remoto.selecao ?: 0,
                    qtdLimite = remoto.qtdLimite ?: 0.0,
                    maior = remoto.maior ?: 0,
                    qtdMin = remoto.qtdMin ?: 0.0,
                    cod2 = remoto.cod2?.trim().orEmpty().ifBlank { codigo },
                    naoListado = remoto.naoListado ?: 0
                )
            }.distinctBy { it.codGrupoProd }
            // Used only to look up the display description of each product's group.
            val gruposPorCodigo = grupos.associateBy { it.codGrupoProd }

            val produtosRemotos = try {
                api.consultarProdutos(credenciais.host, credenciais.user, credenciais.pass, AppSession.campoValor)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar produtos em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }

            val garconsRemotos = try {
                api.consultarGarcons(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar garçons em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Collects every code named in any product's codGrupoObs, including blocked products,
            // because this runs before the filters below. Example: "12;15" and "15" give {"12",
            // "15"}.
            val gruposUsadosComoObservacao = produtosRemotos
                .flatMap { produto -> dividirCodigosGrupoObs(produto.codGrupoObs) }
                .toSet()
            // Codes of groups the ERP marks as not listed; their products are hidden unless the
            // group also serves as an observation group.
            val codigosGruposNaoListados = grupos
                .filter { it.naoListado == 1 }
                .map { it.codGrupoProd }
                .toSet()

            // Blocked products and products blocked for tablets are removed first. A product with
            // a blank group is treated as group "0". Example: a not-listed product in group "15"
            // is kept when some product lists "15" in codGrupoObs, because it is then an
            // observation option.
            val produtos = produtosRemotos
                .filter { (it.bloqueado ?: 0) == 0 }
                .filter { (it.bloquearTablet ?: 0) == 0 }
                .filter { produto ->
                    val codigoGrupo = produto.grupo?.trim().orEmpty().ifBlank { "0" }
                    val produtoNaoListado = (produto.naoListado ?: 0) == 1
                    val grupoNaoListado = codigoGrupo in codigosGruposNaoListados
                    val ehApenasObservacao = codigoGrupo in gruposUsadosComoObservacao

                    !(produtoNaoListado || grupoNaoListado) || ehApenasObservacao
                }
                .mapNotNull { remoto ->
                    val codigo = remoto.codigoProduto?.trim().orEmpty()
                    val descricao = remoto.descricao?.trim().orEmpty()
                    if (codigo.isBlank() || descricao.isBlank()) return@mapNotNull null
                    val codigoGrupo = remoto.grupo?.trim().orEmpty().ifBlank { "0" }
                    // A missing group gives the description "GERAL" for group "0", or "GRUPO 7"
                    // for an unknown group "7".
                    val grupo = gruposPorCodigo[codigoGrupo]

                    ProdutoEntity(
                        codigo = codigo,
                        nome = descricao,
                        grupoCodigo = codigoGrupo,
                        grupoDescricao = grupo?.descricao ?: if (codigoGrupo == "0") "GERAL" else "GRUPO $codigoGrupo",
                        preco = remoto.valor ?: 0.0,
                        tempo = remoto.tempo ?: 0,
                        festivalItem = remoto.festivalItem ?: 0,
                        festivalProd = remoto.festivalProd ?: 0,
                        codGrupoObs = remoto.codGrupoObs?.trim().orEmpty(),
                        valorCusto = remoto.valorCusto ?: 0.0,
                        descricao2 = remoto.descricao2?.trim().orEmpty(),
                        obrigaObs = remoto.obrigaObs ?: 0,
                        bloquearTablet = remoto.bloquearTablet ?: 0,
                        codigoTipo = remoto.codigoTipo?.trim().orEmpty(),
                        bloqueado = remoto.bloqueado ?: 0,
                        imagem = remoto.imagem?.trim().orEmpty(),
                        estoque = remoto.estoque ?: 0.0,
                        naoListado = if (codigoGrupo in gruposUsadosComoObservacao) {
                            // Products of an observation group are stored as listed (0) even when
                            // the ERP marks them not listed, so they stay loadable as observation
                            // choices.
                            0
                        } else {
                            remoto.naoListado ?: 0
                        },
                        codBarra = remoto.codBarra?.trim().orEmpty()
                    )
                }
                .distinctBy { it.codigo }

            // This check runs before any table is cleared, so a connection that returns no
            // products leaves the previous catalogue intact.
            if (produtos.isEmpty()) {
                throw IllegalStateException("A conexão funcionou, mas nenhum produto foi retornado pelo ERP.")
            }

            // Waiters without a code or with a blank name are skipped. Every kept waiter is stored
            // as active with no last login, and the password defaults to an empty string.
            val garcons = garconsRemotos.mapNotNull { remoto ->
                val codigo = remoto.codGarcom ?: return@mapNotNull null
                val nome = remoto.nome?.trim().orEmpty()
                if (nome.isBlank()) return@mapNotNull null

                GarcomEntity(
                    codGarcom = codigo,
                    nome = nome,
                    senha = remoto.senha?.trim() ?: "",
                    apagaItemTablet = remoto.apagaItemTablet ?: 0,
                    ativo = 1,
                    ultimoLogin = null
                )
            }
            if (garcons.isEmpty()) {
                throw IllegalStateException("A conexão funcionou, mas nenhum garçom ativo foi retornado pelo ERP.")
            }

            // Tables are replaced only after every download and check above has passed. Groups are
            // the only table allowed to end up empty; products and waiters were already required
            // to be non-empty.
            dao.limparTiposVenda()
            dao.inserirTiposVenda(tiposVenda)
            dao.limparProdutos()
            dao.inserirProdutos(produtos)
            dao.limparGrupos()
            if (grupos.isNotEmpty()) {
                dao.inserirGrupos(grupos)
            }
            dao.limparGarcons()
            dao.inserirGarcons(garcons)
        }
    }

    // Loads the sale-type settings into the app session: from the locally stored APK sale type,
    // else from the saved configuration values, else from the ERP.
    suspend fun garantirTipoVendaCarregado() = withContext(Dispatchers.IO) {
        // Saved configuration values are copied into the session on every call, even when the sale
        // type is already loaded.
        aplicarCredenciaisSalvasNaSessao()

        // Once any path below has set tipoVendaCarregado, later calls stop here, so the session
        // keeps the values of the first successful load.
        if (AppSession.tipoVendaCarregado) return@withContext

        // First source: the sale type stored in the local table. It is also written back to the
        // configuration rows so the second source matches it.
        val tipoVendaLocal = dao.obterTipoVendaApk()
        if (tipoVendaLocal != null) {
            aplicarTipoVendaNaSessao(tipoVendaLocal)
            salvarConfiguracoesTipoVenda(tipoVendaLocal)
            return@withContext
        }

        // Second source: the configuration rows. A missing or non-numeric row keeps the current
        // session value. The derived flags are recomputed, but usarCor and tabela are not restored
        // on this path.
        val codTipoVendaSalvo = dao.obterValorConfiguracao("TIPOVENDA_CODIGO")
        if (codTipoVendaSalvo != null) {
            AppSession.codTipoVenda = codTipoVendaSalvo.toIntOrNull() ?: 0
            AppSession.tipoMesa = dao.obterValorConfiguracao("TIPOVENDA_TIPO_MESA")?.toIntOrNull() ?: AppSession.tipoMesa
            AppSession.tipoComanda = dao.obterValorConfiguracao("TIPOVENDA_TIPO_COMANDA")?.toIntOrNull() ?: AppSession.tipoComanda
            AppSession.usarNome = dao.obterValorConfiguracao("TIPOVENDA_USAR_NOME")?.toIntOrNull() ?: AppSession.usarNome
            AppSession.calcula10 = dao.obterValorConfiguracao("TIPOVENDA_CALCULA10") ?: AppSession.calcula10
            AppSession.couvert = dao.obterValorConfiguracao("TIPOVENDA_COUVERT") ?: AppSession.couvert
            AppSession.naoMostraTotal = dao.obterValorConfiguracao("TIPOVENDA_NAO_MOSTRA_TOTAL")?.toIntOrNull() ?: AppSession.naoMostraTotal
            AppSession.campoValor = dao.obterValorConfiguracao("TIPOVENDA_CAMPO_VALOR") ?: AppSession.campoValor
            // Example: tipoMesa 1, tipoComanda 0, usarNome 1 gives semMesa false, usaComandaMesa
            // true and usaNomesMesa true, the same result aplicarTipoVendaNaSessao gives.
            AppSession.semMesa = AppSession.tipoMesa == 0
            AppSession.usaComandaMesa = AppSession.tipoComanda == 1 || AppSession.usarNome == 1
            AppSession.usaNomesMesa = AppSession.usarNome == 1
            AppSession.tipoVendaCarregado = true
            return@withContext
        }

        // Third source: the ERP itself. Without stored credentials it returns quietly, leaving
        // tipoVendaCarregado false so that callers raise their own error.
        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val user = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) return@withContext

        val tipos = carregarTiposVendaDoErp(host, user, pass)
        // When no type has apk == 1, the fetched list is discarded and the session stays unloaded.
        val tipoVendaApk = tipos.firstOrNull { it.apk == 1 } ?: return@withContext

        // Types are cached locally only when a usable one exists, so the first source finds it
        // next time.
        dao.limparTiposVenda()
        dao.inserirTiposVenda(tipos)
        aplicarTipoVendaNaSessao(tipoVendaApk)
        salvarConfiguracoesTipoVenda(tipoVendaApk)
    }

    // Consulta o ERP em tempo real, com as credenciais configuradas, e devolve as mesas abertas
    // sem repetição, ordenadas pelo número.
    suspend fun consultarMesasAbertasTempoReal(): List<MesaAbertaUiData> = withContext(Dispatchers.IO) {
        // Run first so that the session code is preferred below and the session flags are filled.
        garantirTipoVendaCarregado()

        val erpHost = dao.obterValorConfiguracao("HOST").orEmpty()
        val erpUser = dao.obterValorConfiguracao("USR").orEmpty()
        val erpPassword = dao.obterValorConfiguracao("PASS").orEmpty()
        val codTipoVendaConfig = dao.obterValorConfiguracao("TIPOVENDA_CODIGO")
        // O tipo de venda da sessão tem prioridade sobre o valor salvo na configuração
        val codTipoVenda = if (AppSession.tipoVendaCarregado) {
            AppSession.codTipoVenda
        } else {
            codTipoVendaConfig?.toIntOrNull() ?: 0
        }

        // An error() here throws IllegalStateException, which callers receive as the failure of
        // this suspend call.
        if (erpHost.isBlank() || erpUser.isBlank() || erpPassword.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }
        // Without a loaded session type, a saved code is still enough to query. Only when both are
        // missing does the call stop here.
        if (!AppSession.tipoVendaCarregado && codTipoVendaConfig == null) {
            error("Tipo de venda não carregado. Volte, toque em Entrar novamente e confirme se existe TIPOVENDA com APK = 1 no ERP.")
        }

        // Rows without a positive table number are dropped. For a repeated number, the first row
        // (and its names) is kept before sorting ascending.
        api.consultarMesasAbertas(erpHost, erpUser, erpPassword, codTipoVenda)
            .mapNotNull { it.toMesaAbertaUiDataOrNull() }
            .distinctBy { it.numero }
            .sortedBy { it.numero }
    }

    /**
     * Lists the open sales the ERP reports for one table, in the ERP's order. Rows with a blank
     * code are dropped, and a repeated sale code keeps its first row.
     */
    suspend fun consultarVendasAbertasDaMesaTempoReal(numeroMesa: Int): List<VendaMesaUiData> = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        val erpHost = dao.obterValorConfiguracao("HOST").orEmpty()
        val erpUser = dao.obterValorConfiguracao("USR").orEmpty()
        val erpPassword = dao.obterValorConfiguracao("PASS").orEmpty()

        if (erpHost.isBlank() || erpUser.isBlank() || erpPassword.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        api.consultarVendaAbertaMesa(erpHost, erpUser, erpPassword, numeroMesa)
            .mapNotNull { it.toVendaMesaUiDataOrNull() }
            .distinctBy { it.codVenda }
    }

    /**
     * Chooses the sale for a table: the requested code when the ERP still has it open, else the
     * first open sale, else a new local sale. It records the choice in AppSession and the local
     * sale table, and for an ERP sale it refreshes the local item rows.
     */
    suspend fun carregarVendaDaMesaTempoReal(numeroMesa: Int, nomeGarcom: String, codVendaSelecionada: String?): VendaMesaUiData = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        val vendasAbertas = api.consultarVendaAbertaMesa(host, usr, pass, numeroMesa)
            .mapNotNull { it.toVendaMesaUiDataOrNull() }
            .distinctBy { it.codVenda }

        // A requested code the ERP no longer lists falls back to the first open sale rather than
        // failing.
        val vendaRemota = codVendaSelecionada
            ?.let { codVendaEscolhida -> vendasAbertas.firstOrNull { it.codVenda == codVendaEscolhida } }
            ?: vendasAbertas.firstOrNull()

        // No open sale in the ERP: start a local one for the table.
        val venda = vendaRemota ?: VendaMesaUiData(
            codVenda = "LOCAL-${UUID.randomUUID()}",
            valor = 0.0,
            codigoCliente = 0,
            bloqueiaTablet = 0,
            comanda = AppSession.comanda.toIntOrNull()?.takeIf { it > 0 }?.toString().orEmpty(),
            nomeCliente = "",
            existeNoErp = false
        )

        // The session is updated before the database writes, so a DAO failure below leaves the
        // session pointing at this sale.
        AppSession.codVenda = venda.codVenda
        AppSession.valorVenda = venda.valor
        AppSession.codigoCliente = venda.codigoCliente
        AppSession.bloqueiaTabletVenda = venda.bloqueiaTablet
        AppSession.comanda = venda.comanda

        // An ERP sale is stored with sincronizado 1 and a local one with 0. The mesa column keeps
        // the table number as text.
        dao.inserirVenda(
            VendaEntity(
                codVenda = venda.codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                mesa = numeroMesa.toString(),
                nomeGarcom = nomeGarcom,
                nomeCliente = venda.nomeCliente,
                comanda = venda.comanda,
                total = venda.valor,
                sincronizado = if (venda.existeNoErp) 1 else 0
            )
        )

        // A local sale has no ERP items yet, so nothing is fetched for it.
        if (!venda.existeNoErp) {
            return@withContext venda
        }

        // ERP rows without a product code are dropped by the mapper, and each kept row gets an
        // "ERP-" id.
        val itensRemotos = api.consultarItensVenda(host, usr, pass, venda.codVenda)
        val itensEntity = itensRemotos.mapNotNull { it.toItemVendaEntityOrNull(venda.codVenda) }

        // The local item list for this sale code is cleared first, then refilled from the ERP
        // rows, so it mirrors the ERP after each load.
        dao.limparTodosItensDaVenda(venda.codVenda)
        if (itensEntity.isNotEmpty()) {
            dao.inserirItensVenda(itensEntity)
        }

        venda
    }

    /**
     * Always starts a fresh local sale for the table, even when the ERP has open ones, and makes
     * it the current sale in AppSession.
     */
    suspend fun criarNovaVendaLocalDaMesa(numeroMesa: Int, nomeGarcom: String, nomeCliente: String, comandaInformada: String = ""): VendaMesaUiData = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        // Only digits of the typed comanda count; blank falls back to the session comanda, and
        // zero or non-numeric ends as "". Examples: "Cmd 012" gives "12", "" with session "5"
        // gives "5", "0" gives "".
        val comanda = comandaInformada
            .filter { it.isDigit() }
            .ifBlank { AppSession.comanda }
            .toIntOrNull()
            ?.takeIf { it > 0 }
            ?.toString()
            .orEmpty()

        val venda = VendaMesaUiData(
            codVenda = "LOCAL-${UUID.randomUUID()}",
            valor = 0.0,
            codigoCliente = 0,
            bloqueiaTablet = 0,
            comanda = comanda,
            nomeCliente = nomeCliente.trim(),
            existeNoErp = false
        )

        AppSession.codVenda = venda.codVenda
        AppSession.valorVenda = venda.valor
        AppSession.codigoCliente = venda.codigoCliente
        AppSession.bloqueiaTabletVenda = venda.bloqueiaTablet
        AppSession.comanda = venda.comanda

        dao.inserirVenda(
            VendaEntity(
                codVenda = venda.codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                mesa = numeroMesa.toString(),
                nomeGarcom = nomeGarcom,
                nomeCliente = venda.nomeCliente,
                comanda = venda.comanda,
                total = venda.valor,
                sincronizado = 0
            )
        )

        venda
    }

    /**
     * Adds one unit of a product to a sale locally. The sale total is the caller's running total
     * plus the product price, for example 40.0 + 12.5 = 52.5. The DAO writes the item, the
     * optional sale row and the new total together.
     */
    suspend fun adicionarProdutoNaComanda(
        codVenda: String,
        mesa: String,
        nomeGarcom: String,
        produto: ProdutoUi,
        totalAtual: Double,
        primeiraInclusao: Boolean
    ): Unit = withContext(Dispatchers.IO) {
        // When this returns an item, its quantity is raised instead of adding a new line.
        val itemExistente = dao.obterUltimoItemNovoDaVendaPorProduto(codVenda, produto.id)
        val total = totalAtual + produto.preco
        val vendaExistente = dao.obterVendaPorCodigo(codVenda)
        // A sale row is built only on the first inclusion. It keeps any saved customer name, and a
        // blank or missing saved comanda falls back to the session comanda. Otherwise null is
        // passed and only the item and total are written.
        val venda = if (primeiraInclusao) {
            VendaEntity(
                codVenda = codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                mesa = mesa,
                nomeGarcom = nomeGarcom,
                nomeCliente = vendaExistente?.nomeCliente.orEmpty(),
                comanda = vendaExistente?.comanda?.ifBlank { AppSession.comanda } ?: AppSession.comanda,
                total = total,
                sincronizado = 0
            )
        } else {
            null
        }

        if (itemExistente != null) {
            // The line is repriced at the current product price. Example: quantity 2 at 10.0
            // becomes quantity 3 with valorTotal 30.0, even if the earlier units were priced
            // differently.
            val novaQuantidade = itemExistente.quantidade + 1.0
            val itemAtualizado = itemExistente.copy(
                quantidade = novaQuantidade,
                valorUnitario = produto.preco,
                valorTotal = novaQuantidade * produto.preco,
                sincronizado = 0
            )
            dao.adicionarOuAtualizarItemLocal(
                venda = venda,
                itemNovo = null,
                itemExistenteAtualizado = itemAtualizado,
                totalVenda = total
            )
        } else {
            // A new line gets a random UUID id, the next item number from the DAO as its iten, and
            // cadastrado 0. That flag is what confirmarSaidaMesaFirebird later selects as pending.
            dao.adicionarOuAtualizarItemLocal(
                venda = venda,
                itemNovo = ItemVendaEntity(
                    id = UUID.randomUUID().toString(),
                    codVenda = codVenda,
                    codProduto = produto.id,
                    nomeProduto = produto.nome,
                    quantidade = 1.0,
                    valorUnitario = produto.preco,
                    valorTotal = produto.preco,
                    iten = dao.proximoNumeroItemDaVenda(codVenda).toString(),
                    cadastrado = 0,
                    sincronizado = 0
                ),
                itemExistenteAtualizado = null,
                totalVenda = total
            )
        }
    }

    /**
     * Removes one unit of a product from a sale locally. A plain item loses one unit or its whole
     * line. A composite item, one that shares its iten with other lines, is removed as a whole.
     */
    suspend fun removerProdutoDaComanda(
        codVenda: String,
        produto: ProdutoUi,
        totalAtual: Double
    ): Unit = withContext(Dispatchers.IO) {
        // When no matching item exists, nothing changes.
        val itemExistente = dao.obterUltimoItemNovoDaVendaPorProduto(codVenda, produto.id) ?: return@withContext
        // ifEmpty keeps the found item as a group of one, so a lookup by iten that finds no rows
        // still takes the single-item path.
        val itensRelacionados = dao.obterItensNovosPorIten(codVenda, itemExistente.iten)
            .ifEmpty { listOf(itemExistente) }
        // Items of a composite product share the same iten; the whole group is removed together
        val removerRelacaoCompleta = itensRelacionados.size > 1

        if (!removerRelacaoCompleta) {
            // The total is clamped at zero. Example: totalAtual 15.0 minus unit price 20.0 stores
            // 0.0.
            val total = (totalAtual - itemExistente.valorUnitario).coerceAtLeast(0.0)
            // Example: quantity 3 at 8.0 becomes quantity 2 with valorTotal 16.0; a line at
            // quantity 1 is deleted instead.
            if (itemExistente.quantidade > 1.0) {
                val novaQuantidade = itemExistente.quantidade - 1.0
                dao.atualizarQuantidadeItemLocal(
                    itemId = itemExistente.id,
                    codVenda = codVenda,
                    quantidade = novaQuantidade,
                    valorTotal = novaQuantidade * itemExistente.valorUnitario,
                    totalVenda = total
                )
            } else {
                dao.removerItemLocalComFilaPendente(
                    itemId = itemExistente.id,
                    codVenda = codVenda,
                    totalVenda = total
                )
            }
        } else {
            // The full value of every line in the group is subtracted. Example: a 30.0 base plus
            // two 5.0 extras removes 40.0 from the total.
            val valorRemovido = itensRelacionados.sumOf { it.valorTotal }
            val total = (totalAtual - valorRemovido).coerceAtLeast(0.0)
            dao.removerItensNovosPorItenLocal(
                codVenda = codVenda,
                iten = itemExistente.iten,
                itemIds = itensRelacionados.map { it.id },
                totalVenda = total
            )
        }
    }

    /**
     * Runs the update on the IO dispatcher. The helper takes its arguments in a different order
     * (observacao, itemCadastrado, itemId) from this method's parameters.
     */
    suspend fun atualizarObservacaoItemVenda(
        itemId: String,
        itemCadastrado: Boolean,
        observacao: String
    ): Unit = withContext(Dispatchers.IO) {
        atualizarObservacaoItemVendaBloco(observacao, itemCadastrado, itemId)
    }

    /**
     * Sends the unsent items of a sale to the Firebird ERP and confirms it. Returns the Firebird
     * sale code, or 0 when a local sale has no pending items. A numeric code is treated as an
     * existing ERP sale; any other code, such as "LOCAL-…", creates one.
     */
    suspend fun confirmarSaidaMesaFirebird(codVenda: String): Int = withContext(Dispatchers.IO) {
        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        // "LOCAL-…" codes do not parse, so null here selects the creation path below.
        val codVendaFirebirdExistente = codVenda.toIntOrNull()

        val vendaLocal = dao.obterVendaPorCodigo(codVenda)
            ?: throw IllegalStateException("Venda local não encontrada para enviar ao ERP: $codVenda")

        val itensLocal = dao.obterItensDaVendaLista(codVenda)
        // Only lines with cadastrado 0 are sent; lines read from the ERP default to 1 and are
        // skipped.
        val itensPendentes = itensLocal.filter { it.cadastrado == 0 }

        // No numeric ERP code yet: the table sale is created in Firebird before its items are sent
        if (codVendaFirebirdExistente == null) {
            // Nothing to send: no ERP sale is created for an empty local sale.
            if (itensPendentes.isEmpty()) return@withContext 0

            // The sale code is requested first and reused for the header, every item, the total
            // and the confirmation.
            val codVendaFb = api.proximoCodigoVenda(host, usr, pass)
            // Fallbacks when values are missing: waiter code 1, COD_LOCAL 88, comanda 0 and table
            // 0. The session waiter name wins over the one stored with the sale.
            val codGarcomApi = AppSession.codGarcom ?: 1
            val nomeGarcomApi = AppSession.nomeGarcom.ifBlank { vendaLocal.nomeGarcom }
            val codLocalApi = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88
            // The cash-register code returned here is attached to the sale header and to each
            // item.
            val codCaixaApi = api.garantirCaixaAberto(host, usr, pass, codLocalApi)
            val comandaApi = vendaLocal.comanda.ifBlank { AppSession.comanda }.toIntOrNull() ?: 0
            val mesaApi = vendaLocal.mesa.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
            val tipoVenda = AppSession.codTipoVenda

            api.criarVendaMesa(
                host = host,
                user = usr,
                pass = pass,
                codVenda = codVendaFb,
                mesa = mesaApi,
                codGarcom = codGarcomApi,
                nomeGarcom = nomeGarcomApi,
                codTipoVenda = tipoVenda,
                codLocal = codLocalApi,
                codCaixa = codCaixaApi,
                cliNome = vendaLocal.nomeCliente,
                comanda = comandaApi
            )

            // Each item costs two calls: one for a new item code and one for the insert. The item
            // sequence is the local iten when numeric, else its position plus one.
            itensPendentes.forEachIndexed { index, item ->
                val produtoLocal = dao.obterProdutoPorCodigo(item.codProduto)
                // A non-numeric product code throws here, and items inserted earlier in the loop
                // stay in Firebird.
                val codProdutoApi = item.codProduto.toIntOrNull()
                    ?: throw IllegalStateException("Código do produto inválido para o Firebird: ${item.codProduto}")
                val codItemFb = api.proximoCodigoItemVenda(host, usr, pass)
                val itenApi = item.iten.toIntOrNull() ?: (index + 1)

                api.inserirItemVendaFirebird(
                    host = host,
                    user = usr,
                    pass = pass,
                    codItemVenda = codItemFb,
                    codVenda = codVendaFb,
                    codProduto = codProdutoApi,
                    quantidade = item.quantidade,
                    itemSequencia = itenApi,
                    codGarcom = codGarcomApi,
                    nomeGarcom = nomeGarcomApi,
                    valorCusto = produtoLocal?.valorCusto ?: 0.0,
                    valorVenda = item.valorUnitario,
                    observacao = item.observacao,
                    codTipoVenda = AppSession.codTipoVenda,
                    codCaixa = codCaixaApi,
                    cor = AppSession.usarCor,
                    itemObs = item.itemObs
                )
            }

            // The ERP total is set from the locally stored sale total, not recomputed from the
            // items just sent.
            api.atualizarTotalVendaFirebird(host, usr, pass, codVendaFb, vendaLocal.total)
            api.confirmarVendaMesaFirebird(host, usr, pass, codVendaFb)
            return@withContext codVendaFb
        }

        // Sale already in Firebird: only the items not yet registered are added after the existing ones
        val codGarcomApi = AppSession.codGarcom ?: 1
        val nomeGarcomApi = AppSession.nomeGarcom.ifBlank { vendaLocal.nomeGarcom }
        val codLocalApi = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88
        val codCaixaApi = api.garantirCaixaAberto(host, usr, pass, codLocalApi)

        // Used to number pending lines that have no numeric iten after those already in the ERP.
        // Example: 3 registered and 2 such pending lines give sequences 4 and 5.
        val quantidadeJaCadastrada = itensLocal.count { it.cadastrado == 1 }

        itensPendentes.forEachIndexed { index, item ->
            val produtoLocal = dao.obterProdutoPorCodigo(item.codProduto)
            val codProdutoApi = item.codProduto.toIntOrNull()
                ?: throw IllegalStateException("Código do produto inválido para o Firebird: ${item.codProduto}")
            val codItemFb = api.proximoCodigoItemVenda(host, usr, pass)
            val itenApi = item.iten.toIntOrNull() ?: (quantidadeJaCadastrada + index + 1)

            api.inserirItemVendaFirebird(
                host = host,
                user = usr,
                pass = pass,
                codItemVenda = codItemFb,
                codVenda = codVendaFirebirdExistente,
                codProduto = codProdutoApi,
                quantidade = item.quantidade,
                itemSequencia = itenApi,
                codGarcom = codGarcomApi,
                nomeGarcom = nomeGarcomApi,
                valorCusto = produtoLocal?.valorCusto ?: 0.0,
                valorVenda = item.valorUnitario,
                observacao = item.observacao,
                codTipoVenda = AppSession.codTipoVenda,
                codCaixa = codCaixaApi,
                cor = AppSession.usarCor,
                itemObs = item.itemObs
            )
        }

        api.atualizarTotalVendaFirebird(
            host = host,
            user = usr,
            pass = pass,
            codVenda = codVendaFirebirdExistente,
            total = vendaLocal.total
        )
        api.confirmarVendaMesaFirebird(host, usr, pass, codVendaFirebirdExistente)
        return@withContext codVendaFirebirdExistente
    }

    /**
     * This and the following wrappers only move the matching *Bloco call onto the IO dispatcher
     * and return its result unchanged.
     */
    suspend fun calcularTaxasServicoVendaFirebird(codVendaFirebird: Int): Double {
        return withContext(Dispatchers.IO) {
            calcularTaxasServicoVendaFirebirdBloco(codVendaFirebird)
        }
    }

    suspend fun alterarNumeroMesaFirebird(codVendaFirebird: Int, novoNumeroMesa: Int) {
        withContext(Dispatchers.IO) {
            alterarNumeroMesaFirebirdBloco(codVendaFirebird, novoNumeroMesa)
        }
    }

    suspend fun solicitarImpressaoVendaPcFirebird(codVendaFirebird: Int) {
        withContext(Dispatchers.IO) {
            solicitarImpressaoVendaPcFirebirdBloco(codVendaFirebird)
        }
    }

    /**
     * By default a payment is one installment with an empty atk value.
     */
    suspend fun registrarPagamentoVendaFirebird(
        codVendaFirebird: Int,
        valor: Double,
        forma: String,
        parcelas: Int = 1,
        atk: String = ""
    ): Double {
        return withContext(Dispatchers.IO) {
            registrarPagamentoVendaFirebirdBloco(codVendaFirebird, valor, forma, parcelas, atk)
        }
    }

    suspend fun atualizarCpfVendaFirebird(codVendaFirebird: Int, cpf: String) {
        withContext(Dispatchers.IO) {
            atualizarCpfVendaFirebirdBloco(codVendaFirebird, cpf)
        }
    }

    suspend fun enviarNfceVendaApi(codVendaFirebird: Int, cpf: String): NfceApiResultado {
        return withContext(Dispatchers.IO) {
            enviarNfceVendaApiBloco(codVendaFirebird, cpf)
        }
    }

    suspend fun consultarPedidoNfceAutorizadaFirebird(
        codVendaFirebird: Int,
        satXmlPreferencial: String = "",
        cpfConsumidor: String? = null
    ): PedidoImpressao {
        return withContext(Dispatchers.IO) {
            consultarPedidoNfceAutorizadaFirebirdBloco(
                codVendaFirebird = codVendaFirebird,
                satXmlPreferencial = satXmlPreferencial,
                cpfConsumidor = cpfConsumidor
            )
        }
    }

    // Tries several ways of reading SATXML; returns the first sale with a usable XML,
    // otherwise the first sale row found (or null).
    internal suspend fun consultarVendaNfceFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int
    ): JsonObject? {
        // Each query reads SATXML with a different cast or character set, then as the raw column.
        // Each aliases it differently, so the loop can accept whichever form this server returns.
        val queries = listOf(
            """
            select
                cast(cast(SATXML as blob sub_type text character set utf8) as varchar(32765) character set utf8) as SATXML_TEXTO,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(cast(SATXML as blob sub_type text character set win1252) as varchar(32765) character set win1252) as SATXML_WIN1252,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(cast(SATXML as blob sub_type text) as varchar(32765)) as SATXML_NONE,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(SATXML as varchar(32765)) as SATXML_TEXTO,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                substring(cast(SATXML as blob sub_type text character set utf8) from 1 for 32765) as SATXML_SUBSTRING,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                SATXML,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent()
        )

        var primeiraVendaEncontrada: JsonObject? = null
        for (query in queries) {
            // A failing query or an empty result is skipped rather than thrown, so a bad cast only
            // moves on to the next form.
            val venda = runCatching {
                api.executarSql(host, user, pass, query).asJsonArray.firstOrNull()?.asJsonObject
            }.getOrNull() ?: continue

            // The first row found is kept so CPF, SATCHAVE and the other columns can still be
            // returned when no variant yields XML.
            if (primeiraVendaEncontrada == null) primeiraVendaEncontrada = venda

            // The aliases are checked in order and the first present field wins. Each query
            // produces exactly one of them.
            val xml = venda.stringRepo(
                "SATXML_TEXTO",
                "SATXML_UTF8",
                "SATXML_WIN1252",
                "SATXML_NONE",
                "SATXML_SUBSTRING",
                "SATXML"
            )
            // A variant counts only if the parser's normalization leaves non-blank XML.
            val xmlNormalizado = NfceXmlParser.normalizarXmlFirebirdPublico(xml)
            if (xmlNormalizado.isNotBlank()) {
                return venda
            }
        }

        return primeiraVendaEncontrada
    }

    /**
     * Checks an NFC-e API reply. It reads the text after "Resposta:", or the whole reply when that
     * marker is absent. A non-JSON reply or one without a boolean "sucesso" is accepted. Only
     * "sucesso": false throws. Example: {"sucesso":false,"mensagem":"Rejeitada"} throws
     * "Rejeitada"; an empty message gets the generic text.
     */
    internal fun validarRetornoNfceApi(retorno: String) {
        val respostaBruta = retorno.substringAfter("Resposta:", retorno).trim()
        val json = runCatching { JsonParser.parseString(respostaBruta).asJsonObject }.getOrNull() ?: return
        val sucesso = runCatching { json.get("sucesso")?.asBoolean }.getOrNull()
        if (sucesso == false) {
            val mensagem = runCatching { json.get("mensagem")?.asString.orEmpty() }.getOrDefault("")
            error(
                mensagem.ifBlank {
                    "A API retornou falha no envio da NFC-e."
                }
            )
        }
    }

    suspend fun consultarItensPedidoImpressaoFirebird(
        codVendaFirebird: Int
    ): List<ItemPedidoImpressao> {
        return withContext(Dispatchers.IO) {
            consultarItensPedidoImpressaoFirebirdBloco(codVendaFirebird)
        }
    }

    // The query that loads the printable items of a sale by type, the SQL builder behind it,
    // and the delivery-ticket entry point.
    suspend fun consultarItensPedidoPorTipoFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int,
        tipoPizza: Int
    ): List<ItemPedidoImpressao> {
        // Runs the SQL for one print list and maps each JSON object row to a print item.
        // Non-object rows and rows with a blank description are dropped.
        val sql = sqlListaImpressaoPedido(codVendaFirebird, tipoPizza)
        val itensJson = api.executarSql(host, user, pass, sql)
        val arr = itensJson.asJsonArray

        return arr.mapNotNull { itemEl ->
            if (!itemEl.isJsonObject) return@mapNotNull null
            val item = itemEl.asJsonObject

            // Quantity and total fall back to alternate column names. For lists 1, 2 and 6 TOTAL
            // exists and wins over TOTALITEM.
            val qtd = item.doubleRepo("QTD", "QUANT")
            val totalItem = item.doubleRepo("TOTAL", "TOTALITEM")
            // Unit price is derived. Example: TOTAL 25.0 with QTD 2 gives 12.5; QTD 0 gives 0.0
            // instead of dividing.
            val valorUnit = if (qtd > 0) totalItem / qtd else 0.0

            // Product codes longer than seven characters are cut to their first seven.
            ItemPedidoImpressao(
                codigo = item.stringRepo("COD_PROD").take(7),
                descricao = item.stringRepo("DESCRICAO"),
                quantidade = qtd,
                unidade = item.stringRepo("CODUNIDMEDIDA").ifBlank { "UN" },
                valorUnitario = valorUnit,
                valorTotal = totalItem,
                cadastrado = true,
                iten = item.stringRepo("ITEN"),
                itemObs = item.intRepo("ITEMOBS"),
                grupo = "",
                tipoListaImpressao = tipoPizza
            )
        }.filter { it.descricao.isNotBlank() }
    }

    /**
     * Builds one of four print lists for a sale, all limited to rows with SITUACAO 0. List 0
     * groups ordinary items per product. List 1 covers items whose iten is shared with an
     * observation-group product. List 2 covers products with IMPSEPARADO = 1. List 6 covers
     * products with Diversos 2, 3 or 5. Any other type throws.
     */
    private fun sqlListaImpressaoPedido(codVendaFirebird: Int, tipoPizza: Int): String {
        val filtroDiversosNormal = """
            and ((P.Diversos <> 2) and (P.Diversos <> 3) and (P.Diversos <> 5))
        """.trimIndent()

        // Subquery of iten numbers that include a product with CODGRUPOOBS. Lists 0 and 1 use it
        // with "not in" and "in", so each item lands in exactly one of the two.
        val filtroItenComposto = """
            Select I2.ITEN
            from ITENS_VENDAS I2
            Join PRODUTOS P2 on P2.CODIGO_PRODUTO = I2.COD_PROD
            Where I2.COD_VENDA = $codVendaFirebird
              AND coalesce(I2.SITUACAO, 0) = 0
              and (P2.IMPSEPARADO = 0 or P2.IMPSEPARADO is null)
              and ((P2.Diversos <> 2) and (P2.Diversos <> 3) and (P2.Diversos <> 5))
              and P2.CODGRUPOOBS is not null
        """.trimIndent()

        return when (tipoPizza) {
            // Summed per product with ITEN fixed at 0 and ITEMOBS 0, so repeated units print as
            // one line. Its TOTAL is the summed TOTAL_VENDA.
            0 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    cast(0 as integer) as ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    Sum(I.TOTAL_VENDA) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.TOTAL_VENDA) as numeric(10,2)) as TOTAL,
                    cast(0 as integer) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  $filtroDiversosNormal
                  and I.ITEN not in ($filtroItenComposto)
                Group by I.COD_VENDA, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS
                order by I.COD_PROD, P.CODGRUPOOBS desc
            """.trimIndent()

            // Grouped per iten and product. TOTAL adds QUANT × VALOR_VENDA plus VALOROBS.
            // TOTALITEM sums the whole iten, counting SITUACAO 2 rows that the main filter
            // excludes.
            1 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum((I.QUANT * I.VALOR_VENDA) + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  $filtroDiversosNormal
                  and I.ITEN in ($filtroItenComposto)
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            // Unlike list 1, there is no Diversos filter and no iten subquery; only IMPSEPARADO =
            // 1 selects the rows.
            2 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.QUANT * I.VALOR_VENDA + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and P.IMPSEPARADO = 1
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            // Selects the Diversos values 2, 3 and 5 that lists 0 and 1 exclude, limited to
            // products not printed separately.
            6 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.QUANT * I.VALOR_VENDA + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  and ((P.Diversos = 2) or (P.Diversos = 3) or (P.Diversos = 5))
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            else -> throw IllegalArgumentException("TipoPizza inválido para pedido: $tipoPizza")
        }
    }

    suspend fun gerarTicketsEntregaVendaSQLiteESincronizar(
        codVendaFirebird: Int
    ): TicketEntregaData? = withContext(Dispatchers.IO) {
        // Builds the helper with this repository and the sale code, and invokes it on the IO
        // dispatcher; its result is returned as is.
        GerarTicketsEntregaVendaSQLiteESincronizar(this@PosRepository, codVendaFirebird)()
    }

    // Ticket queries: loads the items of a Firebird sale for a pizza type and
    // builds the main ticket lines from those items, grouping composite items with
    // their sub-items.
    internal suspend fun consultarItensTicketFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int,
        tipoPizza: Int
    ): List<ItemTicketFirebird> {
        // Type 7 keeps items whose iten includes an observation-group product; type 8 keeps the
        // rest. Any other type throws before a query is sent.
        val filtroIten = when (tipoPizza) {
            7 -> "in"
            8 -> "not in"
            else -> throw IllegalArgumentException("TipoPizza inválido para ticket: $tipoPizza")
        }

        // Only type 7 joins the group table. Being an inner join, it also drops rows whose product
        // group is missing there.
        val joinGrupo = if (tipoPizza == 7) {
            "Join grupos_produtos G on G.cod_grupo_prod = P.grupo"
        } else {
            ""
        }

        // The description falls back to the item's own observation text when the product has none.
        // Rows are ordered by iten, so composite lines arrive next to each other.
        val sql = """
            select
                I.COD_ITENS_VENDAS,
                I.COD_VENDA,
                I.COD_PROD,
                coalesce(I.QUANT, 0) as QUANT,
                coalesce(P.DESCRICAO, I.DESC_OBS_ITEM, '') as DESCRICAO,
                P.CODUNIDMEDIDA,
                I.ITEN,
                P.CODGRUPOOBS,
                coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS,
                coalesce(I.ITEMOBS, 0) as ITEMOBS
            from ITENS_VENDAS I
            Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
            $joinGrupo
            Where I.COD_VENDA = $codVendaFirebird
              AND coalesce(I.SITUACAO, 0) = 0
              and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
              and ((P.Diversos <> 2) and (P.Diversos <> 3) and (P.Diversos <> 5))
              and I.ITEN $filtroIten (
                    Select I2.ITEN
                    from ITENS_VENDAS I2
                    Join PRODUTOS P2 on P2.CODIGO_PRODUTO = I2.COD_PROD
                    Where I2.COD_VENDA = $codVendaFirebird
                      AND coalesce(I2.SITUACAO, 0) = 0
                      and (P2.IMPSEPARADO = 0 or P2.IMPSEPARADO is null)
                      and ((P2.Diversos <> 2) and (P2.Diversos <> 3) and (P2.Diversos <> 5))
                      and P2.CODGRUPOOBS is not null
                )
            order by I.ITEN, P.CODGRUPOOBS desc
        """.trimIndent()

        val itensJson = api.executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql
        )

        // Rows without a positive item code or with a blank description are dropped after mapping.
        return itensJson.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject

            ItemTicketFirebird(
                codItemVenda = obj.intRepo("COD_ITENS_VENDAS"),
                iten = obj.stringRepo("ITEN"),
                descricao = obj.stringRepo("DESCRICAO"),
                quantidade = obj.doubleRepo("QUANT"),
                itemObs = obj.intRepo("ITEMOBS"),
                codGrupoObs = obj.stringRepo("CODGRUPOOBS"),
                obrigaObs = obj.intRepo("OBRIGAOBS"),
                tipoPizza = tipoPizza
            )
        }.filter { it.codItemVenda > 0 && it.descricao.isNotBlank() }
    }

    /**
     * Turns type 7 rows into one ticket line per main item, with the other rows of the same iten
     * as observation lines; type 8 rows pass through without observations. Example: iten "3" with
     * a base item (itemObs 0, quantity 1) and two halves (itemObs 1, quantity 0.5) gives one line
     * with observations "1/2 A" and "1/2 B".
     */
    internal fun montarItensPrincipaisTicket(
        itensTipo7: List<ItemTicketFirebird>,
        itensTipo8: List<ItemTicketFirebird>
    ): List<ItemPrincipalTicket> {
        val compostos = itensTipo7
            .groupBy { it.iten }
            .flatMap { grupo ->
                // Main items: non-observation items, else items with an observation group
                // or mandatory observation, else the first item of the group.
                val principais = grupo.value
                    .filter { it.itemObs == 0 }
                    .ifEmpty { grupo.value.filter { !(it.codGrupoObs.isBlank() && it.obrigaObs != 1) } }
                    .ifEmpty { grupo.value.take(1) }

                // When a group has several main items, each gets every other row of the group,
                // including the other main items, as observations.
                principais.map { principal ->
                    val subItens = grupo.value
                        .filter { it.codItemVenda != principal.codItemVenda }
                        .map { "${formatarQuantidadeTicket(it.quantidade)} ${it.descricao}" }
                        .filter { it.isNotBlank() }

                    ItemPrincipalTicket(
                        codItemVenda = principal.codItemVenda,
                        iten = principal.iten,
                        descricao = principal.descricao,
                        quantidade = principal.quantidade,
                        observacoes = subItens
                    )
                }
            }

        // Plain items keep their quantity and description and get no observation lines.
        val normais = itensTipo8.map {
            ItemPrincipalTicket(
                codItemVenda = it.codItemVenda,
                iten = it.iten,
                descricao = it.descricao,
                quantidade = it.quantidade,
                observacoes = emptyList()
            )
        }

        // Composite lines come first, then plain lines, each in the order its query returned.
        return compostos + normais
    }

    /**
     * Sends each pending sync-queue entry to the ERP and records its outcome. Missing credentials
     * throw before any entry is touched.
     */
    suspend fun processarFilaSync() = withContext(Dispatchers.IO) {

        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        val fila = dao.obterFilaPendente()

        // A failing item is marked as ERRO and the rest of the queue is still processed.
        fila.forEach { item ->

            try {
                // The entry is marked ENVIANDO with its attempt count unchanged. Only the final
                // SINCRONIZADO or ERRO update adds one attempt.
                val now = System.currentTimeMillis()

                dao.atualizarStatusSync(
                    id = item.id,
                    status = "ENVIANDO",
                    tentativas = item.tentativas,
                    erro = null,
                    updatedAt = now
                )

                api.enviarSync(
                    item = item,
                    host = host,
                    user = usr,
                    pass = pass
                )

                dao.atualizarStatusSync(
                    id = item.id,
                    status = "SINCRONIZADO",
                    tentativas = item.tentativas + 1,
                    erro = null,
                    updatedAt = System.currentTimeMillis()
                )

            } catch (e: Exception) {
                val erro = e.message ?: e::class.java.simpleName

                dao.atualizarStatusSync(
                    id = item.id,
                    status = "ERRO",
                    tentativas = item.tentativas + 1,
                    erro = erro,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
    }

    /**
     * Missing and JSON-null fields give null. A primitive is read as text, an object or array as
     * its JSON text, and the result is trimmed.
     */
    private fun valorComoTexto(obj: JsonObject, nome: String): String? {
        if (!obj.has(nome) || obj[nome].isJsonNull) return null

        return runCatching {
            val valor = obj[nome]
            if (valor.isJsonPrimitive) valor.asString else valor.toString()
        }.getOrNull()?.trim()
    }

    /**
     * Each name is tried as given, then in lower case, before the next name. A present but empty
     * field returns "" at once and ends the search. When nothing matches, the result is "".
     */
    internal fun JsonObject.stringRepo(vararg nomes: String): String {
        for (n in nomes) {
            valorComoTexto(this, n)?.let { return it }
            valorComoTexto(this, n.lowercase())?.let { return it }
        }
        return ""
    }

    /**
     * Text is tried first across all names. Only if that fails is each field read as a JSON
     * number. Example: "12" gives 12; a numeric 12.0 fails toIntOrNull as "12.0" but gives 12
     * through asInt; nothing usable gives 0.
     */
    internal fun JsonObject.intRepo(vararg nomes: String): Int {
        val valorTexto = this.stringRepo(*nomes).toIntOrNull()
        if (valorTexto != null) return valorTexto

        // Falls back to reading each field directly as a JSON number.
        for (n in nomes) {
            val direto = when {
                this.has(n) && !this[n].isJsonNull -> runCatching { this[n].asInt }.getOrNull()
                this.has(n.lowercase()) && !this[n.lowercase()].isJsonNull -> runCatching { this[n.lowercase()].asInt }.getOrNull()
                else -> null
            }
            if (direto != null) return direto
        }

        return 0
    }

    /**
     * Reads each name as a JSON double first, then falls back to text. Example: a string
     * "1.234,56" fails asDouble and Double parsing, and becomes "1234.56", which is 1234.56.
     * Nothing usable gives 0.0.
     */
    private fun JsonObject.doubleRepo(vararg nomes: String): Double {

        for (nome in nomes) {

            val direto = when {
                has(nome) && !get(nome).isJsonNull ->
                    runCatching { get(nome).asDouble }.getOrNull()
                has(nome.lowercase()) && !get(nome.lowercase()).isJsonNull ->
                    runCatching { get(nome.lowercase()).asDouble }.getOrNull()
                else -> null
            }
            if (direto != null) return direto
        }

        val bruto = stringRepo(*nomes)
        // Aceita também o formato com milhar em '.' e decimal em ','
        val normalizado = bruto
            .replace(".", "")
            .replace(',', '.')

        return bruto.toDoubleOrNull() ?: normalizado.toDoubleOrNull() ?: 0.0
    }

    /**
     * Common fractions print as fractions, whole numbers without decimals, and others with three
     * decimals and a comma. The checks run in order, so 0.26 gives "1/4", 2.0 gives "2" and 1.5
     * gives "1,500".
     */
    private fun formatarQuantidadeTicket(valor: Double): String {
        return when {
            abs(valor - 0.5) < 0.001 -> "1/2"
            abs(valor - (1.0 / 3.0)) < 0.002 -> "1/3"
            abs(valor - 0.25) < 0.01 -> "1/4"
            valor == floor(valor) -> valor.toInt().toString()
            else -> String.format(Locale.US, "%.3f", valor).replace('.', ',')
        }
    }

    /**
     * Remote rows without a code are dropped, and a repeated code keeps the first row, so callers
     * choosing by apk see one row per code.
     */
    private suspend fun carregarTiposVendaDoErp(
        host: String,
        user: String,
        pass: String,
    ): List<TipoVendaEntity> {
        val tipos = api.consultarTiposVenda(
            host = host,
            user = user,
            pass = pass,
        )
        return tipos
            .mapNotNull { it.toEntityOrNull() }
            .distinctBy { it.codTipoVenda }
    }

    /**
     * Rows without a table number, or with zero or a negative number, are dropped.
     */
    private fun MesaAbertaRemoto.toMesaAbertaUiDataOrNull(): MesaAbertaUiData? {
        val numero = nmesa ?: return null
        if (numero <= 0) return null

        return MesaAbertaUiData(
            numero = numero,
            nomes = nomes?.trim().orEmpty()
        )
    }

    /**
     * Rows with a blank sale code are dropped. Every kept row is marked as existing in the ERP,
     * which makes carregarVendaDaMesaTempoReal fetch its items.
     */
    private fun VendaAbertaRemoto.toVendaMesaUiDataOrNull(): VendaMesaUiData? {
        val codigo = codVenda?.trim().orEmpty()
        if (codigo.isBlank()) return null

        return VendaMesaUiData(
            codVenda = codigo,
            valor = valor ?: 0.0,
            codigoCliente = codigoCliente ?: 0,
            bloqueiaTablet = bloqueiaTablet ?: 0,
            // The ERP stores 0 for a sale without a comanda.
            comanda = comanda?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.toString().orEmpty(),
            nomeCliente = cliNome?.trim().orEmpty(),
            existeNoErp = true
        )
    }

    /**
     * Maps an ERP item row to a local item; rows without a product code give null.
     */
    private fun ItemVendaRemoto.toItemVendaEntityOrNull(
        codVendaAtual: String
    ): ItemVendaEntity? {
        val codProduto = codProd?.trim().orEmpty()
        if (codProduto.isBlank()) return null

        // Without an item code the id is built from sale, iten and product. Example: sale "123",
        // iten "2", product "45" gives "123-2-45".
        val codItem = codItensVendas?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: listOf(
                codVendaAtual,
                iten?.trim().orEmpty(),
                codProduto
            ).joinToString("-")

        val qtd = qtd ?: 0.0
        // A missing total is quantity × unit price, and a missing unit price below is total ÷
        // quantity, or 0.0 at quantity 0. Example: total 30.0 at quantity 3 gives unit 10.0.
        val valorTotal = total ?: ((valorUnitario ?: 0.0) * qtd)

        // Digit strings too long for a Long also fail toLongOrNull, so createdAt then uses the
        // current time.
        return ItemVendaEntity(
            id = "ERP-$codItem",
            codVenda = codVendaAtual,
            codProduto = codProduto,
            nomeProduto = descricao?.trim().orEmpty().ifBlank { codProduto },
            quantidade = qtd,
            valorUnitario = valorUnitario ?: if (qtd > 0.0) {
                valorTotal / qtd
            } else {
                0.0
            },
            valorTotal = valorTotal,
            iten = iten?.trim().orEmpty(),
            itemObs = itemObs ?: 0,
            observacao = descObsItem?.trim().orEmpty(),
            // Rows read from the ERP are already registered there, so they are never sent again.
            cadastrado = cadastrado ?: 1,
            sincronizado = 1,
            // Dígitos do código do item; sem eles, o horário atual
            createdAt = codItem
                .filter { it.isDigit() }
                .toLongOrNull()
                ?: System.currentTimeMillis()
        )
    }

    /**
     * Rows without a code give null. Missing fields default to 0 or "", except tipoMesa, which
     * defaults to 1 (with table).
     */
    private fun TipoVendaRemoto.toEntityOrNull(): TipoVendaEntity? {
        val codigo = codTipoVenda ?: return null

        return TipoVendaEntity(
            codTipoVenda = codigo,
            tipoVenda = tipoVenda?.trim().orEmpty(),
            calcula10 = calcula10 ?: 0,
            calculaEntrega = calculaEntrega ?: 0,
            impressora = impressora ?: 0,
            codProd = codProd ?: 0,
            descProdutos = descProdutos?.trim().orEmpty(),
            impNome = impNome ?: 0,
            tipoMesa = tipoMesa ?: 1,
            tipoComanda = tipoComanda ?: 0,
            tipoEntrega = tipoEntrega ?: 0,
            comandaAuto = comandaAuto ?: 0,
            usarNome = usarNome ?: 0,
            cor = cor ?: 0,
            aleatoria = aleatoria ?: 0,
            vendasEntregue = vendasEntregue ?: 0,
            apk = apk ?: 0,
            valor2 = valor2 ?: 0,
            impCliente = impCliente ?: 0,
            naoMostraTotal = naoMostraTotal ?: 0,
            padraoWhatsapp = padraoWhatsapp ?: 0,
            zeraEntrega = zeraEntrega ?: 0,
            couvert = couvert ?: 0,
            createdAt = createdAt?.trim().orEmpty(),
            updatedAt = updatedAt?.trim().orEmpty(),
            enviadoAt = enviadoAt?.trim().orEmpty(),
            enviado = enviado ?: 0,
            situacaoEnvio = situacaoEnvio ?: 0,
            padraoPedido = padraoPedido ?: 0,
        )
    }

    /**
     * Copies one sale type into the session and marks it loaded. Each mode is reduced to 0 or 1,
     * so a tipoComanda of 2 is treated as 0 and any tipoMesa other than 0 as 1.
     */
    private fun aplicarTipoVendaNaSessao(tipoVenda: TipoVendaEntity) {
        AppSession.codTipoVenda = tipoVenda.codTipoVenda
        AppSession.tipoVendaCarregado = true

        // ===== Comanda/Mesa =====
        if (tipoVenda.tipoComanda == 1) {
            AppSession.usaComandaMesa = true
            AppSession.tipoComanda = 1
        } else {
            AppSession.usaComandaMesa = false
            AppSession.tipoComanda = 0
        }

        // ===== Nome/Mesa =====
        if (tipoVenda.usarNome == 1) {
            AppSession.usaNomesMesa = true
            AppSession.usaComandaMesa = true
            AppSession.usarNome = 1
        } else {
            AppSession.usaNomesMesa = false
            AppSession.usarNome = 0
        }

        // ===== Mesa/Sem mesa =====
        if (tipoVenda.tipoMesa == 0) {
            AppSession.semMesa = true
            AppSession.tipoMesa = 0
        } else {
            AppSession.semMesa = false
            AppSession.tipoMesa = 1
        }

        // ===== Cor/Total/10/Couvert =====
        AppSession.usarCor = tipoVenda.cor
        AppSession.naoMostraTotal = tipoVenda.naoMostraTotal
        // Stored as the text "1" or "0", matching what salvarConfiguracoesTipoVenda writes and
        // garantirTipoVendaCarregado reads back.
        AppSession.calcula10 = if (tipoVenda.calcula10 == 1) "1" else "0"
        AppSession.couvert = if (tipoVenda.couvert == 1) "1" else "0"

        // Tabela/Valor2
        AppSession.tabela = tipoVenda.valor2.toString()
        // The price table number selects the product price column. Example: 2 gives
        // VALOR_VENDA_CRED, and any unmapped value gives VALOR_VENDA.
        AppSession.campoValor = campoValorPorTabela(tipoVenda.valor2)
    }

    /**
     * Copies every connection field straight into the session. Unlike the saved-values path, no
     * defaults are applied here.
     */
    private fun aplicarCredenciaisNaSessao(credenciais: CredenciaisConexao) {
        AppSession.codLocal = credenciais.codLocal
        AppSession.codigoCartaoDebito = credenciais.codigoCartaoDebito
        AppSession.codigoCartaoCredito = credenciais.codigoCartaoCredito
        AppSession.codigoCartaoPix = credenciais.codigoCartaoPix
        AppSession.nfce = credenciais.nfce
        AppSession.cnpj = credenciais.cnpj
        AppSession.ie = credenciais.ie
        AppSession.nomeFantasia1 = credenciais.nomeFantasia1
        AppSession.nomeFantasia2 = credenciais.nomeFantasia2
        AppSession.endereco = credenciais.endereco
        AppSession.numero = credenciais.numero
        AppSession.complemento = credenciais.complemento
        AppSession.cidade = credenciais.cidade
        AppSession.uf = credenciais.uf
        AppSession.cep = credenciais.cep
        AppSession.fone = credenciais.fone
        AppSession.codIbge = credenciais.codIbge
        AppSession.bairro = credenciais.bairro
        AppSession.nfceAmbiente = credenciais.nfceAmbiente
        AppSession.sslType = credenciais.sslType
        AppSession.senhaCert = credenciais.senhaCert
        AppSession.nfceSerie = credenciais.nfceSerie
        AppSession.nfceNumero = credenciais.nfceNumero
        AppSession.parcelasMax = credenciais.parcelas
        AppSession.impTicket = credenciais.impTicket
        AppSession.dinheiro = credenciais.dinheiro
        AppSession.atalhos = credenciais.atalhos
    }

    // Loads the saved configuration values from the local table and copies them into the app session.
    private suspend fun aplicarCredenciaisSalvasNaSessao() {
        // Missing rows become "" for text fields and 0 for numbers, except PARCELAS, which
        // defaults to 1 installment.
        AppSession.codLocal = dao.obterValorConfiguracao("COD_LOCAL") ?: ""
        AppSession.codigoCartaoDebito = dao.obterValorConfiguracao("CODIGOCARTAO_D") ?: ""
        AppSession.codigoCartaoCredito = dao.obterValorConfiguracao("CODIGOCARTAO_C") ?: ""
        AppSession.codigoCartaoPix = dao.obterValorConfiguracao("CODIGOCARTAO_P") ?: ""
        AppSession.nfce = dao.obterValorConfiguracao("NFCE") ?: ""
        AppSession.cnpj = dao.obterValorConfiguracao("CNPJ") ?: ""
        AppSession.ie = dao.obterValorConfiguracao("IE") ?: ""
        AppSession.nomeFantasia1 = dao.obterValorConfiguracao("NOMEFANTASIA1") ?: ""
        AppSession.nomeFantasia2 = dao.obterValorConfiguracao("NOMEFANTASIA2") ?: ""
        AppSession.endereco = dao.obterValorConfiguracao("ENDERECO") ?: ""
        AppSession.numero = dao.obterValorConfiguracao("NUMERO") ?: ""
        AppSession.complemento = dao.obterValorConfiguracao("COMPLEMENTO") ?: ""
        AppSession.cidade = dao.obterValorConfiguracao("CIDADE") ?: ""
        AppSession.uf = dao.obterValorConfiguracao("UF") ?: ""
        AppSession.cep = dao.obterValorConfiguracao("CEP") ?: ""
        AppSession.fone = dao.obterValorConfiguracao("FONE") ?: ""
        AppSession.codIbge = dao.obterValorConfiguracao("CODIBGE") ?: ""
        AppSession.bairro = dao.obterValorConfiguracao("BAIRRO") ?: ""
        AppSession.nfceAmbiente = dao.obterValorConfiguracao("NFCEAMBIENTE")?.toIntOrNull() ?: 0
        AppSession.sslType = dao.obterValorConfiguracao("SSLTYPE")?.toIntOrNull() ?: 0
        AppSession.senhaCert = dao.obterValorConfiguracao("SENHACERT") ?: ""
        AppSession.nfceSerie = dao.obterValorConfiguracao("NFCESERIE")?.toIntOrNull() ?: 0
        AppSession.nfceNumero = dao.obterValorConfiguracao("NFCENUMERO")?.toIntOrNull() ?: 0
        AppSession.parcelasMax = dao.obterValorConfiguracao("PARCELAS")?.toIntOrNull() ?: 1
        AppSession.impTicket = dao.obterValorConfiguracao("IMPTICKET")?.toIntOrNull() ?: 0
        AppSession.dinheiro = dao.obterValorConfiguracao("DINHEIRO")?.toIntOrNull() ?: 0
        AppSession.atalhos = dao.obterValorConfiguracao("ATALHOS")?.toIntOrNull() ?: 0
    }

    /**
     * The key strings used below are what later lookups of these configuration entries have to match
     * exactly.
     */
    // Saves each field of the connection credentials as a configuration entry.
    private suspend fun salvarConfiguracoesConexao(credenciais: CredenciaisConexao) {
        // HOST, USR and PASS are the three rows that every real-time method checks before calling
        // the ERP.
        dao.salvarConfiguracao(ConfiguracaoEntity("HOST", credenciais.host))
        dao.salvarConfiguracao(ConfiguracaoEntity("USR", credenciais.user))
        dao.salvarConfiguracao(ConfiguracaoEntity("PASS", credenciais.pass))
        dao.salvarConfiguracao(ConfiguracaoEntity("COD_LOCAL", credenciais.codLocal))
        dao.salvarConfiguracao(ConfiguracaoEntity(CHAVE_ID_CONEXAO, credenciais.idConexao))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOME_LOJA", credenciais.nomeLoja))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_D", credenciais.codigoCartaoDebito))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_C", credenciais.codigoCartaoCredito))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_P", credenciais.codigoCartaoPix))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCE", credenciais.nfce))
        dao.salvarConfiguracao(ConfiguracaoEntity("CNPJ", credenciais.cnpj))
        dao.salvarConfiguracao(ConfiguracaoEntity("IE", credenciais.ie))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOMEFANTASIA1", credenciais.nomeFantasia1))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOMEFANTASIA2", credenciais.nomeFantasia2))
        dao.salvarConfiguracao(ConfiguracaoEntity("ENDERECO", credenciais.endereco))
        dao.salvarConfiguracao(ConfiguracaoEntity("NUMERO", credenciais.numero))
        dao.salvarConfiguracao(ConfiguracaoEntity("COMPLEMENTO", credenciais.complemento))
        dao.salvarConfiguracao(ConfiguracaoEntity("CIDADE", credenciais.cidade))
        dao.salvarConfiguracao(ConfiguracaoEntity("UF", credenciais.uf))
        dao.salvarConfiguracao(ConfiguracaoEntity("CEP", credenciais.cep))
        dao.salvarConfiguracao(ConfiguracaoEntity("FONE", credenciais.fone))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIBGE", credenciais.codIbge))
        dao.salvarConfiguracao(ConfiguracaoEntity("BAIRRO", credenciais.bairro))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCEAMBIENTE", credenciais.nfceAmbiente.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("SSLTYPE", credenciais.sslType.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("SENHACERT", credenciais.senhaCert))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCESERIE", credenciais.nfceSerie.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCENUMERO", credenciais.nfceNumero.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("PARCELAS", credenciais.parcelas.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("IMPTICKET", credenciais.impTicket.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("DINHEIRO", credenciais.dinheiro.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("ATALHOS", credenciais.atalhos.toString()))
    }

    /**
     * Values come from AppSession, not from the argument apart from its code, so this must run
     * after aplicarTipoVendaNaSessao.
     */
    private suspend fun salvarConfiguracoesTipoVenda(tipo: TipoVendaEntity) {
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CODIGO", tipo.codTipoVenda.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CAMPO_VALOR", AppSession.campoValor))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_TIPO_COMANDA", AppSession.tipoComanda.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_USAR_NOME", AppSession.usarNome.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_TIPO_MESA", AppSession.tipoMesa.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CALCULA10", AppSession.calcula10))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_COUVERT", AppSession.couvert))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_NAO_MOSTRA_TOTAL", AppSession.naoMostraTotal.toString()))
    }

    private fun campoValorPorTabela(valor: Int): String {
        return when (valor) {
            1 -> "VALOR_VENDA_2"
            2 -> "VALOR_VENDA_CRED"
            3 -> "VALOR_VENDA_AT"
            4 -> "VALOR_VENDA_4"
            else -> "VALOR_VENDA"
        }
    }

    /**
     * Splits on commas, semicolons, pipes, slashes and spaces and drops blanks. Example: "10,
     * 12;15" gives ["10", "12", "15"], and null gives an empty list.
     */
    private fun dividirCodigosGrupoObs(valor: String?): List<String> {
        return (valor ?: "")
            .split(',', ';', '|', '/', ' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * Unlike intRepo, this has no lower-case fallback and no default: a missing field, JSON null
     * or conversion failure gives null.
     */
    internal fun JsonObject.intCampoLocal(nome: String): Int? {
        return try {
            this.get(nome)?.takeIf { !it.isJsonNull }?.asInt
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same rules as intCampoLocal, reading the field as a double.
     */
    internal fun JsonObject.doubleCampoLocal(nome: String): Double? {
        return try {
            this.get(nome)?.takeIf { !it.isJsonNull }?.asDouble
        } catch (_: Exception) {
            null
        }
    }

    // Accepts "host", "host:port" or a URL; falls back to the default host and port.
    private fun normalizarServidorHttp(valor: String): ServidorHttpConfig {
        val limpo = valor
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
            .ifBlank { "servidor.example:8878" }

        // The split is limited to two parts, so "host:80:x" keeps "80:x" as the port. That fails
        // to parse and falls back to 8878, as does any port outside 1..65535.
        val partes = limpo.split(':', limit = 2)
        val ip = partes.getOrNull(0)?.trim().orEmpty().ifBlank {
            "servidor.example"
        }
        val porta = partes.getOrNull(1)?.trim().orEmpty().ifBlank {
            "8878"
        }.toIntOrNull()?.takeIf { it in 1..65535 } ?: 8878

        val texto = "$ip:$porta"
        return ServidorHttpConfig(
            texto,
            "http://$texto/"
        )
    }

    /**
     * One row of the ticket query, carrying the fields montarItensPrincipaisTicket needs to pick
     * main items and their observation lines.
     */
    internal data class ItemTicketFirebird(
        val codItemVenda: Int,
        val iten: String,
        val descricao: String,
        val quantidade: Double,
        val itemObs: Int,
        val codGrupoObs: String = "",
        val obrigaObs: Int = 0,
        val tipoPizza: Int = 0
    )

    /**
     * One printed ticket line; observacoes holds the already formatted "quantity description"
     * texts of the other rows in the same iten.
     */
    internal data class ItemPrincipalTicket(
        val codItemVenda: Int,
        val iten: String,
        val descricao: String,
        val quantidade: Double,
        val observacoes: List<String> = emptyList()
    )

    // Display text and base URL of an HTTP server configuration.
    private data class ServidorHttpConfig(
        val textoExibicao: String,
        val baseUrl: String
    )
}
