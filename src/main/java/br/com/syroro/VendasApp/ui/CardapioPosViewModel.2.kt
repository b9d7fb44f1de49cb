package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CardapioPosViewModel : ViewModel() {
    private val repository = PosRepository()

    private val _entrouNoApp = MutableStateFlow(false)
    private val _carregando = MutableStateFlow(false)
    private val _mensagemErro = MutableStateFlow<String?>(null)
    private val _aguardandoSelecaoMesa = MutableStateFlow(false)
    private val _mesasAbertas = MutableStateFlow<List<MesaAbertaUi>>(emptyList())

    private val _aguardandoSelecaoVenda = MutableStateFlow(false)
    private val _mesaSelecaoVenda = MutableStateFlow(0)
    private val _vendasDaMesaSelecionada = MutableStateFlow<List<VendaAbertaUi>>(emptyList())
    private val _aguardandoNomeClienteNovaVenda = MutableStateFlow(false)
    private val _nomeClienteNovaVenda = MutableStateFlow("")

    fun atualizarMesasAbertas() {
        viewModelScope.launch {
            _carregando.value = true
            _mensagemErro.value = null
            try {
                val resultado = repository.consultarMesasAbertasTempoReal()
                _mesasAbertas.value = resultado.map { toMesaAbertaUi(it) }
            } catch (e: Exception) {
                _mensagemErro.value = e.message ?: "Não foi possível consultar as mesas abertas."
            } finally {
                // Runs on failure too, so loading never stays stuck on.
                _carregando.value = false
            }
        }
    }

    fun selecionarMesa(numero: Int) {
        if (numero <= 0) {
            _mensagemErro.value = "Informe uma mesa válida."
            return
        }
        viewModelScope.launch {
            _carregando.value = true
            _mensagemErro.value = null
            try {
                val vendas = repository.consultarVendasAbertasDaMesaTempoReal(numero)
                val vendasUi = vendas.map { toVendaAbertaUi(it) }
                // Choice is required when the table has more than one open sale, or when name or
                // comanda mode is on and at least one exists. For example, one open sale with
                // usarNome == 1 asks the user to pick, and with both flags off it loads directly.
                val deveEscolherVenda = vendasUi.size > 1 || ((AppSession.usarNome == 1 || AppSession.tipoComanda == 1) && vendasUi.isNotEmpty())

                if (deveEscolherVenda) {
                    _mesaSelecaoVenda.value = numero
                    _vendasDaMesaSelecionada.value = vendasUi
                    _aguardandoSelecaoMesa.value = false
                    _aguardandoSelecaoVenda.value = true
                    // Keeps the app out of the sale screen until the pending choice is made.
                    _entrouNoApp.value = false
                } else if (vendasUi.isNotEmpty() || (AppSession.usarNome != 1 && AppSession.tipoComanda != 1)) {
                    carregarVendaSelecionada(numero, vendasUi.firstOrNull()?.codVenda)
                } else {
                    _mesaSelecaoVenda.value = numero
                    _vendasDaMesaSelecionada.value = emptyList()
                    _nomeClienteNovaVenda.value = ""
                    _aguardandoSelecaoMesa.value = false
                    _aguardandoSelecaoVenda.value = false
                    _aguardandoNomeClienteNovaVenda.value = true
                    _entrouNoApp.value = false
                }
            } catch (e: Exception) {
                _mensagemErro.value = e.message ?: "Não foi possível carregar a venda da mesa."
            } finally {
                _carregando.value = false
            }
        }
    }

    fun selecionarVendaDaMesa(codVenda: String) {
        // The table comes from the last selecionarMesa that required a choice; 0 means none was
        // stored, so the call is rejected.
        val numero = _mesaSelecaoVenda.value
        if (numero <= 0 || codVenda.isBlank()) {
            _mensagemErro.value = "Venda inválida para esta mesa."
            return
        }
        viewModelScope.launch {
            _carregando.value = true
            _mensagemErro.value = null
            try {
                carregarVendaSelecionada(numero, codVenda)
            } catch (e: Exception) {
                _mensagemErro.value = e.message ?: "Não foi possível carregar a venda selecionada."
            } finally {
                _carregando.value = false
            }
        }
    }

}
