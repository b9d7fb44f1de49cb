package br.com.syroro.VendasApp.data.remote

import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * ErpApi over HTTP. Each call sends SQL text to the ERP host with the given user and pass.
 */
internal class HttpErpApi : ErpApi {
    /**
     * Connecting may take up to 30 s. Each read or write may stall for up to 60 s before the call
     * fails with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Null fields are written as explicit JSON null instead of being left out.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    /**
     * Builds the credentials from the URL alone, with fixed LOCAL user and pass. A host that is
     * only a scheme and slashes leaves nothing after stripping, so the display name falls back to
     * Servidor.
     */
    override suspend fun obterCredenciais(baseUrl: String): CredenciaisConexao {
        val host = normalizarBaseUrl(baseUrl)
        val hostLimpo = host.removePrefix("http://").removePrefix("https://").trimEnd('/')
        val nomeExibicao = hostLimpo.ifBlank { "Servidor" }
        return CredenciaisConexao(
            host = host,
            user = "LOCAL",
            pass = "LOCAL",
            path = "1",
            name = "Servidor",
            identifier = nomeExibicao,
            nickname = listOf("Servidor", nomeExibicao).joinToString(" ")
        )
    }

    override suspend fun consultarProdutos(
        host: String,
        user: String,
        pass: String,
        campoValor: String
    ): List<ProdutoRemoto> {
        // The column name goes straight into the SQL text, not as a bound parameter, so it is
        // normalized once before every variant uses it.
        val campoValorSanitizado = normalizarCampoValorProduto(campoValor)
        // Variants run from richest to barest, and all return the same 18 aliases so one parser
        // reads any of them. The first applies promotions only on weekdays they are flagged for,
        // where WEEKDAY 0 is Sunday. For example, price 10.00 with valorr 1.50 gives VALOR 8.50.
        // It groups by the first 17 columns so list() folds all barcodes of a product into
        // CODBARRA. Later variants drop the group join, then barcodes and promotions, then most
        // columns, replacing them with constants.
        val sqls = listOf(
            """
            Select P.codigo_produto, P.descricao, P.GRUPO,
                   iif (pr.valorr > 0,
                        cast(P.$campoValorSanitizado as numeric(10,2)) - pr.valorr,
                        cast(P.$campoValorSanitizado as numeric(10,2))) as VALOR,
                   0 as TEMPO,
                   coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                   coalesce(P.FESTIVAL_PROD, 0) as FESTIVAL_PROD,
                   coalesce(P.CODGRUPOOBS, '') as CODGRUPOOBS,
                   coalesce(P.VALOR_CUSTO, 0) as VALOR_CUSTO,
                   coalesce(P.DESCRICAO2, '') as DESCRICAO2,
                   coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS,
                   coalesce(P.BLOQUEARTABLET, 0) as BLOQUEARTABLET,
                   coalesce(P.CODIGO_TIPO, '') as CODIGO_TIPO,
                   coalesce(P.BLOQUEADO, 0) as BLOQUEADO,
                   coalesce(P.IMAGEM, '') as IMAGEM,
                   coalesce(P.ESTOQUE, 0) as ESTOQUE,
                   coalesce(G.NAOLISTADO, 0) as NAOLISTADO,
                   cast(list(C.CODIGOBARRA) as varchar(200)) as CODBARRA
            from PRODUTOS P
            join GRUPOS_PRODUTOS G on G.COD_GRUPO_PROD = P.GRUPO
            left join CODIGOBARRA C on C.COD_PROD = P.CODIGO_PRODUTO
            left join PROMOCAO pr on (
                pr.CODPRODUTO = P.CODIGO_PRODUTO
                and pr.DATAINI <= Current_Date
                and pr.DATAFIM >= Current_Date
                and (
                    (EXTRACT(WEEKDAY FROM Current_Date) = 0 AND pr.DIADOMINGO = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 1 AND pr.DIASEGUNDA = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 2 AND pr.DIATERCA = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 3 AND pr.DIAQUARTA = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 4 AND pr.DIAQUINTA = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 5 AND pr.DIASEXTA = 1) or
                    (EXTRACT(WEEKDAY FROM Current_Date) = 6 AND pr.DIASABADO = 1)
                )
            )
            where coalesce(P.BLOQUEADO, 0) = 0
            group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17
            order by 2
            """.trimIndent(),
            """
            Select P.codigo_produto, P.descricao, P.GRUPO,
                   iif (pr.valorr > 0,
                        cast(P.$campoValorSanitizado as numeric(10,2)) - pr.valorr,
                        cast(P.$campoValorSanitizado as numeric(10,2))) as VALOR,
                   coalesce(P.TEMPO, 0) as TEMPO,
                   coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                   coalesce(P.FESTIVAL_PROD, 0) as FESTIVAL_PROD,
                   coalesce(P.CODGRUPOOBS, '') as CODGRUPOOBS,
                   coalesce(P.VALOR_CUSTO, 0) as VALOR_CUSTO,
                   coalesce(P.DESCRICAO2, '') as DESCRICAO2,
                   coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS,
                   coalesce(P.BLOQUEARTABLET, 0) as BLOQUEARTABLET,
                   coalesce(P.CODIGO_TIPO, '') as CODIGO_TIPO,
                   coalesce(P.BLOQUEADO, 0) as BLOQUEADO,
                   coalesce(P.IMAGEM, '') as IMAGEM,
                   coalesce(P.ESTOQUE, 0) as ESTOQUE,
                   0 as NAOLISTADO,
                   cast(list(C.CODIGOBARRA) as varchar(200)) as CODBARRA
            from PRODUTOS P
            left join CODIGOBARRA C on C.COD_PROD = P.CODIGO_PRODUTO
            left join PROMOCAO pr on (
                pr.CODPRODUTO = P.CODIGO_PRODUTO
                and pr.DATAINI <= Current_Date
                and pr.DATAFIM >= Current_Date
            )
            where coalesce(P.BLOQUEADO, 0) = 0
            group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18
            order by 2
            """.trimIndent(),
            """
            Select P.codigo_produto, P.descricao, P.GRUPO,
                   cast(P.$campoValorSanitizado as numeric(10,2)) as VALOR,
                   coalesce(P.TEMPO, 0) as TEMPO,
                   coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                   coalesce(P.FESTIVAL_PROD, 0) as FESTIVAL_PROD,
                   coalesce(P.CODGRUPOOBS, '') as CODGRUPOOBS,
                   coalesce(P.VALOR_CUSTO, 0) as VALOR_CUSTO,
                   coalesce(P.DESCRICAO2, '') as DESCRICAO2,
                   coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS,
                   coalesce(P.BLOQUEARTABLET, 0) as BLOQUEARTABLET,
                   coalesce(P.CODIGO_TIPO, '') as CODIGO_TIPO,
                   coalesce(P.BLOQUEADO, 0) as BLOQUEADO,
                   coalesce(P.IMAGEM, '') as IMAGEM,
                   coalesce(P.ESTOQUE, 0) as ESTOQUE,
                   0 as NAOLISTADO,
                   '' as CODBARRA
            from PRODUTOS P
            where coalesce(P.BLOQUEADO, 0) = 0
            order by 2
            """.trimIndent(),
            """
            Select P.codigo_produto, P.descricao, P.GRUPO,
                   cast(P.$campoValorSanitizado as numeric(10,2)) as VALOR,
                   0 as TEMPO,
                   0 as FESTIVAL_ITEM,
                   0 as FESTIVAL_PROD,
                   '0' as CODGRUPOOBS,
                   0 as VALOR_CUSTO,
                   '' as DESCRICAO2,
                   0 as OBRIGAOBS,
                   0 as BLOQUEARTABLET,
                   '' as CODIGO_TIPO,
                   coalesce(P.BLOQUEADO, 0) as BLOQUEADO,
                   coalesce(P.IMAGEM, '') as IMAGEM,
                   coalesce(P.ESTOQUE, 0) as ESTOQUE,
                   0 as NAOLISTADO,
                   '' as CODBARRA
            from PRODUTOS P
            where coalesce(P.BLOQUEADO, 0) = 0
            order by 2
            """.trimIndent()
        )
        // Tries each query variant in turn; the first one that yields an array wins.
        var ultimaFalha: Exception? = null
        for (sql in sqls) {
            try {
                val result = executarSql(host, user, pass, sql)
                // A non-array reply counts as a failure, so the next variant is tried.
                if (result.isJsonArray) {
                    val produtosSimples = parseProdutosRemotos(result)
                    // This step is inside the try, so a failure while completing products also
                    // falls through to the next variant.
                    return completarCamposProdutoComposto(
                        host = host,
                        user = user,
                        pass = pass,
                        produtos = produtosSimples
                    )
                }
                throw IOException("Resposta inesperada ao buscar produtos.")
            } catch (e: Exception) {
                ultimaFalha = e
            }
        }
        // Only the last variant's error message is kept; earlier ones are dropped.
        throw IOException(ultimaFalha?.message ?: "Falha ao consultar produtos no ERP.")
    }

}
