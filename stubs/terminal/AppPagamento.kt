/*
 * Stand-in for the Stone terminal's payment app (a device, which can't be had here). It takes the
 * request deep link that payment/StonePagamentoProvider sends (payment-app://pay?return_scheme=...
 * &amount=<cents>&transaction_type=CREDIT|DEBIT|PIX[&installment_type=...&installment_count=...
 * &order_id=...]) and answers as that app does, with the return deep link
 * <return_scheme>://pay-response?... that the provider reads: approved with an authorization code,
 * or refused when a test asks for it (recusarProxima). The tests run it under Robolectric.
 */
package stubs.terminal

import android.net.Uri

class AppPagamento : AppDoTerminal(Companion::responder) {
    companion object {
        /** The next payment is refused with this message; only a test sets it. */
        var recusarProxima: String? = null
        private var transacoes = 0

        fun responder(pedido: Uri): Uri? {
            if (pedido.scheme != "payment-app" || pedido.authority != "pay") return null
            val esquema = pedido.getQueryParameter("return_scheme") ?: return null
            val valor = pedido.getQueryParameter("amount")?.toLongOrNull() ?: 0
            val retorno = Uri.Builder().scheme(esquema).authority("pay-response")
            val recusa = recusarProxima ?: when {
                valor <= 0 -> "Valor inválido."
                pedido.getQueryParameter("transaction_type") !in listOf("CREDIT", "DEBIT", "PIX") -> "Tipo de transação inválido."
                else -> null
            }
            recusarProxima = null
            if (recusa != null) {
                return retorno.appendQueryParameter("success", "false").appendQueryParameter("message", recusa).build()
            }
            transacoes++
            listOf("order_id", "amount", "transaction_type", "installment_count").forEach { nome ->
                pedido.getQueryParameter(nome)?.let { retorno.appendQueryParameter(nome, it) }
            }
            return retorno.appendQueryParameter("success", "true")
                .appendQueryParameter("atk", "STN%06d%08d".format(transacoes, valor))
                .build()
        }
    }
}
