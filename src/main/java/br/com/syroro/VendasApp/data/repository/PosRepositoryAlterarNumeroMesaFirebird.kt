/*
 * Changes a sale's table number on the ERP through the API using the stored HOST, USR and PASS
 * settings, then copies the new number into the local sale, keyed by the same code as text.
 */
package br.com.syroro.VendasApp.data.repository

internal suspend fun PosRepository.alterarNumeroMesaFirebirdBloco(codVendaFirebird: Int, novoNumeroMesa: Int) {
    require(codVendaFirebird > 0) { "Venda inválida para alterar a mesa." }
    require(novoNumeroMesa > 0) { "Informe um número de mesa válido." }

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val usr = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()
    check(host.isNotBlank() && usr.isNotBlank() && pass.isNotBlank()) {
        "Credenciais do ERP não encontradas. Entre novamente no aplicativo."
    }

    api.alterarNumeroMesaFirebird(host, usr, pass, codVendaFirebird, novoNumeroMesa)
    // Runs only if the remote call returns without throwing, so the local table never changes
    // ahead of the ERP.
    dao.atualizarMesaVenda(codVenda = codVendaFirebird.toString(), mesa = novoNumeroMesa.toString())
}
