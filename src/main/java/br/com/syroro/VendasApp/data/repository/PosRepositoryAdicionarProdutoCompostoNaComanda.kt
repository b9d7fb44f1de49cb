package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.VendaEntity
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.AppSession

import java.util.UUID

suspend fun PosRepository.adicionarProdutoCompostoNaComanda(
    componentes: List<ComponenteCompostoUi>,
    produtoPrincipal: ProdutoUi,
    totalAtual: Double,
    codVenda: String,
    primeiraInclusao: Boolean,
    mesa: String,
    nomeGarcom: String,
) {
    val totalComponentes = componentes.sumOf { it.valorTotal }
    // With any flavor of a flavor selection, the main product's own price is not added
    val fracionado = componentes.any { it.selecaoSabores }
    // Example: price 20 with components 5 and 3 gives 28; if they are flavors, the total is only 8.
    val totalDoComposto = if (fracionado) totalComponentes else produtoPrincipal.preco + totalComponentes
    val novoTotalVenda = totalAtual + totalDoComposto
    val vendaLocalExistente = dao.obterVendaPorCodigo(codVenda)

    // The sale row is written only on first inclusion, keeping any stored customer name and
    // non-blank comanda.
    val venda = if (primeiraInclusao) {
        VendaEntity(
            codVenda = codVenda,
            codTipoVenda = AppSession.codTipoVenda,
            mesa = mesa,
            nomeGarcom = nomeGarcom,
            nomeCliente = vendaLocalExistente?.nomeCliente ?: "",
            comanda = vendaLocalExistente?.comanda
                ?.takeIf { it.isNotBlank() }
                ?: AppSession.comanda,
            total = novoTotalVenda,
        )
    } else {
        null
    }

    // Read once before inserting, so every row of this composite gets the same number.
    val proximoIten = dao.proximoNumeroItemDaVenda(codVenda).toString()
    val agora = System.currentTimeMillis()
    val itemPrincipal = ItemVendaEntity(
        id = UUID.randomUUID().toString(),
        codVenda = codVenda,
        codProduto = produtoPrincipal.id,
        nomeProduto = produtoPrincipal.nome,
        quantidade = 1.0,
        valorUnitario = totalDoComposto,
        valorTotal = totalDoComposto,
        iten = proximoIten,
        itemObs = 0,
        observacao = "",
        cadastrado = 0,
        sincronizado = 0,
        createdAt = agora,
    )

    // Components share the main item's number and carry zero price, so the composite's value is
    // counted once. Their createdAt of main item plus index+1 keeps them ordered after it.
    val itensComponentes = componentes.mapIndexed { index, ui ->
        ItemVendaEntity(
            id = UUID.randomUUID().toString(),
            codVenda = codVenda,
            codProduto = ui.produto.id,
            nomeProduto = ui.produto.nome,
            quantidade = ui.quantidade,
            valorUnitario = 0.0,
            valorTotal = 0.0,
            iten = proximoIten,
            itemObs = 1,
            observacao = ui.produto.nome,
            cadastrado = 0,
            sincronizado = 0,
            createdAt = agora + index + 1L,
        )
    }

    venda?.let { dao.inserirVenda(it) }
    dao.inserirItensVenda(listOf(itemPrincipal) + itensComponentes)
    // Runs on every call, since later inclusions write no sale row.
    dao.atualizarTotalVenda(codVenda, novoTotalVenda)
}
