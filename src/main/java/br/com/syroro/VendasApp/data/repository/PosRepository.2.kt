package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(private val dao: PosDao, private val api: ErpApi) {

    // Reads the server settings, fetches credentials, sales types, groups, products and waiters
    // from the ERP, and then replaces the local tables with them.
    suspend fun conectarCarregarProdutosEGarcons(idConexao: String) {
        withContext(Dispatchers.IO) {
            val servidor = normalizarServidorHttp(idConexao)
            // The connection id is saved before the server is contacted, so it persists even when
            // every later step fails.
            salvarIdConexao(servidor.textoExibicao)

            val credenciais = try {
                api.obterCredenciais(servidor.baseUrl)
            } catch (e: Exception) {
                // The cause is kept, and the message falls back to the exception class name when
                // it has none.
                throw IllegalStateException("Falha ao conectar no servidor ${servidor.textoExibicao}: ${e.message ?: e.javaClass.simpleName}", e)
            }
            salvarConfiguracoesConexao(credenciais)
            aplicarCredenciaisNaSessao(credenciais)

            val tiposVenda = try {
                carregarTiposVendaDoErp(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar TIPOVENDA em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Only the first TIPOVENDA with APK = 1 is used. Credentials are already saved and in
            // the session when this throws.
            val tipoVendaSelecionado = tiposVenda.firstOrNull { it.apk == 1 }
                ?: throw IllegalStateException("A conexão funcionou, mas não existe TIPOVENDA com APK = 1.")
            aplicarTipoVendaNaSessao(tipoVendaSelecionado)
            salvarConfiguracoesTipoVenda(tipoVendaSelecionado)

            val gruposRemotos = try {
                api.consultarGrupos(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar grupos em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // Groups with a blank code or description are dropped. With duplicate codes, the first
            // one wins, and a blank cod2 falls back to the code.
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
            val gruposPorCodigo = grupos.associateBy { it.codGrupoProd }

            val produtosRemotos = try {
                // AppSession.campoValor is read here, after the credentials and sales type were
                // applied to the session.
                api.consultarProdutos(credenciais.host, credenciais.user, credenciais.pass, AppSession.campoValor)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar produtos em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }

            val garconsRemotos = try {
                api.consultarGarcons(credenciais.host, credenciais.user, credenciais.pass)
            } catch (e: Exception) {
                throw IllegalStateException("Falha ao consultar garçons em api.php: ${e.message ?: e.javaClass.simpleName}", e)
            }
            // This is built from every remote product, blocked ones included, because it runs
            // before the bloqueado filters below.
            val gruposUsadosComoObservacao = produtosRemotos
                .flatMap { produto -> dividirCodigosGrupoObs(produto.codGrupoObs) }
                .toSet()
            val codigosGruposNaoListados = grupos
                .filter { it.naoListado == 1 }
                .map { it.codGrupoProd }
                .toSet()

            val produtos = produtosRemotos
                .filter { (it.bloqueado ?: 0) == 0 }
                .filter { (it.bloquearTablet ?: 0) == 0 }
                .filter { produto ->
                    val codigoGrupo = produto.grupo?.trim().orEmpty().ifBlank { "0" }
                    val produtoNaoListado = (produto.naoListado ?: 0) == 1
                    val grupoNaoListado = codigoGrupo in codigosGruposNaoListados
                    val ehApenasObservacao = codigoGrupo in gruposUsadosComoObservacao

                    // A product hidden by its own flag or by its group's flag is still kept when
                    // its group is named in some product's codGrupoObs. For example, grupo "5"
                    // with NAOLISTADO = 1 stays if any product lists "5" as an observation group.
                    !(produtoNaoListado || grupoNaoListado) || ehApenasObservacao
                }
                .mapNotNull { remoto ->
                    val codigo = remoto.codigoProduto?.trim().orEmpty()
                    val descricao = remoto.descricao?.trim().orEmpty()
                    if (codigo.isBlank() || descricao.isBlank()) return@mapNotNull null
                    // A blank group becomes "0". An unknown code falls back to a generated name,
                    // such as "GRUPO 7", and "0" becomes "GERAL".
                    val codigoGrupo = remoto.grupo?.trim().orEmpty().ifBlank { "0" }
                    val grupo = gruposPorCodigo[codigoGrupo]

                    ProdutoEntity(
                        codigo = codigo,
                        descricao = descricao,
                        grupo = codigoGrupo,
                        grupoDescricao = grupo?.descricao ?: if (codigoGrupo == "0") "GERAL" else "GRUPO $codigoGrupo",
                        valor = remoto.valor ?: 0.0,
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
                            // Products in an observation group are stored as listed even when the
                            // ERP marks them hidden. This keeps them consistent with the filter
                            // above.
                            0
                        } else {
                            remoto.naoListado ?: 0
                        },
                        codBarra = remoto.codBarra?.trim().orEmpty()
                    )
                }
                .distinctBy { it.codigo }

            if (produtos.isEmpty()) {
                throw IllegalStateException("A conexão funcionou, mas nenhum produto foi retornado pelo ERP.")
            }

            // Waiters without a code or name are dropped. The rest are stored as active, with no
            // de-duplication.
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
                    null
                )
            }
            if (garcons.isEmpty()) {
                throw IllegalStateException("A conexão funcionou, mas nenhum garçom ativo foi retornado pelo ERP.")
            }

            // Local tables are cleared only after every fetch and check above has passed, so an
            // earlier exception leaves the old data in place.
            dao.limparTiposVenda()
            dao.inserirTiposVenda(tiposVenda)
            dao.limparProdutos()
            dao.inserirProdutos(produtos)
            dao.limparGrupos()
            // The insert is skipped for an empty list, leaving the groups table empty.
            if (grupos.isNotEmpty()) {
                dao.inserirGrupos(grupos)
            }
            dao.limparGarcons()
            dao.inserirGarcons(garcons)
        }
    }

}
