package br.com.syroro.VendasApp.ui

import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unpacks a positional array of 35 values, derives the menu's categories, the filtered product
 * list, the cart lines, the per-product quantity maps and the order total, then emits one
 * CardapioUiState. Each index fixes its value's meaning. A wrong type fails with
 * ClassCastException at that cast, except for the element types of generic lists, which are
 * unchecked and only fail when an element is used.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun FlowCollector<CardapioUiState>.combineCardapioState(values: Array<Any?>) {
    val produtos = values[0] as List<ProdutoEntity>
    val pedido = values[1] as List<ItemVendaEntity>
    val garcons = values[2] as List<GarcomEntity>
    val grupos = values[3] as List<GrupoEntity>
    val categoriaSelecionada = values[4] as String
    val entrouNoApp = values[5] as Boolean
    val conexaoRealizada = values[6] as Boolean
    // Both configuration entries may be null. Only their valor is read further down, and null
    // becomes an empty string.
    val configuracaoIdConexao = values[7] as ConfiguracaoEntity?
    val configuracaoNomeLoja = values[8] as ConfiguracaoEntity?
    val buscaProduto = values[9] as String
    val mesaAtual = values[10] as String
    val aguardandoSelecaoMesa = values[11] as Boolean
    val mesasAbertas = values[12] as List<MesaAbertaUi>
    val aguardandoSelecaoVenda = values[13] as Boolean
    // This cast is to a non-null Int, so a null at this index throws instead of being passed on.
    val mesaSelecaoVenda = values[14] as Int
    val vendasDaMesaSelecionada = values[15] as List<VendaAbertaUi>
    val aguardandoNomeClienteNovaVenda = values[16] as Boolean
    val nomeClienteNovaVenda = values[17] as String
    val novaMesa = values[18] as String
    val vendaAtualId = values[19] as String
    // This needs a boxed Double: an Int at this index would throw, not widen.
    val vendaValorOriginal = values[20] as Double
    val vendaCodigoCliente = values[21] as Int
    val vendaBloqueiaTablet = values[22] as Int
    val vendaComanda = values[23] as String
    val carregando = values[24] as Boolean
    val mensagemErro = values[25] as String?
    val garcomSelecionado = values[26] as Int?
    val senhaGarcom = values[27] as String
    val sessaoGarcom = values[28] as GarcomEntity?
    val produtoSelecionado = values[29] as ProdutoUi?
    val exibindoPagamento = values[30] as Boolean
    val formaPagamento = values[31] as FormaPagamentoUi
    val parcelasPagamento = values[32] as Int
    val valorPagamentoTexto = values[33] as String
    val processandoPagamento = values[34] as Boolean

    // Every product is converted, including products in hidden groups. The full produtosUi list is
    // emitted, while the visible subset only feeds the category and search filtering.
    val produtosUi = produtos.map {
        ProdutoUi(
            id = it.codigo,
            nome = it.nome,
            categoria = it.grupoDescricao,
            preco = it.preco,
            imagem = it.imagem,
            grupoCodigo = it.grupoCodigo,
            tempo = it.tempo,
            festivalItem = it.festivalItem,
            festivalProd = it.festivalProd,
            codGrupoObs = it.codGrupoObs,
            valorCusto = it.valorCusto,
            descricao2 = it.descricao2,
            obrigaObs = it.obrigaObs,
            bloquearTablet = it.bloquearTablet,
            codigoTipo = it.codigoTipo,
            estoque = it.estoque,
            codBarra = it.codBarra
        )
    }

    val gruposUi = grupos.map {
        GrupoProdutoUi(
            codigo = it.codGrupoProd,
            descricao = it.descricao,
            selecao = it.selecao,
            qtdLimite = it.qtdLimite,
            qtdMin = it.qtdMin,
            maior = it.maior,
            naoListado = it.naoListado
        )
    }

    val garconsUi = garcons.map {
        GarcomUi(
            codGarcom = it.codGarcom,
            nome = it.nome,
            apagaItemTablet = it.apagaItemTablet
        )
    }

    // A group is listed only when naoListado is exactly 0.
    val gruposVisiveis = grupos.filter { it.naoListado == 0 }
    val codigosGruposVisiveis = gruposVisiveis.map { it.codGrupoProd }.toSet()
    // Products with grupoCodigo "0" stay visible even without a matching group. For example, a
    // product in group "3" is dropped when group "3" has naoListado 1 or is absent.
    val produtosVisiveis = produtosUi.filter { it.grupoCodigo in codigosGruposVisiveis || it.grupoCodigo == "0" }

    // "Produtos Selecionados" is a pseudo-category listing the products already in the order
    val categorias = gruposVisiveis
        .map { it.descricao }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty {
            // This fallback runs only when no visible group has a non-blank description. With no
            // visible products either, the list becomes "DESTAQUES". Either way categorias holds
            // at least the pseudo-category, so first() below never throws.
            produtosVisiveis
                .map { it.categoria }
                .distinct()
                .ifEmpty { listOf("DESTAQUES") }
        }
        .let { listaGrupos -> listOf("Produtos Selecionados") + listaGrupos }

    // A selection that no longer exists falls back to "Produtos Selecionados", which is always
    // first.
    val categoriaAtiva = if (categoriaSelecionada in categorias) categoriaSelecionada else categorias.first()

    // If two products share an id, the later one wins the lookup.
    val produtosPorId = produtosUi.associateBy { it.id }

    // A line whose product is missing from the catalogue gets an empty grupo.
    val itensCarrinho = pedido.map {
        ItemCarrinhoUi(
            id = it.id,
            codigoProduto = it.codProduto,
            nome = it.nomeProduto,
            qtd = it.quantidade,
            valorUnitario = it.valorUnitario,
            total = it.valorTotal,
            cadastrado = it.cadastrado == 1,
            iten = it.iten,
            itemObs = it.itemObs,
            observacao = it.observacao,
            grupo = produtosPorId[it.codProduto]?.categoria ?: ""
        )
    }

    // This sums every order line for a product, registered or not. Lines of 1.0 and 2.0 for the
    // same code give 3.0.
    val pedidoQtdPorProduto = pedido
        .groupBy { it.codProduto }
        .mapValues { entry -> entry.value.sumOf { it.quantidade } }

    // Lines with a cadastrado value other than 0 or 1 appear in neither split map, but they still
    // count in pedidoQtdPorProduto.
    val quantidadeNaoCadastradaPorProduto = pedido
        .filter { it.cadastrado == 0 }
        .groupBy { it.codProduto }
        .mapValues { entry -> entry.value.sumOf { it.quantidade } }

    val quantidadeCadastradaPorProduto = pedido
        .filter { it.cadastrado == 1 }
        .groupBy { it.codProduto }
        .mapValues { entry -> entry.value.sumOf { it.quantidade } }

    // Trimming only affects matching: the raw buscaProduto is what gets emitted.
    val buscaNormalizada = buscaProduto.trim()

    val produtosFiltrados = (
        if (categoriaAtiva == "Produtos Selecionados") {
            // In the pseudo-category, a product shows only while its summed order quantity is
            // above zero.
            produtosVisiveis.filter { (pedidoQtdPorProduto[it.id] ?: 0.0) > 0.0 }
        } else {
            produtosVisiveis.filter { it.categoria == categoriaAtiva }
        }
        )
        .let { base ->
            if (buscaNormalizada.isBlank()) {
                // With a blank search the category filter stands as it is.
                base
            } else if (categoriaAtiva == "Produtos Selecionados") {
                // With a non-blank search, the selected-products view still only shows ordered
                // products.
                produtosVisiveis.filter { (pedidoQtdPorProduto[it.id] ?: 0.0) > 0.0 }
            } else {
                // With a non-blank search in any real category, the category filter is dropped and
                // all visible products are searched.
                produtosVisiveis
            }
        }
        .let { base ->
            if (buscaNormalizada.isBlank()) {
                base
            } else {
                // Locale.ROOT keeps case folding independent of the device language. The term
                // matches as a substring of the name, descricao2, barcode or id.
                val termo = buscaNormalizada.lowercase(Locale.ROOT)
                base.filter { produto ->
                    produto.nome.lowercase(Locale.ROOT).contains(termo) ||
                        produto.descricao2.lowercase(Locale.ROOT).contains(termo) ||
                        produto.codBarra.lowercase(Locale.ROOT).contains(termo) ||
                        produto.id.lowercase(Locale.ROOT).contains(termo)
                }
            }
        }

    // Without a waiter session, the code is null, the name is empty and the delete permission is
    // 0.
    val codGarcom = sessaoGarcom?.codGarcom
    val nomeGarcom = sessaoGarcom?.nome.orEmpty()
    val apagaItemTabletGarcom = sessaoGarcom?.apagaItemTablet ?: 0

    // Only the exact value 1 enables each flag. AppSession is read each time this runs, so its
    // values are not part of the positional array.
    val usarNomeMesa = AppSession.usarNome == 1

    val usarComandaMesa = AppSession.tipoComanda == 1

    // Only unregistered items are added to vendaValorOriginal. For example, 50.0 plus unregistered
    // totals of 12.5 and 7.5 gives 70.0.
    val totalItensNaoCadastrados = itensCarrinho.filter { !it.cadastrado }.sumOf { it.total }
    val total = vendaValorOriginal + totalItensNaoCadastrados

    // A null or blank configuracaoIdConexao value falls back to the default server host.
    val idConexao = configuracaoIdConexao?.valor.orEmpty().ifBlank { "servidor.example:8878" }

    // Arguments are positional, so their order must match CardapioUiState's parameter order.
    // Swapping two entries of the same type, such as two Booleans or two Strings, still compiles
    // but fills the wrong fields.
    emit(
        CardapioUiState(
            mesaAtual,
            codGarcom,
            nomeGarcom,
            senhaGarcom,
            apagaItemTabletGarcom,
            categoriaAtiva,
            buscaProduto,
            categorias,
            produtosFiltrados,
            produtosUi,
            gruposUi,
            garconsUi,
            mesasAbertas,
            usarNomeMesa,
            usarComandaMesa,
            aguardandoSelecaoVenda,
            mesaSelecaoVenda,
            vendasDaMesaSelecionada,
            aguardandoNomeClienteNovaVenda,
            nomeClienteNovaVenda,
            garcomSelecionado,
            itensCarrinho,
            pedidoQtdPorProduto,
            quantidadeNaoCadastradaPorProduto,
            quantidadeCadastradaPorProduto,
            produtoSelecionado,
            total,
            carregando,
            entrouNoApp,
            conexaoRealizada,
            idConexao,
            mensagemErro,
            configuracaoNomeLoja?.valor.orEmpty(),
            aguardandoSelecaoMesa,
            novaMesa,
            AppSession.tipoMesa,
            vendaAtualId,
            vendaValorOriginal,
            vendaCodigoCliente,
            vendaBloqueiaTablet,
            vendaComanda,
            exibindoPagamento,
            formaPagamento,
            parcelasPagamento,
            valorPagamentoTexto,
            processandoPagamento
        )
    )
}
