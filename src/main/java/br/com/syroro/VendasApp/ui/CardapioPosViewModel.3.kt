package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.data.repository.VendaMesaUiData
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID

class CardapioPosViewModel(
    private val repository: PosRepository
) : ViewModel() {

    val uiState: StateFlow<CardapioUiState> = MutableStateFlow(CardapioUiState())

    private val vendaValorOriginal = MutableStateFlow(0.0)
    private val vendaExisteNoErp = MutableStateFlow(false)
    private val vendaAtualId = MutableStateFlow("")
private val vendaCodigoCliente = MutableStateFlow(0)
private val vendaComanda = MutableStateFlow("")
private val vendaBloqueiaTablet = MutableStateFlow(0)
private val mesaAtual = MutableStateFlow("")
    private val categoriaSelecionada = MutableStateFlow("DESTAQUES")
    private val entrouNoApp = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow("")
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)
    private val produtoSelecionado = MutableStateFlow<ProdutoUi?>(null)
    private val buscaProduto = MutableStateFlow("")
    private val aguardandoSelecaoMesa = MutableStateFlow(false)
    private val aguardandoSelecaoVenda = MutableStateFlow(false)
    private val mesaSelecaoVenda = MutableStateFlow(0)
    private val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    private val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)
    private val nomeClienteNovaVenda = MutableStateFlow("")
    private val novaMesa = MutableStateFlow("")

    private suspend fun carregarVendaSelecionada(numero: Int, codVenda: String) {
        // The swap reset runs before the suspending repository call, so the old sale's id, value
        // and flags are already cleared while the load is pending.
        prepararTrocaDeVenda()
        // The waiter name comes from the session entity, then AppSession, then the literal
        // "Garçom" when that is blank.
        val nomeGarcom = sessaoGarcom.value?.nome
            ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
        val venda: VendaMesaUiData = repository.carregarVendaDaMesaTempoReal(numero, nomeGarcom, codVenda)
        // If the repository call throws, these assignments are skipped and the fields keep the
        // values set by prepararTrocaDeVenda.
        mesaAtual.value = numero.toString()
        vendaAtualId.value = venda.codVenda
        vendaValorOriginal.value = venda.valor
        vendaExisteNoErp.value = venda.existeNoErp
        vendaCodigoCliente.value = venda.codigoCliente
        vendaBloqueiaTablet.value = venda.bloqueiaTablet
        vendaComanda.value = venda.comanda
        // The current table is mirrored into AppSession as a string.
        AppSession.mesa = mesaAtual.value
        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = false
        nomeClienteNovaVenda.value = ""
        vendasDaMesaSelecionada.value = emptyList()
        mesaSelecaoVenda.value = 0
        entrouNoApp.value = true
        novaMesa.value = ""
    }

    /**
     * The comanda defaults to empty when none is given.
     */
    private suspend fun carregarNovaVendaLocal(numero: Int, nomeCliente: String, comanda: String = "") {
        prepararTrocaDeVenda()
        val nomeGarcom = sessaoGarcom.value?.nome
            ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
        val venda: VendaMesaUiData =
            repository.criarNovaVendaLocalDaMesa(numero, nomeGarcom, nomeCliente, comanda)
        mesaAtual.value = numero.toString()
        vendaAtualId.value = venda.codVenda
        vendaValorOriginal.value = venda.valor
        vendaExisteNoErp.value = venda.existeNoErp
        vendaCodigoCliente.value = venda.codigoCliente
        vendaBloqueiaTablet.value = venda.bloqueiaTablet
        vendaComanda.value = venda.comanda
        AppSession.mesa = mesaAtual.value
        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = false
        vendasDaMesaSelecionada.value = emptyList()
        mesaSelecaoVenda.value = 0
        nomeClienteNovaVenda.value = ""
        entrouNoApp.value = true
        novaMesa.value = ""
    }

    // Resets the current sale state; a temporary id marks the sale as being swapped
    private fun prepararTrocaDeVenda() {
        // The random suffix makes the id unique, so an add-product coroutine that runs while the
        // next sale is still loading cannot reuse the previous sale's id.
        vendaAtualId.value = "TROCA-${UUID.randomUUID()}"
        vendaValorOriginal.value = 0.0
        vendaExisteNoErp.value = false
        vendaCodigoCliente.value = 0
        vendaBloqueiaTablet.value = 0
        vendaComanda.value = ""
        produtoSelecionado.value = null
        buscaProduto.value = ""
        categoriaSelecionada.value = "DESTAQUES"
    }

    fun abrirNovaMesa() {
        val numero = novaMesa.value.toIntOrNull()
        // Zero, negative and non-numeric input all fall through to the error message.
        if (numero != null && numero > 0) {
            selecionarMesa(numero)
            return
        }
        mensagemErro.value = "Informe o número da mesa para abrir."
    }

    fun selecionarProduto(produto: ProdutoUi) {
        produtoSelecionado.value = produto
    }

    fun adicionarProduto(produto: ProdutoUi) {
        produtoSelecionado.value = produto
        // This uses the name in the UI state first, falling back to AppSession and then "Garçom".
        val nomeGarcom = uiState.value.nomeGarcom.ifBlank {
            AppSession.nomeGarcom.ifBlank { "Garçom" }
        }
        viewModelScope.launch {
            // The total and the first-item check are read when the coroutine starts, not when the
            // call is made.
            val totalAtual = uiState.value.totalPedido
            // First item of a sale that does not exist in the ERP yet
            val primeiraInclusao = uiState.value.itensCarrinho.isEmpty() && !vendaExisteNoErp.value
            repository.adicionarProdutoNaComanda(
                vendaAtualId.value,
                mesaAtual.value,
                nomeGarcom,
                produto,
                totalAtual,
                primeiraInclusao
            )
        }
    }

    fun adicionarProdutoComposto(produtoPrincipal: ProdutoUi, componentes: List<ComponenteCompostoUi>) {
        produtoSelecionado.value = produtoPrincipal
        val nomeGarcom = uiState.value.nomeGarcom.ifBlank {
            AppSession.nomeGarcom.ifBlank { "Garçom" }
        }
        viewModelScope.launch {
            val totalAtual = uiState.value.totalPedido
            // This is first only when the cart is empty and the sale is not in the ERP. An empty
            // cart on an ERP sale does not count.
            val primeiraInclusao = uiState.value.itensCarrinho.isEmpty() && !vendaExisteNoErp.value
            repository.adicionarProdutoCompostoNaComanda(
                vendaAtualId.value,
                mesaAtual.value,
                nomeGarcom,
                produtoPrincipal,
                componentes,
                totalAtual,
                primeiraInclusao
            )
        }
    }

}
