package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Point-of-sale screen state and the actions that change it: category and product search,
// waiter selection, table and new-sale naming, and the confirmation of a new sale.
class CardapioPosViewModel(private val repository: PosRepository) : ViewModel() {

    companion object {
        const val CATEGORIA_PRODUTOS_SELECIONADOS = "Produtos Selecionados"
        private const val MESA_SEM_MESA = 99
    }

    private var pagamentoRapidoEmAndamento: Boolean = false
    private var vendaQuitadaNaTelaPagamento = false

    /**
     * Starts with a fresh random id so item observation has a key before any sale is loaded.
     */
    private val vendaAtualId = MutableStateFlow(UUID.randomUUID().toString())
    private val vendaValorOriginal = MutableStateFlow(0.0)
    private val vendaExisteNoErp = MutableStateFlow(false)
    private val vendaCodigoCliente = MutableStateFlow(0)
    private val vendaBloqueiaTablet = MutableStateFlow(0)
    private val vendaComanda = MutableStateFlow("")
    private val mesaAtual = MutableStateFlow("6")
    private val categoriaSelecionada = MutableStateFlow("DESTAQUES")
    private val entrouNoApp = MutableStateFlow(false)
    private val conexaoRealizada = MutableStateFlow(false)
    private val carregando = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow<String?>(null)
    private val garcomSelecionado = MutableStateFlow<Int?>(null)
    private val senhaGarcomDigitada = MutableStateFlow("")
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)
    private val produtoSelecionado = MutableStateFlow<ProdutoUi?>(null)
    private val buscaProduto = MutableStateFlow("")
    private val aguardandoSelecaoMesa = MutableStateFlow(false)
    private val mesasAbertas = MutableStateFlow<List<MesaAbertaUi>>(emptyList())
    private val aguardandoSelecaoVenda = MutableStateFlow(false)
    private val mesaSelecaoVenda = MutableStateFlow(0)
    private val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    private val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)
    private val nomeClienteNovaVenda = MutableStateFlow("")
    private val novaMesa = MutableStateFlow("")
    private val exibindoPagamento = MutableStateFlow(false)
    private val formaPagamento = MutableStateFlow(FormaPagamentoUi.CREDITO)
    private val parcelasPagamento = MutableStateFlow(1)
    private val valorPagamentoTexto = MutableStateFlow("")
    private val processandoPagamento = MutableStateFlow(false)

    /**
     * When the current sale id changes, the item observation for the previous sale is cancelled,
     * so itensVenda only ever holds items of vendaAtualId.
     */
    private val itensDaVendaAtual = vendaAtualId.flatMapLatest { idVenda ->
        repository.observarItensVenda(idVenda)
    }

    /**
     * The lambda reads values by position, so each index must match the order of the flows listed
     * above. Adding, removing or reordering a flow means updating both lists, or a cast will fail
     * or a field will get another field's value.
     */
    val uiState: StateFlow<CardapioUiState> = combine(
        repository.observarProdutos(),
        itensDaVendaAtual,
        repository.observarGarconsAtivos(),
        repository.observarGrupos(),
        categoriaSelecionada,
        entrouNoApp,
        conexaoRealizada,
        repository.observarIdConexao(),
        repository.observarNomeLoja(),
        buscaProduto,
        mesaAtual,
        aguardandoSelecaoMesa,
        mesasAbertas,
        aguardandoSelecaoVenda,
        mesaSelecaoVenda,
        vendasDaMesaSelecionada,
        aguardandoNomeClienteNovaVenda,
        nomeClienteNovaVenda,
        novaMesa,
        vendaAtualId,
        vendaValorOriginal,
        vendaCodigoCliente,
        vendaBloqueiaTablet,
        vendaComanda,
        carregando,
        mensagemErro,
        garcomSelecionado,
        senhaGarcomDigitada,
        sessaoGarcom,
        produtoSelecionado,
        exibindoPagamento,
        formaPagamento,
        parcelasPagamento,
        valorPagamentoTexto,
        processandoPagamento
    ) { values ->
        CardapioUiState(
            produtos = values[0] as List<ProdutoEntity>,
            itensVenda = values[1] as List<ItemVendaEntity>,
            garcons = values[2] as List<GarcomEntity>,
            grupos = values[3] as List<GrupoEntity>,
            categoriaSelecionada = values[4] as String,
            entrouNoApp = values[5] as Boolean,
            conexaoRealizada = values[6] as Boolean,
            idConexao = values[7] as String,
            nomeLoja = values[8] as String,
            buscaProduto = values[9] as String,
            mesaAtual = values[10] as String,
            aguardandoSelecaoMesa = values[11] as Boolean,
            mesasAbertas = values[12] as List<MesaAbertaUi>,
            aguardandoSelecaoVenda = values[13] as Boolean,
            mesaSelecaoVenda = values[14] as Int,
            vendasDaMesaSelecionada = values[15] as List<VendaAbertaUi>,
            aguardandoNomeClienteNovaVenda = values[16] as Boolean,
            nomeClienteNovaVenda = values[17] as String,
            novaMesa = values[18] as String,
            vendaAtualId = values[19] as String,
            vendaValorOriginal = values[20] as Double,
            vendaCodigoCliente = values[21] as Int,
            vendaBloqueiaTablet = values[22] as Int,
            vendaComanda = values[23] as String,
            carregando = values[24] as Boolean,
            mensagemErro = values[25] as String?,
            garcomSelecionado = values[26] as Int?,
            senhaGarcomDigitada = values[27] as String,
            sessaoGarcom = values[28] as GarcomEntity?,
            produtoSelecionado = values[29] as ProdutoUi?,
            exibindoPagamento = values[30] as Boolean,
            formaPagamento = values[31] as FormaPagamentoUi,
            parcelasPagamento = values[32] as Int,
            valorPagamentoTexto = values[33] as String,
            processandoPagamento = values[34] as Boolean
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = CardapioUiState()
    )

    fun selecionarCategoria(categoria: String) {
        categoriaSelecionada.value = categoria
    }

    fun alterarBuscaProduto(busca: String) {
        buscaProduto.value = busca
    }

    fun selecionarGarcom(codGarcom: Int) {
        garcomSelecionado.value = codGarcom
    }

    fun alterarSenhaGarcom(senha: String) {
        senhaGarcomDigitada.value = senha
    }

    fun alterarNovaMesa(valor: String) {
        // Keeps only digits, at most 5 of them. For example, "12a34567" becomes "12345".
        novaMesa.value = valor.filter { it.isDigit() }.take(5)
    }

    fun alterarNomeClienteNovaVenda(nome: String) {
        if (AppSession.tipoComanda == 1 && AppSession.usarNome != 1) {
            // In comanda mode the field holds up to 20 digits, so "A-15" becomes "15". Otherwise
            // any text up to 80 characters is kept.
            nomeClienteNovaVenda.value = nome.filter { it.isDigit() }.take(20)
        } else {
            nomeClienteNovaVenda.value = nome.take(80)
        }
    }

    fun abrirTelaNovaVendaDaMesa() {
        val numeroMesa = mesaSelecaoVenda.value
        // 0 is the value cancelarNomeClienteNovaVenda resets to, so this blocks opening a sale
        // after that reset.
        if (numeroMesa <= 0) {
            mensagemErro.value = "Mesa inválida para nova venda."
            return
        }

        nomeClienteNovaVenda.value = ""
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = true
    }

    fun cancelarNomeClienteNovaVenda() {
        nomeClienteNovaVenda.value = ""
        aguardandoNomeClienteNovaVenda.value = false

        // Without table mode, cancelling leaves the sale flow entirely and returns to the
        // connected, not-yet-entered state. It does not return to a table or sale list.
        if (AppSession.tipoMesa == 0) {
            vendasDaMesaSelecionada.value = emptyList()
            mesaSelecaoVenda.value = 0
            aguardandoSelecaoVenda.value = false
            aguardandoSelecaoMesa.value = false
            entrouNoApp.value = false
            conexaoRealizada.value = true
            return
        }

        // Goes back to the sale list only if a table was chosen and it has open sales. Otherwise
        // it goes back to table selection.
        if (mesaSelecaoVenda.value > 0 && vendasDaMesaSelecionada.value.isNotEmpty()) {
            aguardandoSelecaoVenda.value = true
        } else {
            aguardandoSelecaoMesa.value = true
        }
    }

    fun confirmarNomeClienteNovaVenda() {
        // With tipoMesa == 0 there is no table choice, so the sale always goes to MESA_SEM_MESA
        // and the table check below can only fail in table mode.
        val numeroMesa = if (AppSession.tipoMesa == 0) MESA_SEM_MESA else mesaSelecaoVenda.value
        val valorDigitado = nomeClienteNovaVenda.value.trim()
        // Must match the condition in alterarNomeClienteNovaVenda. In this mode the typed value is
        // the digits-only comanda, and the customer name is sent empty.
        val usandoComanda = AppSession.tipoComanda == 1 && AppSession.usarNome != 1
        val nomeCliente = if (usandoComanda) "" else valorDigitado
        val comanda = if (usandoComanda) valorDigitado else ""

        if (numeroMesa <= 0) {
            mensagemErro.value = "Mesa inválida para nova venda."
            return
        }

        // Cannot fire in comanda mode, because usandoComanda requires usarNome != 1, so at most
        // one of these two checks applies.
        if (AppSession.usarNome == 1 && nomeCliente.isBlank()) {
            mensagemErro.value = if (AppSession.tipoMesa == 0) "Informe o nome do cliente." else "Informe o nome do cliente da mesa."
            return
        }

        if (usandoComanda && comanda.isBlank()) {
            mensagemErro.value = "Informe o número da comanda."
            return
        }

        // Errors from an earlier attempt are cleared first. The finally block resets carregando
        // even when creating the sale throws. If the exception has no message, a fixed text is
        // shown.
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null

            try {
                carregarNovaVendaLocal(
                    numero = numeroMesa,
                    nomeCliente = nomeCliente,
                    comanda = comanda
                )
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível abrir a nova venda."
            } finally {
                carregando.value = false
            }
        }
    }

}
