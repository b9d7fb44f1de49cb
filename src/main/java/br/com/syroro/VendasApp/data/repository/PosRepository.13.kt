package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.ui.common.AppSession

class PosRepository(
    private val dao: PosDao
) {

    // Loads the saved configuration values from the local table and copies them into the app session.
    private suspend fun aplicarCredenciaisSalvasNaSessao() {
        // Every session field is overwritten on each call, with "" when the key is absent. If a
        // read throws partway, the fields assigned before it keep their new values.
        AppSession.codLocal = dao.obterValorConfiguracao("COD_LOCAL") ?: ""
        AppSession.codigoCartaoDebito = dao.obterValorConfiguracao("CODIGOCARTAO_D") ?: ""
        AppSession.codigoCartaoCredito = dao.obterValorConfiguracao("CODIGOCARTAO_C") ?: ""
        AppSession.codigoCartaoPix = dao.obterValorConfiguracao("CODIGOCARTAO_P") ?: ""
        AppSession.nfce = dao.obterValorConfiguracao("NFCE") ?: ""
        AppSession.cnpj = dao.obterValorConfiguracao("CNPJ") ?: ""
        AppSession.ie = dao.obterValorConfiguracao("IE") ?: ""
        AppSession.nomeFantasia1 = dao.obterValorConfiguracao("NOMEFANTASIA1") ?: ""
        AppSession.nomeFantasia2 = dao.obterValorConfiguracao("NOMEFANTASIA2") ?: ""
        AppSession.endereco = dao.obterValorConfiguracao("ENDERECO") ?: ""
        AppSession.numero = dao.obterValorConfiguracao("NUMERO") ?: ""
        AppSession.complemento = dao.obterValorConfiguracao("COMPLEMENTO") ?: ""
        AppSession.cidade = dao.obterValorConfiguracao("CIDADE") ?: ""
        AppSession.uf = dao.obterValorConfiguracao("UF") ?: ""
        AppSession.cep = dao.obterValorConfiguracao("CEP") ?: ""
        AppSession.fone = dao.obterValorConfiguracao("FONE") ?: ""
        AppSession.codIbge = dao.obterValorConfiguracao("CODIBGE") ?: ""
        AppSession.bairro = dao.obterValorConfiguracao("BAIRRO") ?: ""
        // Numeric keys go through toIntOrNull, so a missing row and unparsable text such as "2a"
        // both end up as the default.
        AppSession.nfceAmbiente = dao.obterValorConfiguracao("NFCEAMBIENTE")?.toIntOrNull() ?: 0
        AppSession.sslType = dao.obterValorConfiguracao("SSLTYPE")?.toIntOrNull() ?: 0
        AppSession.senhaCert = dao.obterValorConfiguracao("SENHACERT") ?: ""
        AppSession.nfceSerie = dao.obterValorConfiguracao("NFCESERIE")?.toIntOrNull() ?: 0
        AppSession.nfceNumero = dao.obterValorConfiguracao("NFCENUMERO")?.toIntOrNull() ?: 0
        // PARCELAS falls back to 1 rather than 0, so a missing or non-numeric value still allows a
        // single installment.
        AppSession.parcelasMax = dao.obterValorConfiguracao("PARCELAS")?.toIntOrNull() ?: 1
        AppSession.impTicket = dao.obterValorConfiguracao("IMPTICKET")?.toIntOrNull() ?: 0
        AppSession.dinheiro = dao.obterValorConfiguracao("DINHEIRO")?.toIntOrNull() ?: 0
        AppSession.atalhos = dao.obterValorConfiguracao("ATALHOS")?.toIntOrNull() ?: 0
    }

}
