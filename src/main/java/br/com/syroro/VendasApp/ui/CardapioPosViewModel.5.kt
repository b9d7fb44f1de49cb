package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class CardapioPosViewModel(
    internal val repository: PosRepository
) : ViewModel() {

    internal val uiState: StateFlow<CardapioUiState> = MutableStateFlow(CardapioUiState())

    internal val vendaAtualId = MutableStateFlow("")

    internal val vendaValorOriginal = MutableStateFlow(0.0)

    internal val vendaExisteNoErp = MutableStateFlow(false)

    internal val vendaCodigoCliente = MutableStateFlow(0)

    internal val vendaBloqueiaTablet = MutableStateFlow(0)

    internal val vendaComanda = MutableStateFlow("")

    internal val mesaAtual = MutableStateFlow("")

    internal val entrouNoApp = MutableStateFlow(false)

    internal val conexaoRealizada = MutableStateFlow(false)

    internal val carregando = MutableStateFlow(false)

    internal val mensagemErro = MutableStateFlow<String?>(null)

    internal val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)

    internal val aguardandoSelecaoMesa = MutableStateFlow(false)

    internal val aguardandoSelecaoVenda = MutableStateFlow(false)

    internal val mesaSelecaoVenda = MutableStateFlow(0)

    internal val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())

    internal val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)

    internal val nomeClienteNovaVenda = MutableStateFlow("")

    internal val exibindoPagamento = MutableStateFlow(false)

    internal val formaPagamento = MutableStateFlow(FormaPagamentoUi.CREDITO)

    internal val parcelasPagamento = MutableStateFlow(1)

    internal val valorPagamentoTexto = MutableStateFlow("")

    private val processandoPagamento = MutableStateFlow(false)

    /**
     * Decides what fecharPagamento does: return to the menu, or leave the settled sale. It is
     * reset on every abrirPagamento.
     */
    private var vendaQuitadaNaTelaPagamento = false

    fun abrirPagamento() {
        val estado = uiState.value
        // A zero or negative total stops here, before any ERP call.
        if (estado.totalPedido <= 0.0) {
            mensagemErro.value = "Não há itens para pagamento."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // A code of zero or below means the ERP sale could not be found or created;
                // error() throws and the catch below shows its message instead of opening payment.
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                if (codVendaFirebird <= 0) {
                    error("Não foi possível localizar ou criar a venda no ERP para calcular a taxa de serviço.")
                }

                val valorComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)
                // Falls back from the screen's table to the session table, then to 0 when neither
                // parses as a number.
                val mesaNumero = mesaAtual.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                val garcomNome = sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                val vendaAtualizada = repository.carregarVendaDaMesaTempoReal(
                    mesaNumero,
                    garcomNome,
                    codVendaFirebird.toString()
                )

                mesaAtual.value = mesaNumero.toString()
                vendaAtualId.value = vendaAtualizada.codVenda
                // The original value becomes the total with service fees, not the menu total
                // checked above.
                vendaValorOriginal.value = valorComTaxas
                vendaExisteNoErp.value = true
                vendaCodigoCliente.value = vendaAtualizada.codigoCliente
                vendaBloqueiaTablet.value = vendaAtualizada.bloqueiaTablet
                vendaComanda.value = vendaAtualizada.comanda

                AppSession.codVenda = vendaAtualizada.codVenda
                AppSession.valorVenda = valorComTaxas

                // The pt-BR locale uses a comma decimal, so 12.5 becomes "12,50".
                valorPagamentoTexto.value = String.format(Locale("pt", "BR"), "%.2f", valorComTaxas)
                formaPagamento.value = FormaPagamentoUi.CREDITO
                parcelasPagamento.value = 1
                vendaQuitadaNaTelaPagamento = false
                exibindoPagamento.value = true
                // Hides the menu while the payment screen is shown; fecharPagamento sets it back
                // when the sale was not settled.
                entrouNoApp.value = false
            } catch (erro: Exception) {
                mensagemErro.value = erro.message ?: "Não foi possível calcular a taxa de serviço antes do pagamento."
            } finally {
                carregando.value = false
            }
        }
    }

    fun fecharPagamento() {
        exibindoPagamento.value = false
        // A settled sale clears the table's sale selection before moving on, so the next flow
        // starts with no stale list.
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
                // With tables in use, the flow returns to table selection. Otherwise it returns to
                // the connected screen without a sale.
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
     * A new sale opens by itself only when nothing identifies it: no table, no name, no order slip
     * and no table names.
     */
    private fun deveAbrirNovaVendaAposPagamento(): Boolean {
        return AppSession.tipoMesa == 0 &&
            AppSession.usarNome == 0 &&
            !AppSession.usaComandaMesa &&
            !AppSession.usaNomesMesa
    }

    private suspend fun voltarParaFluxoInicialAposPagamentoRapido() {
        prepararTrocaDeVenda()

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

        // When tables are in use, the connection flag is cleared so table selection is shown
        // again.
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

    private suspend fun iniciarNovaVendaSemMesa() {
        // When no identification is required, this goes straight to a direct sale and skips the
        // table 99 lookup.
        if (!devePedirIdentificacaoVendaSemMesa()) {
            abrirNovaVendaDiretaSemMesa()
            return
        }

        prepararTrocaDeVenda()

        // Vendas sem mesa ficam agrupadas na mesa 99
        val mesaBalcao = "99"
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

        mesaSelecaoVenda.value = 99

        val vendasDaMesaBalcao = repository
            .consultarVendasAbertasDaMesaTempoReal(99)
            .map { it.toVendaAbertaUi() }

        vendasDaMesaSelecionada.value = vendasDaMesaBalcao
        nomeClienteNovaVenda.value = ""

        aguardandoSelecaoMesa.value = false
        // Exactly one of these is true: pick an existing open sale on table 99, or type a client
        // name when there is none.
        aguardandoSelecaoVenda.value = vendasDaMesaBalcao.isNotEmpty()
        aguardandoNomeClienteNovaVenda.value = vendasDaMesaBalcao.isEmpty()
        conexaoRealizada.value = true
        entrouNoApp.value = false
    }

}
