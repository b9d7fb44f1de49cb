/*
 * Checks a waiter's typed password against the one stored locally for that code, then records the
 * login time. Both passwords are trimmed before comparing; blank input or a mismatch throws
 * IllegalArgumentException, while a missing record or blank stored password throws
 * IllegalStateException.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.ui.GarcomUi

suspend fun PosRepository.confirmarLoginGarcom(
    senhaInformada: String,
    garcom: GarcomUi
): GarcomEntity {
    val senhaDigitada = senhaInformada.trim()

    if (senhaDigitada.isBlank()) {
        throw IllegalArgumentException("Informe a senha do garçom.")
    }

    val garcomLocal = dao.obterGarcomPorCodigo(garcom.codGarcom)
        ?: throw IllegalStateException("Garçom não encontrado na base local.")

    val senhaSalva = garcomLocal.senha.trim()

    if (senhaSalva.isBlank()) {
        throw IllegalStateException("O garçom selecionado está sem senha cadastrada no ERP.")
    }

    if (senhaSalva != senhaDigitada) {
        throw IllegalArgumentException("Senha do garçom inválida.")
    }

    // One timestamp feeds both the stored update and the fallback copy, so either return path
    // reports the same login time.
    val agora = System.currentTimeMillis()

    dao.atualizarUltimoLoginGarcom(
        codGarcom = garcom.codGarcom,
        timestamp = agora
    )

    // Prefer the freshly stored record; fall back to the local copy with the new login time
    return dao.obterGarcomPorCodigo(garcom.codGarcom)
        ?: garcomLocal.copy(ultimoLogin = agora)
}
