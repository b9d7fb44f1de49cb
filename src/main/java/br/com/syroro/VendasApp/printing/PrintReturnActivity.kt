/*
 * Logs the data URI of the launching or newly delivered intent under the ImpressaoPedido tag, then
 * finishes at once with no transition animation, so it is never seen and never keeps a return.
 */
package br.com.syroro.VendasApp.printing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

class PrintReturnActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tratarRetorno(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tratarRetorno(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    private fun tratarRetorno(intent: Intent?) {
        val uri: Uri? = intent?.data
        Log.i("ImpressaoPedido", "Retorno impressão Stone: $uri")
    }
}
