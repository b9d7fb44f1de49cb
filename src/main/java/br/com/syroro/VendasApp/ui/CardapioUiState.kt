/*
 * Holds, as one immutable value, what the menu and ordering screen works with: the chosen table
 * and waiter, category and search filter, product and cart lists, open tables and their sales,
 * connection and error status, and payment fields. Being a data class, it is changed through copy
 * with only the altered fields, and equality compares every field. The defaults describe a fresh
 * screen: empty lists and maps, zero totals, no selected product, not loading, and credit payment
 * in one installment.
 */
package br.com.syroro.VendasApp.ui

/**
 * Per-product quantities are Double maps keyed by String, so fractional amounts fit, while
 * valorPagamentoTexto keeps the payment amount as unparsed text.
 */
data class CardapioUiState(
    val mesa: String = "6",
    val codGarcom: Int? = null,
    val nomeGarcom: String = "",
    val senhaGarcom: String = "",
    val apagaItemTablet: Int = 0,
    val categoriaSelecionada: String = "DESTAQUES",
    val buscaProduto: String = "",
    val categorias: List<String> = emptyList(),
    val produtos: List<ProdutoUi> = emptyList(),
    val todosProdutos: List<ProdutoUi> = emptyList(),
    val gruposProduto: List<GrupoProdutoUi> = emptyList(),
    val garcons: List<GarcomUi> = emptyList(),
    val mesasAbertas: List<MesaAbertaUi> = emptyList(),
    val usarNomeMesa: Boolean = false,
    val usarComandaMesa: Boolean = false,
    val aguardandoSelecaoVenda: Boolean = false,
    val mesaSelecaoVenda: Int = 0,
    val vendasDaMesaSelecionada: List<VendaAbertaUi> = emptyList(),
    val aguardandoNomeClienteNovaVenda: Boolean = false,
    val nomeClienteNovaVenda: String = "",
    val codGarcomSelecionado: Int? = null,
    val itensCarrinho: List<ItemCarrinhoUi> = emptyList(),
    val quantidadePorProduto: Map<String, Double> = emptyMap(),
    val quantidadeNovaPorProduto: Map<String, Double> = emptyMap(),
    val quantidadeCadastradaPorProduto: Map<String, Double> = emptyMap(),
    val produtoSelecionado: ProdutoUi? = null,
    val totalPedido: Double = 0.0,
    val carregando: Boolean = false,
    val entrouNoApp: Boolean = false,
    val conexaoRealizada: Boolean = false,
    val idConexao: String = "servidor.example:8878",
    val mensagemErro: String? = null,
    val nomeLoja: String = "",
    val aguardandoSelecaoMesa: Boolean = false,
    val novaMesa: String = "",
    val tipoMesa: Int = 1,
    val codVenda: String = "",

    val valorVendaOriginal: Double = 0.0,
    val codigoCliente: Int = 0,

    val bloqueiaTabletVenda: Int = 0,
    val comanda: String = "",
    val exibindoPagamento: Boolean = false,
    val formaPagamento: FormaPagamentoUi = FormaPagamentoUi.CREDITO,
    val parcelasPagamento: Int = 1,
    val valorPagamentoTexto: String = "",
    val processandoPagamento: Boolean = false
)
