/*
 * Contract for a payment operator: build the Intent that launches a payment, synthesize a
 * cancellation return URI, and parse any return URI into a result.
 */
package br.com.syroro.VendasApp.payment

import android.content.Context
import android.content.Intent
import android.net.Uri

interface OperadoraPagamento {
    val nome: String
    val returnScheme: String
    val returnHost: String

    fun criarIntentPagamento(context: Context, request: PagamentoRequest): Intent
    fun criarUriRetornoCancelado(mensagem: String): Uri
    fun interpretarRetorno(uri: Uri): PagamentoResultado
}
