package br.com.syroro.VendasApp.data.remote

internal class HttpErpApi(
) : ErpApi {

    // =========================
    // Firebird direto
    // =========================

    // Next ITEN number for the sale, or 1 when the query returns no usable row.
    private suspend fun consultarProximoItenVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
    ): Int {
        // Empty sales still get a number: max over no rows is null, so coalesce turns it into 0
        // and the first item becomes 1. Items 1..3 give 4.
        val sql = "select coalesce(max(ITEN), 0) + 1 as PROXIMO from ITENS_VENDAS where COD_VENDA = $codVenda"

        val changes = executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql,
        ).asJsonArray

        // Falls back to 1 when no row comes back, the same value the query gives for an empty
        // sale.
        return changes.firstOrNull()?.asJsonObject?.intCampo("PROXIMO") ?: 1
    }

    // Sum of TOTAL_VENDA over the sale's active items (SITUACAO = 0), or 0.0 when nothing is returned.
    private suspend fun recalcularTotalVendaPorItensFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
    ): Double {
        // A null SITUACAO counts as active. Active totals 10.0 and 5.5 plus a 3.0 item with
        // SITUACAO 1 give 15.5.
        val sql = """
            select coalesce(sum(coalesce(TOTAL_VENDA, 0)), 0) as TOTAL
            from ITENS_VENDAS
            where COD_VENDA = $codVenda
              and coalesce(SITUACAO, 0) = 0
            """.trimIndent()

        val changes = executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql,
        ).asJsonArray

        val total = changes.firstOrNull()
            ?.asJsonObject
            ?.doubleCampo("TOTAL")
            ?: 0.0
        return total
    }

}
