package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.NfceApiResultado
import br.com.syroro.VendasApp.printing.ItemPedidoImpressao
import br.com.syroro.VendasApp.printing.NfceXmlParser
import br.com.syroro.VendasApp.printing.PedidoImpressao
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository(
    private val api: ErpApi
) {
    companion object

    /**
     * The public methods run their blocking *Bloco counterparts on Dispatchers.IO so callers can
     * invoke them from the main thread.
     */
    suspend fun calcularTaxasServicoVendaFirebird(codVendaFirebird: Int): Double {
        return withContext(Dispatchers.IO) {
            calcularTaxasServicoVendaFirebirdBloco(codVendaFirebird)
        }
    }

    suspend fun alterarNumeroMesaFirebird(codVendaFirebird: Int, novoNumeroMesa: Int) {
        withContext(Dispatchers.IO) {
            alterarNumeroMesaFirebirdBloco(codVendaFirebird, novoNumeroMesa)
        }
    }

    suspend fun solicitarImpressaoVendaPcFirebird(codVendaFirebird: Int) {
        withContext(Dispatchers.IO) {
            solicitarImpressaoVendaPcFirebirdBloco(codVendaFirebird)
        }
    }

    suspend fun registrarPagamentoVendaFirebird(
        codVendaFirebird: Int,
        valor: Double,
        forma: String,
        parcelas: Int = 1,
        atk: String = ""
    ): Double {
        return withContext(Dispatchers.IO) {
            registrarPagamentoVendaFirebirdBloco(codVendaFirebird, valor, forma, parcelas, atk)
        }
    }

    suspend fun atualizarCpfVendaFirebird(codVendaFirebird: Int, cpf: String) {
        withContext(Dispatchers.IO) {
            atualizarCpfVendaFirebirdBloco(codVendaFirebird, cpf)
        }
    }

    suspend fun enviarNfceVendaApi(codVendaFirebird: Int, cpf: String): NfceApiResultado {
        return withContext(Dispatchers.IO) {
            enviarNfceVendaApiBloco(codVendaFirebird, cpf)
        }
    }

    suspend fun consultarPedidoNfceAutorizadaFirebird(
        codVendaFirebird: Int,
        satXmlPreferencial: String = "",
        cpfConsumidor: String? = null
    ): PedidoImpressao {
        return withContext(Dispatchers.IO) {
            consultarPedidoNfceAutorizadaFirebirdBloco(
                codVendaFirebird = codVendaFirebird,
                satXmlPreferencial = satXmlPreferencial,
                cpfConsumidor = cpfConsumidor
            )
        }
    }

    // Tries several ways of reading SATXML; returns the first sale with a usable XML,
    // otherwise the first sale row found (or null).
    private suspend fun consultarVendaNfceFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int
    ): JsonObject? {
        // Each query reads SATXML through a different cast, tried in this order; a query that
        // fails on a given database moves on to the next. The varchar(32765) casts cap the text
        // length, and the last query returns the raw column. The aliases match the keys read by
        // stringRepo below.
        val queries = listOf(
            """
            select
                cast(cast(SATXML as blob sub_type text character set utf8) as varchar(32765) character set utf8) as SATXML_TEXTO,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(cast(SATXML as blob sub_type text character set win1252) as varchar(32765) character set win1252) as SATXML_WIN1252,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(cast(SATXML as blob sub_type text) as varchar(32765)) as SATXML_NONE,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                cast(SATXML as varchar(32765)) as SATXML_TEXTO,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                substring(cast(SATXML as blob sub_type text character set utf8) from 1 for 32765) as SATXML_SUBSTRING,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent(),
            """
            select
                SATXML,
                CPF,
                SATCHAVE,
                SATNCFE,
                coalesce(SATSITUACAO, 0) as SATSITUACAO
            from VENDA
            where COD_VENDA = $codVendaFirebird
            """.trimIndent()
        )

        var primeiraVendaEncontrada: JsonObject? = null
        for (query in queries) {
            // Any exception, a non-array result or an empty result set skips this query instead of
            // failing the lookup.
            val venda = runCatching {
                api.executarSql(host, user, pass, query).asJsonArray.firstOrNull()?.asJsonObject
            }.getOrNull() ?: continue

            // Keeps the first row read, so CPF, SATCHAVE, SATNCFE and SATSITUACAO are still
            // returned when no query yields usable XML.
            if (primeiraVendaEncontrada == null) primeiraVendaEncontrada = venda

            val xml = venda.stringRepo(
                "SATXML_TEXTO",
                "SATXML_UTF8",
                "SATXML_WIN1252",
                "SATXML_NONE",
                "SATXML_SUBSTRING",
                "SATXML"
            )
            val xmlNormalizado = NfceXmlParser.normalizarXmlFirebirdPublico(xml)
            // An XML that is blank after normalization counts as unreadable, and the next cast is
            // tried.
            if (xmlNormalizado.isNotBlank()) {
                return venda
            }
        }

        return primeiraVendaEncontrada
    }

    private fun validarRetornoNfceApi(retorno: String) {
        // Without the "Resposta:" marker the whole text is parsed. For example, "HTTP 200
        // Resposta: {\"sucesso\":false}" yields "{\"sucesso\":false}".
        val respostaBruta = retorno.substringAfter("Resposta:", retorno).trim()
        // A response that is not a JSON object is accepted without error.
        val json = runCatching { JsonParser.parseString(respostaBruta).asJsonObject }.getOrNull() ?: return
        val sucesso = runCatching { json.get("sucesso")?.asBoolean }.getOrNull()
        // Only an explicit false fails. A missing or non-boolean "sucesso" is treated as success.
        if (sucesso == false) {
            val mensagem = runCatching { json.get("mensagem")?.asString.orEmpty() }.getOrDefault("")
            // Throws IllegalStateException with the API's message, or with the default text when
            // the message is missing or blank.
            error(
                mensagem.ifBlank {
                    "A API retornou falha no envio da NFC-e."
                }
            )
        }
    }

    suspend fun consultarItensPedidoImpressaoFirebird(
        codVendaFirebird: Int
    ): List<ItemPedidoImpressao> {
        return withContext(Dispatchers.IO) {
            consultarItensPedidoImpressaoFirebirdBloco(codVendaFirebird)
        }
    }

}
