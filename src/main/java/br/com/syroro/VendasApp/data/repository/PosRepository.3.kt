package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao
) {

    // Loads the sale-type settings into the app session: from the locally stored APK sale type,
    // else from the saved configuration values, else from the ERP.
    suspend fun garantirTipoVendaCarregado() = withContext(Dispatchers.IO) {
        // Runs before the loaded check so saved credentials reach the session even when the sale
        // type is already loaded.
        aplicarCredenciaisSalvasNaSessao()

        if (AppSession.tipoVendaCarregado) return@withContext

        val tipoVendaLocal = dao.obterTipoVendaApk()
        if (tipoVendaLocal != null) {
            aplicarTipoVendaNaSessao(tipoVendaLocal)
            salvarConfiguracoesTipoVenda(tipoVendaLocal)
            return@withContext
        }

        val codTipoVendaSalvo = dao.obterValorConfiguracao("TIPOVENDA_CODIGO")
        if (codTipoVendaSalvo != null) {
            AppSession.codTipoVenda = codTipoVendaSalvo.toIntOrNull() ?: 0
            // A missing or non-numeric saved value keeps the current session value, but an
            // unparseable code above becomes 0.
            AppSession.tipoMesa = dao.obterValorConfiguracao("TIPOVENDA_TIPO_MESA")?.toIntOrNull() ?: AppSession.tipoMesa
            AppSession.tipoComanda = dao.obterValorConfiguracao("TIPOVENDA_TIPO_COMANDA")?.toIntOrNull() ?: AppSession.tipoComanda
            AppSession.usarNome = dao.obterValorConfiguracao("TIPOVENDA_USAR_NOME")?.toIntOrNull() ?: AppSession.usarNome
            AppSession.calcula10 = dao.obterValorConfiguracao("TIPOVENDA_CALCULA10") ?: AppSession.calcula10
            AppSession.couvert = dao.obterValorConfiguracao("TIPOVENDA_COUVERT") ?: AppSession.couvert
            AppSession.naoMostraTotal = dao.obterValorConfiguracao("TIPOVENDA_NAO_MOSTRA_TOTAL")?.toIntOrNull() ?: AppSession.naoMostraTotal
            AppSession.campoValor = dao.obterValorConfiguracao("TIPOVENDA_CAMPO_VALOR") ?: AppSession.campoValor
            // Derived flags: tipoMesa 0 gives semMesa true; usarNome 1 sets both usaComandaMesa
            // and usaNomesMesa.
            AppSession.semMesa = AppSession.tipoMesa == 0
            AppSession.usaComandaMesa = AppSession.tipoComanda == 1 || AppSession.usarNome == 1
            AppSession.usaNomesMesa = AppSession.usarNome == 1
            AppSession.tipoVendaCarregado = true
            return@withContext
        }

        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val user = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()
        // Any blank credential stops here with tipoVendaCarregado still false, so the next call
        // tries every source again.
        if (host.isBlank() || user.isBlank() || pass.isBlank()) return@withContext

        val tipos = carregarTiposVendaDoErp(host, user, pass)
        // Without a type marked apk == 1, this returns before the stored sale-type list is
        // cleared, so the local table stays as it was.
        val tipoVendaApk = tipos.firstOrNull { it.apk == 1 } ?: return@withContext

        dao.limparTiposVenda()
        dao.inserirTiposVenda(tipos)
        aplicarTipoVendaNaSessao(tipoVendaApk)
        salvarConfiguracoesTipoVenda(tipoVendaApk)
    }

}
