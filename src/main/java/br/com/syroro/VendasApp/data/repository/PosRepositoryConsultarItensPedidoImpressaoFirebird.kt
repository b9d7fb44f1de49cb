/*
 * Collects the print items of an ERP sale by querying Firebird once per item type, concatenating
 * results in the order 0, 1, 2, 6. Host, user and password come from local configuration and must
 * all be non-blank, otherwise it throws IllegalStateException; a non-positive sale code returns an
 * empty list before any lookup.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.printing.ItemPedidoImpressao

internal suspend fun PosRepository.consultarItensPedidoImpressaoFirebirdBloco(
    codVendaFirebird: Int
): List<ItemPedidoImpressao> {
    if (codVendaFirebird <= 0) return emptyList()

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val password = dao.obterValorConfiguracao("PASS").orEmpty()

    if (host.isBlank() || user.isBlank() || password.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    val tipos = listOf(0, 1, 2, 6)
    val perPedido = arrayListOf<ItemPedidoImpressao>()

    for (tipo in tipos) {
        perPedido.addAll(
            consultarItensPedidoPorTipoFirebird(host, user, password, codVendaFirebird, tipo)
        )
    }

    return perPedido
}
