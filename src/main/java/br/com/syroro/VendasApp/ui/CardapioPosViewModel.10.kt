package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.MesaAbertaUiData
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.data.repository.VendaMesaUiData
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CardapioPosViewModel(private val repository: PosRepository) : ViewModel() {

    private val vendaAtualId = MutableStateFlow("")
    private val entrouNoApp = MutableStateFlow(false)
    private val conexaoRealizada = MutableStateFlow(false)
    private val carregando = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow<String?>(null)

    private val garcomSelecionado = MutableStateFlow<Int?>(null)
    private val senhaGarcomDigitada = MutableStateFlow("")
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)
    private val aguardandoSelecaoMesa = MutableStateFlow(false)
    private val aguardandoSelecaoVenda = MutableStateFlow(false)
    private val mesaSelecaoVenda = MutableStateFlow(0)
    private val vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    private val aguardandoNomeClienteNovaVenda = MutableStateFlow(false)

    private val exibindoPagamento = MutableStateFlow(false)
    private val valorPagamentoTexto = MutableStateFlow("")
    private val processandoPagamento = MutableStateFlow(false)

    private fun voltarParaLoginVendaDiretaSemMesa() {
        // Read before launching, so the sale confirmed is the one current at call time, even
        // though the coroutine clears vendaAtualId later.
        val codVendaAtual = vendaAtualId.value
        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            try {
                // Only the failure whose message contains the local-sale text is ignored. A null
                // message becomes empty and is rethrown. Any other error skips every reset below,
                // so the user stays on the current sale and sees the message.
                try {
                    // With no current sale there is nothing to confirm, and the reset still runs.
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
                // The connection stays marked as made. Only the app entry, waiter session and sale
                // selection are cleared.
                conexaoRealizada.value = true
                garcomSelecionado.value = null
                senhaGarcomDigitada.value = ""
                sessaoGarcom.value = null

                // Clears the shared session too, so AppSession no longer holds the waiter or sale
                // just left.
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
                // Runs on success and on failure, so loading never stays on.
                carregando.value = false
            }
        }
    }

    fun limparErro() {
        mensagemErro.value = null
    }

    fun salvarIdConexao(idConexao: String) {
        viewModelScope.launch {
            // A blank or whitespace-only id, such as "  ", is saved as "servidor.example:8878".
            val idFinal = idConexao.ifBlank { "servidor.example:8878" }
            repository.salvarIdConexao(idFinal)
        }
    }

    private fun MesaAbertaUiData.toMesaAbertaUi(): MesaAbertaUi {
        return MesaAbertaUi(
            numero = numero,
            nomes = nomes
        )
    }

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

    companion object
}
