package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.printing.ItemPedidoImpressao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the class PosRepository: the query that loads the printable
// items of a sale by type, the SQL builder behind it, and the delivery-ticket entry point.
// Members of the class used here, declared elsewhere in it:
//   fun JsonObject.stringRepo(vararg nomes: String): String
//   fun JsonObject.intRepo(vararg nomes: String): Int
//   private fun JsonObject.doubleRepo(vararg nomes: String): Double
class PosRepository(
    private val api: ErpApi
) {

    suspend fun consultarItensPedidoPorTipoFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int,
        tipoPizza: Int
    ): List<ItemPedidoImpressao> {
        val sql = sqlListaImpressaoPedido(codVendaFirebird, tipoPizza)
        val itensJson = api.executarSql(host, user, pass, sql)
        // Gson's asJsonArray throws if the response is not a JSON array. A non-array response is
        // never read as empty.
        val arr = itensJson.asJsonArray

        // Elements that are not objects are skipped. Rows with a blank description are dropped
        // after mapping.
        return arr.mapNotNull { itemEl ->
            if (!itemEl.isJsonObject) return@mapNotNull null
            val item = itemEl.asJsonObject

            val qtd = item.doubleRepo("QTD", "QUANT")
            val totalItem = item.doubleRepo("TOTAL", "TOTALITEM")
            // Unit price is derived from the line total rather than read from the row. For
            // example, a total of 30.00 over a quantity of 3 gives 10.0. A zero or negative
            // quantity yields 0.0 instead of dividing by it.
            val valorUnit = if (qtd > 0) totalItem / qtd else 0.0

            // The product code is cut to its first 7 characters. A blank unit prints as "UN".
            ItemPedidoImpressao(
                codigoProduto = item.stringRepo("COD_PROD").take(7),
                descricao = item.stringRepo("DESCRICAO"),
                quantidade = qtd,
                unidade = item.stringRepo("CODUNIDMEDIDA").ifBlank { "UN" },
                valorUnitario = valorUnit,
                total = totalItem,
                impsometotal = true,
                itenPai = item.stringRepo("ITEN"),
                itemObs = item.intRepo("ITEMOBS"),
                seleobs = "",
                tipoPizza = tipoPizza
            )
        }.filter { it.descricao.isNotBlank() }
    }

    private fun sqlListaImpressaoPedido(codVendaFirebird: Int, tipoPizza: Int): String {
        // This text is spliced into WHERE clauses after other conditions, so it must begin with
        // "and".
        val filtroDiversosNormal = """
            and ((P.Diversos <> 2) and (P.Diversos <> 3) and (P.Diversos <> 5))
        """.trimIndent()

        // This subquery lists the ITEN of active sale lines whose product has an observation
        // group. Type 0 keeps only lines outside this list and type 1 only lines inside it, so
        // both types work from the same product filters and differ only here.
        val filtroItenComposto = """
            Select I2.ITEN
            from ITENS_VENDAS I2
            Join PRODUTOS P2 on P2.CODIGO_PRODUTO = I2.COD_PROD
            Where I2.COD_VENDA = $codVendaFirebird
              AND coalesce(I2.SITUACAO, 0) = 0
              and (P2.IMPSEPARADO = 0 or P2.IMPSEPARADO is null)
              and ((P2.Diversos <> 2) and (P2.Diversos <> 3) and (P2.Diversos <> 5))
              and P2.CODGRUPOOBS is not null
        """.trimIndent()

        // Any tipoPizza other than 0, 1, 2 or 6 throws IllegalArgumentException before a query is
        // sent.
        return when (tipoPizza) {
            // Type 0 groups by product with ITEN forced to 0. Several lines of the same product
            // therefore print as one row with summed quantity and total, and ITEMOBS is always 0.
            0 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    cast(0 as integer) as ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    Sum(I.TOTAL_VENDA) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.TOTAL_VENDA) as numeric(10,2)) as TOTAL,
                    cast(0 as integer) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  $filtroDiversosNormal
                  and I.ITEN not in ($filtroItenComposto)
                Group by I.COD_VENDA, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS
                order by I.COD_PROD, P.CODGRUPOOBS desc
            """.trimIndent()

            // TOTALITEM sums every line sharing this ITEN with SITUACAO 0 or 2. TOTAL covers only
            // this product's SITUACAO 0 lines plus their VALOROBS, so the two columns can differ.
            1 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum((I.QUANT * I.VALOR_VENDA) + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  $filtroDiversosNormal
                  and I.ITEN in ($filtroItenComposto)
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            // Type 2 selects only products with IMPSEPARADO = 1, with no Diversos filter, so it
            // covers exactly the rows types 0, 1 and 6 leave out by that flag.
            2 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.QUANT * I.VALOR_VENDA + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and P.IMPSEPARADO = 1
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            // Type 6 takes the Diversos values 2, 3 and 5 that types 0 and 1 exclude.
            6 -> """
                select
                    I.COD_VENDA,
                    I.COD_PROD,
                    coalesce(I.SITUACAO, 0) as SITUACAO,
                    P.DESCRICAO,
                    P.CODUNIDMEDIDA,
                    I.ITEN,
                    P.CODGRUPOOBS,
                    coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                    coalesce(G.SELECOBS, 0) as SELECOBS,
                    (select sum(I2.TOTAL_VENDA) from ITENS_VENDAS I2
                     Where I2.COD_VENDA = I.COD_VENDA
                       and I2.ITEN = I.ITEN
                       and (coalesce(I2.SITUACAO, 0) = 0 or coalesce(I2.SITUACAO, 0) = 2)) as TOTALITEM,
                    Sum(I.QUANT) as QTD,
                    cast(Sum(I.QUANT * I.VALOR_VENDA + coalesce(I.VALOROBS, 0)) as numeric(10,2)) as TOTAL,
                    coalesce(I.ITEMOBS, 0) as ITEMOBS
                from ITENS_VENDAS I
                Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
                Join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
                Where I.COD_VENDA = $codVendaFirebird
                  AND coalesce(I.SITUACAO, 0) = 0
                  and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
                  and ((P.Diversos = 2) or (P.Diversos = 3) or (P.Diversos = 5))
                Group by I.COD_VENDA, I.ITEN, I.COD_PROD, coalesce(I.SITUACAO, 0), P.DESCRICAO,
                         P.CODUNIDMEDIDA, P.CODGRUPOOBS, P.FESTIVAL_ITEM, G.SELECOBS, coalesce(I.ITEMOBS, 0)
                order by I.ITEN, P.CODGRUPOOBS desc
            """.trimIndent()

            else -> throw IllegalArgumentException("TipoPizza inválido para pedido: $tipoPizza")
        }
    }

    suspend fun gerarTicketsEntregaVendaSQLiteESincronizar(
        codVendaFirebird: Int
    ): TicketEntregaData? = withContext(Dispatchers.IO) {
        TODO()
    }
}
