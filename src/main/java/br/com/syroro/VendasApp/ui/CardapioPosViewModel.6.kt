package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CardapioPosViewModel : ViewModel() {
    private val repository = PosRepository()

    private val itens = MutableStateFlow(repository.itensExemplo())
    private val categorias = MutableStateFlow(repository.categoriasExemplo(itens.value))
    /**
     * The first category's id is used, or null when there are no categories.
     */
    private val categoriaAtual = MutableStateFlow(repository.categoriasExemplo(itens.value).getOrNull(0)?.id)
    private val busca = MutableStateFlow("")
    private val mesa = MutableStateFlow("")
    private val garcom = MutableStateFlow(AppSession.nomeGarcom)
    private val codigoGarcom = MutableStateFlow(AppSession.codigoGarcom)
    private val tipoServicoMesa = MutableStateFlow(AppSession.tipoMesa)
    private val vendaAtualId = MutableStateFlow(AppSession.codVenda)
    private val vendaExisteNoErp = MutableStateFlow(false)
    private val vendaCodigoCliente = MutableStateFlow(AppSession.codigoCliente)
    private val vendaBloqueiaTablet = MutableStateFlow(AppSession.bloqueiaTabletVenda)
    private val vendaComanda = MutableStateFlow(AppSession.comanda)
    private val vendaValorOriginal = MutableStateFlow(AppSession.valorVenda)
    private val carrinhoMap = MutableStateFlow<Map<String, CartItemUi>>(emptyMap())
    private val valorVenda = MutableStateFlow(AppSession.valorVenda)
    private val entrouNoApp = MutableStateFlow(false)
    private val conexaoRealizada = MutableStateFlow(AppSession.conexaoRealizada)
    private val carregando = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow<String?>(null)
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)
    private val temaApp = MutableStateFlow(AppSession.temaApp)
    private val tamanhoFonteApp = MutableStateFlow(AppSession.tamanhoFonteApp)
    /**
     * The session flag counts as enabled only when it equals 1.
     */
    private val permitirOpcionais = MutableStateFlow(AppSession.permitirOpcionais == 1)
    private val aguardandoSelecaoMesa = MutableStateFlow(false)
    private val aguardandoSelecaoVenda = MutableStateFlow(false)
    private val mesaSelecaoVenda = MutableStateFlow(0)
    private val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    private val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)
    private val exibindoPagamento = MutableStateFlow(false)
    private val formaPagamento = MutableStateFlow(FormaPagamentoUi.CREDITO)
    private val parcelasPagamento = MutableStateFlow(1)
    private val valorPagamentoTexto = MutableStateFlow("")
    private val processandoPagamento = MutableStateFlow(false)

    private fun devePedirIdentificacaoVendaSemMesa(): Boolean {
        // A tipoMesa of 0 means the sale has no table; identification is requested only then, and
        // only if usarNome or tipoComanda is 1.
        val semMesa = AppSession.tipoMesa == 0
        return semMesa && (
            AppSession.usarNome == 1 ||
                AppSession.tipoComanda == 1
            )
    }

    private fun abrirNovaVendaDiretaSemMesa() {
        prepararTrocaDeVenda()

        val codVendaDireto = UUID.randomUUID().toString()
        vendaAtualId.value = codVendaDireto
        mesa.value = "99"
        // The session mirrors the new sale so AppSession and the flows agree on the table, sale
        // code and zeroed totals.
        AppSession.mesa = mesa.value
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
        // Cash is accepted only when AppSession.dinheiro is exactly 1.
        if (forma == FormaPagamentoUi.DINHEIRO && AppSession.dinheiro != 1) {
            mensagemErro.value = "A forma de pagamento Dinheiro está desativada nas credenciais de conexão."
            return
        }
        formaPagamento.value = forma
        // Only credit allows installments, so every other method resets them to 1.
        if (forma != FormaPagamentoUi.CREDITO) parcelasPagamento.value = 1
    }

    fun alterarParcelasPagamento(parcelas: Int) {
        // The upper bound is maxOf(1, parcelasMax) so the range is never empty, because coerceIn
        // throws when min exceeds max. With parcelasMax = 0, a request for 3 gives 1.
        parcelasPagamento.value = parcelas.coerceIn(1, maxOf(1, AppSession.parcelasMax))
    }

    fun alterarValorPagamento(valor: String) {
        // Filtering happens before truncation, so "R$ 1.234,56" becomes "1.234,56", and at most 12
        // characters are kept.
        valorPagamentoTexto.value = valor
            .filter { it.isDigit() || it == ',' || it == '.' }
            .take(12)
    }

    fun pagamentoRapido(forma: FormaPagamentoUi) {
        // The total comes from the shared uiState, so it reflects the cart only while that state
        // is being collected; otherwise it is the default state's total and the zero check rejects
        // the payment.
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
                // A code of zero or less means the ERP sale could not be found or created, so no
                // payment is attempted.
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                if (codVendaFirebird <= 0) {
                    throw IllegalStateException("Não foi possível localizar ou criar a venda no ERP para registrar o pagamento.")
                }

                val valorVendaComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)
                // The table number falls back from the flow to the session value and then to 0
                // when neither parses as an integer.
                val mesaNumero = mesa.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                val garcomNome = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                val venda = repository.carregarVendaDaMesaTempoReal(
                    mesaNumero = mesaNumero,
                    garcomNome = garcomNome,
                    preferirCodigoFirebird = codVendaFirebird.toString()
                )

                // The state is updated only after the ERP reload, so the screen shows the ERP sale
                // code and the total including fees.
                mesa.value = mesaNumero.toString()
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
                // Formatting uses the pt-BR locale, so 12.5 becomes "12,50", which matches the
                // comma accepted by alterarValorPagamento.
                valorPagamentoTexto.value = String.format(Locale("pt", "BR"), "%.2f", valorVendaComTaxas)
                exibindoPagamento.value = false
                entrouNoApp.value = true

                // The amount paid is the full total after service fees, in one installment, so a
                // successful call is expected to leave no balance.
                val valorPago = valorVendaComTaxas
                val saldoRestante = repository.registrarPagamentoVendaFirebird(
                    codVendaFirebird = codVendaFirebird,
                    valor = valorPago,
                    formaPagamento = forma.name,
                    parcelas = 1,
                    observacao = ""
                )

                finalizarPagamentoComSucesso(codVendaFirebird, saldoRestante)
            } catch (e: Exception) {
                // On failure the payment flags are reset and the user stays in the app with the
                // error message shown.
                pagamentoRapidoEmAndamento = false
                mensagemErro.value = e.message ?: "Não foi possível registrar o pagamento rápido."
                processandoPagamento.value = false
                exibindoPagamento.value = false
                entrouNoApp.value = true
            } finally {
                // The loading flag is cleared on both paths; on success processandoPagamento is
                // left to finalizarPagamentoComSucesso.
                carregando.value = false
            }
        }
    }

    /**
     * This is set to true before the ERP calls in pagamentoRapido; within this class only the
     * catch block resets it to false.
     */
    private var pagamentoRapidoEmAndamento = false

    /**
     * The 21 flows use the array overload of combine, so each data[i] index must match the flow's
     * position in the list above. The casts are unchecked, so reordering or inserting a flow can
     * silently misassign fields or throw ClassCastException. The payment and selection flags are
     * combined separately and merged with copy(). Until the first emission, and whenever nothing
     * has collected for 5 seconds, the value is the default CardapioUiState().
     */
    val uiState: StateFlow<CardapioUiState> = combine(
        itens,
        categorias,
        categoriaAtual,
        busca,
        carrinhoMap,
        mesa,
        garcom,
        valorVenda,
        entrouNoApp,
        conexaoRealizada,
        carregando,
        mensagemErro,
        temaApp,
        tamanhoFonteApp,
        permitirOpcionais,
        codigoGarcom,
        tipoServicoMesa,
        vendaExisteNoErp,
        vendaCodigoCliente,
        vendaBloqueiaTablet,
        vendaComanda
    ) { data: Array<Any?> ->
        CardapioUiState(
            itens = data[0] as List<CardapioItemUi>,
            categorias = data[1] as List<CategoriaUi>,
            categoriaAtual = data[2] as String?,
            busca = data[3] as String,
            carrinho = (data[4] as Map<String, CartItemUi>).values.toList(),
            mesa = data[5] as String,
            garcom = data[6] as String,
            valorVenda = data[7] as Double,
            entrouNoApp = data[8] as Boolean,
            conexaoRealizada = data[9] as Boolean,
            carregando = data[10] as Boolean,
            mensagemErro = data[11] as String?,
            temaApp = data[12] as TemaAppUi,
            tamanhoFonteApp = data[13] as TamanhoFonteAppUi,
            permitirOpcionais = data[14] as Boolean,
            codigoGarcom = data[15] as Int,
            tipoServicoMesa = data[16] as Int,
            vendaExisteNoErp = data[17] as Boolean,
            vendaCodigoCliente = data[18] as Int,
            vendaBloqueiaTablet = data[19] as Int,
            vendaComanda = data[20] as String,
        )
    }.combine(
        combine(
            aguardandoSelecaoMesa,
            aguardandoSelecaoVenda,
            mesaSelecaoVenda,
            vendasDaMesaSelecionada,
            aguardandoNomeClienteNovaVenda,
            exibindoPagamento,
            formaPagamento,
            parcelasPagamento,
            valorPagamentoTexto,
            processandoPagamento,
        ) { data ->
            data.toList()
        }
    ) { baseState, extrasData ->
        baseState.copy(
            aguardandoSelecaoMesa = extrasData[0] as Boolean,
            aguardandoSelecaoVenda = extrasData[1] as Boolean,
            mesaSelecaoVenda = extrasData[2] as Int,
            vendasDaMesaSelecionada = extrasData[3] as List<VendaAbertaUi>,
            aguardandoNomeClienteNovaVenda = extrasData[4] as Boolean,
            exibindoPagamento = extrasData[5] as Boolean,
            formaPagamento = extrasData[6] as FormaPagamentoUi,
            parcelasPagamento = extrasData[7] as Int,
            valorPagamentoTexto = extrasData[8] as String,
            processandoPagamento = extrasData[9] as Boolean,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CardapioUiState())

}
