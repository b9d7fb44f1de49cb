/*
 * Runs a point-of-sale screen on a payment terminal. It connects to the ERP server, logs a waiter
 * in, picks or opens a sale (by table, or under table 99 when tables are off), adds and removes
 * items, takes payment and prints. Private MutableStateFlows hold every piece of screen state and
 * are merged into the single uiState through combineCardapioState, while the cart follows
 * vendaAtualId through transformLatest. The visible step is decided by the flags conexaoRealizada,
 * aguardandoSelecaoMesa, aguardandoSelecaoVenda, aguardandoNomeClienteNovaVenda, entrouNoApp and
 * exibindoPagamento, and voltarTelaAnterior walks back through them. Card and Pix payments and all
 * prints leave through pedidoPagamentoOperadora and impressaoPendente, which MainActivity collects
 * and then clears by calling back.
 */
package br.com.syroro.VendasApp.ui

import android.content.Context
import android.content.Intent
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.repository.MesaAbertaUiData
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.data.repository.adicionarProdutoCompostoNaComanda
import br.com.syroro.VendasApp.data.repository.confirmarLoginGarcom
import br.com.syroro.VendasApp.payment.FormaPagamentoOperadora
import br.com.syroro.VendasApp.payment.OperadoraPagamentoAtual
import br.com.syroro.VendasApp.payment.PagamentoRequest
import br.com.syroro.VendasApp.payment.PagamentoResultado
import br.com.syroro.VendasApp.printing.StonePrinterProvider
import br.com.syroro.VendasApp.printing.TicketEntregaImpressao
import br.com.syroro.VendasApp.printing.TicketEntregaItemImpressao
import br.com.syroro.VendasApp.data.repository.VendaMesaUiData
import br.com.syroro.VendasApp.ui.common.AppSession
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Point-of-sale screen state and the actions that change it: category and product search,
// waiter selection, table and new-sale naming, and the confirmation of a new sale.
class CardapioPosViewModel(internal val repository: PosRepository) : ViewModel() {
    /**
     * CATEGORIA_PRODUTOS_SELECIONADOS is public and is not read anywhere in this class.
     */
    companion object {
        const val CATEGORIA_PRODUTOS_SELECIONADOS = "Produtos Selecionados"
        /**
         * Table number given to every table-less sale: confirmarNomeClienteNovaVenda uses it when
         * AppSession.tipoMesa is 0, and iniciarNovaVendaSemMesa, abrirNovaVendaDiretaSemMesa and
         * voltarParaIdentificacaoVendaSemMesa set it as the current table.
         */
        private const val MESA_SEM_MESA = 99
    }

    /**
     * Set inside pagamentoRapido before the ERP calls. finalizarPagamentoComSucesso reads it to
     * choose between resetting to the start flow and marking the sale as settled on the payment
     * screen. The failure paths of pagamentoRapido and tratarRetornoPagamento clear it. It is a
     * plain field and not a flow, so the UI never sees it.
     */
    private var pagamentoRapidoEmAndamento: Boolean = false
    /**
     * Set by finalizarPagamentoComSucesso when a payment made from the payment screen leaves
     * nothing to pay, and reset by abrirPagamento. fecharPagamento reads it to leave the settled
     * sale instead of returning to its menu.
     */
    private var vendaQuitadaNaTelaPagamento = false

    // A card or Pix payment sent to the terminal's payment app, waiting for its answer.
    private var pagamentoPendente: PagamentoRequest? = null
    // The request MainActivity opens in the payment app; cleared once opened.
    val pedidoPagamentoOperadora = MutableStateFlow<PagamentoRequest?>(null)
    // Prints go to the terminal's printer app: MainActivity starts the intent built here.
    private val impressora = StonePrinterProvider()
    /**
     * Holds a function from Context to Intent rather than an Intent, because the ViewModel has no
     * Context. imprimirTicketRetiradaSeHabilitado and imprimirNfceCupom fill it. impressaoAberta
     * clears it once MainActivity has started the print, so the same print is not started twice.
     */
    val impressaoPendente = MutableStateFlow<((Context) -> Intent)?>(null)

    /**
     * Starts as a random UUID so the cart flow has a key before any sale is loaded. Later it holds
     * the sale code returned by the repository, a fresh UUID for a direct table-less sale, a
     * "TROCA-" id while a sale is being swapped, or "" after a quick payment or a return to login.
     */
    private val vendaAtualId = MutableStateFlow(UUID.randomUUID().toString())
    /**
     * Value of the loaded sale. After abrirPagamento or pagamentoRapido it holds the total
     * including the service charge returned by calcularTaxasServicoVendaFirebird, not venda.valor.
     */
    private val vendaValorOriginal = MutableStateFlow(0.0)
    /**
     * Not part of uiState. It only feeds primeiraInclusao in adicionarProduto and
     * adicionarProdutoComposto, and it is set to true after every successful call to
     * confirmarSaidaMesaFirebird that reloads the sale.
     */
    private val vendaExisteNoErp = MutableStateFlow(false)
    private val vendaCodigoCliente = MutableStateFlow(0)
    private val vendaBloqueiaTablet = MutableStateFlow(0)
    private val vendaComanda = MutableStateFlow("")
    /**
     * Table number kept as text. Readers parse it with toIntOrNull and fall back to
     * AppSession.mesa, then to 0.
     */
    private val mesaAtual = MutableStateFlow("6")
    /**
     * prepararTrocaDeVenda restores this same default category each time a sale changes.
     */
    private val categoriaSelecionada = MutableStateFlow("DESTAQUES")
    /**
     * True while a sale is open on the product menu. Many transitions set it to false to show the
     * table, sale or name step instead.
     */
    private val entrouNoApp = MutableStateFlow(false)
    /**
     * True once the ERP connection has loaded products and waiters. With every other step flag
     * off, it is the waiter login step that voltarTelaAnterior and several resets return to.
     */
    private val conexaoRealizada = MutableStateFlow(false)
    /**
     * Every launched operation that sets this to true resets it in its finally block, so it also
     * falls back to false on failure.
     */
    private val carregando = MutableStateFlow(false)
    /**
     * Carries both errors and success notices such as "Observação salva." or "Mesa alterada para
     * 12.", and most operations clear it when they start.
     */
    private val mensagemErro = MutableStateFlow<String?>(null)
    /**
     * Waiter code picked in the list. confirmarLoginGarcom looks it up in uiState.garcons.
     */
    private val garcomSelecionado = MutableStateFlow<Int?>(null)
    private val senhaGarcomDigitada = MutableStateFlow("")
    /**
     * Logged-in waiter. Its nome takes precedence over AppSession.nomeGarcom, and then over the
     * literal "Garçom", whenever a waiter name is sent to the repository.
     */
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)
    private val produtoSelecionado = MutableStateFlow<ProdutoUi?>(null)
    private val buscaProduto = MutableStateFlow("")
    private val aguardandoSelecaoMesa = MutableStateFlow(false)
    private val mesasAbertas = MutableStateFlow<List<MesaAbertaUi>>(emptyList())
    private val aguardandoSelecaoVenda = MutableStateFlow(false)
    /**
     * Table whose open sales are being chosen from, or 0 when none is. abrirTelaNovaVendaDaMesa
     * and selecionarVendaDaMesa refuse to run while it is 0 or below.
     */
    private val mesaSelecaoVenda = MutableStateFlow(0)
    private val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    /**
     * True while the name or comanda prompt for a new sale is shown. What is typed goes to
     * nomeClienteNovaVenda.
     */
    private val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)
    private val nomeClienteNovaVenda = MutableStateFlow("")
    private val novaMesa = MutableStateFlow("")
    private val exibindoPagamento = MutableStateFlow(false)
    private val formaPagamento = MutableStateFlow(FormaPagamentoUi.CREDITO)
    private val parcelasPagamento = MutableStateFlow(1)
    /**
     * Payment amount as the user sees it in pt-BR format, for example "1.234,56".
     * confirmarPagamento parses it back into a Double.
     */
    private val valorPagamentoTexto = MutableStateFlow("")
    /**
     * Stays true while a card or Pix request waits for the terminal's answer. It is cleared by
     * finalizarPagamentoComSucesso or by the failure branches.
     */
    private val processandoPagamento = MutableStateFlow(false)

    /**
     * For each sale id, the items come from emitItensDaVenda. transformLatest cancels the previous
     * sale's collection as soon as the id changes, so the "TROCA-" id set by prepararTrocaDeVenda
     * stops the old cart at once.
     */
    private val itensDaVendaAtual = vendaAtualId.transformLatest { vendaId ->
        emitItensDaVenda(this@CardapioPosViewModel, vendaId)
    }

    /**
     * values is an array with one entry per listed flow (35 of them), in this order. Any flow
     * added, removed or moved here must be matched where combineCardapioState reads the array.
     * vendaExisteNoErp is not in the list, so changing it never triggers an update.
     * WhileSubscribed(5000) keeps the upstream flows running for five seconds after the last
     * collector leaves. Methods that read uiState.value get the last combined snapshot.
     */
    val uiState: StateFlow<CardapioUiState> = combineTransform(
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
        combineCardapioState(values)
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
        // Keeps digits only and at most five of them, so "12a3456789" becomes "12345".
        // abrirNovaMesa can then parse it, unless it is empty.
        novaMesa.value = valor.filter { it.isDigit() }.take(5)
    }

    fun alterarNomeClienteNovaVenda(nome: String) {
        // This condition matches usandoComanda in confirmarNomeClienteNovaVenda: the field then
        // holds a comanda number (up to 20 digits), and otherwise a customer name (up to 80
        // characters).
        if (AppSession.tipoComanda == 1 && AppSession.usarNome != 1) {
            nomeClienteNovaVenda.value = nome.filter { it.isDigit() }.take(20)
        } else {
            nomeClienteNovaVenda.value = nome.take(80)
        }
    }

    /**
     * Moves from the sale list of the chosen table to the name or comanda prompt. Table 0 means no
     * table was chosen, so it only shows an error.
     */
    fun abrirTelaNovaVendaDaMesa() {
        val numeroMesa = mesaSelecaoVenda.value
        if (numeroMesa <= 0) {
            mensagemErro.value = "Mesa inválida para nova venda."
            return
        }

        nomeClienteNovaVenda.value = ""
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = true
    }

    /**
     * Leaves the name or comanda prompt. With tables off (tipoMesa 0) it drops back to the waiter
     * login step. With tables on it returns to the sale list if the table had open sales, and to
     * the table list otherwise.
     */
    fun cancelarNomeClienteNovaVenda() {
        nomeClienteNovaVenda.value = ""
        aguardandoNomeClienteNovaVenda.value = false

        if (AppSession.tipoMesa == 0) {
            vendasDaMesaSelecionada.value = emptyList()
            mesaSelecaoVenda.value = 0
            aguardandoSelecaoVenda.value = false
            aguardandoSelecaoMesa.value = false
            entrouNoApp.value = false
            conexaoRealizada.value = true
            return
        }

        if (mesaSelecaoVenda.value > 0 && vendasDaMesaSelecionada.value.isNotEmpty()) {
            aguardandoSelecaoVenda.value = true
        } else {
            aguardandoSelecaoMesa.value = true
        }
    }

    fun confirmarNomeClienteNovaVenda() {
        // With tables off every new sale goes to table 99. Otherwise the table chosen in
        // selecionarMesa is used, and 0 is rejected below.
        val numeroMesa = if (AppSession.tipoMesa == 0) MESA_SEM_MESA else mesaSelecaoVenda.value
        val valorDigitado = nomeClienteNovaVenda.value.trim()
        // Example: with tipoComanda 1 and usarNome 0, a typed " 42 " gives comanda "42" and an
        // empty nomeCliente. With usarNome 1 the trimmed text becomes the name and the comanda
        // stays "".
        val usandoComanda = AppSession.tipoComanda == 1 && AppSession.usarNome != 1
        val nomeCliente = if (usandoComanda) "" else valorDigitado
        val comanda = if (usandoComanda) valorDigitado else ""

        if (numeroMesa <= 0) {
            mensagemErro.value = "Mesa inválida para nova venda."
            return
        }

        // These checks run before the coroutine is launched, so a rejected entry never touches
        // carregando.
        if (AppSession.usarNome == 1 && nomeCliente.isBlank()) {
            mensagemErro.value = if (AppSession.tipoMesa == 0) "Informe o nome do cliente." else "Informe o nome do cliente da mesa."
            return
        }

        if (usandoComanda && comanda.isBlank()) {
            mensagemErro.value = "Informe o número da comanda."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null

            try {
                // Any exception from creating the sale is shown as the message, and the prompt
                // stays open because its flag is only cleared on success.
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

    fun atualizarMesasAbertas() {
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // Fetches the open tables live from the repository. On failure mesasAbertas keeps
                // its previous list.
                val resultado = repository.consultarMesasAbertasTempoReal()
                mesasAbertas.value = resultado.map { it.toMesaAbertaUi() }
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível consultar as mesas abertas."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * Validates the number before the coroutine. Inside it, the open sales of the table decide the
     * next step.
     */
    fun selecionarMesa(numero: Int) {
        if (numero <= 0) {
            mensagemErro.value = "Informe uma mesa válida."
            return
        }
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                val vendas = repository.consultarVendasAbertasDaMesaTempoReal(numero)
                val vendasUi = vendas.map { it.toVendaAbertaUi() }
                // Choosing is needed when there are two or more open sales, or when names or
                // comandas are in use and at least one sale exists. For example, with usarNome 1
                // and one open sale the list is still shown so a new named sale can be opened
                // instead.
                val deveEscolherVenda = vendasUi.size > 1 || ((AppSession.usarNome == 1 || AppSession.tipoComanda == 1) && vendasUi.isNotEmpty())

                if (deveEscolherVenda) {
                    mesaSelecaoVenda.value = numero
                    vendasDaMesaSelecionada.value = vendasUi
                    aguardandoSelecaoMesa.value = false
                    aguardandoSelecaoVenda.value = true
                    entrouNoApp.value = false
                } else if (vendasUi.isNotEmpty() || (AppSession.usarNome != 1 && AppSession.tipoComanda != 1)) {
                    carregarVendaSelecionada(numero, vendasUi.firstOrNull()?.codVenda)
                } else {
                    // The remaining case is no open sale while names or comandas are required, so
                    // it goes straight to the identification prompt for this table.
                    mesaSelecaoVenda.value = numero
                    vendasDaMesaSelecionada.value = emptyList()
                    nomeClienteNovaVenda.value = ""
                    aguardandoSelecaoMesa.value = false
                    aguardandoSelecaoVenda.value = false
                    aguardandoNomeClienteNovaVenda.value = true
                    entrouNoApp.value = false
                }
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível carregar a venda da mesa."
            } finally {
                carregando.value = false
            }
        }
    }

    fun selecionarVendaDaMesa(codVenda: String) {
        // Relies on mesaSelecaoVenda set by selecionarMesa or iniciarNovaVendaSemMesa. It is 0
        // once a sale has been loaded.
        val numero = mesaSelecaoVenda.value
        if (numero <= 0 || codVenda.isBlank()) {
            mensagemErro.value = "Venda inválida para esta mesa."
            return
        }
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                carregarVendaSelecionada(numero, codVenda)
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível carregar a venda selecionada."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * prepararTrocaDeVenda runs before the suspending load, so the old cart, search and selected
     * product disappear while the sale loads. The loaded VendaMesaUiData is copied into the sale
     * flows and AppSession.mesa, and every selection flag is cleared before entering the menu.
     * Exceptions are not caught here: the launching caller turns them into the message.
     */
    private suspend fun carregarVendaSelecionada(numero: Int, codVenda: String?) {
        prepararTrocaDeVenda()
        val nomeGarcom = sessaoGarcom.value?.nome
            ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
        val venda: VendaMesaUiData = repository.carregarVendaDaMesaTempoReal(numero, nomeGarcom, codVenda)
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
        nomeClienteNovaVenda.value = ""
        vendasDaMesaSelecionada.value = emptyList()
        mesaSelecaoVenda.value = 0
        entrouNoApp.value = true
        novaMesa.value = ""
    }

    /**
     * Same sequence as carregarVendaSelecionada, but the sale is created through
     * criarNovaVendaLocalDaMesa with the customer name and comanda instead of being read live.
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
        // A random id under the "TROCA-" prefix makes itensDaVendaAtual switch away from the
        // previous sale before the next one is known.
        vendaAtualId.value = "TROCA-${UUID.randomUUID()}"
        vendaValorOriginal.value = 0.0
        vendaExisteNoErp.value = false
        vendaCodigoCliente.value = 0
        vendaBloqueiaTablet.value = 0
        vendaComanda.value = ""
        // Clears the product selection and search and goes back to the default category, so the
        // next sale starts on a clean menu.
        produtoSelecionado.value = null
        buscaProduto.value = ""
        categoriaSelecionada.value = "DESTAQUES"
    }

    fun abrirNovaMesa() {
        // novaMesa holds only digits, so it fails to parse only when empty. "00000" parses to 0,
        // which is also rejected.
        val numero = novaMesa.value.toIntOrNull()
        if (numero != null && numero > 0) {
            selecionarMesa(numero)
            return
        }
        mensagemErro.value = "Informe o número da mesa para abrir."
    }

    fun selecionarProduto(produto: ProdutoUi) {
        produtoSelecionado.value = produto
    }

    /**
     * The waiter name is read before launch. The total and the empty-cart check are read inside
     * the coroutine from the uiState snapshot at that moment. primeiraInclusao is true only when
     * the cart is empty and vendaExisteNoErp is false, as right after a new local or direct sale.
     */
    fun adicionarProduto(produto: ProdutoUi) {
        produtoSelecionado.value = produto
        val nomeGarcom = uiState.value.nomeGarcom.ifBlank {
            AppSession.nomeGarcom.ifBlank { "Garçom" }
        }
        viewModelScope.launch {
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

    /**
     * Same flow as adicionarProduto for a product with components.
     * adicionarProdutoCompostoNaComanda is an extension on PosRepository imported above.
     */
    fun adicionarProdutoComposto(produtoPrincipal: ProdutoUi, componentes: List<ComponenteCompostoUi>) {
        produtoSelecionado.value = produtoPrincipal
        val nomeGarcom = uiState.value.nomeGarcom.ifBlank {
            AppSession.nomeGarcom.ifBlank { "Garçom" }
        }
        viewModelScope.launch {
            val totalAtual = uiState.value.totalPedido
            val primeiraInclusao = uiState.value.itensCarrinho.isEmpty() && !vendaExisteNoErp.value
            repository.adicionarProdutoCompostoNaComanda(
                codVenda = vendaAtualId.value,
                mesa = mesaAtual.value,
                nomeGarcom = nomeGarcom,
                produtoPrincipal = produtoPrincipal,
                componentes = componentes,
                totalAtual = totalAtual,
                primeiraInclusao = primeiraInclusao
            )
        }
    }

    /**
     * Sends the current order total with the removal, taken from uiState when the coroutine runs.
     */
    fun removerProduto(produto: ProdutoUi) {
        produtoSelecionado.value = produto
        viewModelScope.launch {
            repository.removerProdutoDaComanda(
                codVenda = vendaAtualId.value,
                produto = produto,
                totalAtual = uiState.value.totalPedido
            )
        }
    }

    /**
     * item.cadastrado is passed so the repository can tell which kind of item to update. Success
     * is reported through mensagemErro too.
     */
    fun salvarObservacaoItemVenda(item: ItemCarrinhoUi, observacao: String) {
        viewModelScope.launch {
            mensagemErro.value = null
            try {
                repository.atualizarObservacaoItemVenda(
                    itemId = item.id,
                    itemCadastrado = item.cadastrado,
                    observacao = observacao
                )
                mensagemErro.value = "Observação salva."
            } catch (error: Exception) {
                mensagemErro.value = error.message ?: "Não foi possível salvar a observação do item."
            }
        }
    }

    fun solicitarAlteracaoNumeroMesa(novaMesaInformada: String) {
        // Only allowed when tables are enabled (tipoMesa 1).
        if (AppSession.tipoMesa != 1) {
            mensagemErro.value = "Alteração de mesa disponível apenas quando a configuração de mesa está habilitada."
            return
        }
        // Digits are kept first, so " 12a" becomes 12. Empty or zero input is rejected.
        val novoNumeroMesa = novaMesaInformada.filter(Char::isDigit).toIntOrNull()
        if (novoNumeroMesa == null || novoNumeroMesa <= 0) {
            mensagemErro.value = "Informe um número de mesa válido."
            return
        }
        val mesaAtualNumero = mesaAtual.value.toIntOrNull()
        if (mesaAtualNumero == novoNumeroMesa) {
            mensagemErro.value = "A venda já está na mesa $novoNumeroMesa."
            return
        }
        // The sale id is captured before launch, so a sale change while this runs does not alter
        // which sale is moved.
        val codVendaAtual = vendaAtualId.value
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // A non-positive code means the sale has no items in the ERP yet
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(codVendaAtual)
                if (codVendaFirebird <= 0) {
                    throw IllegalStateException("Inclua ao menos um item antes de alterar a mesa.")
                }
                // The move uses the ERP sale code, not vendaAtualId. The sale is then reloaded
                // from the new table so the flows and AppSession match what the ERP now holds.
                repository.alterarNumeroMesaFirebird(codVendaFirebird, novoNumeroMesa)
                val garcom = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                val vendaCarregada = repository.carregarVendaDaMesaTempoReal(
                    numeroMesa = novoNumeroMesa,
                    nomeGarcom = garcom,
                    codVendaSelecionada = codVendaFirebird.toString()
                )
                mesaAtual.value = novoNumeroMesa.toString()
                vendaAtualId.value = vendaCarregada.codVenda
                vendaValorOriginal.value = vendaCarregada.valor
                vendaExisteNoErp.value = true
                vendaCodigoCliente.value = vendaCarregada.codigoCliente
                vendaBloqueiaTablet.value = vendaCarregada.bloqueiaTablet
                vendaComanda.value = vendaCarregada.comanda
                AppSession.mesa = novoNumeroMesa.toString()
                AppSession.codVenda = vendaCarregada.codVenda
                AppSession.valorVenda = vendaCarregada.valor
                AppSession.codigoCliente = vendaCarregada.codigoCliente
                AppSession.bloqueiaTabletVenda = vendaCarregada.bloqueiaTablet
                AppSession.comanda = vendaCarregada.comanda
                aguardandoNomeClienteNovaVenda.value = false
                aguardandoSelecaoVenda.value = false
                aguardandoSelecaoMesa.value = false
                entrouNoApp.value = true
                mensagemErro.value = "Mesa alterada para $novoNumeroMesa."
            } catch (error: Exception) {
                mensagemErro.value = error.message ?: "Não foi possível alterar o número da mesa."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * Refuses when the uiState total is zero or negative. Otherwise it makes sure the sale exists
     * in the ERP, recalculates the service charge, reloads the sale and opens the payment screen
     * with the full amount prefilled.
     */
    fun abrirPagamento() {
        val estado = uiState.value
        if (estado.totalPedido <= 0.0) {
            mensagemErro.value = "Não há itens para pagamento."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                if (codVendaFirebird <= 0) {
                    error("Não foi possível localizar ou criar a venda no ERP para calcular a taxa de serviço.")
                }

                // Returns the sale total including the service charge. This value, not the
                // reloaded venda.valor, becomes vendaValorOriginal and AppSession.valorVenda.
                val valorComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)
                // Falls back from the current table text to AppSession.mesa and then to 0.
                val mesaNumero = mesaAtual.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                val garcomNome = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                val vendaAtualizada = repository.carregarVendaDaMesaTempoReal(
                    mesaNumero,
                    garcomNome,
                    codVendaFirebird.toString()
                )

                mesaAtual.value = mesaNumero.toString()
                vendaAtualId.value = vendaAtualizada.codVenda
                vendaValorOriginal.value = valorComTaxas
                vendaExisteNoErp.value = true
                vendaCodigoCliente.value = vendaAtualizada.codigoCliente
                vendaBloqueiaTablet.value = vendaAtualizada.bloqueiaTablet
                vendaComanda.value = vendaAtualizada.comanda

                AppSession.codVenda = vendaAtualizada.codVenda
                AppSession.valorVenda = valorComTaxas

                // pt-BR formatting uses a decimal comma: 123.5 becomes "123,50". This is the
                // format confirmarPagamento parses back.
                valorPagamentoTexto.value = String.format(Locale("pt", "BR"), "%.2f", valorComTaxas)
                formaPagamento.value = FormaPagamentoUi.CREDITO
                parcelasPagamento.value = 1
                // Each opening starts with credit, one installment and the settled flag cleared.
                vendaQuitadaNaTelaPagamento = false
                exibindoPagamento.value = true
                entrouNoApp.value = false
            } catch (erro: Exception) {
                mensagemErro.value = erro.message ?: "Não foi possível calcular a taxa de serviço antes do pagamento."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * If the sale was settled, the table-less direct mode opens a fresh direct sale. With tables
     * on, the table list is refreshed. Otherwise it returns to the waiter step. If the sale was
     * not settled, it goes back to the sale's menu.
     */
    fun fecharPagamento() {
        exibindoPagamento.value = false
        if (vendaQuitadaNaTelaPagamento) {
            vendaQuitadaNaTelaPagamento = false
            aguardandoSelecaoVenda.value = false
            aguardandoNomeClienteNovaVenda.value = false
            vendasDaMesaSelecionada.value = emptyList()
            mesaSelecaoVenda.value = 0

            if (deveAbrirNovaVendaAposPagamento()) {
                abrirNovaVendaDiretaSemMesa()
            } else {
                entrouNoApp.value = false
                if (AppSession.tipoMesa == 1) {
                    aguardandoSelecaoMesa.value = true
                    atualizarMesasAbertas()
                } else {
                    aguardandoSelecaoMesa.value = false
                    conexaoRealizada.value = true
                }
            }
            return
        }
        entrouNoApp.value = true
    }

    /**
     * True only with tables off, names off (usarNome exactly 0) and neither
     * AppSession.usaComandaMesa nor AppSession.usaNomesMesa. In that mode a sale needs no
     * identification and the next one starts at once.
     */
    private fun deveAbrirNovaVendaAposPagamento(): Boolean {
        return AppSession.tipoMesa == 0 &&
            AppSession.usarNome == 0 &&
            !AppSession.usaComandaMesa &&
            !AppSession.usaNomesMesa
    }

    /**
     * Runs after a quick payment leaves nothing to pay. It wipes the sale from both the flows and
     * AppSession, resets the payment fields and leaves the menu. With tables on it shows the
     * refreshed table list with conexaoRealizada false. Otherwise it opens a table-less
     * identification step or a direct sale.
     */
    private suspend fun voltarParaFluxoInicialAposPagamentoRapido() {
        prepararTrocaDeVenda()

        // The "TROCA-" id from prepararTrocaDeVenda is replaced by "" so no sale is current.
        vendaAtualId.value = ""
        vendaValorOriginal.value = 0.0
        vendaExisteNoErp.value = false
        vendaCodigoCliente.value = 0
        vendaBloqueiaTablet.value = 0
        vendaComanda.value = ""

        AppSession.codVenda = ""
        AppSession.valorVenda = 0.0
        AppSession.codigoCliente = 0
        AppSession.bloqueiaTabletVenda = 0
        AppSession.comanda = ""

        valorPagamentoTexto.value = ""
        formaPagamento.value = FormaPagamentoUi.CREDITO
        parcelasPagamento.value = 1
        processandoPagamento.value = false
        exibindoPagamento.value = false
        entrouNoApp.value = false

        vendasDaMesaSelecionada.value = emptyList()
        mesaSelecaoVenda.value = 0
        nomeClienteNovaVenda.value = ""
        aguardandoNomeClienteNovaVenda.value = false
        aguardandoSelecaoVenda.value = false

        if (AppSession.tipoMesa == 1) {
            aguardandoSelecaoMesa.value = true
            conexaoRealizada.value = false
            atualizarMesasAbertas()
        } else {
            aguardandoSelecaoMesa.value = false
            conexaoRealizada.value = true
            if (devePedirIdentificacaoVendaSemMesa()) {
                iniciarNovaVendaSemMesa()
            } else {
                abrirNovaVendaDiretaSemMesa()
            }
        }
    }

    /**
     * Table-less sales that need a name or comanda are grouped under table 99. If any are open the
     * sale list is shown, otherwise the name prompt. The live query can throw, and the caller
     * handles it.
     */
    private suspend fun iniciarNovaVendaSemMesa() {
        if (!devePedirIdentificacaoVendaSemMesa()) {
            abrirNovaVendaDiretaSemMesa()
            return
        }

        prepararTrocaDeVenda()

        // Vendas sem mesa ficam agrupadas na mesa 99
        val mesaBalcao = MESA_SEM_MESA.toString()
        mesaAtual.value = mesaBalcao
        AppSession.mesa = mesaBalcao

        AppSession.codVenda = ""
        AppSession.valorVenda = 0.0
        AppSession.codigoCliente = 0
        AppSession.bloqueiaTabletVenda = 0
        AppSession.comanda = ""

        valorPagamentoTexto.value = ""
        formaPagamento.value = FormaPagamentoUi.CREDITO
        parcelasPagamento.value = 1
        processandoPagamento.value = false
        exibindoPagamento.value = false

        // Setting the selection table to 99 lets abrirTelaNovaVendaDaMesa and
        // selecionarVendaDaMesa accept this step.
        mesaSelecaoVenda.value = MESA_SEM_MESA

        val vendasDaMesaBalcao = repository
            .consultarVendasAbertasDaMesaTempoReal(MESA_SEM_MESA)
            .map { it.toVendaAbertaUi() }

        vendasDaMesaSelecionada.value = vendasDaMesaBalcao
        nomeClienteNovaVenda.value = ""

        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = vendasDaMesaBalcao.isNotEmpty()
        aguardandoNomeClienteNovaVenda.value = vendasDaMesaBalcao.isEmpty()
        conexaoRealizada.value = true
        entrouNoApp.value = false
    }

    private fun devePedirIdentificacaoVendaSemMesa(): Boolean {
        // Identification is asked for only with tables off, and when either names (usarNome 1) or
        // comandas (tipoComanda 1) are in use.
        val semMesa = AppSession.tipoMesa == 0
        return semMesa && (
            AppSession.usarNome == 1 ||
                AppSession.tipoComanda == 1
            )
    }

    /**
     * Opens a table-less sale with no repository call: a fresh UUID becomes the sale id and the
     * menu opens at once. Because prepararTrocaDeVenda leaves vendaExisteNoErp false, the first
     * item added to an empty cart is sent with primeiraInclusao true.
     */
    private fun abrirNovaVendaDiretaSemMesa() {
        prepararTrocaDeVenda()

        val codVendaDireto = UUID.randomUUID().toString()
        vendaAtualId.value = codVendaDireto
        mesaAtual.value = MESA_SEM_MESA.toString()
        AppSession.mesa = mesaAtual.value
        AppSession.codVenda = codVendaDireto
        AppSession.valorVenda = 0.0
        AppSession.codigoCliente = 0
        AppSession.bloqueiaTabletVenda = 0
        AppSession.comanda = ""

        valorPagamentoTexto.value = ""
        formaPagamento.value = FormaPagamentoUi.CREDITO
        parcelasPagamento.value = 1
        processandoPagamento.value = false
        exibindoPagamento.value = false
        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = false
        vendasDaMesaSelecionada.value = emptyList()
        mesaSelecaoVenda.value = 0
        conexaoRealizada.value = true
        entrouNoApp.value = true
    }

    fun selecionarFormaPagamento(forma: FormaPagamentoUi) {
        // Cash is allowed only when AppSession.dinheiro is 1. Any form other than credit forces a
        // single installment.
        if (forma == FormaPagamentoUi.DINHEIRO && AppSession.dinheiro != 1) {
            mensagemErro.value = "A forma de pagamento Dinheiro está desativada nas credenciais de conexão."
            return
        }
        formaPagamento.value = forma
        if (forma != FormaPagamentoUi.CREDITO) parcelasPagamento.value = 1
    }

    fun alterarParcelasPagamento(parcelas: Int) {
        // The upper bound is at least 1. For example, with parcelasMax 6, 10 becomes 6 and 0
        // becomes 1, and with parcelasMax 0 the result is always 1.
        parcelasPagamento.value = parcelas.coerceIn(1, maxOf(1, AppSession.parcelasMax))
    }

    fun alterarValorPagamento(valor: String) {
        // Keeps digits, commas and dots, up to 12 characters, so "R$ 1.234,56" becomes "1.234,56".
        valorPagamentoTexto.value = valor
            .filter { it.isDigit() || it == ',' || it == '.' }
            .take(12)
    }

    /**
     * Pays the whole sale from the menu without the payment screen, always in one installment. The
     * amount is the total with the service charge, computed after the sale is confirmed in the
     * ERP.
     */
    fun pagamentoRapido(forma: FormaPagamentoUi) {
        val valor = uiState.value.totalPedido
        if (valor <= 0.0) {
            mensagemErro.value = "Não há itens para pagamento."
            return
        }

        if (forma == FormaPagamentoUi.DINHEIRO && AppSession.dinheiro != 1) {
            mensagemErro.value = "A forma de pagamento Dinheiro está desativada nas credenciais de conexão."
            return
        }

        viewModelScope.launch {
            processandoPagamento.value = true
            carregando.value = true
            mensagemErro.value = null
            try {
                // Garante a venda no Firebird, recalcula serviço, carrega a venda atualizada
                // e só depois registra o pagamento total usando o mesmo código da venda.
                pagamentoRapidoEmAndamento = true
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                if (codVendaFirebird <= 0) {
                    throw IllegalStateException("Não foi possível localizar ou criar a venda no ERP para registrar o pagamento.")
                }

                val valorVendaComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)
                val mesaNumero = mesaAtual.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                val garcomNome = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                val venda = repository.carregarVendaDaMesaTempoReal(
                    numeroMesa = mesaNumero,
                    nomeGarcom = garcomNome,
                    codVendaSelecionada = codVendaFirebird.toString()
                )

                mesaAtual.value = mesaNumero.toString()
                vendaAtualId.value = venda.codVenda
                vendaValorOriginal.value = valorVendaComTaxas
                vendaExisteNoErp.value = true
                vendaCodigoCliente.value = venda.codigoCliente
                vendaBloqueiaTablet.value = venda.bloqueiaTablet
                vendaComanda.value = venda.comanda
                AppSession.codVenda = venda.codVenda
                AppSession.valorVenda = valorVendaComTaxas

                formaPagamento.value = forma
                parcelasPagamento.value = 1
                valorPagamentoTexto.value = String.format(Locale("pt", "BR"), "%.2f", valorVendaComTaxas)
                exibindoPagamento.value = false
                entrouNoApp.value = true

                // A null result means the request went to the terminal's payment app. The
                // coroutine ends here with processandoPagamento still true, and
                // tratarRetornoPagamento continues the flow when the answer comes back.
                val saldoRestante = registrarOuEnviarAoTerminal(
                    codVendaFirebird = codVendaFirebird,
                    valor = valorVendaComTaxas,
                    forma = forma,
                    parcelas = 1
                ) ?: return@launch

                finalizarPagamentoComSucesso(codVendaFirebird, saldoRestante)
            } catch (e: Exception) {
                pagamentoRapidoEmAndamento = false
                mensagemErro.value = e.message ?: "Não foi possível registrar o pagamento rápido."
                processandoPagamento.value = false
                exibindoPagamento.value = false
                entrouNoApp.value = true
            } finally {
                carregando.value = false
            }
        }
    }

    fun confirmarPagamento() {
        // The text is read as pt-BR: dots are removed as thousands separators and the comma
        // becomes the decimal point, so "1.234,56" becomes 1234.56.
        val valor = valorPagamentoTexto.value
            .replace(".", "")
            .replace(",", ".")
            .toDoubleOrNull()

        if (valor == null || valor <= 0.0) {
            mensagemErro.value = "Informe um valor válido para pagamento."
            return
        }

        viewModelScope.launch {
            processandoPagamento.value = true
            carregando.value = true
            mensagemErro.value = null
            try {
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                var valorPagamento = valor
                val totalAntesTaxas = uiState.value.totalPedido
                // totalAntesTaxas is the uiState total and totalComTaxas is the ERP total with the
                // service charge. Both are compared with a tolerance of 0.01.
                val totalComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)

                // Paying exactly the order total means the service charge must be included.
                if (abs(valor - totalAntesTaxas) <= 0.01 && totalComTaxas > valor + 0.01) {
                    valorPagamento = totalComTaxas
                    valorPagamentoTexto.value = "%.2f".format(Locale("pt", "BR"), totalComTaxas)
                }

                // The limit check uses the typed value. With a total of 110.00, typing 115 is
                // rejected, and 110.01 still passes within the tolerance.
                if (valor > totalComTaxas + 0.01) {
                    throw IllegalStateException("O valor do pagamento não pode ser maior que o total da venda com taxa de serviço.")
                }

                // Cash is checked again here because the form may have been chosen before the
                // setting changed.
                if (formaPagamento.value == FormaPagamentoUi.DINHEIRO && AppSession.dinheiro != 1) {
                    throw IllegalStateException("A forma de pagamento Dinheiro está desativada nas credenciais de conexão.")
                }

                // A null result means a terminal payment is pending, and processandoPagamento
                // stays true until the answer arrives.
                val restante = registrarOuEnviarAoTerminal(
                    codVendaFirebird,
                    valorPagamento,
                    formaPagamento.value,
                    parcelasPagamento.value
                ) ?: return@launch
                finalizarPagamentoComSucesso(codVendaFirebird, restante)
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível registrar o pagamento."
                processandoPagamento.value = false
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * Cash is registered at once. Card and Pix go to the terminal's payment app: the request (sale,
     * amount, form and installments) waits in pagamentoPendente until MainActivity hands back the
     * app's answer to tratarRetornoPagamento, and null is returned meanwhile.
     */
    private suspend fun registrarOuEnviarAoTerminal(codVendaFirebird: Int, valor: Double, forma: FormaPagamentoUi, parcelas: Int): Double? {
        // Forms are matched to FormaPagamentoOperadora by enum name. If a form has no matching
        // entry, or no operadora is set, the payment is registered in the ERP at once with an
        // empty authorization, and the remaining balance is returned.
        val formaOperadora = FormaPagamentoOperadora.entries.firstOrNull { it.name == forma.name }
        if (formaOperadora == null || OperadoraPagamentoAtual.operadora == null) {
            return repository.registrarPagamentoVendaFirebird(codVendaFirebird, valor, forma.name, parcelas, "")
        }
        // The amount is sent in cents, rounded: 12.5 becomes 1250. The ERP sale code goes as text
        // in the order id, which tratarRetornoPagamento parses back.
        val request = PagamentoRequest(Math.round(valor * 100), formaOperadora, parcelas, codVendaFirebird.toString())
        pagamentoPendente = request
        pedidoPagamentoOperadora.value = request
        return null
    }

    /** MainActivity has opened the payment app for the request. */
    fun pagamentoAbertoNaOperadora() {
        // Only the opening request is cleared. pagamentoPendente stays set so the answer can still
        // be matched.
        pedidoPagamentoOperadora.value = null
    }

    /**
     * The payment app's answer, read by the provider: an approved payment is registered in the ERP
     * with its authorization; a refused or cancelled one shows the provider's message.
     */
    fun tratarRetornoPagamento(resultado: PagamentoResultado) {
        // pagamentoPendente is cleared before anything else, so a second answer for the same
        // request, or an answer with no request, is ignored.
        val request = pagamentoPendente ?: return
        pagamentoPendente = null
        viewModelScope.launch {
            carregando.value = true
            try {
                if (!resultado.aprovado) {
                    throw IllegalStateException(resultado.mensagem ?: "Pagamento não aprovado.")
                }
                val codVendaFirebird = request.orderId.toInt()
                val restante = repository.registrarPagamentoVendaFirebird(
                    codVendaFirebird,
                    request.amountInCents / 100.0,
                    request.forma.name,
                    request.parcelas ?: 1,
                    resultado.autorizacao
                )
                finalizarPagamentoComSucesso(codVendaFirebird, restante)
            } catch (e: Exception) {
                pagamentoRapidoEmAndamento = false
                mensagemErro.value = e.message ?: "Não foi possível registrar o pagamento."
                processandoPagamento.value = false
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * A remainder above 0.01 is a partial payment. The field is prefilled with the remainder (35.5
     * becomes "35,50") and the screen stays put. Otherwise a quick payment prints the tickets and
     * resets to the start flow. A payment-screen payment marks the sale settled for
     * fecharPagamento and prints the tickets.
     */
    private suspend fun finalizarPagamentoComSucesso(codVendaFirebird: Int, restante: Double = 0.0) {
        processandoPagamento.value = false
        if (restante > 0.01) {
            // Formatting with Locale.US and then swapping the dot for a comma gives the pt-BR
            // decimal comma regardless of the device locale.
            valorPagamentoTexto.value = "%.2f".format(Locale.US, restante).replace('.', ',')
            mensagemErro.value = "Pagamento registrado. Restante: ${formatarMoedaLocal(restante)}"
            return
        }

        valorPagamentoTexto.value = "0,00"
        if (pagamentoRapidoEmAndamento) {
            pagamentoRapidoEmAndamento = false
            imprimirTicketRetiradaSeHabilitado(codVendaFirebird)
            voltarParaFluxoInicialAposPagamentoRapido()
            mensagemErro.value = "Pagamento rápido concluído."
            return
        }

        vendaQuitadaNaTelaPagamento = true
        mensagemErro.value = "Pagamento registrado. Venda quitada. Agora você pode enviar a NFC-e."
        imprimirTicketRetiradaSeHabilitado(codVendaFirebird)
    }

    /**
     * When the connection's impTicket asks for them, the sale's pickup/delivery tickets are made
     * (Room and the ERP's ItemEntrega) and sent to the terminal's printer app. False when there are
     * none to print.
     */
    private suspend fun imprimirTicketRetiradaSeHabilitado(codVendaFirebird: Int): Boolean {
        // The repository returns null when there are no tickets to print, and this returns false.
        // Otherwise the tickets are mapped to the printing types and a print is queued for
        // MainActivity.
        val tickets = repository.gerarTicketsEntregaVendaSQLiteESincronizar(codVendaFirebird) ?: return false
        val impressao = TicketEntregaImpressao(
            modo = tickets.modo,
            tickets = tickets.tickets.map { TicketEntregaItemImpressao(it.codigo, it.descricao, it.observacoes) }
        )
        // The lambda captures the built impressao. The Intent itself is created only when
        // MainActivity supplies a Context.
        impressaoPendente.value = { contexto -> impressora.criarIntentImpressaoTicketEntrega(contexto, impressao) }
        return true
    }

    /** MainActivity has sent the print to the printer app's bridge. */
    fun impressaoAberta() {
        impressaoPendente.value = null
    }

    // Confirms the sale in the ERP, asks the PC to print it and then reloads the table's sale.
    fun imprimirPedidoCupom() {
        // Confirms the sale in the ERP, asks the PC to print it and reloads it. The reload happens
        // only when a positive table number is known, and the notice is shown either way.
        if (uiState.value.totalPedido <= 0.0) {
            mensagemErro.value = "Não há itens para imprimir."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null

            try {
                val codVenda = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                if (codVenda <= 0) {
                    throw IllegalStateException("Inclua ao menos um item antes de solicitar a impressão.")
                }

                repository.solicitarImpressaoVendaPcFirebird(codVenda)

                val mesaNumero = mesaAtual.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                if (mesaNumero > 0) {
                    val nomeGarcom = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                    val vendaCarregada = repository.carregarVendaDaMesaTempoReal(
                        mesaNumero,
                        nomeGarcom,
                        codVenda.toString()
                    )

                    mesaAtual.value = mesaNumero.toString()
                    vendaAtualId.value = vendaCarregada.codVenda
                    vendaValorOriginal.value = vendaCarregada.valor
                    vendaExisteNoErp.value = true
                    vendaCodigoCliente.value = vendaCarregada.codigoCliente
                    vendaBloqueiaTablet.value = vendaCarregada.bloqueiaTablet
                    vendaComanda.value = vendaCarregada.comanda
                }

                mensagemErro.value = "Impressão solicitada no PC."
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível solicitar a impressão no PC."
            } finally {
                carregando.value = false
            }
        }
    }

    // Saves the CPF, sends the paid sale to the NFC-e API, reads the authorized XML back and prints it
    // on the terminal's printer.
    fun imprimirNfceCupom(cpfConsumidor: String = "") {
        // On the payment screen the sale is the ERP's; one not sent yet has no code and is refused.
        val codVendaFirebird = vendaAtualId.value.toIntOrNull() ?: 0
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // The steps run in order: save the CPF, send the NFC-e, then read the authorized
                // order using the returned XML. If any step throws, the later steps do not run and
                // the message shows the error.
                repository.atualizarCpfVendaFirebird(codVendaFirebird, cpfConsumidor)
                val nfce = repository.enviarNfceVendaApi(codVendaFirebird, cpfConsumidor)
                val pedido = repository.consultarPedidoNfceAutorizadaFirebird(codVendaFirebird, nfce.satXml, cpfConsumidor)
                impressaoPendente.value = { contexto -> impressora.criarIntentImpressaoNfce(contexto, pedido) }
                mensagemErro.value = "NFC-e autorizada e enviada para impressão."
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível imprimir a NFC-e."
            } finally {
                carregando.value = false
            }
        }
    }

    fun imprimirTicketRetiradaTeste() {
        // The current sale id is parsed as the ERP code, or 0 when it is not numeric. The message
        // reports whether any ticket was queued.
        val codVendaFirebird = vendaAtualId.value.toIntOrNull() ?: 0
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                mensagemErro.value = if (imprimirTicketRetiradaSeHabilitado(codVendaFirebird)) {
                    "Tickets de retirada enviados para impressão."
                } else {
                    "Nenhum ticket de retirada para imprimir."
                }
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível imprimir o ticket de retirada."
            } finally {
                carregando.value = false
            }
        }
    }

    private fun formatarMoedaLocal(valor: Double): String {
        // No thousands grouping: 1234.5 becomes "R$ 1234,50".
        val texto = String.format(Locale.US, "%.2f", valor).replace('.', ',')
        return "R$ $texto"
    }

    fun sincronizarAgora() {
        // Runs the repository sync queue and does not touch carregando or mensagemErro.
        viewModelScope.launch { repository.processarFilaSync() }
    }

    fun entrar() {
        // The stored connection id is trimmed, and a blank one is replaced by a default host and
        // port.
        val conexao = uiState.value.idConexao.trim().ifBlank { "erp.example:8878" }
        if (conexao.isBlank()) {
            mensagemErro.value = "Informe o IP e a porta do servidor no menu antes de entrar."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            entrouNoApp.value = false
            try {
                // Success moves to the waiter login step with the selection and password cleared.
                // Failure leaves both the connection and menu flags false.
                repository.conectarCarregarProdutosEGarcons(conexao)
                conexaoRealizada.value = true
                garcomSelecionado.value = null
                senhaGarcomDigitada.value = ""
            } catch (e: Exception) {
                // The message is built from the exception message, or its class name, plus the
                // cause's class and message when they are not already in the text. For example,
                // "Falha" with a cause SocketTimeoutException("timeout") becomes "Falha |
                // SocketTimeoutException | timeout".
                val detalheErro = buildString {
                    append(e.message ?: e.javaClass.simpleName ?: "Erro ao conectar com o ERP.")
                    val classeCausa = e.cause?.javaClass?.simpleName?.takeIf { it.isNotBlank() }
                    val mensagemCausa = e.cause?.message?.takeIf { it.isNotBlank() }
                    if (classeCausa != null && !contains(classeCausa)) append(" | $classeCausa")
                    if (mensagemCausa != null && !contains(mensagemCausa)) append(" | $mensagemCausa")
                }
                mensagemErro.value = detalheErro
                conexaoRealizada.value = false
                entrouNoApp.value = false
            } finally {
                carregando.value = false
            }
        }
    }

    fun confirmarLoginGarcom() {
        val state = uiState.value
        // This local shadows the garcomSelecionado flow, and it is the matching waiter entity from
        // the current uiState list.
        val garcomSelecionado = state.garcons.firstOrNull { it.codGarcom == state.codGarcomSelecionado }
        val senhaInformada = state.senhaGarcom

        if (garcomSelecionado == null) {
            mensagemErro.value = "Selecione um garçom para continuar."
            return
        }

        if (senhaInformada.isBlank()) {
            mensagemErro.value = "Informe a senha do garçom."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // confirmarLoginGarcom is an extension on PosRepository imported above.
                // garantirTipoVendaCarregado runs before the session is stored, so a failure there
                // leaves no waiter logged in.
                val garcomLogado = repository.confirmarLoginGarcom(senhaInformada, garcomSelecionado)
                repository.garantirTipoVendaCarregado()
                sessaoGarcom.value = garcomLogado
                AppSession.codGarcom = garcomLogado.codGarcom
                AppSession.nomeGarcom = garcomLogado.nome
                AppSession.apagaItemTablet = garcomLogado.apagaItemTablet
                // With tables on, the refreshed table list is shown. Otherwise
                // iniciarNovaVendaSemMesa picks the identification step or a direct sale.
                if (AppSession.tipoMesa == 1) {
                    aguardandoSelecaoMesa.value = true
                    aguardandoSelecaoVenda.value = false
                    aguardandoNomeClienteNovaVenda.value = false
                    entrouNoApp.value = false
                    atualizarMesasAbertas()
                } else {
                    iniciarNovaVendaSemMesa()
                }
                // The typed password is cleared only after a successful login, so a failed attempt
                // keeps it in the field.
                senhaGarcomDigitada.value = ""
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível concluir o login do garçom."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * The first step flag found, in this order, decides the move back: payment screen, menu, name
     * prompt, sale list, table list, then the connected login step. Several flags can be true at
     * once, so the order of these checks matters.
     */
    fun voltarTelaAnterior() {
        if (exibindoPagamento.value) {
            fecharPagamento()
            return
        }

        if (entrouNoApp.value) {
            // The direct table-less mode goes back to waiter login. Other modes leave the current
            // table after confirming the sale in the ERP.
            if (deveAbrirNovaVendaAposPagamento()) {
                voltarParaLoginVendaDiretaSemMesa()
            } else {
                sairDaMesaAtual()
            }
            return
        }

        if (aguardandoNomeClienteNovaVenda.value) {
            cancelarNomeClienteNovaVenda()
            return
        }

        if (aguardandoSelecaoVenda.value) {
            // Leaving the sale list returns to the waiter step when tables are off, and to a
            // refreshed table list when they are on.
            aguardandoSelecaoVenda.value = false
            vendasDaMesaSelecionada.value = emptyList()
            mesaSelecaoVenda.value = 0
            if (AppSession.tipoMesa == 0) {
                aguardandoSelecaoMesa.value = false
                aguardandoNomeClienteNovaVenda.value = false
                entrouNoApp.value = false
                conexaoRealizada.value = true
            } else {
                aguardandoSelecaoMesa.value = true
                atualizarMesasAbertas()
            }
            return
        }

        if (aguardandoSelecaoMesa.value) {
            aguardandoSelecaoMesa.value = false
            entrouNoApp.value = false
            conexaoRealizada.value = true
            return
        }

        // From the login step this ends the connection step and forgets the waiter session.
        if (conexaoRealizada.value) {
            conexaoRealizada.value = false
            aguardandoSelecaoMesa.value = false
            aguardandoSelecaoVenda.value = false
            entrouNoApp.value = false
            garcomSelecionado.value = null
            senhaGarcomDigitada.value = ""
            sessaoGarcom.value = null
        }
    }

    /**
     * The sale is confirmed in the ERP before leaving, and a blank id skips that call. If it
     * throws, entrouNoApp is never set to false and the menu stays open with the error shown.
     */
    private fun sairDaMesaAtual() {
        val codVendaAtual = vendaAtualId.value
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                if (codVendaAtual.isNotBlank()) {
                    repository.confirmarSaidaMesaFirebird(codVendaAtual)
                }
                entrouNoApp.value = false
                if (AppSession.tipoMesa == 1) {
                    aguardandoSelecaoMesa.value = true
                    atualizarMesasAbertas()
                } else if (devePedirIdentificacaoVendaSemMesa()) {
                    iniciarNovaVendaSemMesa()
                } else {
                    aguardandoSelecaoMesa.value = false
                    conexaoRealizada.value = true
                }
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível confirmar a saída da mesa no ERP."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * Resets to the name or comanda prompt for table 99, with the sale cleared from the flows and
     * AppSession and the payment fields reset.
     */
    private fun voltarParaIdentificacaoVendaSemMesa() {
        prepararTrocaDeVenda()
        mesaAtual.value = MESA_SEM_MESA.toString()
        AppSession.mesa = mesaAtual.value
        AppSession.codVenda = ""
        AppSession.valorVenda = 0.0
        AppSession.codigoCliente = 0
        AppSession.bloqueiaTabletVenda = 0
        AppSession.comanda = ""
        valorPagamentoTexto.value = ""
        formaPagamento.value = FormaPagamentoUi.CREDITO
        parcelasPagamento.value = 1
        processandoPagamento.value = false
        exibindoPagamento.value = false
        mesaSelecaoVenda.value = MESA_SEM_MESA
        vendasDaMesaSelecionada.value = emptyList()
        nomeClienteNovaVenda.value = ""
        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = true
        conexaoRealizada.value = true
        entrouNoApp.value = false
    }

    private fun voltarParaLoginVendaDiretaSemMesa() {
        val codVendaAtual = vendaAtualId.value
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // A failure whose message contains "Venda local não encontrada" is tolerated. Any
                // other failure skips the reset below, so the sale stays open.
                try {
                    if (codVendaAtual.isNotBlank()) {
                        repository.confirmarSaidaMesaFirebird(codVendaAtual)
                    }
                } catch (e: Exception) {
                    // A sale missing locally is not an error when leaving the table
                    val msg = e.message.orEmpty()
                    if (!msg.contains("Venda local não encontrada", ignoreCase = true)) throw e
                }

                prepararTrocaDeVenda()

                vendaAtualId.value = ""
                valorPagamentoTexto.value = ""
                processandoPagamento.value = false
                exibindoPagamento.value = false
                aguardandoNomeClienteNovaVenda.value = false
                aguardandoSelecaoVenda.value = false
                aguardandoSelecaoMesa.value = false
                vendasDaMesaSelecionada.value = emptyList()
                mesaSelecaoVenda.value = 0
                entrouNoApp.value = false
                conexaoRealizada.value = true
                garcomSelecionado.value = null
                senhaGarcomDigitada.value = ""
                sessaoGarcom.value = null

                // The waiter is cleared from AppSession as well, so the next sale needs a new
                // login.
                AppSession.codGarcom = null
                AppSession.nomeGarcom = ""
                AppSession.codVenda = ""
                AppSession.valorVenda = 0.0
                AppSession.codigoCliente = 0
                AppSession.bloqueiaTabletVenda = 0
                AppSession.comanda = ""
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível voltar para o login."
            } finally {
                carregando.value = false
            }
        }
    }

    fun limparErro() {
        mensagemErro.value = null
    }

    fun salvarIdConexao(idConexao: String) {
        viewModelScope.launch {
            // A blank id is replaced by a default host and port before saving.
            val idFinal = idConexao.ifBlank { "servidor.example:8878" }
            repository.salvarIdConexao(idFinal)
        }
    }

    /**
     * Copies only the table number and names into the UI type.
     */
    private fun MesaAbertaUiData.toMesaAbertaUi(): MesaAbertaUi {
        return MesaAbertaUi(
            numero = numero,
            nomes = nomes
        )
    }

    /**
     * Copies only the fields the sale list shows.
     */
    private fun VendaMesaUiData.toVendaAbertaUi(): VendaAbertaUi {
        return VendaAbertaUi(
            codVenda = codVenda,
            valor = valor,
            codigoCliente = codigoCliente,
            bloqueiaTablet = bloqueiaTablet,
            comanda = comanda,
            nomeCliente = nomeCliente
        )
    }
}
