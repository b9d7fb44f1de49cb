package br.com.syroro.VendasApp.data.remote

class HttpErpApi : ErpApi {

    // Applies the ten-percent service rule or clears it, adds the couvert when needed,
    // and then recalculates and saves the sale total.
    override suspend fun calcularTaxasServicoVendaFirebird(
        host: String, user: String, pass: String,
        codVenda: Int, codGarcom: Int, nomeGarcom: String,
        codTipoVenda: Int, codCaixa: Int, cor: Int,
        calcula10: Boolean, couvert: Boolean, campoValor: String
    ): Double {
        // Normalized once so both steps read the same price field.
        val campoPreco = normalizarCampoValorProduto(campoValor)

        if (calcula10) {
            aplicarDezPorCentoVendaFirebird(host, user, pass, codVenda, codGarcom, nomeGarcom, codTipoVenda, codCaixa, cor, campoPreco)
            // DEZPCALC is set only after the ten-percent step has run, so each call leaves it
            // matching calcula10.
            executarDmlFirebird(host, user, pass, "update VENDA set DEZPCALC = 1 where COD_VENDA = $codVenda")
        } else {
            executarDmlFirebird(host, user, pass, "update VENDA set DEZPCALC = 0 where COD_VENDA = $codVenda")
        }

        if (couvert) {
            aplicarCouvertVendaFirebird(host, user, pass, codVenda, codGarcom, nomeGarcom, codTipoVenda, codCaixa, cor, campoPreco)
        }

        // Runs after both steps so the recalculated total includes whatever they added.
        val totalAtualizado = recalcularTotalVendaPorItensFirebird(host, user, pass, codVenda)
        atualizarTotalVendaFirebird(host, user, pass, codVenda, totalAtualizado)
        return totalAtualizado
    }

}
