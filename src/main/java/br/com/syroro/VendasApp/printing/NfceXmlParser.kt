/*
 * Turns an authorized NFC-e XML, given as text, into the PedidoImpressao that gets printed.
 * normalizarXmlFirebirdPublico trims the stored text down to the XML itself and blanks anything
 * without infNFe. parse then builds a DOM and reads the issuer, address, items, payments, totals,
 * protocol and QR code from it. Every lookup goes through small Element helpers that search the
 * whole subtree by tag name, so a missing tag yields blank text or 0.0. parse throws only when
 * emit is missing, when a det has no prod, or when there is no det at all.
 */
package br.com.syroro.VendasApp.printing

import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads the authorized NFC-e XML (layout 4.00: nfeProc with NFe and protNFe) into the order to print.
 */
object NfceXmlParser {

    /**
     * The XML as read from VENDA.SATXML: byte order mark and anything before the first tag removed.
     * Text that holds no NFC-e comes back blank.
     */
    fun normalizarXmlFirebirdPublico(xml: String): String {
        val texto = xml.replace("\uFEFF", "").trim()
        // Everything before the first '<' and after the last '>' is dropped, so
        // "xx<nfeProc>…</nfeProc>\r\n" becomes "<nfeProc>…</nfeProc>". Text with no '<' comes back
        // blank.
        val inicio = texto.indexOf('<')
        if (inicio < 0) return ""
        val resultado = texto.substring(inicio, texto.lastIndexOf('>') + 1)
        return if (resultado.contains("<infNFe")) resultado else ""
    }

    fun parse(xml: String, cupomInterno: String, cpfConsumidor: String): PedidoImpressao {
        val fabrica = DocumentBuilderFactory.newInstance()
        val documento = fabrica.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        val raiz = documento.documentElement
        val emit = raiz.primeiro("emit") ?: throw IllegalStateException("XML da NFC-e sem emitente.")
        val endereco = emit.primeiro("enderEmit")
        val ide = raiz.primeiro("ide")

        // Each det becomes one item in document order. nItem is blank when its attribute is
        // absent, and an empty unit prints as UN.
        val itens = raiz.todos("det").map { det ->
            val prod = det.primeiro("prod") ?: throw IllegalStateException("Item da NFC-e sem produto.")
            ItemPedidoImpressao(
                codigo = prod.texto("cProd"),
                descricao = prod.texto("xProd"),
                quantidade = prod.numero("qCom"),
                unidade = prod.texto("uCom").ifBlank { "UN" },
                valorUnitario = prod.numero("vUnCom"),
                valorTotal = prod.numero("vProd"),
                cadastrado = true,
                iten = det.getAttribute("nItem")
            )
        }
        if (itens.isEmpty()) throw IllegalStateException("XML da NFC-e sem itens.")

        val pagamentos = raiz.todos("detPag")
        // Payment names are deduplicated in order, so two detPag with tPag 03 print once, while 01
        // and 17 print as "Dinheiro / PIX". valorPagamento still sums every vPag.
        val formas = pagamentos.map { nomeFormaPagamento(it.texto("tPag")) }.distinct()
        // With xFant A and xNome B, A is the first line and B the second. With no xFant, only
        // xNome prints, on the first line.
        val xFant = emit.texto("xFant")
        val xNome = emit.texto("xNome")
        // The key comes from the protocol's chNFe. Without it, the infNFe Id attribute is used
        // with its NFe prefix removed.
        val chave = raiz.primeiro("infProt")?.texto("chNFe").orEmpty()
            .ifBlank { raiz.primeiro("infNFe")?.getAttribute("Id").orEmpty().removePrefix("NFe") }

        // vNF takes precedence over the sum of the items. A missing dhEmi, or one that lerData
        // cannot read, prints the current time instead.
        return PedidoImpressao(
            nomeFantasia1 = xFant.ifBlank { xNome },
            nomeFantasia2 = if (xFant.isNotBlank() && xNome != xFant) xNome else "",
            cnpj = emit.texto("CNPJ"),
            ie = emit.texto("IE"),
            endereco = endereco?.texto("xLgr").orEmpty(),
            numero = endereco?.texto("nro").orEmpty(),
            bairro = endereco?.texto("xBairro").orEmpty(),
            cidade = endereco?.texto("xMun").orEmpty(),
            uf = endereco?.texto("UF").orEmpty(),
            cep = endereco?.texto("CEP").orEmpty(),
            fone = endereco?.texto("fone").orEmpty(),
            codVenda = cupomInterno,
            mesa = "",
            itens = itens,
            total = raiz.primeiro("ICMSTot")?.numero("vNF") ?: itens.sumOf { it.valorTotal },
            formaPagamento = formas.joinToString(" / "),
            valorPagamento = pagamentos.sumOf { it.numero("vPag") },
            nfceNumero = ide?.texto("nNF")?.toIntOrNull() ?: 0,
            nfceSerie = ide?.texto("serie")?.toIntOrNull() ?: 0,
            nfceAmbiente = ide?.texto("tpAmb")?.toIntOrNull() ?: 0,
            chaveNfce = chave,
            protocoloNfce = raiz.primeiro("infProt")?.texto("nProt").orEmpty(),
            qrCodeConteudo = raiz.primeiro("qrCode")?.textContent?.trim().orEmpty(),
            cpfConsumidor = cpfConsumidor.ifBlank { raiz.primeiro("dest")?.texto("CPF").orEmpty() },
            dataHora = ide?.texto("dhEmi")?.let { lerData(it) } ?: Date()
        )
    }

    /**
     * getElementsByTagName searches all descendants in document order, not only direct children.
     */
    private fun Element.todos(tag: String): List<Element> {
        val nos = getElementsByTagName(tag)
        return (0 until nos.length).map { nos.item(it) as Element }
    }

    private fun Element.primeiro(tag: String): Element? = getElementsByTagName(tag).item(0) as Element?

    private fun Element.texto(tag: String): String = primeiro(tag)?.textContent?.trim().orEmpty()

    /**
     * A dot decimal is expected, so "12.50" gives 12.5. An absent or unreadable tag counts as 0.0.
     */
    private fun Element.numero(tag: String): Double = texto(tag).toDoubleOrNull() ?: 0.0

    // dhEmi is ISO 8601 with the offset, e.g. 2026-12-16T10:30:00-03:00.
    private fun lerData(texto: String): Date? =
        runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(texto) }.getOrNull()

    // Codes of the tPag field.
    private fun nomeFormaPagamento(tPag: String): String = when (tPag) {
        "01" -> "Dinheiro"
        "03" -> "Cartão de Crédito"
        "04" -> "Cartão de Débito"
        "17" -> "PIX"
        else -> "Outros"
    }
}
