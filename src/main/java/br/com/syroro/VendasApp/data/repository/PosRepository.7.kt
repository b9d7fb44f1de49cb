package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao,
    private val api: ErpApi
) {

    /**
     * Returns the Firebird sale code used, or 0 when nothing was sent.
     */
    suspend fun confirmarSaidaMesaFirebird(codVenda: String): Int = withContext(Dispatchers.IO) {
        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        // Missing credentials fail before any ERP call is made.
        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        // A numeric code means the sale already exists in Firebird and only new items are
        // appended; anything else means a local-only sale that must first be created there.
        val codVendaFirebirdExistente = codVenda.toIntOrNull()

        val vendaLocal = dao.obterVendaPorCodigo(codVenda)
            ?: throw IllegalStateException("Venda local não encontrada para enviar ao ERP: $codVenda")

        val itensLocal = dao.obterItensDaVendaLista(codVenda)
        // Only items with cadastrado 0 are sent, and only those with 1 count as registered, so any
        // other value falls in neither group.
        val itensPendentes = itensLocal.filter { it.cadastrado == 0 }

        // No numeric ERP code yet: the table sale is created in Firebird before its items are sent
        if (codVendaFirebirdExistente == null) {
            // A local-only sale with nothing pending creates nothing in Firebird and returns 0.
            if (itensPendentes.isEmpty()) return@withContext 0

            val codVendaFb = api.proximoCodigoVenda(host, usr, pass)
            val codGarcomApi = AppSession.codGarcom ?: 1
            val nomeGarcomApi = AppSession.nomeGarcom.ifBlank { vendaLocal.nomeGarcom }
            val codLocalApi = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88
            val codCaixaApi = api.garantirCaixaAberto(host, usr, pass, codLocalApi)
            val comandaApi = vendaLocal.comanda.ifBlank { AppSession.comanda }.toIntOrNull() ?: 0
            // The sale's own table wins, then the session's, and 0 when neither is numeric.
            val mesaApi = vendaLocal.mesa.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
            val tipoVenda = AppSession.codTipoVenda

            api.criarVendaMesa(
                host = host,
                usr = usr,
                pass = pass,
                codVenda = codVendaFb,
                mesa = mesaApi,
                codGarcom = codGarcomApi,
                nomeGarcom = nomeGarcomApi,
                codTipo = tipoVenda,
                codLocalVenda = codLocalApi,
                codCaixa = codCaixaApi,
                nomeCliente = vendaLocal.nomeCliente,
                comanda = comandaApi
            )

            itensPendentes.forEachIndexed { index, item ->
                val produtoLocal = dao.obterProdutoPorCodigo(item.codProduto)
                // A non-numeric product code stops the loop, and items already inserted for this
                // sale are not removed here.
                val codProdutoApi = item.codProduto.toIntOrNull()
                    ?: throw IllegalStateException("Código do produto inválido para o Firebird: ${item.codProduto}")
                val codItemFb = api.proximoCodigoItemVenda(host, usr, pass)
                // The fallback numbering is 1-based in pending-list order.
                val itenApi = item.iten.toIntOrNull() ?: (index + 1)

                api.inserirItemVendaFirebird(
                    host = host,
                    usr = usr,
                    pass = pass,
                    codItemVenda = codItemFb,
                    codVenda = codVendaFb,
                    codProduto = codProdutoApi,
                    quantidade = item.quantidade,
                    iten = itenApi,
                    codGarcom = codGarcomApi,
                    nomeGarcom = nomeGarcomApi,
                    valorCusto = produtoLocal?.valorCusto ?: 0.0,
                    valorUnitario = item.valorUnitario,
                    observacao = item.observacao,
                    codTipo = AppSession.codTipoVenda,
                    codCaixa = codCaixaApi,
                    usarCor = AppSession.usarCor,
                    itemObs = item.itemObs
                )
            }

            // The total is written after all items and before confirmation, and it comes from the
            // local sale rather than from the items sent.
            api.atualizarTotalVendaFirebird(host, usr, pass, codVendaFb, vendaLocal.total)
            api.confirmarVendaMesaFirebird(host, usr, pass, codVendaFb)
            return@withContext codVendaFb
        }

        // Sale already in Firebird: only the items not yet registered are added after the existing ones
        val codGarcomApi = AppSession.codGarcom ?: 1
        val nomeGarcomApi = AppSession.nomeGarcom.ifBlank { vendaLocal.nomeGarcom }
        val codLocalApi = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88
        val codCaixaApi = api.garantirCaixaAberto(host, usr, pass, codLocalApi)

        val quantidadeJaCadastrada = itensLocal.count { it.cadastrado == 1 }

        itensPendentes.forEachIndexed { index, item ->
            val produtoLocal = dao.obterProdutoPorCodigo(item.codProduto)
            val codProdutoApi = item.codProduto.toIntOrNull()
                ?: throw IllegalStateException("Código do produto inválido para o Firebird: ${item.codProduto}")
            val codItemFb = api.proximoCodigoItemVenda(host, usr, pass)
            // Without a stored item number, pending items continue after the registered ones: with
            // 3 registered, the second pending item (index 1) becomes 3 + 1 + 1 = 5.
            val itenApi = item.iten.toIntOrNull() ?: (quantidadeJaCadastrada + index + 1)

            api.inserirItemVendaFirebird(
                host = host,
                usr = usr,
                pass = pass,
                codItemVenda = codItemFb,
                codVenda = codVendaFirebirdExistente,
                codProduto = codProdutoApi,
                quantidade = item.quantidade,
                iten = itenApi,
                codGarcom = codGarcomApi,
                nomeGarcom = nomeGarcomApi,
                valorCusto = produtoLocal?.valorCusto ?: 0.0,
                valorUnitario = item.valorUnitario,
                observacao = item.observacao,
                codTipo = AppSession.codTipoVenda,
                codCaixa = codCaixaApi,
                usarCor = AppSession.usarCor,
                itemObs = item.itemObs
            )
        }

        api.atualizarTotalVendaFirebird(
            host = host,
            usr = usr,
            pass = pass,
            codVenda = codVendaFirebirdExistente,
            valorTotal = vendaLocal.total
        )
        api.confirmarVendaMesaFirebird(host, usr, pass, codVendaFirebirdExistente)
        return@withContext codVendaFirebirdExistente
    }

}
