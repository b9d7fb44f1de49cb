package br.com.syroro.VendasApp.data.remote

class HttpErpApi : ErpApi {

    private suspend fun inserirItemTaxaServicoFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codProduto: Int,
        quantidade: Double,
        unitario: Double,
        total: Double,
        codGarcom: Int,
        nomeGarcom: String,
        codTipoVenda: Int,
        codCaixa: Int,
        statusVenda: Int
    ) {
        // Both numbers are read before the insert: item is the next position within this sale,
        // idItemVin the next item id.
        val item = consultarProximoItenVendaFirebird(host, user, pass, codVenda)
        val idItemVin = proximoCodigoItemVenda(host, user, pass)
        // Situacao 0 makes this item active, so the base sum includes it.
        inserirItemVendaFirebird(
            host = host,
            user = user,
            pass = pass,
            idItemVin = idItemVin,
            codVenda = codVenda,
            codProduto = codProduto,
            quantidade = quantidade,
            item = item,
            codGarcom = codGarcom,
            nomegacom = nomeGarcom,
            unitario = unitario,
            total = total,
            guia = "",
            codTipoVenda = codTipoVenda,
            codCaixa = codCaixa,
            statusVenda = statusVenda,
            situacao = 0
        )
    }

    private suspend fun consultarProdutoDiversosFirebird(
        host: String,
        user: String,
        pass: String,
        diversos: Int,
        colunaPrecoVenda: String
    ): ProdutoTaxaServico? {
        // The price column is chosen by the caller. A null DIVERSOS matches 0, and the lowest
        // CODIGO_PRODUTO wins.
        val sql = """
            select first 1
                   CODIGO_PRODUTO,
                   coalesce(VALOR_CUSTO, 0) as VALOR_CUSTO,
                   coalesce($colunaPrecoVenda, 0) as VALOR_VENDA
            from PRODUTOS
            where coalesce(DIVERSOS, 0) = $diversos
            order by CODIGO_PRODUTO
            """.trimIndent()
        val rows = executarSql(host, user, pass, sql).asJsonArray
        // No matching product, or a null code, yields null; missing prices become 0.0.
        val first = rows.firstOrNull()?.asJsonObject ?: return null
        return ProdutoTaxaServico(
            codProduto = first.intCampo("CODIGO_PRODUTO") ?: return null,
            custo = first.doubleCampo("VALOR_CUSTO") ?: 0.0,
            venda = first.doubleCampo("VALOR_VENDA") ?: 0.0
        )
    }

    // Sums the active items of the sale, leaving out products with DIVERSOS = 5.
    private suspend fun consultarBaseDezPorCentoFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    ): Double {
        // The left join keeps items whose product row is missing; their null DIVERSOS becomes 0,
        // so they still count. Only items with SITUACAO null or 0 are summed. Example: active
        // items of 50.00 and 30.00 plus a DIVERSOS 5 item of 8.00 give 80.00.
        val sql = """
            select coalesce(sum(
                       case
                         when coalesce(P.DIVERSOS, 0) = 5 then 0
                         else coalesce(I.TOTAL_VENDA, 0)
                       end
                   ), 0) as BASE10
            from ITENS_VENDAS I
            left join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
            where I.COD_VENDA = $codVenda
              and coalesce(I.SITUACAO, 0) = 0
            """.trimIndent()
        return executarSql(host, user, pass, sql).asJsonArray.firstOrNull()
            ?.asJsonObject
            ?.doubleCampo("BASE10")
            ?: 0.0
    }
}
