package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao,
    private val api: ErpApi
) {
    // Consulta o ERP em tempo real, com as credenciais configuradas, e devolve as mesas abertas
    // sem repetição, ordenadas pelo número.
    suspend fun consultarMesasAbertasTempoReal(): List<MesaAbertaUiData> = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        val erpHost = dao.obterValorConfiguracao("HOST").orEmpty()
        val erpUser = dao.obterValorConfiguracao("USR").orEmpty()
        val erpPassword = dao.obterValorConfiguracao("PASS").orEmpty()
        val codTipoVendaConfig = dao.obterValorConfiguracao("TIPOVENDA_CODIGO")
        // O tipo de venda da sessão tem prioridade sobre o valor salvo na configuração
        val codTipoVenda = if (AppSession.tipoVendaCarregado) {
            AppSession.codTipoVenda
        } else {
            codTipoVendaConfig?.toIntOrNull() ?: 0
        }

        // Throws IllegalStateException before any ERP call when any credential is missing or
        // blank.
        if (erpHost.isBlank() || erpUser.isBlank() || erpPassword.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }
        // A saved TIPOVENDA_CODIGO that is not a number still passes this check and is sent as 0.
        // Only a missing value fails, and only when the session has none.
        if (!AppSession.tipoVendaCarregado && codTipoVendaConfig == null) {
            error("Tipo de venda não carregado. Volte, toque em Entrar novamente e confirme se existe TIPOVENDA com APK = 1 no ERP.")
        }

        // Items that fail conversion are dropped. For a repeated table number the first one
        // returned by the ERP is kept, and then the list is sorted.
        api.consultarMesasAbertas(erpHost, erpUser, erpPassword, codTipoVenda)
            .mapNotNull { it.toMesaAbertaUiDataOrNull() }
            .distinctBy { it.numero }
            .sortedBy { it.numero }
    }

    suspend fun consultarVendasAbertasDaMesaTempoReal(numeroMesa: Int): List<VendaMesaUiData> = withContext(Dispatchers.IO) {
        garantirTipoVendaCarregado()

        val erpHost = dao.obterValorConfiguracao("HOST").orEmpty()
        val erpUser = dao.obterValorConfiguracao("USR").orEmpty()
        val erpPassword = dao.obterValorConfiguracao("PASS").orEmpty()

        if (erpHost.isBlank() || erpUser.isBlank() || erpPassword.isBlank()) {
            error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        // No sort here: the ERP order is kept, and the first entry for each codVenda wins.
        api.consultarVendaAbertaMesa(erpHost, erpUser, erpPassword, numeroMesa)
            .mapNotNull { it.toVendaMesaUiDataOrNull() }
            .distinctBy { it.codVenda }
    }

}
