/*
 * Sends a sale's NFC-e through the central API, but only after checking the sale in Firebird. It
 * reads ID_CONEXAO and the ERP credentials from local configuration and writes the CPF onto the
 * sale. It then queries the sale's payment state, refuses to continue unless the sale is fully
 * paid, and calls the API and validates its return. The CPF is written before the payment and
 * ID_CONEXAO checks, so it is stored even when the send is then refused.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.remote.NfceApiResultado
import java.util.Locale

internal suspend fun PosRepository.enviarNfceVendaApiBloco(
    codVendaFirebird: Int,
    cpf: String
): NfceApiResultado {

    if (codVendaFirebird <= 0) {
        throw IllegalArgumentException("Venda inválida para envio da NFC-e.")
    }

    // A missing, blank or non-numeric ID_CONEXAO becomes 0, and that value is rejected only later,
    // after the payment check.
    val idConexao = dao.obterValorConfiguracao("ID_CONEXAO")
        ?.trim()
        ?.toIntOrNull() ?: 0

    val host = dao.obterValorConfiguracao("HOST").orEmpty()
    val user = dao.obterValorConfiguracao("USR").orEmpty()
    val pass = dao.obterValorConfiguracao("PASS").orEmpty()

    if (host.isBlank() || user.isBlank() || pass.isBlank()) {
        throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
    }

    // Grava o CPF na VENDA antes do envio da NFC-e.
    api.atualizarCpfVendaFirebird(host, user, pass, codVendaFirebird, cpf)

    val sqlVenda = """
        select
            coalesce(VALOR, 0) as VALOR,
            coalesce(TOTAL_PAGO, 0) as TOTAL_PAGO,
            coalesce(PAGO, 0) as PAGO,
            coalesce(VENDAFECHADA, 0) as VENDAFECHADA
        from VENDA
        where COD_VENDA = $codVendaFirebird
    """.trimIndent()

    val vendaJson = api.executarSql(host, user, pass, sqlVenda)
    val vendaObj = vendaJson.asJsonArray.firstOrNull()?.asJsonObject
        ?: throw IllegalStateException("Venda não encontrada no Firebird para emissão da NFC-e.")

    val valorVenda = vendaObj.doubleCampoLocal("VALOR") ?: 0.0
    val totalPago = vendaObj.doubleCampoLocal("TOTAL_PAGO") ?: 0.0
    val pago = vendaObj.intCampoLocal("PAGO") ?: 0
    val vendaFechada = vendaObj.intCampoLocal("VENDAFECHADA") ?: 0

    // A NFC-e só pode ser enviada depois da quitação total.
    val vendaTotalmentePaga = pago == 1 || vendaFechada == 1 || totalPago >= valorVenda - 0.01
    // The sale counts as paid if PAGO or VENDAFECHADA is 1, or if TOTAL_PAGO is within 0.01 of
    // VALOR. For example, with VALOR 50.00, a TOTAL_PAGO of 49.995 passes, while 49.98 fails with
    // 0.02 remaining.
    if (!vendaTotalmentePaga) {
        val restante = (valorVenda - totalPago).coerceAtLeast(0.0)
        // The pt-BR locale uses a comma as the decimal separator, so 0.02 is shown as "R$ 0,02".
        val restanteFmt = String.format(Locale("pt", "BR"), "R$ %.2f", restante)
        throw IllegalStateException(
            "A NFC-e só pode ser enviada depois da venda totalmente paga. Restante: $restanteFmt"
        )
    }

    if (idConexao <= 0) {
        throw IllegalStateException(
            "Envio de NFC-e pela API central exige ID_CONEXAO. " +
                    "Nesta versão local, o app usa apenas o servidor Delphi para consultar/gravar no Firebird."
        )
    }

    val retorno = api.enviarNfceVendaApi(
        idConexao = idConexao,
        codVenda = codVendaFirebird.toString()
    )

    // The API result reaches the caller only if validarRetornoNfceApi returns normally for its
    // retorno field.
    validarRetornoNfceApi(retorno.retorno)

    return retorno
}
