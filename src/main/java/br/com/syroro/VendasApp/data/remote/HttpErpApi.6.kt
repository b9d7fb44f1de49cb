package br.com.syroro.VendasApp.data.remote

internal class HttpErpApi : ErpApi {

    // Applies the ten percent service charge to a sale: finds the charge product, removes its
    // existing item, computes the charge from the sale base and inserts the new item.
    private suspend fun aplicarDezPorCentoVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codGarcom: Int,
        nomeGarcom: String,
        codTipoVenda: Int,
        codCaixa: Int,
        cor: Int,
        campoPreco: String
    ) {
        val produto10 = consultarProdutoDiversosFirebird(
            host, user, pass, 2, campoPreco
        ) ?: return

        // Deleting before inserting keeps at most one charge item per sale, so a rerun replaces
        // the charge rather than adding a second one.
        val deleteSql = "delete from ITENS_VENDAS where COD_PROD = ${produto10.codigo} and COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, deleteSql)

        val base = consultarBaseDezPorCentoFirebird(host, user, pass, codVenda)
        // 10% of the base, rounded to cents
        val taxa = ((base * 10.0).let { kotlin.math.round(it) } / 100.0)
        // A base of zero or less leaves the sale without a charge item, because the old one is
        // already deleted.
        if (taxa <= 0.0) return

        inserirItemTaxaServicoFirebird(
            host,
            user,
            pass,
            codVenda,
            produto10.codigo,
            1.0,
            taxa,
            taxa,
            codGarcom,
            nomeGarcom,
            codTipoVenda,
            codCaixa,
            cor
        )
    }

}
