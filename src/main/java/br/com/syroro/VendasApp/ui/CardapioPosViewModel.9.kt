package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CardapioPosViewModel : ViewModel() {
    private val repository: PosRepository
    private val vendaAtualId: MutableStateFlow<String>
    private val mesaAtual: MutableStateFlow<String>
    private val entrouNoApp: MutableStateFlow<Boolean>
    private val conexaoRealizada: MutableStateFlow<Boolean>
    private val carregando: MutableStateFlow<Boolean>
    private val mensagemErro: MutableStateFlow<String?>
    private val garcomSelecionado: MutableStateFlow<Int?>
    private val senhaGarcomDigitada: MutableStateFlow<String>
    private val sessaoGarcom: MutableStateFlow<GarcomEntity?>
    private val aguardandoSelecaoMesa: MutableStateFlow<Boolean>
    private val aguardandoSelecaoVenda: MutableStateFlow<Boolean>
    private val mesaSelecaoVenda: MutableStateFlow<Int>
    private val vendasDaMesaSelecionada: MutableStateFlow<List<VendaAbertaUi>>
    private val aguardandoNomeClienteNovaVenda: MutableStateFlow<Boolean>
    private val nomeClienteNovaVenda: MutableStateFlow<String>
    private val exibindoPagamento: MutableStateFlow<Boolean>
    private val formaPagamento: MutableStateFlow<FormaPagamentoUi>
    private val parcelasPagamento: MutableStateFlow<Int>
    private val valorPagamentoTexto: MutableStateFlow<String>
    private val processandoPagamento: MutableStateFlow<Boolean>
    val uiState: StateFlow<CardapioUiState>

    fun confirmarLoginGarcom() {
        val state = uiState.value
        // Validation failures return before launching, so no loading state or repository call
        // happens.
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
                val garcomLogado = repository.confirmarLoginGarcom(garcomSelecionado, senhaInformada)
                // Sale types are loaded before any session field is written, so if this throws,
                // the waiter is not left half logged in.
                repository.garantirTipoVendaCarregado()
                sessaoGarcom.value = garcomLogado
                AppSession.codGarcom = garcomLogado.codGarcom
                AppSession.nomeGarcom = garcomLogado.nome
                AppSession.apagaItemTablet = garcomLogado.apagaItemTablet
                // tipoMesa 1 sends the waiter to table selection; any other value opens a sale
                // without a table.
                if (AppSession.tipoMesa == 1) {
                    aguardandoSelecaoMesa.value = true
                    aguardandoSelecaoVenda.value = false
                    aguardandoNomeClienteNovaVenda.value = false
                    entrouNoApp.value = false
                    atualizarMesasAbertas()
                } else {
                    iniciarNovaVendaSemMesa()
                }
                // The typed password is cleared only on success; after a failed login it stays for
                // a retry.
                senhaGarcomDigitada.value = ""
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível concluir o login do garçom."
            } finally {
                carregando.value = false
            }
        }
    }

    /**
     * Back undoes one step per call, checked from the innermost screen outward: payment, open
     * sale, customer name, sale list, table list, then login. Each branch returns so later checks
     * never run.
     */
    fun voltarTelaAnterior() {
        if (exibindoPagamento.value) {
            fecharPagamento()
            return
        }

        if (entrouNoApp.value) {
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
            aguardandoSelecaoVenda.value = false
            vendasDaMesaSelecionada.value = emptyList()
            mesaSelecaoVenda.value = 0
            // With tipoMesa 0 there is no table list to return to, so back goes straight to the
            // connected screen.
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

        // This last step ends the waiter session locally, so the next login must pick a waiter and
        // type the password again.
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

    private fun sairDaMesaAtual() {
        // Captured before launching, so the exit confirmation uses the sale open at the time of
        // the tap even if vendaAtualId changes meanwhile.
        val codVendaAtual = vendaAtualId.value
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // A blank id means no sale is open, so there is nothing to confirm in the ERP.
                if (codVendaAtual.isNotBlank()) {
                    repository.confirmarSaidaMesaFirebird(codVendaAtual)
                }
                // The screen state changes only after the ERP confirms the exit; on failure the
                // user stays inside the sale and sees the error.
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
     * Resets every sale and payment field and reopens the customer-name prompt for mesa "99".
     */
    private fun voltarParaIdentificacaoVendaSemMesa() {
        prepararTrocaDeVenda()
        mesaAtual.value = "99"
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
        mesaSelecaoVenda.value = 99
        vendasDaMesaSelecionada.value = emptyList()
        nomeClienteNovaVenda.value = ""
        aguardandoSelecaoMesa.value = false
        aguardandoSelecaoVenda.value = false
        aguardandoNomeClienteNovaVenda.value = true
        conexaoRealizada.value = true
        entrouNoApp.value = false
    }

}
