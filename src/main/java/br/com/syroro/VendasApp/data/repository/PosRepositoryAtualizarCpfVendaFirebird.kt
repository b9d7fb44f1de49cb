/*
 * Sends a CPF to the ERP API for an existing Firebird sale, after rejecting non-positive sale
 * codes and loading HOST, USR and PASS from stored configuration.
 */
package br.com.syroro.VendasApp.data.repository

internal suspend fun PosRepository.atualizarCpfVendaFirebirdBloco(codVendaFirebird: Int, cpf: String) {
    if (codVendaFirebird <= 0) throw IllegalArgumentException("Venda inválida para gravar o CPF da NFC-e.")

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()
    // A missing setting becomes an empty string, so it aborts here before the API call.
    if (host.isBlank() || user.isBlank() || pass.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }
    api.atualizarCpfVendaFirebird(host, user, pass, codVendaFirebird, cpf)
}
