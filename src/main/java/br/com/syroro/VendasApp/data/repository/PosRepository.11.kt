package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.remote.ErpApi
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val dao: PosDao,
    private val api: ErpApi
) {

    suspend fun processarFilaSync() = withContext(Dispatchers.IO) {

        val host = dao.obterValorConfiguracao("HOST").orEmpty()
        val usr = dao.obterValorConfiguracao("USR").orEmpty()
        val pass = dao.obterValorConfiguracao("PASS").orEmpty()

        // Missing credentials abort before any queue item changes status.
        if (host.isBlank() || usr.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }

        val fila = dao.obterFilaPendente()

        // A failing item is marked as ERRO and the rest of the queue is still processed.
        fila.forEach { item ->

            try {
                val now = System.currentTimeMillis()

                // The item is marked ENVIANDO before the network call, with its attempt count
                // unchanged. The count goes up only once the outcome, success or ERRO, is known.
                dao.atualizarStatusSync(
                    id = item.id,
                    status = "ENVIANDO",
                    tentativas = item.tentativas,
                    erro = null,
                    updatedAt = now
                )

                api.enviarSync(
                    item = item,
                    baseUrl = host,
                    usr = usr,
                    pass = pass
                )

                dao.atualizarStatusSync(
                    id = item.id,
                    status = "SINCRONIZADO",
                    tentativas = item.tentativas + 1,
                    erro = null,
                    updatedAt = System.currentTimeMillis()
                )

            } catch (e: Exception) {
                // ERRO rows always get non-null error text.
                val erro = e.message ?: e::class.java.simpleName

                dao.atualizarStatusSync(
                    id = item.id,
                    status = "ERRO",
                    tentativas = item.tentativas + 1,
                    erro = erro,
                    updatedAt = System.currentTimeMillis()
                )
            }
        }
    }

    private fun valorComoTexto(obj: JsonObject, nome: String): String? {
        if (!obj.has(nome) || obj[nome].isJsonNull) return null

        return runCatching {
            val valor = obj[nome]
            if (valor.isJsonPrimitive) valor.asString else valor.toString()
        }.getOrNull()?.trim()
    }

    internal fun JsonObject.stringRepo(vararg nomes: String): String {
        for (n in nomes) {
            // For each name, the exact key is tried before its lowercase form, and only then the
            // next name. A present value that trims to "" still ends the search.
            valorComoTexto(this, n)?.let { return it }
            valorComoTexto(this, n.lowercase())?.let { return it }
        }
        return ""
    }

    internal fun JsonObject.intRepo(vararg nomes: String): Int {
        // Text parsing comes first, so "12" gives 12. A number such as 12.5 fails here and is read
        // by asInt below as 12. A result of 0 can mean a missing field.
        val valorTexto = this.stringRepo(*nomes).toIntOrNull()
        if (valorTexto != null) return valorTexto

        // Falls back to reading each field directly as a JSON number.
        for (n in nomes) {
            val direto = when {
                this.has(n) && !this[n].isJsonNull -> runCatching { this[n].asInt }.getOrNull()
                this.has(n.lowercase()) && !this[n.lowercase()].isJsonNull -> runCatching { this[n.lowercase()].asInt }.getOrNull()
                else -> null
            }
            if (direto != null) return direto
        }

        return 0
    }

}
