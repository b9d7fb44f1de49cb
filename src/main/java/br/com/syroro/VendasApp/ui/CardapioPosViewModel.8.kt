package br.com.syroro.VendasApp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Locale

class CardapioPosViewModel(
    private val repository: PosRepository
) : ViewModel() {

    /**
     * These take a one-time copy of the AppSession values when the ViewModel is built. Only
     * ipGerenciamento and timeoutSegundos keep following AppSession, through the combine.
     */
    private val vendaAtualId = MutableStateFlow(AppSession.codVendaAtual.toString())
    private val vendaValorOriginal = MutableStateFlow(AppSession.valorVendaAtualErp)
    private val vendaExisteNoErp = MutableStateFlow(false)
    private val vendaCodigoCliente = MutableStateFlow(0)
    private val vendaBloqueiaTablet = MutableStateFlow(2)
    private val vendaComanda = MutableStateFlow("")
    private val mesaAtual = MutableStateFlow(AppSession.mesa)
    private val entrouNoApp = MutableStateFlow(false)
    private val conexaoRealizada = MutableStateFlow(false)
    private val carregando = MutableStateFlow(false)
    private val mensagemErro = MutableStateFlow<String?>(null)
    private val garcomSelecionado = MutableStateFlow<Int?>(null)
    private val senhaGarcomDigitada = MutableStateFlow("")
    private val sessaoGarcom = MutableStateFlow<GarcomEntity?>(null)

    /**
     * The position of each flow in this list is the index the lambda casts from. Adding, removing
     * or reordering a flow means shifting every index below.
     */
    private val uiState: StateFlow<CardapioUiState> = combine(
        listOf(
            repository.produtosLocais,
            repository.garconsLocais,
            repository.statusSync,
            vendaAtualId,
            vendaValorOriginal,
            vendaExisteNoErp,
            vendaCodigoCliente,
            vendaBloqueiaTablet,
            vendaComanda,
            mesaAtual,
            entrouNoApp,
            conexaoRealizada,
            carregando,
            mensagemErro,
            garcomSelecionado,
            senhaGarcomDigitada,
            sessaoGarcom,
            AppSession.ipGerenciamento,
            AppSession.timeoutSegundos
        )
    ) { values ->
        val produtos = values[0] as List<ProdutoEntity>
        val garcons = values[1] as List<GarcomEntity>
        val status = values[2] as String
        val vendaId = values[3] as String
        val valorVenda = values[4] as Double
        val existeVenda = values[5] as Boolean
        val codigoCliente = values[6] as Int
        val bloqueiaTablet = values[7] as Int
        val comanda = values[8] as String
        val mesa = values[9] as String
        val entrou = values[10] as Boolean
        val conexao = values[11] as Boolean
        val loading = values[12] as Boolean
        val erro = values[13] as String?
        val garcomId = values[14] as Int?
        val senha = values[15] as String
        val sessao = values[16] as GarcomEntity?
        val idConexao = values[17] as String
        val timeout = values[18] as Int

        // Cart quantities are read from the repository whenever one of the combined flows emits.
        // Only products with a quantity above zero count. Example: 2 × 12.50 + 1 × 8.00 = 33.00.
        val total = produtos.mapNotNull { p ->
            val qtd = repository.getQtdCarrinho(p.id)
            if (qtd > 0) repository.getValor(p) * qtd else null
        }.sum()

        // Blank groups fall into "Outros", which sorts last because false orders before true. The
        // other groups sort case-insensitively. Example: "bebidas", "", "Lanches" gives bebidas,
        // Lanches, Outros.
        val categorias = produtos
            .map { it.grupo.ifBlank { "Outros" } }
            .distinct()
            .sortedWith(
                compareBy<String> { it == "Outros" }
                    .thenBy { it.lowercase() }
            )

        // With no products there are no categories, so "Outros" is chosen and the displayed list
        // is empty.
        val primeiraCategoria = categorias.firstOrNull() ?: "Outros"
        val visitados = setOf(primeiraCategoria)
        val categoriaAtual = primeiraCategoria
        // This must use the same blank-to-"Outros" mapping as the category list, or blank-group
        // products would never be shown.
        val produtosExibidos = produtos.filter {
            (it.grupo.ifBlank { "Outros" }) == categoriaAtual
        }

        CardapioUiState(
            produtos = produtos,
            categorias = categorias,
            visitados = visitados,
            produtosExibidos = produtosExibidos,
            garcons = garcons,
            totalPedido = total,
            modoSaida = existeVenda,
            valorVendaOriginal = valorVenda,
            diferencaEditada = total - valorVenda,
            comanda = comanda,
            mesaOuComanda = mesa,
            statusSync = status,
            entrouNoApp = entrou,
            conexaoRealizada = conexao,
            carregando = loading,
            mensagemErro = erro,
            idConexao = idConexao,
            timeoutSegundos = timeout,
            codVendaAtual = vendaId,
            codigoClienteVendaAtual = codigoCliente,
            bloqueiaTabletVendaAtual = bloqueiaTablet,
            garconSelecionado = garcomId,
            senhaGarcomDigitada = senha,
            sessaoGarcom = sessao
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CardapioUiState())

    // Confirms the sale in the ERP, asks the PC to print it and then reloads the table's sale.
    fun imprimirPedidoCupom() {
        // This check runs before launching, so an empty cart never reaches the ERP.
        if (uiState.value.totalPedido <= 0.0) {
            mensagemErro.value = "Não há itens para imprimir."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null

            try {
                val codVenda = repository.confirmarSaidaMesaFirebird(vendaAtualId.value)
                // A code of zero or less is treated as a failure, and its message reaches the user
                // through the catch below.
                if (codVenda <= 0) {
                    throw IllegalStateException("Inclua ao menos um item antes de solicitar a impressão.")
                }

                repository.solicitarImpressaoVendaPcFirebird(codVenda)

                // A table number that does not parse becomes 0. In that case the sale is not
                // reloaded, although printing has already been requested.
                val mesaNumero = mesaAtual.value.toIntOrNull() ?: AppSession.mesa.toIntOrNull() ?: 0
                if (mesaNumero > 0) {
                    val garcom = sessaoGarcom.value
                    val nomeGarcom = garcom?.nome ?: AppSession.nomeGarcom.ifBlank { "Garçom" }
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

                // Success is also reported through mensagemErro, the only message channel.
                mensagemErro.value = "Impressão solicitada no PC."
            } catch (e: Exception) {
                mensagemErro.value = e.message ?: "Não foi possível solicitar a impressão no PC."
            } finally {
                // This runs on success and on any failure, so the loading indicator never stays
                // on.
                carregando.value = false
            }
        }
    }

    fun imprimirNfceCupom(cpfConsumidor: String = "") {
        mensagemErro.value = "Impressão de NFC-e não disponível nesta versão de celular."
    }

    fun imprimirTicketRetiradaTeste() {
        mensagemErro.value = "Ticket de retirada não disponível nesta versão de celular."
    }

    private fun formatarMoedaLocal(valor: Double): String {
        // Locale.US fixes '.' as the decimal mark before it is swapped for ','. There is no
        // thousands separator, so 1234.5 gives "R$ 1234,50".
        val texto = String.format(Locale.US, "%.2f", valor).replace('.', ',')
        return "R$ $texto"
    }

    fun sincronizarAgora() {
        viewModelScope.launch { repository.processarFilaSync() }
    }

    fun entrar() {
        val conexao = uiState.value.idConexao.trim().ifBlank { "erp.example:8878" }
        if (conexao.isBlank()) {
            mensagemErro.value = "Informe o IP e a porta do servidor no menu antes de entrar."
            return
        }

        viewModelScope.launch {
            carregando.value = true
            mensagemErro.value = null
            // This method only sets conexaoRealizada on success. entrouNoApp stays false.
            entrouNoApp.value = false
            try {
                repository.conectarCarregarProdutosEGarcons(conexao)
                conexaoRealizada.value = true
                // Clears any earlier waiter choice and password so login starts over with the
                // freshly loaded list.
                garcomSelecionado.value = null
                senhaGarcomDigitada.value = ""
            } catch (e: Exception) {
                // Builds "message | CauseClass | causeMessage" and skips parts already present.
                // Example: "falha" caused by IOException "refused" gives "falha | IOException |
                // refused".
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

}
