package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CardapioPosViewModel : ViewModel() {

    private var pagamentoRapidoEmAndamento: Boolean = false
    private var vendaQuitadaNaTelaPagamento: Boolean = false

    private val repository = PosRepository()

    private val vendaAtualId = MutableStateFlow("")
    private val carregando = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow<String?>(null)
    private val formaPagamento = MutableStateFlow(FormaPagamentoUi.DINHEIRO)
    private val parcelasPagamento = MutableStateFlow(0)
    private val valorPagamentoTexto = MutableStateFlow("0,00")
    private val processandoPagamento = MutableStateFlow(false)

    fun confirmarPagamento() {
        // Parses pt-BR text: "1.234,56" drops the thousands dots and turns the comma into a
        // decimal point, giving 1234.56.
        val valor = valorPagamentoTexto.value
            .replace(".", "")
            .replace(",", ".")
            .toDoubleOrNull()

        // Empty, zero or negative input stops here, before any repository call.
        if (valor == null || valor <= 0.0) {
            mensagemErro.value = "Informe um valor válido para pagamento."
            return
        }

        viewModelScope.launch {
            processandoPagamento.value = true
            carregando.value = true
            mensagemErro.value = null
            try {
                // The returned sale code is used for the service-charge, payment and ticket steps
                // below.
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                var valorPagamento = valor
                val totalAntesTaxas = uiState.value.totalPedido
                val totalComTaxas = repository.calcularTaxasServicoVendaFirebird(codVendaFirebird)

                // Paying exactly the order total means the service charge must be included.
                if (abs(valor - totalAntesTaxas) <= 0.01 && totalComTaxas > valor + 0.01) {
                    // Example: order 100.00, total with charges 110.00, typed "100,00" means
                    // 110.00 is paid and "110,00" is shown.
                    valorPagamento = totalComTaxas
                    valorPagamentoTexto.value = "%.2f".format(Locale("pt", "BR"), totalComTaxas)
                }

                // The typed value is checked, not the adjusted one, so overpayment beyond one cent
                // is refused and no change is given.
                if (valor > totalComTaxas + 0.01) {
                    throw IllegalStateException("O valor do pagamento não pode ser maior que o total da venda com taxa de serviço.")
                }

                if (formaPagamento.value == FormaPagamentoUi.DINHEIRO && AppSession.dinheiro != 1) {
                    throw IllegalStateException("A forma de pagamento Dinheiro está desativada nas credenciais de conexão.")
                }

                val restante = repository.registrarPagamentoVendaFirebird(
                    codVendaFirebird,
                    valorPagamento,
                    formaPagamento.value.name,
                    parcelasPagamento.value,
                    ""
                )
                finalizarPagamentoComSucesso(codVendaFirebird, restante)
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível registrar o pagamento."
                // Success clears this flag in finalizarPagamentoComSucesso instead.
                processandoPagamento.value = false
            } finally {
                carregando.value = false
            }
        }
    }

    private suspend fun finalizarPagamentoComSucesso(codVendaFirebird: Int, restante: Double = 0.0) {
        processandoPagamento.value = false
        // More than one cent still owed leaves the sale open, with the remainder prefilled for the
        // next payment.
        if (restante > 0.01) {
            // No thousands separator is added, so 1234.5 becomes "1234,50", which
            // confirmarPagamento parses back unchanged.
            valorPagamentoTexto.value = "%.2f".format(Locale.US, restante).replace('.', ',')
            mensagemErro.value = "Pagamento registrado. Restante: ${formatarMoedaLocal(restante)}"
            return
        }

        valorPagamentoTexto.value = "0,00"
        if (pagamentoRapidoEmAndamento) {
            // The quick-payment flag is cleared before the ticket and navigation steps, so it
            // applies to one payment only.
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

    // Currently prints nothing.
    private suspend fun imprimirTicketRetiradaSeHabilitado(codVendaFirebird: Int) {
    }

}
