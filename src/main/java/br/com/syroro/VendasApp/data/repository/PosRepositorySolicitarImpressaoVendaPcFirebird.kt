/*
 * Runs on the IO dispatcher: validates the sale code, reads host, user and password from
 * configuration, and forwards all four to the API.
 */
package br.com.syroro.VendasApp.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Solicita a impressão da venda no PC, usando as credenciais do ERP salvas na configuração.
 */
internal suspend fun PosRepository.solicitarImpressaoVendaPcFirebirdBloco(codVendaFirebird: Int) = withContext(Dispatchers.IO) {
    // Codes of zero or below fail before any configuration read.
    if (codVendaFirebird <= 0) {
        throw IllegalArgumentException("Venda inválida para impressão.")
    }

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()

    // Absent keys became empty via orEmpty, so missing and blank values both throw here.
    if (host.isBlank() || user.isBlank() || pass.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    api.solicitarImpressaoVendaPcFirebird(host, user, pass, codVendaFirebird)
}
