/*
 * Builds explicit intents for StonePrintBridgeActivity that carry rendered print text plus two
 * flags as extras. Order and NFC-e prints keep both flags false, while delivery tickets turn on
 * the printer's feedback screen and the return toast. The caller must start the returned intent
 * itself.
 */
package br.com.syroro.VendasApp.printing

import android.content.Context
import android.content.Intent

class StonePrinterProvider {

    val nome = "Stone"

    fun criarIntentImpressao(context: Context, pedido: PedidoImpressao): Intent {
        return criarIntentBridge(
            context = context,
            printableContent = PedidoPrintableContentBuilder.build(pedido)
        )
    }

    fun criarIntentImpressaoNfce(context: Context, pedido: PedidoImpressao): Intent {
        return criarIntentBridge(
            context = context,
            printableContent = PedidoPrintableContentBuilder.buildNfce(pedido)
        )
    }

    fun criarIntentImpressaoTicketEntrega(context: Context, ticket: TicketEntregaImpressao): Intent {
        return criarIntentBridge(
            context = context,
            printableContent = TicketEntregaPrintableContentBuilder.build(ticket),
            showFeedbackScreen = true,
            mostrarMensagemRetorno = true
        )
    }

    /**
     * The extra keys come from the bridge's companion, so both sides use the same names; the
     * defaults leave the feedback screen and return toast off.
     */
    private fun criarIntentBridge(
        context: Context,
        printableContent: String,
        showFeedbackScreen: Boolean = false,
        mostrarMensagemRetorno: Boolean = false
    ): Intent {
        return Intent(context, StonePrintBridgeActivity::class.java).apply {
            putExtra(StonePrintBridgeActivity.EXTRA_PRINTABLE_CONTENT, printableContent)
            putExtra(StonePrintBridgeActivity.EXTRA_SHOW_FEEDBACK_SCREEN, showFeedbackScreen)
            putExtra(StonePrintBridgeActivity.EXTRA_SHOW_RETURN_MESSAGE, mostrarMensagemRetorno)
        }
    }
}
