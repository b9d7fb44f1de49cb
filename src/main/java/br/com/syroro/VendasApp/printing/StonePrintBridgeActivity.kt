package br.com.syroro.VendasApp.printing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import br.com.syroro.VendasApp.MainActivity

class StonePrintBridgeActivity : Activity() {

    /**
     * Main-thread handler for both delayed fallbacks; fecharPonte removes all of its callbacks, so
     * neither fallback runs after the bridge has closed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var jaEnviouImpressao = false
    private var mostrarMensagemRetorno = false
    private var pausadaPelaImpressora = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A data URI means this launch is the printer app returning through RETURN_SCHEME,
        // possibly into a fresh instance, rather than a new print request.
        if (intent?.data != null) {
            tratarRetornoStone(intent)
            voltarParaAppPrincipal()
            fecharPonte()
        } else {
            abrirImpressaoStone(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets the following onResume see the return URI, so it skips posting
        // its fallback.
        setIntent(intent)
        tratarRetornoStone(intent)
        voltarParaAppPrincipal()
        fecharPonte()
    }

    override fun onPause() {
        super.onPause()
        // The printer app has come up over the bridge, so the next onResume is its return.
        pausadaPelaImpressora = jaEnviouImpressao
    }

    override fun onResume() {
        super.onResume()
        // Runs only once the printer app has covered the bridge and when this intent carries no
        // return URI. That means the printer app came back without calling RETURN_SCHEME.
        if (!pausadaPelaImpressora || intent?.data != null) return

        // The 350 ms wait gives a late return deep link time to arrive first; onNewIntent then
        // closes the bridge, and fecharPonte removes this callback.
        handler.postDelayed({
            if (isFinishing) return@postDelayed
            Log.w(TAG, "Impressão voltou sem deeplink; trazendo Regulus para frente.")
            if (mostrarMensagemRetorno) {
                Toast.makeText(
                    this,
                    "A Stone voltou sem confirmar a impressão do ticket. Verifique se imprimiu ou tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
            }
            voltarParaAppPrincipal()
            fecharPonte()
        }, 350)
    }

    private fun abrirImpressaoStone(intentOrigem: Intent?) {
        // A missing extra becomes an empty string, which the blank check below rejects.
        val printableContent = intentOrigem?.getStringExtra(EXTRA_PRINTABLE_CONTENT).orEmpty()
        val showFeedbackScreen = intentOrigem?.getBooleanExtra(EXTRA_SHOW_FEEDBACK_SCREEN, false) ?: false
        mostrarMensagemRetorno = intentOrigem?.getBooleanExtra(EXTRA_SHOW_RETURN_MESSAGE, false) ?: false
        // Copied to the companion so that a return landing in a new bridge instance, whose own
        // flag starts false, still shows the message.
        mostrarMensagemRetornoPendente = mostrarMensagemRetorno

        if (printableContent.isBlank()) {
            Toast.makeText(this, "Conteúdo de impressão vazio.", Toast.LENGTH_LONG).show()
            voltarParaAppPrincipal()
            fecharPonte()
            return
        }

        val printUri = Uri.Builder()
            .scheme("printer-app")
            .authority("print")
            .appendQueryParameter("SHOW_FEEDBACK_SCREEN", showFeedbackScreen.toString())
            .appendQueryParameter("SCHEME_RETURN", RETURN_SCHEME)
            .appendQueryParameter("PRINTABLE_CONTENT", printableContent)
            .build()

        val printIntent = Intent(Intent.ACTION_VIEW).apply {
            data = printUri
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // Set before startActivity; the onResume right after this onCreate still ignores it,
            // since the printer app has not yet paused the bridge.
            jaEnviouImpressao = true
            Log.i(TAG, "Abrindo impressão Stone: $printUri")
            startActivity(printIntent)
            // If the bridge has not finished within 2500 ms of starting the printer app, this
            // returns to MainActivity whether or not printing has ended.
            handler.postDelayed({
                if (isFinishing) return@postDelayed
                Log.w(TAG, "Fallback temporizado: trazendo Regulus para frente após impressão.")
                if (mostrarMensagemRetorno) {
                    Toast.makeText(
                        this,
                        "A Stone não retornou confirmação da impressão do ticket dentro do tempo esperado.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                voltarParaAppPrincipal()
                fecharPonte()
            }, 2500)
        } catch (_: ActivityNotFoundException) {
            // Thrown when no installed app handles the printer-app scheme; the bridge then goes
            // back without printing.
            Toast.makeText(this, "Aplicativo de impressão da Stone não encontrado nesta maquininha.", Toast.LENGTH_LONG).show()
            voltarParaAppPrincipal()
            fecharPonte()
        }
    }

    private fun tratarRetornoStone(intent: Intent?) {
        val data: Uri? = intent?.data
        Log.i(TAG, "Retorno impressão Stone: $data")

        // Either the instance flag or the companion flag enables the toast; the companion flag is
        // cleared here so it applies to one return only.
        val deveMostrarMensagem = mostrarMensagemRetorno || mostrarMensagemRetornoPendente
        mostrarMensagemRetornoPendente = false
        if (!deveMostrarMensagem) return

        val message = montarMensagemRetorno(data)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun montarMensagemRetorno(data: Uri?): String {
        if (data == null) {
            return "A Stone não retornou detalhes da impressão do ticket."
        }

        // getQueryParameter returns only the first value of a repeated name, and a parameter
        // without a value maps to an empty string.
        val parametros = data.queryParameterNames.associateWith { nome -> data.getQueryParameter(nome).orEmpty() }
        // For example, ?status=ok&code= gives "status=ok | code="; a URI without parameters falls
        // back to the whole URI text.
        val textoParametros = parametros.entries.joinToString(" | ") { (chave, valor) -> "$chave=$valor" }.ifBlank { data.toString() }
        val sucessoTexto = parametros.entries.firstOrNull { (chave, _) ->
            chave.equals("success", true) || chave.equals("sucesso", true) || chave.equals("result", true) || chave.equals("status", true)
        }?.value.orEmpty()
        // Only the first key named success, sucesso, result or status is read, ignoring case; the
        // values true, success, ok or 0 count as success.
        val pareceSucesso = sucessoTexto.equals("true", true) || sucessoTexto.equals("success", true) || sucessoTexto.equals("ok", true) || sucessoTexto.equals("0", true)
        val detalheErro = parametros.entries.firstOrNull { (chave, valor) ->
            valor.isNotBlank() && (
                chave.contains("error", true) ||
                    chave.contains("erro", true) ||
                    chave.contains("message", true) ||
                    chave.contains("mensagem", true) ||
                    chave.contains("reason", true) ||
                    chave.contains("code", true)
                )
        }?.let { (chave, valor) -> "$chave=$valor" }

        // An error-like key with a non-blank value takes priority, so ?status=ok&message=fail
        // reports "message=fail" while ?status=ok alone reports success; a non-blank code value
        // such as code=0 also lands in the first branch.
        return when {
            detalheErro != null -> "Erro ao imprimir ticket: $detalheErro"
            pareceSucesso -> "Ticket enviado para impressão com sucesso."
            else -> "Retorno da impressão do ticket: $textoParametros"
        }
    }

    /**
     * Each caller runs fecharPonte right after this, so the bridge closes even when starting
     * MainActivity fails and is only logged.
     */
    private fun voltarParaAppPrincipal() {
        val launcher = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        try {
            startActivity(launcher)
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao trazer MainActivity para frente", e)
        }
    }

    private fun fecharPonte() {
        // Clearing every callback keeps a pending 350 ms or 2500 ms fallback from running a second
        // return after this one.
        handler.removeCallbacksAndMessages(null)
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_PRINTABLE_CONTENT = "br.com.syroro.VendasApp.PRINTABLE_CONTENT"
        const val EXTRA_SHOW_FEEDBACK_SCREEN = "br.com.syroro.VendasApp.SHOW_FEEDBACK_SCREEN"
        const val EXTRA_SHOW_RETURN_MESSAGE = "br.com.syroro.VendasApp.SHOW_RETURN_MESSAGE"
        private const val TAG = "ImpressaoStone"
        private const val RETURN_SCHEME = "regulusprint"
        /**
         * Shared by all bridge instances in the process; set when a print is sent and cleared by
         * the first return that reads it.
         */
        private var mostrarMensagemRetornoPendente = false
    }
}
