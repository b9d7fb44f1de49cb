/*
 * Updates a sale item's note after trimming it and cutting it to 500 characters. A registered item
 * is first updated in the ERP through the API, and then the note is always saved locally through
 * the dao.
 */
package br.com.syroro.VendasApp.data.repository

internal suspend fun PosRepository.atualizarObservacaoItemVendaBloco(observacao: String, itemCadastrado: Boolean, itemId: String) {
    val observacaoNormalizada = observacao.trim().take(500)
    if (itemCadastrado) {
        // A registered id has the form "ERP-" plus a numeric code, so "ERP-42" gives 42; any
        // non-numeric remainder throws.
        val codItemVendaFirebird = itemId.removePrefix("ERP-").toIntOrNull()
            ?: throw IllegalStateException("Item já cadastrado sem código válido para atualizar a observação.")
        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val user = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }
        api.atualizarObservacaoItemVendaFirebird(host, user, pass, codItemVendaFirebird, observacaoNormalizada)
    }
    // If the ERP call throws, execution never reaches here, so the local note stays unchanged.
    dao.atualizarObservacaoItemVenda(
        itemId,
        observacaoNormalizada
    )
}
