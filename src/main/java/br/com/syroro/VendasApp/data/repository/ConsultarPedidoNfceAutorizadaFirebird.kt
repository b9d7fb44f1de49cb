/*
 * Builds a printable NFC-e order for a Firebird sale, preferring XML the caller already holds and
 * otherwise re-reading the sale through the ERP API until its SATXML field parses. Caller XML that
 * is non-blank after normalization is parsed at once, with no configuration read. Otherwise HOST,
 * USR and PASS come from dao configuration, and each round reloads the sale, normalizes its SATXML
 * text and parses it. Each failed round records a reason, and the last one is thrown once all
 * rounds are used.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.printing.NfceXmlParser
import br.com.syroro.VendasApp.printing.PedidoImpressao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun PosRepository.consultarPedidoNfceAutorizadaFirebirdBloco(
    codVendaFirebird: Int,
    satXmlPreferencial: String,
    cpfConsumidor: String?
): PedidoImpressao = withContext(Dispatchers.IO) {
    // Zero and negative codes are rejected before any parsing or API access.
    if (codVendaFirebird <= 0) throw IllegalArgumentException("Venda inválida para impressão da NFC-e.")

    // On this fast path a parse error propagates at once instead of falling through to polling.
    NfceXmlParser.normalizarXmlFirebirdPublico(satXmlPreferencial)
        .takeIf { it.isNotBlank() }
        ?.let { return@withContext NfceXmlParser.parse(it, codVendaFirebird.toString(), cpfConsumidor.orEmpty()) }

    val apiHost = dao.obterValorConfiguracao("HOST").orEmpty()
    val apiUser = dao.obterValorConfiguracao("USR").orEmpty()
    val apiPassword = dao.obterValorConfiguracao("PASS").orEmpty()
    if (apiHost.isBlank() || apiUser.isBlank() || apiPassword.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    var ultimaFalha = "A NFC-e foi enviada, mas o XML ainda não está gravado em VENDA.SATXML."

    // Up to 15 attempts, one second apart, waiting for the XML to be stored.
    repeat(15) { tentativa ->
        val venda = consultarVendaNfceFirebird(
            host = apiHost,
            user = apiUser,
            pass = apiPassword,
            codVendaFirebird = codVendaFirebird
        ) ?: throw IllegalStateException("Venda não encontrada no Firebird para imprimir a NFC-e.")

        // The XML is requested under several column names, in upper and lower case.
        val satXmlRaw = venda.stringRepo(
            "SATXML_TEXTO",
            "SATXML_UTF8",
            "SATXML_WIN1252",
            "SATXML_NONE",
            "SATXML_SUBSTRING",
            "SATXML",
            "satxml_texto",
            "satxml"
        )
        val satXmlLimpo = NfceXmlParser.normalizarXmlFirebirdPublico(satXmlRaw)

        if (satXmlLimpo.isNotBlank()) {
            // Parse errors are caught so the loop can retry, and their message replaces the
            // pending failure text.
            val pedido = runCatching {
                NfceXmlParser.parse(
                    xml = satXmlLimpo,
                    cupomInterno = codVendaFirebird.toString(),
                    cpfConsumidor = venda.stringRepo("CPF")
                )
            }.onFailure { ultimaFalha = it.message ?: "Não foi possível interpretar o XML da NFC-e." }
                .getOrNull()

            if (pedido != null) return@withContext pedido
        }

        val situacao = venda.intRepo("SATSITUACAO")
        val chave = venda.stringRepo("SATCHAVE")
        val cupom = venda.stringRepo("SATNCFE")
        val inicioXml = satXmlRaw.take(120).replace("\r", " ").replace("\n", " ").trim()

        // A raw value emptied by normalization, a missing BLOB despite situation 100 or a stored
        // key or number, and no XML at all get distinct messages; otherwise a parse failure
        // message is kept.
        ultimaFalha = when {
            satXmlRaw.isNotBlank() && satXmlLimpo.isBlank() ->
                "O campo VENDA.SATXML foi lido, mas não veio como XML. Início recebido: $inicioXml"
            satXmlRaw.isBlank() && (situacao == 100 || chave.isNotBlank() || cupom.isNotBlank()) ->
                "A NFC-e está gravada no Firebird, mas o app ainda não conseguiu ler o BLOB VENDA.SATXML pela API. Situação=$situacao Chave=$chave Cupom=$cupom. Tentando outra forma de leitura..."
            satXmlRaw.isBlank() ->
                "XML da NFC-e ainda não encontrado em VENDA.SATXML. Tentando recarregar a venda..."
            else -> ultimaFalha
        }

        // Index 14 is the fifteenth round, so waiting totals at most 14 seconds plus query time.
        if (tentativa < 14) delay(1_000)
    }

    throw IllegalStateException(ultimaFalha)
}
