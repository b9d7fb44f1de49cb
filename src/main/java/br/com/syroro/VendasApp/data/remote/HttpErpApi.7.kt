package br.com.syroro.VendasApp.data.remote

class HttpErpApi : ErpApi {

    private companion object {
        /**
         * The same value both detects an existing cover item and selects the product to add.
         */
        const val DIVERSOS_COUVERT = 5
    }

    // Adds the cover charge to a sale in Firebird unless it is already there: looks up the
    // cover product and inserts it as a service item with quantity 1.
    private suspend fun aplicarCouvertVendaFirebird(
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
        // Only items with SITUACAO null or 0 count, so a cancelled cover item does not block
        // adding it again.
        val jaExiste = executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = """
            select first 1 I.COD_PROD
            from ITENS_VENDAS I
            join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
            where coalesce(I.SITUACAO, 0) = 0
              and I.COD_VENDA = $codVenda
              and coalesce(P.DIVERSOS, 0) = $DIVERSOS_COUVERT
            """.trimIndent()
        )
            .asJsonArray
            .firstOrNull() != null

        // Repeated calls add at most one active cover item per sale.
        if (jaExiste) return

        // With no product configured for this DIVERSOS value, the sale is left unchanged and
        // nothing signals it.
        val couvert = consultarProdutoDiversosFirebird(
            host = host,
            user = user,
            pass = pass,
            diversos = DIVERSOS_COUVERT,
            campoPreco = campoPreco
        ) ?: return

        inserirItemTaxaServicoFirebird(
            host,
            user,
            pass,
            codVenda,
            couvert.codigo,
            1.0,
            couvert.valorCusto,
            couvert.valorVenda,
            codGarcom,
            nomeGarcom,
            codTipoVenda,
            codCaixa,
            cor
        )
    }

}
