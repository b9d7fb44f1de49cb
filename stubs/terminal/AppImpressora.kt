/*
 * Stand-in for the Stone terminal's printer app (a device, which can't be had here). It takes the
 * print deep link that printing/StonePrintBridgeActivity sends (printer-app://print?
 * SHOW_FEEDBACK_SCREEN=...&SCHEME_RETURN=regulusprint&PRINTABLE_CONTENT=<JSON array of text, line and
 * image entries>), keeps the printable content as text a person can read, in one file a print in the
 * folder of the system property vendasapp.impressoraDir (target/impressora by default), and answers
 * <SCHEME_RETURN>://print?success=true, or with the error a test asks for (erroProxima).
 * The tests run it under Robolectric.
 */
package stubs.terminal

import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AppImpressora : AppDoTerminal(Companion::imprimir) {
    companion object {
        private const val COLUNAS = 32

        /** The next print fails with this error; only a test sets it. */
        var erroProxima: String? = null

        /** The file of the last print. */
        var ultimaImpressao: File? = null
        private var impressoes = 0

        fun imprimir(pedido: Uri): Uri? {
            if (pedido.scheme != "printer-app" || pedido.authority != "print") return null
            val esquema = pedido.getQueryParameter("SCHEME_RETURN") ?: return null
            val retorno = Uri.Builder().scheme(esquema).authority("print")
            val linhas = runCatching { JSONArray(pedido.getQueryParameter("PRINTABLE_CONTENT").orEmpty()) }.getOrNull()
            val erro = erroProxima ?: if (linhas == null || linhas.length() == 0) "Conteúdo de impressão inválido." else null
            erroProxima = null
            if (erro != null || linhas == null) {
                return retorno.appendQueryParameter("success", "false").appendQueryParameter("error", erro).build()
            }
            val texto = (0 until linhas.length()).joinToString("\n") { linha(linhas.getJSONObject(it)) }
            val pasta = File(System.getProperty("vendasapp.impressoraDir") ?: "target/impressora").apply { mkdirs() }
            ultimaImpressao = File(pasta, "impressao-${System.currentTimeMillis()}-${++impressoes}.txt").apply { writeText(texto + "\n") }
            return retorno.appendQueryParameter("success", "true").build()
        }

        // Each entry as the printer lays it out on a 32-column roll.
        private fun linha(item: JSONObject): String {
            if (item.optString("type") == "image") return "[imagem]".padStart((COLUNAS + 8) / 2)
            val conteudo = item.optString("content")
            return when (item.optString("align")) {
                "center" -> conteudo.padStart((COLUNAS + conteudo.length) / 2)
                "right" -> conteudo.padStart(COLUNAS)
                else -> conteudo
            }
        }
    }
}
