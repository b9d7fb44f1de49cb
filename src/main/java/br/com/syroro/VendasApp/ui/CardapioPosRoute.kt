/*
 * Connects the view model's observable UI state to the point-of-sale menu screen and routes every
 * screen event back to the view model. Data flows one way: collected state goes down into
 * CardapioPosScreen, and user actions come back up as method references or small lambdas. The only
 * state held here is whether the configuration dialog is open. Selecting, adding, adding a
 * composite product or removing a product first calls selecionarProduto, so the view model has
 * that product selected before the item change runs.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

// Arquivo de rota. Ele conecta o estado centralizado com a tela Compose.
@Composable
fun CardapioPosRoute(
    viewModel: CardapioPosViewModel
) {
    // collectAsState subscribes to the state flow and recomposes this route on each new emission;
    // the delegated read always yields the latest value.
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the dialog flag through configuration changes such as rotation,
    // unlike plain remember; the dialog starts closed.
    var exibirConfig by rememberSaveable { mutableStateOf(false) }

    // Saving the configuration persists the new connection id before closing the dialog.
    // onSelecionarProduto and onAdicionarProduto run the same two calls, so tapping a product also
    // adds it.
    CardapioPosScreen(
        state = state,
        // As ações ficam definidas no ViewModel.
        // A tela apenas chama estas ligações nos pontos apropriados.
        onEntrar = viewModel::entrar,
        onConfirmarLoginGarcom = viewModel::confirmarLoginGarcom,
        onSelecionarGarcom = viewModel::selecionarGarcom,
        onAlterarSenhaGarcom = viewModel::alterarSenhaGarcom,
        onAlterarNovaMesa = viewModel::alterarNovaMesa,
        onSelecionarMesa = viewModel::selecionarMesa,
        onSelecionarVendaDaMesa = viewModel::selecionarVendaDaMesa,
        onAbrirTelaNovaVendaDaMesa = viewModel::abrirTelaNovaVendaDaMesa,
        onAlterarNomeClienteNovaVenda = viewModel::alterarNomeClienteNovaVenda,
        onConfirmarNomeClienteNovaVenda = viewModel::confirmarNomeClienteNovaVenda,
        onCancelarNomeClienteNovaVenda = viewModel::cancelarNomeClienteNovaVenda,
        onAbrirNovaMesa = viewModel::abrirNovaMesa,
        onRecarregarMesas = viewModel::atualizarMesasAbertas,
        onAbrirConfiguracao = { exibirConfig = true },
        onAlterarBusca = viewModel::alterarBuscaProduto,
        onSalvarConfiguracao = { novoId ->
            viewModel.salvarIdConexao(novoId)
            exibirConfig = false
        },
        onFecharConfiguracao = { exibirConfig = false },
        configAberta = exibirConfig,
        onSelecionarCategoria = viewModel::selecionarCategoria,
        onSelecionarProduto = { produto ->
            viewModel.selecionarProduto(produto)
            viewModel.adicionarProduto(produto)
        },
        onAdicionarProduto = { produto ->
            viewModel.selecionarProduto(produto)
            viewModel.adicionarProduto(produto)
        },
        onAdicionarProdutoComposto = { produto, componentes ->
            viewModel.selecionarProduto(produto)
            viewModel.adicionarProdutoComposto(produto, componentes)
        },
        onRemoverProduto = { produto ->
            viewModel.selecionarProduto(produto)
            viewModel.removerProduto(produto)
        },
        onSalvarObservacaoItemVenda = viewModel::salvarObservacaoItemVenda,
        onAbrirPagamento = viewModel::abrirPagamento,
        onSelecionarFormaPagamento = viewModel::selecionarFormaPagamento,
        onAlterarParcelasPagamento = viewModel::alterarParcelasPagamento,
        onAlterarValorPagamento = viewModel::alterarValorPagamento,
        onConfirmarPagamento = viewModel::confirmarPagamento,
        onImprimirPedido = viewModel::imprimirPedidoCupom,
        onImprimirNfce = viewModel::imprimirNfceCupom,
        onImprimirTicketRetirada = viewModel::imprimirTicketRetiradaTeste,
        onFecharPagamento = viewModel::fecharPagamento,
        onSolicitarTrocaMesa = viewModel::solicitarAlteracaoNumeroMesa,
        onVoltarTelaAnterior = viewModel::voltarTelaAnterior,
        onLimparErro = viewModel::limparErro
    )
}
