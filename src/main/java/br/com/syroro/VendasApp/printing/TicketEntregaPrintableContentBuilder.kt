/*
 * Turns a TicketEntregaImpressao into a JSON array string of print commands. For each entry in
 * ticket.tickets, build appends text objects (title, formatted date, description, indented
 * observations), one image object holding a Base64 PNG barcode, the code again as text, and a dash
 * separator. Mode 2 produces a QR code centered on a 384-pixel-wide white canvas. Any other mode
 * produces a plain CODE_128 image.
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
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object TicketEntregaPrintableContentBuilder {

    private val localeBr = Locale("pt", "BR")
    /**
     * One formatter is held by the object and reused by every build call, with a 24-hour clock and
     * the pt-BR locale.
     */
    private val dataHora = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", localeBr)

    fun build(ticket: TicketEntregaImpressao): String {
        val linhas = JSONArray()
        ticket.tickets.forEach { impressao ->
            addLinha(linhas, "Retirada", align = "center", size = "big")
            addLinha(linhas, dataHora.format(ticket.dataHora), align = "center", size = "big")
            // The description and each observation are cut to at most 30 characters; shorter text
            // passes unchanged.
            addLinha(linhas, impressao.descricao.take(30), align = "left", size = "big")
            impressao.observacoes.forEach { observacao ->
                addLinha(linhas, "           ${observacao.take(30)}", align = "left", size = "medium")
            }
            // Mode 2 picks a 180x180 QR code; every other mode value picks a 360x100 CODE_128.
            val formato = if (ticket.modo == 2) BarcodeFormat.QR_CODE else BarcodeFormat.CODE_128
            val largura = if (ticket.modo == 2) 180 else 360
            val altura = if (ticket.modo == 2) 180 else 100
            addImagem(linhas, gerarCodigoBase64(
                conteudo = impressao.codigo,
                formato = formato,
                largura = largura,
                altura = altura,
                envolverEmLarguraPapel = ticket.modo == 2
            ))
            // This line is printed even when the code is blank and its image was skipped.
            addLinha(linhas, impressao.codigo, align = "center", size = "big")
            separador(linhas)
        }
        return linhas.toString()
    }

    private fun addLinha(
        linhas: JSONArray,
        texto: String,
        align: String = "left",
        size: String = "big"
    ) {
        linhas.put(
            JSONObject()
                .put("type", "text")
                .put("content", texto)
                .put("align", align)
                .put("size", size)
        )
    }

    private fun addImagem(linhas: JSONArray, base64: String) {
        // gerarCodigoBase64 returns an empty string for blank content, so no image entry is added.
        if (base64.isBlank()) return
        linhas.put(
            JSONObject()
                .put("type", "image")
                .put("imagePath", base64)
        )
    }

    private fun separador(linhas: JSONArray) {
        addLinha(linhas, "-".repeat(37), align = "center", size = "big")
    }

    private fun gerarCodigoBase64(
        conteudo: String,
        formato: BarcodeFormat,
        largura: Int,
        altura: Int,
        envolverEmLarguraPapel: Boolean = false
    ): String {
        if (conteudo.isBlank()) return ""
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            // QR codes get no ZXing margin and CODE_128 gets 2; in mode 2 the white canvas then
            // surrounds the QR.
            put(EncodeHintType.MARGIN, if (formato == BarcodeFormat.QR_CODE) 0 else 2)
            put(EncodeHintType.CHARACTER_SET, "UTF-8")
        }
        // ZXing may return a larger matrix than the requested size, and it throws if the content
        // cannot be encoded; that exception escapes build.
        val matrix = MultiFormatWriter().encode(
            conteudo,
            formato,
            largura,
            altura,
            hints
        )
        val codigoBitmap = matrix.toBitmap()
        val bitmap = if (envolverEmLarguraPapel) {
            // A 180-pixel QR gives left = (384 - 180) / 2 = 102, which leaves white space on both
            // sides.
            codigoBitmap.centralizarEmCanvas(larguraPapel = 384, alturaCanvas = altura)
        } else {
            codigoBitmap
        }
        val bytes = ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            output.toByteArray()
        }
        // NO_WRAP keeps the Base64 on one line inside the JSON value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Draws the code centered on a white canvas at least as wide as the paper.
    private fun Bitmap.centralizarEmCanvas(larguraPapel: Int, alturaCanvas: Int): Bitmap {
        // maxOf keeps the canvas at least as large as the code in both directions, so a wide code
        // is never cropped.
        val larguraCanvas = maxOf(larguraPapel, width)
        val alturaFinal = maxOf(alturaCanvas, height)
        val canvasBitmap = Bitmap.createBitmap(
            larguraCanvas,
            alturaFinal,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(Color.WHITE)
        val left = (larguraCanvas - width) / 2f
        val top = (alturaFinal - height) / 2f
        canvas.drawBitmap(this, left, top, null)
        return canvasBitmap
    }

    private fun BitMatrix.toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Each set module becomes a black pixel and each unset one a white pixel, with one
        // setPixel call per pixel.
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
