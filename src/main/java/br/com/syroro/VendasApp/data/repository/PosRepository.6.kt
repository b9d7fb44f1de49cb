package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.local.VendaEntity
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.GarcomUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao
) {
    suspend fun confirmarLoginGarcom(
        garcom: GarcomUi,
        senhaInformada: String
    ): GarcomEntity? = withContext(Dispatchers.IO) {
        val garcomLocal = dao.obterGarcomPorId(garcom.id)
        garcomLocal?.takeIf { it.senha == senhaInformada }
    }

    suspend fun adicionarProdutoNaComanda(
        codVenda: String,
        mesa: String,
        nomeGarcom: String,
        produto: ProdutoUi,
        totalAtual: Double,
        primeiraInclusao: Boolean
    ): Unit = withContext(Dispatchers.IO) {
        val itemExistente = dao.obterUltimoItemNovoDaVendaPorProduto(codVenda, produto.id)
        val total = totalAtual + produto.preco
        val vendaExistente = dao.obterVendaPorCodigo(codVenda)
        val venda = if (primeiraInclusao) {
            VendaEntity(
                codVenda = codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                mesa = mesa,
                nomeGarcom = nomeGarcom,
                nomeCliente = vendaExistente?.nomeCliente.orEmpty(),
                comanda = vendaExistente?.comanda?.ifBlank { AppSession.comanda } ?: AppSession.comanda,
                totalVenda = total,
                regulusFilaInc = 0
            )
        } else {
            null
        }

        if (itemExistente != null) {
            val novaQuantidade = itemExistente.quantidade + 1.0
            val itemAtualizado = itemExistente.copy(
                quantidade = novaQuantidade,
                valorUnitario = produto.preco,
                valorTotal = novaQuantidade * produto.preco,
                regulusProdVendido = 0
            )
            dao.adicionarOuAtualizarItemLocal(
                venda = venda,
                item = null,
                itemAtualizado = itemAtualizado,
                totalVenda = total
            )
        } else {
            dao.adicionarOuAtualizarItemLocal(
                venda = venda,
                item = ItemVendaEntity(
                    id = UUID.randomUUID().toString(),
                    codVenda = codVenda,
                    codProduto = produto.id,
                    descricao = produto.nome,
                    quantidade = 1.0,
                    valorUnitario = produto.preco,
                    valorTotal = produto.preco,
                    iten = dao.proximoNumeroItemDaVenda(codVenda).toString(),
                    regulusFilaInc = 0,
                    regulusProdVendido = 0
                ),
                itemAtualizado = null,
                totalVenda = total
            )
        }
    }

    suspend fun adicionarProdutoCompostoNaComanda(
        codVenda: String,
        mesa: String,
        nomeGarcom: String,
        produtoPrincipal: ProdutoUi,
        componentes: List<ComponenteCompostoUi>,
        totalAtual: Double,
        primeiraInclusao: Boolean
    ): Unit = withContext(Dispatchers.IO) {
        val total = totalAtual + produtoPrincipal.preco
        val vendaExistente = dao.obterVendaPorCodigo(codVenda)
        val venda = if (primeiraInclusao) {
            VendaEntity(
                codVenda = codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                mesa = mesa,
                nomeGarcom = nomeGarcom,
                nomeCliente = vendaExistente?.nomeCliente.orEmpty(),
                comanda = vendaExistente?.comanda?.ifBlank { AppSession.comanda } ?: AppSession.comanda,
                totalVenda = total,
                regulusFilaInc = 0
            )
        } else {
            null
        }
        val itemNumero = dao.proximoNumeroItemDaVenda(codVenda).toString()

        dao.adicionarOuAtualizarItemLocal(
            venda = venda,
            item = ItemVendaEntity(
                id = UUID.randomUUID().toString(),
                codVenda = codVenda,
                codProduto = produtoPrincipal.id,
                descricao = produtoPrincipal.nome,
                quantidade = 1.0,
                valorUnitario = produtoPrincipal.preco,
                valorTotal = produtoPrincipal.preco,
                iten = itemNumero,
                regulusFilaInc = 9,
                regulusProdVendido = AppSession.codUsaurio
            ),
            itemAtualizado = null,
            totalVenda = total
        )

        componentes
            .filter { it.quantidade > 0 }
            .forEach { componente ->
                val valorTotalComponente = componente.quantidade * componente.preco

                dao.adicionarOuAtualizarItemLocal(
                    venda = null,
                    item = ItemVendaEntity(
                        id = UUID.randomUUID().toString(),
                        codVenda = codVenda,
                        codProduto = componente.codItemComposto.toString(),
                        descricao = "${componente.quantidade}x ${componente.itemComposto.take(12)}",
                        quantidade = componente.quantidade.toDouble(),
                        valorUnitario = componente.preco,
                        valorTotal = valorTotalComponente,
                        iten = itemNumero,
                        regulusFilaInc = 0,
                        regulusProdVendido = 0
                    ),
                    itemAtualizado = null,
                    totalVenda = total
                )
            }
    }

    suspend fun removerProdutoDaComanda(
        codVenda: String,
        produto: ProdutoUi,
        totalAtual: Double
    ): Unit = withContext(Dispatchers.IO) {
        val itemExistente = dao.obterUltimoItemNovoDaVendaPorProduto(codVenda, produto.id) ?: return@withContext
        val itensRelacionados = dao.obterItensNovosPorIten(codVenda, itemExistente.iten)
            .ifEmpty { listOf(itemExistente) }
        // Items of a composite product share the same iten; the whole group is removed together
        val removerRelacaoCompleta = itensRelacionados.size > 1

        if (!removerRelacaoCompleta) {
            val total = (totalAtual - itemExistente.valorUnitario).coerceAtLeast(0.0)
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

    suspend fun atualizarObservacaoItemVenda(
        itemId: String,
        itemCadastrado: Boolean,
        observacao: String
    ): Unit = withContext(Dispatchers.IO) {
        dao.atualizarObservacaoItemVendaLocal(itemId, itemCadastrado, observacao)
    }

}
