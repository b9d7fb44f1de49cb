package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.ui.common.AppSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao,
    private val api: ErpApi
) {

    suspend fun carregarVendaDaMesaTempoReal(numeroMesa: Int, nomeGarcom: String, codVendaSelecionada: String?): VendaMesaUiData = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        // error() throws IllegalStateException, so no ERP call is made without all three values.
        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        // Entries that fail conversion are dropped, and a sale listed twice is kept once, at its
        // first position.
        val vendasAbertas = api.consultarVendaAbertaMesa(host, usr, pass, numeroMesa)
            .mapNotNull { it.toVendaMesaUiDataOrNull() }
            .distinctBy { it.codVenda }

        // Prefer the sale the user picked if it is still open in the ERP; otherwise take the first
        // open sale, or none if the table has no open sale.
        val vendaRemota = codVendaSelecionada
            ?.let { codVendaEscolhida -> vendasAbertas.firstOrNull { it.codVenda == codVendaEscolhida } }
            ?: vendasAbertas.firstOrNull()

        // No open sale in the ERP: start a local one for the table.
        val venda = vendaRemota ?: VendaMesaUiData(
            codVenda = "LOCAL-${UUID.randomUUID()}",
            valor = 0.0,
            codigoCliente = 0,
            bloqueiaTablet = 0,
            comanda = AppSession.comanda.toIntOrNull()?.takeIf { it > 0 }?.toString().orEmpty(),
            nomeCliente = "",
            existeNoErp = false
        )

        // The session must point at the sale before it is stored, since later steps read from
        // AppSession.
        AppSession.codVenda = venda.codVenda
        AppSession.valorVenda = venda.valor
        AppSession.codigoCliente = venda.codigoCliente
        AppSession.bloqueiaTabletVenda = venda.bloqueiaTablet
        AppSession.comanda = venda.comanda

        dao.inserirVenda(
            br.com.syroro.VendasApp.data.local.VendaEntity(
                codVenda = venda.codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                senha = numeroMesa.toString(),
                vendedor = nomeGarcom,
                nomeCliente = venda.nomeCliente,
                comanda = venda.comanda,
                vlrVenda = venda.valor,
                existeNoErp = if (venda.existeNoErp) 1 else 0
            )
        )

        // A local sale has no ERP record, so there are no remote items to fetch.
        if (!venda.existeNoErp) {
            return@withContext venda
        }

        val itensRemotos = api.consultarItensVenda(host, usr, pass, venda.codVenda)
        val itensEntity = itensRemotos.mapNotNull { it.toItemVendaEntityOrNull(venda.codVenda) }

        // Clear before inserting so the local items mirror the ERP exactly; an empty remote list
        // leaves the sale with no local items.
        dao.limparTodosItensDaVenda(venda.codVenda)
        if (itensEntity.isNotEmpty()) {
            dao.inserirItensVenda(itensEntity)
        }

        venda
    }

    suspend fun criarNovaVendaLocalDaMesa(numeroMesa: Int, nomeGarcom: String, nomeCliente: String, comandaInformada: String = ""): VendaMesaUiData = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        // Non-digits are stripped, so "12a" becomes "12" and "007" becomes "7". Blank input falls
        // back to the session comanda. Zero, too many digits for an Int or a non-numeric fallback
        // gives "".
        val comanda = comandaInformada
            .filter { it.isDigit() }
            .ifBlank { AppSession.comanda }
            .toIntOrNull()
            ?.takeIf { it > 0 }
            ?.toString()
            .orEmpty()

        val venda = VendaMesaUiData(
            codVenda = "LOCAL-${UUID.randomUUID()}",
            valor = 0.0,
            codigoCliente = 0,
            bloqueiaTablet = 0,
            comanda = comanda,
            nomeCliente = nomeCliente.trim(),
            existeNoErp = false
        )

        AppSession.codVenda = venda.codVenda
        AppSession.valorVenda = venda.valor
        AppSession.codigoCliente = venda.codigoCliente
        AppSession.bloqueiaTabletVenda = venda.bloqueiaTablet
        AppSession.comanda = venda.comanda

        dao.inserirVenda(
            br.com.syroro.VendasApp.data.local.VendaEntity(
                codVenda = venda.codVenda,
                codTipoVenda = AppSession.codTipoVenda,
                senha = numeroMesa.toString(),
                vendedor = nomeGarcom,
                nomeCliente = venda.nomeCliente,
                comanda = venda.comanda,
                vlrVenda = venda.valor,
                existeNoErp = 0
            )
        )

        venda
    }

}
