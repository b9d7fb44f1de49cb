/*
 * Asks the ERP to compute the service charges for a Firebird sale and returns the result. It reads
 * credentials and the local code from stored configuration and takes the waiter and sale options
 * from AppSession. It makes sure a cash register is open for that local and passes the returned
 * register code to the calculation.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.ui.common.AppSession

internal suspend fun PosRepository.calcularTaxasServicoVendaFirebirdBloco(codVendaFirebird: Int): Double {
    if (codVendaFirebird <= 0) {
        throw IllegalStateException("Venda do Firebird inválida para calcular taxa de serviço.")
    }

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()
    // A missing or non-numeric COD_LOCAL falls back to 88, and a null codGarcom falls back to 1.
    val codLocal = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88
    val codGarcom = AppSession.codGarcom ?: 1

    if (host.isBlank() || user.isBlank() || pass.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    // Runs only after the credential check, so blank credentials never reach the API.
    val codCaixa = api.garantirCaixaAberto(host, user, pass, codLocal)
    return api.calcularTaxasServicoVendaFirebird(
        host,
        user,
        pass,
        codVendaFirebird,
        codGarcom,
        AppSession.nomeGarcom,
        AppSession.codTipoVenda,
        codCaixa,
        AppSession.usarCor,
        AppSession.calcula10 == "1",
        AppSession.couvert == "1",
        AppSession.campoValor
    )
}
