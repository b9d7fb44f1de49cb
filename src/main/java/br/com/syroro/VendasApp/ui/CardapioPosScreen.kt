/*
 * Draws every screen of the sales app from a single CardapioUiState and sends each user action
 * back through a callback instead of changing that state itself. CardapioPosScreen picks one
 * screen by the state's flags, then lays a loading bar and an error dialog over it. The private
 * screens share CabecalhoTela for their title bar and back arrow. Only TelaCardapio keeps state of
 * its own, for the composite-product screen, the observation dialog and the table-change dialog.
 * produtosSelecionados turns the cart into one card per item number for the selected-products
 * view.
 */
package br.com.syroro.VendasApp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.common.formatarQuantidadeItem
import br.com.syroro.VendasApp.ui.components.ProdutoCard
import br.com.syroro.VendasApp.ui.components.RodapePedido
import br.com.syroro.VendasApp.ui.theme.fundoTela
import br.com.syroro.VendasApp.ui.theme.roxoTop

/**
 * The app's screens, shown by the state's flags in the order voltarTelaAnterior walks back: payment,
 * the menu of the open sale, the new-sale prompt, the sales of a table, the table list, the waiter
 * login and, with none of them, the home screen.
 */
@Composable
fun CardapioPosScreen(
    state: CardapioUiState,
    onEntrar: () -> Unit,
    onConfirmarLoginGarcom: () -> Unit,
    onSelecionarGarcom: (Int) -> Unit,
    onAlterarSenhaGarcom: (String) -> Unit,
    onAlterarNovaMesa: (String) -> Unit,
    onSelecionarMesa: (Int) -> Unit,
    onSelecionarVendaDaMesa: (String) -> Unit,
    onAbrirTelaNovaVendaDaMesa: () -> Unit,
    onAlterarNomeClienteNovaVenda: (String) -> Unit,
    onConfirmarNomeClienteNovaVenda: () -> Unit,
    onCancelarNomeClienteNovaVenda: () -> Unit,
    onAbrirNovaMesa: () -> Unit,
    onRecarregarMesas: () -> Unit,
    onAbrirConfiguracao: () -> Unit,
    onAlterarBusca: (String) -> Unit,
    onSalvarConfiguracao: (String) -> Unit,
    onFecharConfiguracao: () -> Unit,
    configAberta: Boolean,
    onSelecionarCategoria: (String) -> Unit,
    onSelecionarProduto: (ProdutoUi) -> Unit,
    onAdicionarProduto: (ProdutoUi) -> Unit,
    onAdicionarProdutoComposto: (ProdutoUi, List<ComponenteCompostoUi>) -> Unit,
    onRemoverProduto: (ProdutoUi) -> Unit,
    onSalvarObservacaoItemVenda: (ItemCarrinhoUi, String) -> Unit,
    onAbrirPagamento: () -> Unit,
    onSelecionarFormaPagamento: (FormaPagamentoUi) -> Unit,
    onAlterarParcelasPagamento: (Int) -> Unit,
    onAlterarValorPagamento: (String) -> Unit,
    onConfirmarPagamento: () -> Unit,
    onImprimirPedido: () -> Unit,
    onImprimirNfce: (String) -> Unit,
    onImprimirTicketRetirada: () -> Unit,
    onFecharPagamento: () -> Unit,
    onSolicitarTrocaMesa: (String) -> Unit,
    onVoltarTelaAnterior: () -> Unit,
    onLimparErro: () -> Unit
) {
    // On the home screen back leaves the app; on every other screen it steps back one screen.
    BackHandler(
        enabled = state.exibindoPagamento || state.entrouNoApp || state.aguardandoNomeClienteNovaVenda ||
            state.aguardandoSelecaoVenda || state.aguardandoSelecaoMesa || state.conexaoRealizada,
        onBack = onVoltarTelaAnterior
    )

    // A Box lets the progress bar and the error dialog below sit on top of whichever screen the
    // when draws.
    Box(modifier = Modifier.fillMaxSize()) {
        // The first true flag wins. With both exibindoPagamento and entrouNoApp set, the payment
        // screen shows and the menu leaves the composition, which drops TelaCardapio's remembered
        // dialogs.
        when {
            // Payment receives single fields, not the whole state. Its own back arrow calls
            // onFecharPagamento, while the system back key still goes through the BackHandler to
            // onVoltarTelaAnterior.
            state.exibindoPagamento -> TelaPagamentoScreen(
                nomeLoja = state.nomeLoja,
                mesa = state.mesa,
                nomeGarcom = state.nomeGarcom,
                totalPedido = state.totalPedido,
                formaSelecionada = state.formaPagamento,
                parcelas = state.parcelasPagamento,
                valorPagamento = state.valorPagamentoTexto,
                processando = state.processandoPagamento,
                onSelecionarForma = onSelecionarFormaPagamento,
                onAlterarParcelas = onAlterarParcelasPagamento,
                onAlterarValor = onAlterarValorPagamento,
                onConfirmarPagamento = onConfirmarPagamento,
                onImprimirPedido = onImprimirPedido,
                onImprimirNfce = onImprimirNfce,
                onImprimirTicket = onImprimirTicketRetirada,
                onVoltar = onFecharPagamento
            )

            // The menu gets the whole state, since it reads products, categories, cart items,
            // per-product quantities and table data.
            state.entrouNoApp -> TelaCardapio(
                state = state,
                onVoltar = onVoltarTelaAnterior,
                onAlterarBusca = onAlterarBusca,
                onSelecionarCategoria = onSelecionarCategoria,
                onSelecionarProduto = onSelecionarProduto,
                onAdicionarProduto = onAdicionarProduto,
                onAdicionarProdutoComposto = onAdicionarProdutoComposto,
                onRemoverProduto = onRemoverProduto,
                onSalvarObservacaoItemVenda = onSalvarObservacaoItemVenda,
                onSolicitarTrocaMesa = onSolicitarTrocaMesa,
                onAbrirPagamento = onAbrirPagamento
            )

            // This screen takes no back callback, so its header arrow calls onCancelar, the same
            // as its Cancelar button.
            state.aguardandoNomeClienteNovaVenda -> TelaNomeClienteNovaVenda(
                state = state,
                onAlterarNome = onAlterarNomeClienteNovaVenda,
                onConfirmar = onConfirmarNomeClienteNovaVenda,
                onCancelar = onCancelarNomeClienteNovaVenda
            )

            // Lists the open sales of the table in mesaSelecaoVenda and offers to start a new one.
            state.aguardandoSelecaoVenda -> TelaVendasDaMesa(
                state = state,
                onVoltar = onVoltarTelaAnterior,
                onSelecionarVenda = onSelecionarVendaDaMesa,
                onNovaVenda = onAbrirTelaNovaVendaDaMesa
            )

            // Both a typed new table and a chosen open table only go out as callbacks. The number
            // is not checked here.
            state.aguardandoSelecaoMesa -> TelaSelecaoMesa(
                state = state,
                onVoltar = onVoltarTelaAnterior,
                onSelecionarMesa = onSelecionarMesa,
                onAlterarNovaMesa = onAlterarNovaMesa,
                onAbrirNovaMesa = onAbrirNovaMesa,
                onRecarregar = onRecarregarMesas
            )

            // Shows only when conexaoRealizada holds and none of the flags checked above it is
            // set.
            state.conexaoRealizada -> TelaLoginGarcom(
                state = state,
                onVoltar = onVoltarTelaAnterior,
                onSelecionarGarcom = onSelecionarGarcom,
                onAlterarSenha = onAlterarSenhaGarcom,
                onConfirmar = onConfirmarLoginGarcom
            )

            else -> {
                // With no flag set, the home screen shows. The BackHandler is then disabled, so
                // back is left to the system.
                TelaInicial(
                    idConexao = state.idConexao,
                    nomeLoja = state.nomeLoja,
                    carregando = state.carregando,
                    onEntrarClick = onEntrar,
                    onMenuClick = onAbrirConfiguracao
                )
                // configAberta is a parameter, not part of the state, so the caller opens and
                // closes this dialog. Because it sits in this branch, it can only appear over the
                // home screen.
                if (configAberta) {
                    DialogoConfiguracao(
                        valorAtual = state.idConexao,
                        onSalvar = onSalvarConfiguracao,
                        onDismiss = onFecharConfiguracao
                    )
                }
            }
        }

        // The bar is drawn after the screen, so it covers the top of any screen while carregando
        // is true. The screens also disable their main buttons during that time.
        if (state.carregando) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }

        // Both the OK button and a tap outside call onLimparErro. The dialog stays until the
        // state's mensagemErro becomes null.
        state.mensagemErro?.let { mensagem ->
            AlertDialog(
                onDismissRequest = onLimparErro,
                confirmButton = { TextButton(onClick = onLimparErro) { Text("OK") } },
                text = { Text(mensagem) }
            )
        }
    }
}

/**
 * This is the shared title bar. The back arrow always calls onVoltar, the subtitle line is left
 * out when blank, and acoes fills a slot at the right end.
 */
@Composable
private fun CabecalhoTela(titulo: String, subtitulo: String, onVoltar: () -> Unit, acoes: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(roxoTop)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onVoltar) {
            Icon(Icons.Outlined.ArrowBack, contentDescription = "Voltar", tint = Color.White)
        }
        // weight(1f) gives the titles the free width, which pushes the actions to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (subtitulo.isNotBlank()) {
                Text(subtitulo, color = Color.White, style = MaterialTheme.typography.bodySmall)
            }
        }
        acoes()
    }
}

/**
 * Lists state.garcons to pick a waiter and asks for the password. Choosing, typing and confirming
 * each only call back.
 */
@Composable
private fun TelaLoginGarcom(
    state: CardapioUiState,
    onVoltar: () -> Unit,
    onSelecionarGarcom: (Int) -> Unit,
    onAlterarSenha: (String) -> Unit,
    onConfirmar: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column {
            CabecalhoTela("Garçom", "Servidor ${state.idConexao}", onVoltar)
            LazyColumn(
                modifier = Modifier.weight(1f).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val garcons = state.garcons
                items(
                    count = garcons.size,
                    key = ItemKeyLookup({ (it as GarcomUi).codGarcom }, garcons),
                    contentType = ItemContentTypeLookup(DefaultContentType, garcons)
                ) { index ->
                    val garcom = garcons[index]
                    // The highlight follows state.codGarcomSelecionado, so a tap shows only after
                    // the caller stores the chosen code. Taps are ignored while carregando.
                    val selecionado = garcom.codGarcom == state.codGarcomSelecionado
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.carregando) { onSelecionarGarcom(garcom.codGarcom) },
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = if (selecionado) roxoTop else Color.White)
                    ) {
                        Text(
                            garcom.nome,
                            modifier = Modifier.padding(16.dp),
                            color = if (selecionado) Color.White else Color(0xFF222222),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The password is masked only on screen, since state.senhaGarcom holds the plain text.
            // Confirmar is disabled while carregando.
            Column(modifier = Modifier.padding(14.dp)) {
                OutlinedTextField(
                    value = state.senhaGarcom,
                    onValueChange = onAlterarSenha,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Senha") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                Spacer(Modifier.height(10.dp))
                Button(onClick = onConfirmar, modifier = Modifier.fillMaxWidth(), enabled = !state.carregando) {
                    Text("Confirmar")
                }
            }
        }
    }
}

/**
 * Shows the open tables, a field for opening a new one by number, and a refresh action in the
 * header.
 */
@Composable
private fun TelaSelecaoMesa(
    state: CardapioUiState,
    onVoltar: () -> Unit,
    onSelecionarMesa: (Int) -> Unit,
    onAlterarNovaMesa: (String) -> Unit,
    onAbrirNovaMesa: () -> Unit,
    onRecarregar: () -> Unit
) {
    // Read once here and passed to each row's renderer, together with the list and the loading
    // flag.
    val usarNomeMesa = state.usarNomeMesa
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column {
            CabecalhoTela("Mesas abertas", "Garçom ${state.nomeGarcom}", onVoltar) {
                IconButton(onClick = onRecarregar, enabled = !state.carregando) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Recarregar mesas", tint = Color.White)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedTextField(
                    value = state.novaMesa,
                    onValueChange = onAlterarNovaMesa,
                    modifier = Modifier.weight(1f),
                    label = { Text("Nova mesa") },
                    singleLine = true
                )
                // Abrir only reports the click. The number typed into novaMesa is read from the
                // state by the handler.
                Button(onClick = onAbrirNovaMesa, enabled = !state.carregando) {
                    Text("Abrir")
                }
            }
            // With no open tables, the notice shows above the empty list, and the new-table field
            // stays usable.
            if (state.mesasAbertas.isEmpty()) {
                Text("Nenhuma mesa aberta.", modifier = Modifier.padding(14.dp), color = Color(0xFF5B5B5B))
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val mesas = state.mesasAbertas
                items(
                    count = mesas.size,
                    key = ItemKeyAt({ mesa: MesaAbertaUi -> mesa.numero }, mesas),
                    contentType = ItemContentTypeAt(DefaultContentType, mesas)
                ) { index ->
                    TelaSelecaoMesaItem(mesas, state.carregando, { mesa -> SelecionarMesaAction(onSelecionarMesa, mesa)() }, usarNomeMesa)(this, index)
                }
            }
        }
    }
}

/**
 * Lists the sales open on the table in mesaSelecaoVenda. Picking one passes its code back, and the
 * button below starts another sale.
 */
@Composable
private fun TelaVendasDaMesa(
    state: CardapioUiState,
    onVoltar: () -> Unit,
    onSelecionarVenda: (String) -> Unit,
    onNovaVenda: () -> Unit
) {
    val items = state.vendasDaMesaSelecionada
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column {
            CabecalhoTela("Mesa ${state.mesaSelecaoVenda}", "Vendas abertas", onVoltar)
            LazyColumn(
                modifier = Modifier.weight(1f).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(
                    count = items.size,
                    key = ItemKeyAt({ venda: VendaAbertaUi -> venda.codVenda }, items),
                    contentType = ItemContentTypeAt(DefaultContentType, items)
                ) { index ->
                    VendaItemContent(items, state.carregando) { venda -> SelecionarVendaClick(onSelecionarVenda, venda)() }(this, index)
                }
            }
            // The button sits outside the list and after its weight(1f) sibling, so it stays at
            // the bottom however long the list gets.
            Button(
                onClick = onNovaVenda,
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                enabled = !state.carregando
            ) {
                Text("Nova venda")
            }
        }
    }
}

/**
 * Asks for the customer name or the comanda number before a sale is opened on the table.
 */
@Composable
private fun TelaNomeClienteNovaVenda(
    state: CardapioUiState,
    onAlterarNome: (String) -> Unit,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit
) {
    // The same rule as the ViewModel's: comanda mode asks for the slip number, otherwise a name.
    val usandoComanda = state.usarComandaMesa && !state.usarNomeMesa
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column {
            // The header arrow cancels, like the Cancelar button, rather than stepping back.
            CabecalhoTela("Nova venda", "Mesa ${state.mesaSelecaoVenda}", onCancelar)
            Column(modifier = Modifier.padding(14.dp)) {
                // For example, usarComandaMesa true with usarNomeMesa false labels the field
                // "Número da comanda". If usarNomeMesa is also true, a name is asked for instead.
                // Either way, the text goes to nomeClienteNovaVenda.
                OutlinedTextField(
                    value = state.nomeClienteNovaVenda,
                    onValueChange = onAlterarNome,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (usandoComanda) "Número da comanda" else "Nome do cliente") },
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = onCancelar, modifier = Modifier.weight(1f)) {
                        Text("Cancelar")
                    }
                    // Only Abrir venda is disabled while carregando, and Cancelar stays usable.
                    Button(onClick = onConfirmar, modifier = Modifier.weight(1f), enabled = !state.carregando) {
                        Text("Abrir venda")
                    }
                }
            }
        }
    }
}

/**
 * This is the open sale's menu: search, category chips, a product grid and the order footer, plus
 * three overlays driven by the local state below.
 */
@Composable
private fun TelaCardapio(
    state: CardapioUiState,
    onVoltar: () -> Unit,
    onAlterarBusca: (String) -> Unit,
    onSelecionarCategoria: (String) -> Unit,
    onSelecionarProduto: (ProdutoUi) -> Unit,
    onAdicionarProduto: (ProdutoUi) -> Unit,
    onAdicionarProdutoComposto: (ProdutoUi, List<ComponenteCompostoUi>) -> Unit,
    onRemoverProduto: (ProdutoUi) -> Unit,
    onSalvarObservacaoItemVenda: (ItemCarrinhoUi, String) -> Unit,
    onSolicitarTrocaMesa: (String) -> Unit,
    onAbrirPagamento: () -> Unit
) {
    // Non-null while the composite-product screen is open for that product.
    var produtoComposto by remember { mutableStateOf<ProdutoUi?>(null) }
    // Holds the component quantities chosen on the composite screen. It is reset each time a
    // composite opens.
    var quantidadesComposto by remember { mutableStateOf(emptyMap<String, Double>()) }
    // The cart item whose observation dialog is open, or null when none is.
    var itemObservacao by remember { mutableStateOf<ItemCarrinhoUi?>(null) }
    // These four values use remember without keys. They survive recomposition but are lost
    // whenever TelaCardapio leaves the composition, for example when payment opens.
    var exibirTrocaMesa by remember { mutableStateOf(false) }

    // A product with component groups opens the composite screen instead of being added at once.
    fun adicionar(produto: ProdutoUi, acao: (ProdutoUi) -> Unit) {
        // A non-blank codGrupoObs marks a composite. For a composite, the given action
        // (onSelecionarProduto or onAdicionarProduto) is not called, and the product goes through
        // the composite screen and onAdicionarProdutoComposto instead.
        if (produto.codGrupoObs.isNotBlank()) {
            // Cleared first, so quantities chosen for an earlier composite do not carry over.
            quantidadesComposto = emptyMap()
            produtoComposto = produto
        } else {
            acao(produto)
        }
    }

    // For example, mesa 12 with comanda 7 gives "Mesa 12 • Comanda 7", and a blank comanda gives
    // just "Mesa 12".
    val titulo = if (state.comanda.isNotBlank()) "Mesa ${state.mesa} • Comanda ${state.comanda}" else "Mesa ${state.mesa}"
    Surface(modifier = Modifier.fillMaxSize(), color = fundoTela) {
        Column {
            CabecalhoTela(titulo, "Garçom ${state.nomeGarcom}", onVoltar)
            OutlinedTextField(
                value = state.buscaProduto,
                onValueChange = onAlterarBusca,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                label = { Text("Buscar produto") },
                singleLine = true
            )
            // Category names serve as the keys, so each name in state.categorias has to be unique
            // for the lazy row.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(state.categorias, key = { it }) { categoria ->
                    FilterChip(
                        selected = categoria == state.categoriaSelecionada,
                        onClick = { onSelecionarCategoria(categoria) },
                        label = { Text(categoria) },
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
            // Adaptive columns fit as many 150 dp cells as the width allows, with at least one.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The cart view shows only for the special category with an empty search, and
                // typing anything switches back to the product list. A card's quantity counts as
                // registered when its principal item is cadastrado and as new otherwise. For
                // example, a registered principal with qtd 2 shows 0 new and 2 registered. The
                // value shown is the group total, components included.
                if (state.categoriaSelecionada == CardapioPosViewModel.CATEGORIA_PRODUTOS_SELECIONADOS && state.buscaProduto.isBlank()) {
                    // The sale's items, one card a item number: a composite with its components.
                    items(produtosSelecionados(state), key = { it.chave }) { grupo ->
                        ProdutoCard(
                            produto = grupo.produto,
                            quantidadeSelecionada = if (grupo.itemPrincipal.cadastrado) 0.0 else grupo.itemPrincipal.qtd,
                            quantidadeCadastrada = if (grupo.itemPrincipal.cadastrado) grupo.itemPrincipal.qtd else 0.0,
                            detalhesSelecionados = grupo.detalhes,
                            observacaoTexto = grupo.itemPrincipal.observacao,
                            valorExibicao = grupo.total,
                            onObservacaoClick = { itemObservacao = grupo.itemPrincipal },
                            possuiObservacao = grupo.itemPrincipal.observacao.isNotBlank(),
                            onClick = { adicionar(grupo.produto, onSelecionarProduto) },
                            onAdicionarClick = { adicionar(grupo.produto, onAdicionarProduto) },
                            onRemoverClick = { onRemoverProduto(grupo.produto) }
                        )
                    }
                } else {
                    // The list is sorted again with ProdutoNomeComparator on each recomposition
                    // and keyed by id. Quantities missing from the two maps show as 0.0.
                    items(state.produtos.sortedWith(ProdutoNomeComparator()), key = { it.id }) { produto ->
                        ProdutoCard(
                            produto = produto,
                            quantidadeSelecionada = state.quantidadeNovaPorProduto[produto.id] ?: 0.0,
                            quantidadeCadastrada = state.quantidadeCadastradaPorProduto[produto.id] ?: 0.0,
                            onClick = { adicionar(produto, onSelecionarProduto) },
                            onAdicionarClick = { adicionar(produto, onAdicionarProduto) },
                            onRemoverClick = { onRemoverProduto(produto) }
                        )
                    }
                }
            }
            // The table can be changed from the footer only when tipoMesa is 1. The footer's print
            // action calls onAbrirPagamento rather than printing.
            RodapePedido(
                nomeGarcom = state.nomeGarcom,
                mesa = state.mesa,
                valorTotal = state.totalPedido,
                mesaAlteravel = state.tipoMesa == 1,
                onMesaClick = { exibirTrocaMesa = true },
                onImprimirClick = onAbrirPagamento
            )
        }
    }

    // Drawn after the Surface, so it lies over the menu. Adding first clears produtoComposto to
    // close the screen, then reports the product captured when it opened along with the chosen
    // components. Cancelling only closes it.
    produtoComposto?.let { produto ->
        TelaProdutoCompostoScreen(
            produtoPrincipal = produto,
            todosProdutos = state.todosProdutos,
            gruposProduto = state.gruposProduto,
            quantidades = quantidadesComposto,
            onQuantidadesChange = { quantidadesComposto = it },
            onAdicionar = { componentes ->
                produtoComposto = null
                onAdicionarProdutoComposto(produto, componentes)
            },
            onCancelar = { produtoComposto = null }
        )
    }

    // remember keyed by item.id starts the draft from the item's saved observation and restarts it
    // when a different item opens. Input is cut to 500 characters, and Salvar closes the dialog
    // before reporting.
    itemObservacao?.let { item ->
        var observacao by remember(item.id) { mutableStateOf(item.observacao) }
        AlertDialog(
            onDismissRequest = { itemObservacao = null },
            title = { Text("Observação • ${item.nome}") },
            text = {
                OutlinedTextField(
                    value = observacao,
                    onValueChange = { observacao = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Observação") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    itemObservacao = null
                    onSalvarObservacaoItemVenda(item, observacao)
                }) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { itemObservacao = null }) { Text("Cancelar") } }
        )
    }

    // The draft is created when the dialog enters the composition, so it starts empty each time.
    // Input keeps at most five digits, so typing 12a34567 leaves 12345. Trocar passes the text as
    // it stands, even when empty.
    if (exibirTrocaMesa) {
        var novaMesa by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { exibirTrocaMesa = false },
            title = { Text("Trocar mesa") },
            text = {
                OutlinedTextField(
                    value = novaMesa,
                    onValueChange = { novaMesa = it.filter(Char::isDigit).take(5) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Número da nova mesa") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    exibirTrocaMesa = false
                    onSolicitarTrocaMesa(novaMesa)
                }) { Text("Trocar") }
            },
            dismissButton = { TextButton(onClick = { exibirTrocaMesa = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * The sale's items grouped by item number: the principal (itemObs 0, else the first) with its
 * components, as the order prints them.
 */
private fun produtosSelecionados(state: CardapioUiState): List<GrupoProdutoSelecionado> {
    val produtosPorId = state.todosProdutos.associateBy { it.id }
    // withIndex gives each item with a blank iten its own key, __ plus its index, so such items
    // never merge. groupBy keeps the order in which groups first appear. For example, iten values
    // 3, 3 and blank at indices 0, 1 and 2 give group 3 with two items and group __2 with one.
    return state.itensCarrinho
        .withIndex()
        .groupBy { (indice, item) -> item.iten.ifBlank { "__$indice" } }
        .map { (chave, itens) ->
            val lista = itens.map { it.value }
            // The principal is the first item with itemObs 0, which is how
            // adicionarProdutoCompostoNaComanda writes the main item, or else the first item of
            // the group. The remaining items become its components.
            val principal = lista.firstOrNull { it.itemObs == 0 } ?: lista.first()
            // The group total sums every item, so a composite whose main item holds 28 and whose
            // components hold 0 shows 28.
            GrupoItemSelecionado(chave, principal, lista - principal, lista.sumOf { it.total })
        }
        .map { grupo ->
            val principal = grupo.principal
            // groupBy keys are distinct, so chave is distinct too and can key the grid. Each
            // component becomes a detail line made of its formatted quantity and its name.
            GrupoProdutoSelecionado(
                chave = "${grupo.chave}-${principal.id}",
                produto = produtosPorId[principal.codigoProduto]
                    ?: ProdutoUi(principal.codigoProduto, principal.nome, principal.valorUnitario, "", principal.grupo, ""),
                itemPrincipal = principal,
                detalhes = grupo.observacoes.map { "${formatarQuantidadeItem(it.qtd)} ${it.nome}" },
                total = grupo.total
            )
        }
}

/**
 * File-private, so only this file can build it; total is stored, never recomputed.
 */
private data class GrupoItemSelecionado(
    val chave: String,
    val principal: ItemCarrinhoUi,
    val observacoes: List<ItemCarrinhoUi>,
    val total: Double
)

/**
 * File-private; total is held as given and not derived from itemPrincipal or detalhes.
 */
private data class GrupoProdutoSelecionado(
    val chave: String,
    val produto: ProdutoUi,
    val itemPrincipal: ItemCarrinhoUi,
    val detalhes: List<String>,
    val total: Double
)
