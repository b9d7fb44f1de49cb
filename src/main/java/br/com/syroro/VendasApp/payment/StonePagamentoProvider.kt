package br.com.syroro.VendasApp.payment

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

class StonePagamentoProvider : OperadoraPagamento {
    override val nome: String = "Stone"
    override val returnScheme: String = "reguluspagar"
    override val returnHost: String = "pay-response"

    /**
     * The amount goes as whole cents with editable_amount 0; debit and PIX requests carry no
     * installment parameters.
     */
    override fun criarIntentPagamento(context: Context, request: PagamentoRequest): Intent {
        val uriBuilder = Uri.Builder()
            .scheme("payment-app")
            .authority("pay")
            .appendQueryParameter(PARAM_RETURN_SCHEME, returnScheme)
            .appendQueryParameter(PARAM_AMOUNT, request.amountInCents.toString())
            .appendQueryParameter(PARAM_EDITABLE_AMOUNT, "0")
            .appendQueryParameter(
                PARAM_TRANSACTION_TYPE,
                request.forma.toStoneTransactionType()
            )

        // Credit always gets a type: parcelas 3 gives MERCHANT, null or 1 gives NONE.
        request.forma.toStoneInstallmentType(request.parcelas)?.let {
            uriBuilder.appendQueryParameter(PARAM_INSTALLMENT_TYPE, it)
        }

        // The count is clamped to 1..12 and sent only above 1, so parcelas 20 sends 12, while 1 or
        // 0 sends nothing.
        request.forma.toStoneInstallmentCount(request.parcelas)?.let {
            if (it > 1) uriBuilder.appendQueryParameter(PARAM_INSTALLMENT_COUNT, it.toString())
        }

        // A blank orderId leaves order_id out.
        if (request.orderId.isNotBlank()) {
            uriBuilder.appendQueryParameter(PARAM_ORDER_ID, request.orderId)
        }

        // NEW_TASK lets the Intent start from a non-Activity Context.
        return Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = uriBuilder.build()
        }
    }

    override fun criarUriRetornoCancelado(mensagem: String): Uri =
        Uri.Builder()
            .scheme(returnScheme)
            .authority(returnHost)
            .appendQueryParameter("success", "false")
            .appendQueryParameter("mensagem", mensagem)
            .build()

    /**
     * Approved results carry no message; others take mensagem, message, reason or error, in that
     * order, else a default naming the operator.
     */
    override fun interpretarRetorno(uri: Uri): PagamentoResultado {
        val aprovado = retornoAprovado(uri)
        val mensagem = if (aprovado) {
            null
        } else {
            uri.getQueryParameter("mensagem")
                ?: uri.getQueryParameter("message")
                ?: uri.getQueryParameter("reason")
                ?: uri.getQueryParameter("error")
                ?: "Pagamento não aprovado ou cancelado na $nome."
        }

        return PagamentoResultado(
            aprovado = aprovado,
            mensagem = mensagem,
            autorizacao = extrairAutorizacao(uri)
        )
    }

    private fun FormaPagamentoOperadora.toStoneTransactionType(): String =
        when (this) {
            FormaPagamentoOperadora.CREDITO -> "CREDIT"
            FormaPagamentoOperadora.DEBITO -> "DEBIT"
            FormaPagamentoOperadora.PIX -> "PIX"
        }

    private fun FormaPagamentoOperadora.toStoneInstallmentType(parcelas: Int?): String? =
        when (this) {
            FormaPagamentoOperadora.CREDITO -> {
                if ((parcelas ?: 1) > 1) "MERCHANT" else "NONE"
            }
            FormaPagamentoOperadora.DEBITO,
            FormaPagamentoOperadora.PIX -> null
        }

    private fun FormaPagamentoOperadora.toStoneInstallmentCount(parcelas: Int?): Int? =
        when (this) {
            FormaPagamentoOperadora.CREDITO -> parcelas?.coerceIn(1, 12)
            FormaPagamentoOperadora.DEBITO,
            FormaPagamentoOperadora.PIX -> null
        }

    /**
     * A failure word in any status parameter beats a success word in another, so
     * success=true&status=declined is rejected.
     */
    private fun retornoAprovado(uri: Uri): Boolean {
        val sinais = listOf(
            "success",
            "result",
            "status",
            "payment_status",
            "transaction_status",
            "response_code"
        ).mapNotNull { uri.getQueryParameter(it)?.uppercase(Locale.ROOT) }

        if (sinais.any { it in listOf("FALSE", "ERROR", "ERRO", "CANCEL", "CANCELED", "CANCELLED", "CANCELADO", "DECLINED", "DENIED", "FAIL", "FAILED") }) {
            return false
        }

        // Response codes 0 and 00 count as approval.
        if (sinais.any { it in listOf("TRUE", "SUCCESS", "SUCESSO", "APPROVED", "APROVADO", "PAID", "0", "00") }) {
            return true
        }

        // With no recognized signal, the whole URI is scanned, so these fragments anywhere, even
        // inside a message, reject it.
        val textoCompleto = uri.toString().uppercase(Locale.ROOT)
        if (textoCompleto.contains("CANCEL") || textoCompleto.contains("ERROR") || textoCompleto.contains("ERRO") || textoCompleto.contains("DECLIN")) {
            return false
        }

        // Otherwise approval rests on an authorization code being present.
        return extrairAutorizacao(uri).isNotBlank()
    }

    /**
     * First present key in this order; empty string when none.
     */
    private fun extrairAutorizacao(uri: Uri): String =
        uri.getQueryParameter("atk")
            ?: uri.getQueryParameter("transaction_atk")
            ?: uri.getQueryParameter("transactionId")
            ?: uri.getQueryParameter("transaction_id")
            ?: uri.getQueryParameter("nsu")
            ?: ""

    /**
     * Query parameter names sent to the payment app.
     */
    private companion object {
        const val PARAM_RETURN_SCHEME = "return_scheme"
        const val PARAM_AMOUNT = "amount"
        const val PARAM_EDITABLE_AMOUNT = "editable_amount"
        const val PARAM_TRANSACTION_TYPE = "transaction_type"
        const val PARAM_INSTALLMENT_TYPE = "installment_type"
        const val PARAM_INSTALLMENT_COUNT = "installment_count"
        const val PARAM_ORDER_ID = "order_id"
    }
}
