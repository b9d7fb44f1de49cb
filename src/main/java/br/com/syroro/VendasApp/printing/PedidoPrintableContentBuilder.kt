/*
 * Builds a printer job for an order as a JSON array string. Each entry is an object with type,
 * content, align and size, except the QR code entry, which is an image object holding base64 PNG
 * data. build produces the simple order receipt and buildNfce produces the NFC-e auxiliary
 * document. Both pass one JSONArray through helper methods that append to it, so the order of the
 * calls is the printed order. Items are read by tipoListaImpressao in a fixed order of types. Type
 * 0 items print one by one, and other types are grouped by iten into a main item followed by its
 * observation lines. The moeda and dataHora formatters are held once by the object and shared by
 * every call.
 */
package br.com.syroro.VendasApp.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PedidoPrintableContentBuilder {

    private val localeBr = Locale("pt", "BR")
    /**
     * Uses pt-BR grouping with exactly two decimals, so 1234.5 becomes "1.234,50". It prints no
     * currency symbol, which is why callers add "R$ " themselves.
     */
    private val moeda = NumberFormat.getNumberInstance(localeBr).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    private val dataHora = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", localeBr)

    fun build(pedido: PedidoImpressao): String {
        return montarCupomSimples(pedido)
    }

    fun buildNfce(pedido: PedidoImpressao): String {
        return montarCupomNfce(pedido)
    }

    /**
     * Prints the store header, the order data, then the item list without type 6 items. It then
     * prints a subtotal of the listed main items, the type 6 lines, the total and payment block,
     * and the comanda/client/table footer. The total line uses pedido.total as given and does not
     * recompute it from the items.
     */
    private fun montarCupomSimples(pedido: PedidoImpressao): String {
        val linhas = JSONArray()
        adicionarCabecalhoEmpresa(linhas, pedido)
        linhaSeparadora(linhas)
        addText(linhas, "PEDIDO", align = "center", size = "big")
        if (pedido.codVenda.isNotBlank()) {
            addText(linhas, "Venda nº: ${pedido.codVenda}", align = "center")
        }
        addText(linhas, "Data: ${dataHora.format(pedido.dataHora)}", align = "center")
        if (pedido.nomeGarcom.isNotBlank()) {
            addText(linhas, "Garçom: ${pedido.nomeGarcom}", align = "center")
        }
        linhaSeparadora(linhas)

        // These two header lines line up with the two-line item layout of adicionarItemDuasLinhas,
        // which has a code and description line followed by a right-aligned value line.
        addText(linhas, " CODIGO DESCRIÇÃO", align = "left")
        addText(linhas, "QTD  UN      VL.UN    VL.TOT", align = "right")
        linhaSeparadora(linhas)

        // incluirServico is false, so type 6 items stay out of the item list.
        // adicionarServicoCouvert prints them below the subtotal, and the returned sum excludes
        // them.
        val totalItensImp = imprimirItensPedidoDelphi(linhas, pedido, incluirServico = false)
        adicionarServicoCouvert(linhas, pedido, totalItensImp)

        adicionarTotaisPagamento(linhas, pedido, usarSeparadorTexto = true)

        adicionarRodapeMesaComanda(linhas, pedido)
        addText(linhas, " ")
        return linhas.toString()
    }

    /**
     * Emits 32 underscores as an ordinary text entry. linhaTracejada instead emits a "line" entry.
     */
    private fun linhaSeparadora(linhas: JSONArray) {
        addText(linhas, "_".repeat(32), align = "center")
    }

    private fun montarCupomNfce(pedido: PedidoImpressao): String {
        val linhas = JSONArray()
        adicionarCabecalhoEmpresa(linhas, pedido)
        if (pedido.ie.isNotBlank()) {
            addText(linhas, "IE: ${pedido.ie}", align = "center")
        }
        linhaTracejada(linhas)

        // When nfceAmbiente is 2, the homologation and no-fiscal-value banners are printed before
        // the document title.
        if (pedido.nfceAmbiente == 2) {
            addText(linhas, "AMBIENTE DE HOMOLOGAÇÃO", align = "center", size = "big")
            addText(linhas, "SEM VALOR FISCAL", align = "center", size = "big")
            linhaTracejada(linhas)
        }

        addText(linhas, "DANFE NFC-e", align = "center", size = "big")
        addText(linhas, "Documento Auxiliar da Nota Fiscal", align = "center")
        addText(linhas, "de Consumidor Eletrônica", align = "center")
        addText(linhas, "Não permite aproveitamento", align = "center", size = "small")
        addText(linhas, "de crédito de ICMS", align = "center", size = "small")
        linhaTracejada(linhas)

        addText(linhas, "CUPOM FISCAL ELETRÔNICO", align = "center", size = "big")
        if (pedido.nfceNumero > 0) {
            val serie = if (pedido.nfceSerie > 0) " Série " + pedido.nfceSerie else ""
            // The number is zero-padded to six digits, so 42 with series 1 prints "NFC-e nº 000042
            // Série 1". A series of zero or less is left out.
            addText(linhas, "NFC-e nº " + pedido.nfceNumero.toString().padStart(6, '0') + serie, align = "center")
        }
        if (pedido.codVenda.isNotBlank()) {
            addText(linhas, "Venda nº: ${pedido.codVenda}", align = "center")
        }
        addText(linhas, "Data: ${dataHora.format(pedido.dataHora)}", align = "center")
        if (pedido.nomeGarcom.isNotBlank()) {
            addText(linhas, "Garçom: ${pedido.nomeGarcom}", align = "center")
        }
        linhaTracejada(linhas)

        addText(linhas, "ITEM CÓDIGO DESCRIÇÃO", align = "left", size = "small")
        addText(linhas, "QTD UN VL.UNIT VL.TOTAL", align = "right", size = "small")
        linhaTracejada(linhas)

        // Counts groups, not raw items, so observation sub-lines share their main item's number
        // and do not advance it.
        var numeroItem = 1
        imprimirItensNfceDelphi(linhas, pedido).forEach { item ->
            if (item.deveExibirAgrupado) {
                adicionarItemNfce(linhas, numeroItem, item.principal)
                item.observacoes.forEach { obs -> adicionarSubItemNfce(linhas, obs) }
            } else {
                adicionarItemNfce(linhas, numeroItem, item.principal)
            }
            numeroItem++
        }

        linhaTracejada(linhas)
        // Sums every item in pedido.itens, including observation items and items whose
        // tipoListaImpressao falls outside 0, 1, 2 and 6. Those last items are never listed above.
        val qtdTotal = pedido.itens.sumOf { it.quantidade }
        addText(linhas, "Qtde. total de itens: ${formatarQuantidade(qtdTotal)}", align = "right")

        addText(linhas, "Valor total R$ ${moeda.format(pedido.total)}", align = "right", size = "big")

        if (pedido.cpfConsumidor.isNotBlank()) {
            addText(linhas, "CPF consumidor: ${formatarCpf(pedido.cpfConsumidor)}", align = "center", size = "big")
            linhaTracejada(linhas)
        }

        // A payment value of zero or less falls back to the order total. For example,
        // valorPagamento 0.0 with total 50.0 prints "R$ 50,00".
        val valorPago = if (pedido.valorPagamento > 0.0) pedido.valorPagamento else pedido.total
        if (pedido.formaPagamento.isNotBlank()) {
            addText(linhas, "FORMA DE PAGAMENTO", align = "left")
            addText(linhas, "${pedido.formaPagamento}   R$ ${moeda.format(valorPago)}", align = "right")
            if (pedido.parcelas > 1) {
                addText(linhas, "Parcelas: ${pedido.parcelas}x", align = "right")
            }
        }
        linhaTracejada(linhas)

        adicionarRodapeMesaComanda(linhas, pedido)

        addText(linhas, "Consulte pela Chave de Acesso em", align = "center", size = "small")
        addText(linhas, "www.nfce.fazenda.gov.br", align = "center", size = "small")
        if (pedido.chaveNfce.isNotBlank()) {
            addText(linhas, "CHAVE DE ACESSO", align = "center")
            addText(linhas, formatarChaveNfce(pedido.chaveNfce), align = "center", size = "small")
        }
        if (pedido.protocoloNfce.isNotBlank()) {
            addText(linhas, "Protocolo de autorização", align = "center", size = "small")
            addText(linhas, pedido.protocoloNfce, align = "center", size = "small")
        }

        // Usa a imagem base64 recebida ou gera o QR Code a partir do conteudo.
        val qrCodeImagem = pedido.qrCodeBase64.ifBlank { gerarQrCodeBase64(pedido.qrCodeConteudo) }
        // The result is blank only when both the received image and the QR content are blank, and
        // in that case no image entry is added.
        if (qrCodeImagem.isNotBlank()) {
            // The key is imagePath, but the value is the base64 PNG text itself.
            linhas.put(JSONObject().put("type", "image").put("imagePath", qrCodeImagem))
        }
        addText(linhas, " ")
        return linhas.toString()
    }

    /**
     * Adds a "line" entry of 32 dashes. This entry skips addText, so it carries no align or size
     * and its content is not cleaned. Callers ignore the returned array.
     */
    private fun linhaTracejada(linhas: JSONArray): JSONArray {
        return linhas.put(JSONObject().put("type", "line").put("content", "-".repeat(32)))
    }

    private fun adicionarCabecalhoEmpresa(linhas: JSONArray, pedido: PedidoImpressao) {
        // A blank first trade name is replaced by the fixed placeholder name, so the header always
        // has at least one line.
        val nomeLoja = pedido.nomeFantasia1.ifBlank { "MINHA LOJA" }
        addText(linhas, nomeLoja, align = "center", size = "big")
        if (pedido.nomeFantasia2.isNotBlank()) {
            addText(linhas, pedido.nomeFantasia2, align = "center", size = "big")
        }
        if (pedido.cnpj.isNotBlank()) {
            addText(linhas, "CNPJ: ${pedido.cnpj}", align = "center")
        }

        // Blank parts are dropped before joining. "Rua A" with a blank number prints "Rua A" with
        // no trailing comma, and if both are blank the line is skipped.
        val enderecoLinha = listOf(pedido.endereco, pedido.numero)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        if (enderecoLinha.isNotBlank()) {
            addText(linhas, enderecoLinha, align = "center")
        }

        // The comma is added only when a neighbourhood was appended first. Bairro "Centro" plus a
        // phone gives "Centro, Fone: …", and a phone alone gives "Fone: …".
        val bairroFone = buildString {
            if (pedido.bairro.isNotBlank()) {
                append(pedido.bairro)
            }
            if (pedido.fone.isNotBlank()) {
                if (isNotBlank()) {
                    append(", ")
                }
                append("Fone: ")
                append(pedido.fone)
            }
        }
        if (bairroFone.isNotBlank()) {
            addText(linhas, bairroFone, align = "center")
        }

        // Each part is added only when present. A blank city with a UF starts the line with "/",
        // for example "/SP - CEP 12345".
        val cidadeUfCep = buildString {
            if (pedido.cidade.isNotBlank()) {
                append(pedido.cidade)
            }
            if (pedido.uf.isNotBlank()) {
                append("/")
                append(pedido.uf)
            }
            if (pedido.cep.isNotBlank()) {
                append(" - CEP ")
                append(pedido.cep)
            }
        }
        if (cidadeUfCep.isNotBlank()) {
            addText(linhas, cidadeUfCep, align = "center")
        }
    }

    /**
     * Groups items by trimmed iten and orders the groups by the first position any member had in
     * the input. For iten values "1", "1", "2", "" at indices 0 to 3, the result is [0,1], [2] and
     * [3]. The blank-iten item gets the private key "__sem_iten_3", so it never merges with
     * another blank one.
     */
    private fun itensAgrupadosParaExibicao(itens: List<ItemPedidoImpressao>): List<GrupoItemImpressao> {
        return itens
            .withIndex()
            .groupBy { indexedItem ->
                // Itens sem iten recebem um grupo proprio por indice para nao se perderem da impressao.
                indexedItem.value.iten.trim().ifBlank { "__sem_iten_${indexedItem.index}" }
            }
            .values
            .sortedBy { grupo -> grupo.minOf { it.index } }
            .map { grupo ->
                val itensOrdenados = grupo.sortedBy { it.index }.map { it.value }
                // For a group built from a blank iten this is empty, so deveExibirAgrupado is
                // false and no observations are shown for it.
                val chave = itensOrdenados.firstOrNull()?.iten?.trim().orEmpty()
                // The first item with itemObs 0 in input order is the main line. If no item has
                // itemObs 0, the first item is used. Any other item with itemObs 0 becomes an
                // observation.
                val principal = itensOrdenados.firstOrNull { it.itemObs == 0 } ?: itensOrdenados.first()
                GrupoItemImpressao(
                    chave = chave,
                    principal = principal,
                    observacoes = itensOrdenados.filter { it != principal }
                )
            }
    }

    /**
     * Prints types 0, 1 and 2, plus 6 when incluirServico is set, in that order. It returns the
     * sum of valorTotal over main lines only, so observation values are printed but not added to
     * the subtotal.
     */
    private fun imprimirItensPedidoDelphi(linhas: JSONArray, pedido: PedidoImpressao, incluirServico: Boolean): Double {
        var totalItensImp = 0.0
        val tiposImpressao = if (incluirServico) listOf(0, 1, 2, 6) else listOf(0, 1, 2)
        tiposImpressao.forEach { tipoLista ->
            val itensTipo = pedido.itens.filter { it.tipoListaImpressao == tipoLista }
            if (tipoLista == 0) {
                itensTipo.forEach { item ->
                    adicionarItemDuasLinhas(linhas, item)
                    totalItensImp += item.valorTotal
                }
            } else {
                itensAgrupadosParaExibicao(itensTipo).forEach { grupo ->
                    adicionarItemDuasLinhas(linhas, grupo.principal)
                    totalItensImp += grupo.principal.valorTotal
                    grupo.observacoes.forEach { obs -> adicionarSubItemDuasLinhas(linhas, obs) }
                }
            }
        }
        return totalItensImp
    }

    private fun adicionarServicoCouvert(linhas: JSONArray, pedido: PedidoImpressao, totalItensImp: Double) {
        // Reads type 6 items straight from the order, whatever the item list printed. The subtotal
        // above them is the value passed in, not a sum that includes them.
        val servicoCouvert = pedido.itens.filter { it.tipoListaImpressao == 6 }
        addText(linhas, "_".repeat(32), align = "center")
        addText(linhas, "SubTotal   R$ ${moeda.format(totalItensImp)}", align = "right")
        servicoCouvert.forEach { item ->
            addText(linhas, "${item.descricao}   R$ ${moeda.format(item.valorTotal)}", align = "right")
        }
    }

    /**
     * Type 0 items become single-item groups with no observations, keyed by iten or by their index
     * within the type 0 list. Types 1, 2 and 6 are grouped by itensAgrupadosParaExibicao. The
     * group order follows the type order.
     */
    private fun imprimirItensNfceDelphi(linhas: JSONArray, pedido: PedidoImpressao): List<GrupoItemImpressao> {
        val grupos = mutableListOf<GrupoItemImpressao>()
        listOf(0, 1, 2, 6).forEach { tipoLista ->
            val itensTipo = pedido.itens.filter { it.tipoListaImpressao == tipoLista }
            if (tipoLista == 0) {
                itensTipo.forEachIndexed { indice, item ->
                    val chave = item.iten.ifBlank { "__tipo0_$indice" }
                    grupos.add(GrupoItemImpressao(chave, item, emptyList()))
                }
            } else {
                grupos.addAll(itensAgrupadosParaExibicao(itensTipo))
            }
        }
        return grupos
    }

    /**
     * Derives a singular label from the items' grupo values. The grouping is used only when
     * exactly one distinct non-blank grupo exists. Otherwise the label is "Item " plus the first
     * iten, trimmed.
     */
    private fun tituloDoGrupo(itens: List<ItemPedidoImpressao>): String {
        val gruposCompativeis = itens
            .map { it.grupo.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        val grupoEmitente = gruposCompativeis.singleOrNull().orEmpty()

        if (grupoEmitente.isBlank()) {
            val iten = itens.firstOrNull()?.iten.orEmpty()
            return "Item $iten".trim()
        }

        return when {
            grupoEmitente.equals("pizzas", ignoreCase = true) -> "Pizza"
            // Drops a trailing "s" only from names longer than three characters. "Bebidas" becomes
            // "Bebida", while "Gas" stays "Gas".
            grupoEmitente.endsWith("s", ignoreCase = true) && grupoEmitente.length > 3 -> grupoEmitente.dropLast(1)
            else -> grupoEmitente
        }
    }

    /**
     * The widths add up to 32 characters per line. The first line is code 7, space and name 24.
     * The second line is qty 7, space, unit 3, space, then two 10-character values with no space
     * between them, where the left padding of the total keeps the columns apart.
     */
    private fun adicionarItemDuasLinhas(linhas: JSONArray, item: ItemPedidoImpressao) {
        val cod = item.codigo.take(7).padEnd(7)
        val nome = limitar(item.descricao, 24)
        val qtd = formatarQuantidade(item.quantidade).padStart(7)
        val un = (item.unidade.ifBlank { "UN" }).take(3).padEnd(3)
        val unit = moeda.format(item.valorUnitario).takeLast(10).padStart(10)
        val tot = moeda.format(item.valorTotal).takeLast(10).padStart(10)
        addText(linhas, "$cod $nome", align = "left")
        addText(linhas, "$qtd $un $unit$tot", align = "right")
    }

    /**
     * An observation line is indented by two spaces, shows no unit or unit price, and puts its own
     * total on the second line.
     */
    private fun adicionarSubItemDuasLinhas(linhas: JSONArray, item: ItemPedidoImpressao) {
        val qtd = formatarQuantidade(item.quantidade).padStart(7)
        val nome = limitar(item.descricao, 24)
        val tot = moeda.format(item.valorTotal).takeLast(10).padStart(10)
        addText(linhas, "  $qtd $nome", align = "left")
        addText(linhas, "  Total R$ $tot", align = "right")
    }

    /**
     * The item number is zero-padded to three digits, so 1 becomes "001". Unlike the simple
     * receipt, the values are padded to 8 but never cut, so long amounts widen the line.
     */
    private fun adicionarItemNfce(linhas: JSONArray, numeroItem: Int, item: ItemPedidoImpressao) {
        val item3 = numeroItem.toString().padStart(3, '0')
        val cod = item.codigo.take(7).padEnd(7)
        val nome = limitar(item.descricao, 22)
        val qtd = formatarQuantidade(item.quantidade).padStart(6)
        val un = (item.unidade.ifBlank { "UN" }).take(2).padEnd(2)
        val unit = moeda.format(item.valorUnitario).padStart(8)
        val tot = moeda.format(item.valorTotal).padStart(8)

        addText(linhas, "$item3 $cod $nome", align = "left", size = "small")
        addText(linhas, "$qtd $un $unit $tot", align = "right", size = "small")
    }

    /**
     * Indented by four spaces with the unit before the name. The second line shows only the
     * observation's total.
     */
    private fun adicionarSubItemNfce(linhas: JSONArray, item: ItemPedidoImpressao) {
        val qtd = formatarQuantidade(item.quantidade).padStart(6)
        val nome = limitar(item.descricao, 22)
        val tot = moeda.format(item.valorTotal).padStart(8)
        val un = item.unidade.ifBlank { "UN" }.take(2).padEnd(2)
        addText(linhas, "    $qtd $un $nome", align = "left", size = "small")
        addText(linhas, "    TOTAL $tot", align = "right", size = "small")
    }

    /**
     * With usarSeparadorTexto set, the total and payment block is framed by underscore separators
     * above and below.
     */
    private fun adicionarTotaisPagamento(
        linhas: JSONArray,
        pedido: PedidoImpressao,
        usarSeparadorTexto: Boolean,
    ) {
        if (usarSeparadorTexto) linhaSeparadora(linhas)
        addText(linhas, "Total R$ ${moeda.format(pedido.total)}", align = "right", size = "big")
        if (pedido.formaPagamento.isNotBlank()) {
            val valorPago = if (pedido.valorPagamento > 0.0) pedido.valorPagamento else pedido.total
            addText(linhas, "${pedido.formaPagamento}   R$ ${moeda.format(valorPago)}", align = "right")
            if (pedido.parcelas > 1) {
                addText(linhas, "Parcelas: ${pedido.parcelas}x", align = "right")
            }
        }
        if (usarSeparadorTexto) linhaSeparadora(linhas)
    }

    /**
     * Prints the comanda, then the client name, then the table, each line only when it is not
     * blank.
     */
    private fun adicionarRodapeMesaComanda(linhas: JSONArray, pedido: PedidoImpressao) {
        if (pedido.comanda.isNotBlank()) {
            addText(linhas, "COMANDA: ${pedido.comanda}", align = "center", size = "big")
        }
        if (pedido.nomeCliente.isNotBlank()) {
            addText(linhas, pedido.nomeCliente, align = "center", size = "big")
        }
        if (pedido.mesa.isNotBlank()) {
            addText(linhas, "MESA: ${pedido.mesa}", align = "center", size = "big")
        }
    }

    /**
     * Whole numbers print without decimals, so 3.0 becomes "3" and 1000.0 becomes "1.000". Common
     * fractions print as fractions, so 0.5 becomes "1/2" and 1.5 becomes "1 1/2". Any other value
     * gets three decimals, so 0.123 becomes "0,123".
     */
    private fun formatarQuantidade(valor: Double): String {
        return if (valor.toLong().toDouble() == valor) {
            // Quantidade inteira sai sem casas decimais.
            NumberFormat.getIntegerInstance(localeBr).format(valor)
        } else {
            // Quantidades fracionadas saem como frações comuns, como 1/2, 2/3 e 1 1/2.
            val fracao = formatarFracao(valor)
            if (fracao.isNotBlank()) return fracao

            // Fração fora da lista comum: preserva a quantidade real com 3 casas.
            NumberFormat.getNumberInstance(localeBr).apply {
                minimumFractionDigits = 3
                maximumFractionDigits = 3
            }.format(valor)
        }
    }

    /**
     * Tries the denominators in list order and returns the first that fits, so 0.5 gives "1/2"
     * before 4 is reached. The tolerance of 0.001 lets 0.333 round to 1/3. An empty result tells
     * the caller to fall back to decimals.
     */
    private fun formatarFracao(valor: Double): String {
        val denominadores = listOf(2, 3, 4, 5, 6, 8, 10)
        val inteiro = kotlin.math.floor(valor).toInt()
        val fracao = valor - inteiro

        denominadores.forEach { denominador ->
            val numerador = kotlin.math.round(fracao * denominador).toInt()
            // Rejects numerators of 0 or equal to the denominator. For example, 0.9995 rounds to
            // 2/2 with denominator 2 and is skipped there.
            if (numerador > 0 && numerador < denominador && kotlin.math.abs(fracao - (numerador.toDouble() / denominador)) < 0.001) {
                val parteFracionada = "$numerador/$denominador"
                return if (inteiro > 0) "$inteiro $parteFracionada" else parteFracionada
            }
        }
        return ""
    }

    /**
     * Every text entry goes through removerControles, with defaults of left alignment, medium size
     * and type "text".
     */
    private fun addText(
        linhas: JSONArray,
        texto: String,
        align: String = "left",
        size: String = "medium",
        type: String = "text",
    ) {
        linhas.put(
            JSONObject()
                .put("type", type)
                .put("content", removerControles(texto))
                .put("align", align)
                .put("size", size),
        )
    }

    // Corta o texto no tamanho da coluna.
    private fun limitar(texto: String, tamanho: Int): String {
        return if (texto.length <= tamanho) texto else texto.take(tamanho)
    }

    // Troca caracteres de controle por espaço e normaliza a acentuação (NFC).
    private fun removerControles(texto: String): String {
        // A description holding "A\nB" becomes "A B", so one entry never breaks across lines on
        // the printer.
        val textoLimpo = texto.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
        return Normalizer.normalize(textoLimpo, Normalizer.Form.NFC)
    }

    // Gera o QR Code, centraliza em 384x220 e converte em base64.
    private fun gerarQrCodeBase64(conteudo: String): String {
        if (conteudo.isBlank()) return ""
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.MARGIN, 0)
            put(EncodeHintType.CHARACTER_SET, "UTF-8")
        }
        // Margin 0 removes ZXing's quiet zone. The white border then comes only from the wider
        // canvas added below, which pads the sides but not the top or bottom.
        val matrix = MultiFormatWriter().encode(conteudo, BarcodeFormat.QR_CODE, 220, 220, hints)
        val qrBitmap = matrix.toBitmap()
        
        // Centraliza o QR (220x220) dentro de um canvas (384x220).
        val bitmapFinal = centralizarEmCanvas(qrBitmap, 384, 220)
        val output = ByteArrayOutputStream()
        // PNG is lossless, and NO_WRAP keeps the base64 text free of line breaks, so it fits in
        // one JSON value.
        bitmapFinal.compress(Bitmap.CompressFormat.PNG, 100, output)
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }

    // Centraliza o código de barras dentro de um canvas de fundo branco.
    private fun centralizarEmCanvas(codigoBitmap: Bitmap, larguraPapel: Int, alturaCanvas: Int): Bitmap {
        // If the code image is larger than the requested size, the canvas grows to fit it, and the
        // offsets below become zero.
        val larguraCanvas = maxOf(larguraPapel, codigoBitmap.width)
        val alturaFinal = maxOf(alturaCanvas, codigoBitmap.height)
        
        val canvasBitmap = Bitmap.createBitmap(larguraCanvas, alturaFinal, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(Color.WHITE)
        
        // With a 220-pixel QR on a 384-pixel canvas, the left offset is (384 − 220) / 2 = 82 and
        // the top offset is 0.
        val left = (larguraCanvas - codigoBitmap.width) / 2f
        val top = (alturaFinal - codigoBitmap.height) / 2f
        canvas.drawBitmap(codigoBitmap, left, top, null)
        return canvasBitmap
    }

    /**
     * Sets every pixel one at a time, which is 48,400 calls for a 220×220 matrix. Set modules
     * become black and all others white.
     */
    private fun BitMatrix.toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    // Formata o CPF no padrão 000.000.000-00.
    private fun formatarCpf(cpf: String): String {
        val numeros = cpf.filter { it.isDigit() }
        // Any input without exactly 11 digits is returned as given, including its original
        // punctuation.
        if (numeros.length != 11) return cpf
        return "${numeros.substring(0, 3)}.${numeros.substring(3, 6)}.${numeros.substring(6, 9)}-${numeros.substring(9, 11)}"
    }

    // Formata a chave de acesso em blocos de 4 dígitos.
    private fun formatarChaveNfce(chave: String): String {
        val numeros = chave.filter { it.isDigit() }
        // Keeps only digits and splits them into groups of four, so a 44-digit key prints as 11
        // blocks. A key with no digits is printed unchanged.
        return numeros.chunked(4).joinToString(" ").ifBlank { chave }
    }

    private data class GrupoItemImpressao(
        val chave: String,
        val principal: ItemPedidoImpressao,
        val observacoes: List<ItemPedidoImpressao>,
    ) {
        /**
         * Observations are shown only for a group with a non-blank key that actually has extra
         * items. Single items and blank-iten groups print just the main line.
         */
        val deveExibirAgrupado: Boolean get() = observacoes.isNotEmpty() && chave.isNotBlank()
    }
}
