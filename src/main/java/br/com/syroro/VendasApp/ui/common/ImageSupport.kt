/*
 * Converts an image value into what an image loader accepts: null for blank input, URI strings
 * unchanged, otherwise the decoded bytes of raw or data-URI Base64 text.
 */
package br.com.syroro.VendasApp.ui.common

import android.util.Base64

fun normalizarImagemParaCoil(imagem: String?): Any? {
    val valor = imagem?.trim().orEmpty()

    if (valor.isBlank()) {
        return null
    }

    val valorLower = valor.lowercase()

    if (
        valorLower.startsWith("http://") ||
        valorLower.startsWith("https://") ||
        valorLower.startsWith("content://") ||
        valorLower.startsWith("file://") ||
        valorLower.startsWith("android.resource://")
    ) {
        return valor
    }

    val base64Puro = if (valorLower.startsWith("data:image")) {
        // For "data:image/png;base64,AAAA" this keeps "AAAA"; with no "base64," marker it yields
        // empty, so the function returns null.
        valor.substringAfter("base64,", "")
    } else {
        valor
    }
        .replace("\n", "")
        .replace("\r", "")
        .replace(" ", "")

    if (base64Puro.isBlank()) {
        return null
    }

    return try {
        Base64.decode(base64Puro, Base64.DEFAULT)
    } catch (_: IllegalArgumentException) {
        valor
    }
}
