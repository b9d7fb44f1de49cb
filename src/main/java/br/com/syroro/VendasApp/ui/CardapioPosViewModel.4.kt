package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CardapioPosViewModel : ViewModel() {
    private val repository = PosRepository()

    private val _vendaAtualId = MutableStateFlow("")
    private val _vendaValorOriginal = MutableStateFlow(0.0)
    private val _vendaExisteNoErp = MutableStateFlow(false)
    private val _vendaCodigoCliente = MutableStateFlow(0)
    private val _vendaBloqueiaTablet = MutableStateFlow(0)
    private val _vendaComanda = MutableStateFlow<String?>(null)
    private val _mesaAtual = MutableStateFlow("")
    private val _entrouNoApp = MutableStateFlow(false)
    private val _carregando = MutableStateFlow(false)
    private val _mensagemErro = MutableStateFlow<String?>(null)
    private val _sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)

    private val _produtoSelecionado = MutableStateFlow<ProdutoUi?>(null)

    /**
     * _sessaoGarcom is declared just above and starts as null, so this flag starts true; moving
     * this declaration above it would break initialization.
     */
    private val _aguardandoSelecaoMesa = MutableStateFlow(_sessaoGarcom.value == null)
    private val _aguardandoSelecaoVenda = MutableStateFlow(false)
    private val _aguardandoNomeClienteNovaVenda = MutableStateFlow(false)

    fun removerProduto(produto: ProdutoUi) {
        _produtoSelecionado.value = produto
        viewModelScope.launch {
            repository.removerProdutoDaComanda(
                vendaId = _vendaAtualId.value,
                produto = produto,
                totalAtual = uiState.value.totalPedido
            )
        }
    }

    fun salvarObservacaoItemVenda(item: ItemCarrinhoUi, observacao: String) {
        viewModelScope.launch {
            // Clearing first lets a repeated save show "Observação salva." again, since a
            // StateFlow does not re-emit an equal value.
            _mensagemErro.value = null
            try {
                repository.atualizarObservacaoItemVenda(
                    vendaItemId = item.id,
                    itemCadastrado = item.cadastrado,
                    observacao = observacao
                )
                _mensagemErro.value = "Observação salva."
            } catch (error: Exception) {
                _mensagemErro.value = error.message ?: "Não foi possível salvar a observação do item."
            }
        }
    }

    fun solicitarAlteracaoNumeroMesa(novaMesaInformada: String) {
        if (AppSession.tipoMesa != 1) {
            _mensagemErro.value = "Alteração de mesa disponível apenas quando a configuração de mesa está habilitada."
            return
        }
        // Non-digits are dropped, so "m-12" becomes 12 and no negative can result. An empty or
        // overflowing string gives null, and "0" is rejected below.
        val novoNumeroMesa = novaMesaInformada.filter(Char::isDigit).toIntOrNull()
        if (novoNumeroMesa == null || novoNumeroMesa <= 0) {
            _mensagemErro.value = "Informe um número de mesa válido."
            return
        }
        // A non-numeric current table gives null, which never matches, so the change proceeds.
        val mesaAtualNumero = _mesaAtual.value.toIntOrNull()
        if (mesaAtualNumero == novoNumeroMesa) {
            _mensagemErro.value = "A venda já está na mesa $novoNumeroMesa."
            return
        }
        // The sale id is read before launching so the coroutine acts on the sale shown when the
        // change was requested.
        val codVendaAtual = _vendaAtualId.value
        viewModelScope.launch {
            _carregando.value = true
            _mensagemErro.value = null
            try {
                // A non-positive code means the sale has no items in the ERP yet
                val codVendaFirebird = repository.confirmarSaidaMesaFirebird(codVendaAtual)
                if (codVendaFirebird <= 0) {
                    throw IllegalStateException("Inclua ao menos um item antes de alterar a mesa.")
                }
                repository.alterarNumeroMesaFirebird(codVendaFirebird, novoNumeroMesa)
                val garcom = _sessaoGarcom.value?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
                // Reload the sale under the new table, preferring the ERP code just moved.
                val vendaCarregada = repository.carregarVendaDaMesaTempoReal(
                    mesa = novoNumeroMesa,
                    garcom = garcom,
                    preferredCodVenda = codVendaFirebird.toString()
                )
                // Local and session state change only after the move and reload both succeed; on
                // an exception they keep the old table.
                _mesaAtual.value = novoNumeroMesa.toString()
                _vendaAtualId.value = vendaCarregada.codVenda
                _vendaValorOriginal.value = vendaCarregada.valor
                _vendaExisteNoErp.value = true
                _vendaCodigoCliente.value = vendaCarregada.codigoCliente
                _vendaBloqueiaTablet.value = vendaCarregada.bloqueiaTablet
                _vendaComanda.value = vendaCarregada.comanda
                AppSession.mesa = novoNumeroMesa.toString()
                AppSession.codVenda = vendaCarregada.codVenda
                AppSession.valorVenda = vendaCarregada.valor
                AppSession.codigoCliente = vendaCarregada.codigoCliente
                AppSession.bloqueiaTabletVenda = vendaCarregada.bloqueiaTablet
                AppSession.comanda = vendaCarregada.comanda
                // Clearing every pending selection step drops the user straight into the moved
                // sale.
                _aguardandoNomeClienteNovaVenda.value = false
                _aguardandoSelecaoVenda.value = false
                _aguardandoSelecaoMesa.value = false
                _entrouNoApp.value = true
                _mensagemErro.value = "Mesa alterada para $novoNumeroMesa."
            } catch (error: Exception) {
                _mensagemErro.value = error.message ?: "Não foi possível alterar o número da mesa."
            } finally {
                // Runs on success and failure so the loading indicator always clears.
                _carregando.value = false
            }
        }
    }

}
