package br.com.syroro.VendasApp.data.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpErpApi : ErpApi {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * serializeNulls keeps null fields in request bodies instead of omitting them.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    private fun parseJsonResponse(body: String, path: String): JsonElement {
        val texto = body.trim()
        if (texto.isBlank()) {
            throw IOException("Resposta vazia do servidor em $path.")
        }

        fun tentarParse(valor: String): JsonElement? {
            return try {
                gson.fromJson(valor, JsonElement::class.java)
            } catch (e: JsonSyntaxException) {
                null
            } catch (e: IllegalStateException) {
                null
            }
        }

        tentarParse(texto)?.let { return it }

        // Fall back to the span from the first '[' or '{' to the last ']' or '}'
        val primeiroArray = texto.indexOf('[').takeIf { it >= 0 } ?: Int.MAX_VALUE
        val primeiroObjeto = texto.indexOf('{').takeIf { it >= 0 } ?: Int.MAX_VALUE
        val inicio = minOf(primeiroArray, primeiroObjeto)
        // Int.MAX_VALUE marks that neither '[' nor '{' occurs, so no span is tried.
        if (inicio != Int.MAX_VALUE) {
            val fimArray = texto.lastIndexOf(']')
            val fimObjeto = texto.lastIndexOf('}')
            val fim = maxOf(fimArray, fimObjeto)
            // Example: "ok {\"a\":1} fim" yields "{\"a\":1}". The first opener and last closer may
            // be of different kinds; then the parse fails and the error path runs.
            if (fim >= inicio) {
                val recortado = texto.substring(inicio, fim + 1)
                tentarParse(recortado)?.let { return it }
            }
        }

        // The message collapses whitespace to single spaces and keeps at most 900 characters.
        val resumida = extractServerError(texto)
            .replace(Regex("\\s+"), " ")
            .take(900)
        throw IOException("Resposta inválida do servidor em $path: $resumida")
    }

    private fun normalizarBaseUrl(valor: String): String {
        val base = valor.trim().ifBlank {
            "http://erp.example:8878/"
        }
        val comProtocolo = if (
            !base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            "http://$base"
        } else {
            base
        }
        return comProtocolo.trimEnd('/') + "/"
    }

    private fun postJson(baseUrl: String, path: String, body: JsonObject): String {
        val response = postJsonRaw(normalizarBaseUrl(baseUrl) + path, body)
        if (response.statusCode !in 200..299) {
            val message = extractServerError(response.body)
            throw IOException("HTTP ${response.statusCode} em $path: $message")
        }
        return response.body
    }

    private fun postJsonRaw(url: String, body: JsonObject): HttpTextResponse {
        val request = Request.Builder()
            .url(url)
            .post(gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE))
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Pragma", "no-cache")
            .build()
        // Non-2xx codes are returned, not thrown; postJson decides. use closes the response.
        client.newCall(request).execute().use { response ->
            return HttpTextResponse(
                statusCode = response.code,
                body = response.body?.string().orEmpty()
            )
        }
    }

    private fun extractServerError(body: String): String {
        return try {
            val json = gson.fromJson(body, JsonObject::class.java)
            // A blank body, non-object JSON, or an "error" value that is not a primitive all end
            // in the catch and return the raw body.
            when {
                json.has("error") -> json.get("error").asString
                json.has("fatal") -> json.get("fatal").asString
                else -> body.ifBlank { "erro interno do servidor" }
            }
        } catch (e: Exception) {
            body.ifBlank { "erro interno do servidor" }
        }
    }

    private data class HttpTextResponse(
        val statusCode: Int,
        val body: String
    )
}
