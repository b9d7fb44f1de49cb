/*
 * Records a payment against a Firebird sale. It checks the sale code and amount, then loads the
 * ERP credentials and the local code from configuration. It takes the waiter and card codes from
 * AppSession, makes sure a cash register is open, and passes everything to
 * registrarPagamentoVendaFirebird, returning the Double that call produces.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.ui.common.AppSession

internal suspend fun PosRepository.registrarPagamentoVendaFirebirdBloco(
    codVendaFirebird: Int,
    valor: Double,
    forma: String,
    parcelas: Int,
    atk: String
): Double {

    if (codVendaFirebird <= 0) {
        error("Venda do Firebird inválida para registrar pagamento.")
    }

    if (valor <= 0.0) {
        error("Valor do pagamento deve ser maior que zero.")
    }

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()

    // A missing or non-numeric COD_LOCAL falls back to 88, and the value is not trimmed first, so
    // " 5 " also yields 88.
    val codLocal = dao.obterValorConfiguracao("COD_LOCAL")?.toIntOrNull() ?: 88

    // When the session has no waiter code, the payment is recorded under code 1.
    val codGarcom = AppSession.codGarcom ?: 1
    val nomeGarcom = AppSession.nomeGarcom

    val codTipoVenda = AppSession.codTipoVenda

    if (host.isBlank() || user.isBlank() || pass.isBlank()) {
        error("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    // The register is opened or confirmed before the payment call so that the codCaixa it returns
    // can be attached to the payment.
    val codCaixa = api.garantirCaixaAberto(
        host = host,
        user = user,
        pass = pass,
        codLocal = codLocal
    )

    return api.registrarPagamentoVendaFirebird(
        host = host,
        user = user,
        pass = pass,
        codVenda = codVendaFirebird,
        codLocal = codLocal,
        codCaixa = codCaixa,
        codGarcom = codGarcom,
        valor = valor,
        forma = forma,
        parcelas = parcelas,
        atk = atk,
        codigoCartaoCredito = AppSession.codigoCartaoCredito,
        codigoCartaoDebito = AppSession.codigoCartaoDebito,
        codigoCartaoPix = AppSession.codigoCartaoPix
    )
}
