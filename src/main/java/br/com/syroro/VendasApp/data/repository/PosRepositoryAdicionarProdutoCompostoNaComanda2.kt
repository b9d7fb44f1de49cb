package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.VendaEntity
import br.com.syroro.VendasApp.ui.ComponenteCompostoUi
import br.com.syroro.VendasApp.ui.ProdutoUi
import br.com.syroro.VendasApp.ui.common.AppSession

import java.util.UUID

suspend fun PosRepository.adicionarProdutoCompostoNaComanda2(
    componentes: List<ComponenteCompostoUi>,
    produtoPrincipal: ProdutoUi,
    totalAtual: Double,
    codVenda: String,
    primeiraInclusao: Boolean,
    mesa: String,
    nomeGarcom: String,
) {
    val totalComponentes = componentes.sumOf { it.valorTotal }
    // With any fractional component, the main product's own price is not added
    val fracionado = componentes.any { it.quantidade > 0.0 && it.quantidade < 1.0 }
    // Example: price 20 with components 5 and 3 gives 28; if one component has quantity 0.5, the
    // total is only 8.
    val totalDoComposto = if (fracionado) totalComponentes else produtoPrincipal.preco + totalComponentes
    val novoTotalVenda = totalAtual + totalDoComposto
    val vendaLocalExistente = dao.obterVendaPorCodigo(codVenda)

    // The sale row is written only on first inclusion, keeping any stored customer name and
    // non-blank comanda.
    val venda = if (primeiraInclusao) {
        VendaEntity(
            cod = codVenda,
            codTipoVenda = AppSession.codTipoVenda,
            numMesaVenda = mesa,
            nomeGarcom = nomeGarcom,
            nomeCliente = vendaLocalExistente?.nomeCliente ?: "",
            comanda = vendaLocalExistente?.comanda
                ?.takeIf { it.isNotBlank() }
                ?: AppSession.comanda,
            totalVenda = novoTotalVenda,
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
        codProd = produtoPrincipal.id,
        nomeProduto = produtoPrincipal.nome,
        quantidade = 1.0,
        precoVenda = totalDoComposto,
        subTotal = totalDoComposto,
        numItem = proximoIten,
        itemAgrupa = 0,
        obsItemAgrupa = "",
        isItemAgrupado = 0,
        sangria = 0,
        updatedAt = agora,
    )

    // Components share the main item's number and carry zero price, so the composite's value is
    // counted once. Their updatedAt of main item plus index+1 keeps them ordered after it.
    val itensComponentes = componentes.mapIndexed { index, ui ->
        ItemVendaEntity(
            id = UUID.randomUUID().toString(),
            codVenda = codVenda,
            codProd = ui.produto.id,
            nomeProduto = ui.produto.nome,
            quantidade = ui.quantidade,
            precoVenda = 0.0,
            subTotal = 0.0,
            numItem = proximoIten,
            itemAgrupa = 1,
            obsItemAgrupa = ui.produto.nome,
            isItemAgrupado = 0,
            sangria = 0,
            updatedAt = agora + index + 1L,
        )
    }

    venda?.let { dao.inserirVenda(it) }
    dao.inserirItensVenda(listOf(itemPrincipal) + itensComponentes)
    // Runs on every call, since later inclusions write no sale row.
    dao.atualizarTotalVenda(codVenda, novoTotalVenda)
}
