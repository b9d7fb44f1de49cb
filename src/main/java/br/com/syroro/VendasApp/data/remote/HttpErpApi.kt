/*
 * Runs every database read and write of the sales app against a Firebird-backed ERP through one
 * HTTP endpoint, sending each statement as SQL text in a JSON POST to api.php and parsing the JSON
 * reply into rows. Reads call executarSql directly, and several of them try query variants in
 * order until one returns an array. Writes go through executarDmlFirebird, which wraps the
 * statement in an execute block so it also yields a row. Sale flows chain these calls: ids come
 * from generators first, then rows are inserted, then the sale total is recomputed from its items
 * and written back to VENDA. All calls share one OkHttp client and one Gson instance, and no
 * connection state is kept between calls.
 */
package br.com.syroro.VendasApp.data.remote

import br.com.syroro.VendasApp.data.local.SyncQueueEntity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no per-server state: the database methods take host, user and pass on every call, so one
 * instance can talk to different servers in turn.
 */
internal class HttpErpApi : ErpApi {
    /**
     * Calls use OkHttp's blocking execute, so a stalled server holds the calling thread for up to
     * these limits: 30 seconds to connect, 60 seconds to read or write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * serializeNulls makes null properties appear as JSON null instead of being dropped; the same
     * instance also maps result rows straight into GrupoRemoto and GarcomRemoto.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    /**
     * Builds the credentials from the URL alone, with fixed LOCAL user and pass and connection 1. A host
     * that is only a scheme and slashes leaves nothing after stripping, so the store name falls back
     * to Servidor.
     */
    override suspend fun obterCredenciais(baseUrl: String): CredenciaisConexao {
        val host = normalizarBaseUrl(baseUrl)
        val hostLimpo = host.removePrefix("http://").removePrefix("https://").trimEnd('/')
        val nomeExibicao = hostLimpo.ifBlank { "Servidor" }
        return CredenciaisConexao(
            host = host,
            user = "LOCAL",
            pass = "LOCAL",
            idConexao = "1",
            nomeLoja = nomeExibicao
        )
    }

    /**
     * Every variant returns the same 18 column aliases in the same order, so parseProdutosRemotos
     * reads the rows the same way whichever variant ran. Going down the list, each variant drops
     * something the database may lack: the first needs the group join and the weekday promotion
     * columns, the second drops both, the third also drops barcodes and promotions, and the fourth
     * replaces most optional product columns with constants.
     */
    override suspend fun consultarProdutos(
        host: String,
        user: String,
        pass: String,
        campoValor: String
    ): List<ProdutoRemoto> {
        // The price column is pasted into the SQL as a column name, so it is first mapped onto a
        // fixed set; for example " valor_venda_2" becomes VALOR_VENDA_2 and any unknown value
        // becomes VALOR_VENDA.
        val campoValorSanitizado = normalizarCampoValorProduto(campoValor)
        // In the first two variants a matching promotion with valorr above zero lowers the price,
        // for example 12.50 with valorr 2.00 gives VALOR 10.50. Only CODBARRA is aggregated, with
        // list(), so grouping by the first 17 columns yields one row per product with its barcodes
        // joined. Firebird's WEEKDAY counts Sunday as 0.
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
            group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17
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
        // Variants run strictly in order, and a later one is tried only after the earlier one
        // threw or returned something other than an array.
        for (sql in sqls) {
            try {
                val result = executarSql(host, user, pass, sql)
                if (result.isJsonArray) {
                    // A parse failure is caught by the same handler below, so a result whose rows
                    // don't fit also moves on to the next variant.
                    val produtosSimples = parseProdutosRemotos(result)
                    return completarCamposProdutoComposto(
                        host = host,
                        user = user,
                        pass = pass,
                        produtos = produtosSimples
                    )
                }
                // Throwing inside the try sends a non-array reply to the catch, which records it
                // and lets the loop try the next variant.
                throw IOException("Resposta inesperada ao buscar produtos.")
            } catch (e: Exception) {
                ultimaFalha = e
            }
        }
        // Only the failure from the last variant tried keeps its message; earlier failures are
        // overwritten in ultimaFalha.
        throw IOException(ultimaFalha?.message ?: "Falha ao consultar produtos no ERP.")
    }

    /**
     * Runs a second query for every product that has an observation group or a
     * required-observation flag, and merges those values into the list from the first query. This
     * fills in the constants that the fallback variants put in those columns.
     */
    private suspend fun completarCamposProdutoComposto(
        host: String,
        user: String,
        pass: String,
        produtos: List<ProdutoRemoto>
    ): List<ProdutoRemoto> {
        // An empty list skips the extra round trip.
        if (produtos.isEmpty()) return produtos

        val sql = """
Select P.codigo_produto,
       coalesce(P.CODGRUPOOBS, '') as CODGRUPOOBS,
       coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS
from PRODUTOS P
where coalesce(P.CODGRUPOOBS, '') <> ''
   or coalesce(P.OBRIGAOBS, 0) <> 0
        """.trimIndent()

        // Any failure in the lookup leaves the products unchanged.
        val mapaCampos = runCatching {
            // A non-array reply gives an empty map, and any exception is caught by the runCatching
            // around this block, so in both cases the method hands back the products unchanged.
            val json = executarSql(host, user, pass, sql)
            if (!json.isJsonArray) emptyMap()
            else json.asJsonArray.mapNotNull { elemento ->
                val obj = elemento.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Both key spellings are passed because the row key case is not fixed. Codes are
                // trimmed so that a padded CHAR value still matches the trimmed codigoProduto used
                // in the lookup below; if two rows share a code, toMap keeps the last one.
                val codigo = obj.stringCampo("CODIGO_PRODUTO", "codigo_produto")?.trim().orEmpty()
                if (codigo.isBlank()) return@mapNotNull null

                val codGrupoObs = obj.stringCampo("CODGRUPOOBS", "codgrupoobs")?.trim().orEmpty()
                val obrigaObs = obj.intCampo("OBRIGAOBS", "obrigaobs") ?: 0
                codigo to (codGrupoObs to obrigaObs)
            }.toMap()
        }.getOrDefault(emptyMap())

        if (mapaCampos.isEmpty()) return produtos

        return produtos.map { produto ->
            val codigo = produto.codigoProduto?.trim().orEmpty()
            // Products with no row in the second query are returned as they are.
            val compostoExtra = mapaCampos[codigo] ?: return@map produto
            // A non-blank fetched code wins and a blank one keeps the product's own value; for
            // example a product with "0" from the fourth variant and a row with "" and 3 ends with
            // codGrupoObs "0" and obrigaObs 3.
            val codGrupoObs = compostoExtra.first.takeIf { it.isNotBlank() }
                ?: produto.codGrupoObs.orEmpty()
            // A non-zero fetched OBRIGAOBS overrides the product's value; zero keeps the product's
            // value, and a null there becomes 0.
            val obrigaObs = when {
                compostoExtra.second != 0 -> compostoExtra.second
                else -> produto.obrigaObs ?: 0
            }

            produto.copy(
                codGrupoObs = codGrupoObs,
                obrigaObs = obrigaObs
            )
        }
    }

    /**
     * Both variants return the same aliases, so Gson can map either result into GrupoRemoto. COD2
     * repeats COD_GRUPO_PROD under a second name.
     */
    override suspend fun consultarGrupos(host: String, user: String, pass: String): List<GrupoRemoto> {
        // The second query serves databases without the optional group columns.
        val sqlVariantes = listOf(
            """
Select COD_GRUPO_PROD, DESCRICAO, SELECAO, QTDLIMITE, MAIOR, QTDMIN,
       COD_GRUPO_PROD as COD2,
       coalesce(NAOLISTADO, 0) as NAOLISTADO
from GRUPOS_PRODUTOS
order by DESCRICAO
            """.trimIndent(),
            """
Select COD_GRUPO_PROD, DESCRICAO,
       0 as SELECAO,
       0 as QTDLIMITE,
       0 as MAIOR,
       0 as QTDMIN,
       COD_GRUPO_PROD as COD2,
       0 as NAOLISTADO
from GRUPOS_PRODUTOS
order by DESCRICAO
            """.trimIndent()
        )
        // Same fallback pattern as consultarProdutos: the first array wins, a non-array reply
        // throws into the catch, and only the last error's message is kept.
        var erro: Exception? = null
        for (sql in sqlVariantes) {
            try {
                val json = executarSql(host, user, pass, sql)
                if (!json.isJsonArray) {
                    throw IOException("Resposta inesperada ao buscar grupos.")
                }
                return gson.fromJson(json, Array<GrupoRemoto>::class.java).toList()
            } catch (e: Exception) {
                erro = e
            }
        }
        throw IOException(erro?.message ?: "Falha ao consultar grupos no ERP.")
    }

    /**
     * Lists only active waiters (ATIVO = 1), ordered by name. There is a single query with no
     * fallback, so any transport, parse or shape error reaches the caller.
     */
    override suspend fun consultarGarcons(host: String, user: String, pass: String): List<GarcomRemoto> {
        val sql = """
Select COD_GARCOM, NOME, SENHA, APAGAITEMTABLET
from Garcom
where ATIVO = 1
order by NOME
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) {
            throw IOException("Resposta inesperada ao buscar garçons.")
        }
        return gson.fromJson(json, Array<GarcomRemoto>::class.java).toList()
    }

    override suspend fun consultarTiposVenda(host: String, user: String, pass: String): List<TipoVendaRemoto> {
        // Only sale types flagged with APK = 1 come back. The timestamp columns are cast to
        // varchar(30), so they arrive as text rather than as driver-specific date values.
        val sql = """
Select
    CODTIPOVENDA    as CODTIPOVENDA,
    TIPOVENDA       as TIPOVENDA,
    CALCULA10       as CALCULA10,
    CALCULAENTREGA  as CALCULAENTREGA,
    VENDASENTREGUE  as VENDASENTREGUE,
    APK             as APK,
    VALOR2          as VALOR2,
    IMPCLIENTE      as IMPCLIENTE,
    NAOMOSTRATOTAL  as NAOMOSTRATOTAL,
    PADRAOWHATSAPP  as PADRAOWHATSAPP,
    ZERAENTREGA     as ZERAENTREGA,
    IMPRESSORA      as IMPRESSORA,
    COD_PROD        as COD_PROD,
    DESCPRODUTOS    as DESCPRODUTOS,
    IMPNOME         as IMPNOME,
    TIPOMESA        as TIPOMESA,
    TIPOCOMANDA     as TIPOCOMANDA,
    TIPOENTREGA     as TIPOENTREGA,
    COMANDAAUTO     as COMANDAAUTO,
    USARNOME        as USARNOME,
    COR             as COR,
    ALEATORIA       as ALEATORIA,
    COUVERT         as COUVERT,
    cast(CREATED_AT as varchar(30)) as CREATED_AT,
    cast(UPDATED_AT as varchar(30)) as UPDATED_AT,
    cast(ENVIADO_AT as varchar(30)) as ENVIADO_AT,
    ENVIADO         as ENVIADO,
    SITUACAOENVIO   as SITUACAOENVIO,
    PADRAOPEDIDO    as PADRAOPEDIDO
from TIPOVENDA
where coalesce(APK, 0) = 1
order by CODTIPOVENDA
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) {
            throw IOException("Resposta inesperada ao buscar tipo de venda.")
        }
        return parseTiposVenda(json)
    }

    // Queries for open tables, open sales, sale items and the cash register,
    // run as SQL through the remote ERP.
    override suspend fun consultarMesasAbertas(host: String, user: String, pass: String, codTipoVenda: Int): List<MesaAbertaRemoto> {
        // One row per table number among pending, unclosed sales of the given sale type. NOMES
        // joins the client names of that table with LIST and cuts the result to 255 characters.
        // Rows with NMESA of zero or less are left out.
        val sql = """
            Select V.NMESA as NMESA,
                   cast(substring(List(V.CLI_NOME) from 1 for 255) as varchar(255)) as NOMES
            from VENDA V
            Where V.TIPO = 'PENDENTE'
              and V.CODTIPOVENDA = $codTipoVenda
              and V.SITUACAO = 0
              and V.NMESA > 0
            Group by 1
            order by 1
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) throw IOException("Resposta inesperada ao buscar mesas abertas.")
        return parseMesasAbertas(json)
    }

    override suspend fun consultarVendaAbertaMesa(host: String, user: String, pass: String, numeroMesa: Int): List<VendaAbertaRemoto> {
        // The filters match the values that criarVendaMesa inserts (TIPO 'PENDENTE', SITUACAO 0,
        // VENDAFECHADA 0). Several rows can come back for one table, which is why the result is a
        // list.
        val sql = """
            select COD_VENDA, VALOR, codigo_cliente, BLOQUEIATABLET, COMANDA, CLI_NOME
            from VENDA V
            Where NMESA = $numeroMesa
              and V.TIPO = 'PENDENTE'
              and V.SITUACAO = 0
              and V.VENDAFECHADA = 0
              and V.SITUACAO = 0
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) throw IOException("Resposta inesperada ao buscar dados da venda da mesa.")
        return parseVendasAbertas(json)
    }

    override suspend fun consultarItensVenda(host: String, user: String, pass: String, codVenda: String): List<ItemVendaRemoto> {
        // codVenda is compared as a quoted string, so apostrophes are doubled first, for example
        // "1'2" becomes '1''2'.
        val codVendaSql = codVenda.replace("'", "''")
        // Items are ordered by item position, then observation flag, then item id. CADASTRADO is
        // always 1 in these rows.
        val sql = """
            Select
                I.COD_ITENS_VENDAS as COD_ITENS_VENDAS,
                I.ITEN as ITEN,
                coalesce(I.ITEMOBS, 0) as ITEMOBS,
                I.COD_PROD as COD_PROD,
                coalesce(P.DESCRICAO, '') as DESCRICAO,
                coalesce(I.QUANT, 0) as QTD,
                coalesce(I.VALOR_VENDA, 0) as VALOR,
                coalesce(I.TOTAL_VENDA, 0) as TOTAL,
                cast(substring(coalesce(I.DESC_OBS_ITEM, '') from 1 for 500) as varchar(500)) as DESC_OBS_ITEM,
                I.COD_VENDA as COD_VENDA,
                1 as CADASTRADO
            from ITENS_VENDAS I
            left join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
            where I.COD_VENDA = '$codVendaSql'
            order by 2, 3, 1
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) throw IOException("Resposta inesperada ao buscar os itens da venda.")
        return parseItensVenda(json)
    }

    /**
     * Each call consumes one value of the GEN_VENDA generator; Firebird generators are not rolled
     * back, so a value taken here is spent even if the following insert fails.
     */
    override suspend fun proximoCodigoVenda(host: String, user: String, pass: String): Int {
        return proximoCodigoGenerator(host, user, pass, "GEN_VENDA")
    }

    override suspend fun proximoCodigoItemVenda(host: String, user: String, pass: String): Int {
        return proximoCodigoGenerator(host, user, pass, "GEN_ITENS_VENDAS")
    }

    /**
     * Reuses the newest open register for the location. Only when the lookup gives 0 does it take
     * a GEN_CAIXA value and insert a register that is open ('1'), dated now and with initial value
     * 0, and then it returns that new code.
     */
    override suspend fun garantirCaixaAberto(host: String, user: String, pass: String, codLocal: Int): Int {
        val codCaixaAberto = consultarCaixaAberto(host, user, pass, codLocal)
        if (codCaixaAberto > 0) return codCaixaAberto

        val novoCodCaixa = proximoCodigoGenerator(host, user, pass, "GEN_CAIXA")
        val sql = """
            insert into CAIXAS (
                CODCAIXA, COD_LOCAL, DATA_CAIXA, HORA_ABERTURA, VALOR_INICIAL, ABERTO
            ) values (
                $novoCodCaixa, $codLocal, current_date, current_time, 0, '1'
            )
        """.trimIndent()
        executarDmlFirebird(host, user, pass, sql)
        return novoCodCaixa
    }

    private suspend fun consultarCaixaAberto(host: String, user: String, pass: String, codLocal: Int): Int {
        val sql = """
            select first 1 CODCAIXA
            from CAIXAS
            where COD_LOCAL = $codLocal
              and ABERTO = '1'
            order by DATA_CAIXA desc, HORA_ABERTURA desc, CODCAIXA desc
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        // A non-array reply, an empty result or an unreadable CODCAIXA all give 0, which
        // garantirCaixaAberto reads as no register open.
        if (!json.isJsonArray) return 0
        return json.asJsonArray.firstOrNull()?.asJsonObject?.intCampo("CODCAIXA") ?: 0
    }

    // Takes the next value of a Firebird generator.
    private suspend fun proximoCodigoGenerator(
        host: String,
        user: String,
        pass: String,
        generator: String
    ): Int {
        // RDB$DATABASE always has exactly one row, so the query yields a single value: the
        // generator after being incremented by 1. The dollar sign is escaped because of Kotlin
        // string templates. The generator name goes into the SQL as is.
        val json = executarSql(host, user, pass, "select gen_id($generator, 1) as CODIGO from RDB\$DATABASE")
        // A reply that is not an array throws from asJsonArray; an empty array leads to the
        // IOException.
        val obj = json.asJsonArray.firstOrNull()?.asJsonObject
            ?: throw IOException("Não foi possível gerar código em $generator.")
        return intCampo(obj, "CODIGO")
            ?: throw IOException("O servidor não retornou código em $generator.")
    }

    /**
     * Opens a pending table sale with TIPO 'PENDENTE' and TIPO_C 'MESA', which is what the
     * open-table queries filter on. The caller supplies codVenda, for example from
     * proximoCodigoVenda, and codCaixa, for example from garantirCaixaAberto. Text values pass
     * through quoteSql; numbers are pasted in as written.
     */
    override suspend fun criarVendaMesa(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        mesa: Int,
        codGarcom: Int,
        nomeGarcom: String,
        codTipoVenda: Int,
        codLocal: Int,
        codCaixa: Int,
        cliNome: String,
        comanda: Int
    ) {
        val sql = """
            insert into Venda (
                COD_VENDA, VALOR_CANCELADO, SITUACAO, VENDAFECHADA, IMPRIME_FECHA,
                TOTAL_PAGANDO, TOTAL_PAGO, DESCP, STATUSTEF, CONFIRMA, FECHACOMPROVANTE,
                ABRECOMPROVANTE, TERM, ENTRADA, NUMREG, VALOR, CODIGO_CLIENTE,
                CODCAIXA, CODUSUARIO, DATA, HORA, COD_LOCAL, DIASEMANA, TIPO, TIPO_C,
                NMESA, COD_GARCOM, NOMEGARCOM, CLI_NOME, COMANDA, TIPOVENDA,
                CODTIPOVENDA, CALCULA10, CALCULAENTREGA, FECHAMENTOIMPRESSO,
                ENTREGUE, COD_ENTREGADOR, PAGO
            ) values (
                $codVenda, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 1, 0, 0, 0, 1,
                $codCaixa, 1, current_date, current_time, $codLocal, '8', 'PENDENTE', 'MESA',
                $mesa, $codGarcom, ${quoteSql(nomeGarcom)}, ${quoteSql(cliNome)}, $comanda, 'LOCAL',
                $codTipoVenda, 1, 0, 0,
                1, 1, 0
            )
        """.trimIndent()

        executarDmlFirebird(host, user, pass, sql)
    }

    /**
     * Writes one sale item with cost and sale totals computed here from quantity times unit value,
     * for example quantity 2.5 at 4.00 gives TOTAL_VENDA 10.000. Decimals use numSql, so three
     * places with a dot.
     */
    override suspend fun inserirItemVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codItemVenda: Int,
        codVenda: Int,
        codProduto: Int,
        quantidade: Double,
        itemSequencia: Int,
        codGarcom: Int,
        nomeGarcom: String,
        valorCusto: Double,
        valorVenda: Double,
        observacao: String,
        codTipoVenda: Int,
        codCaixa: Int,
        cor: Int,
        itemObs: Int?
    ) {
        val custoTotal = quantidade * valorCusto
        val totalVenda = quantidade * valorVenda
        // ITEMOBS appears in both the column list and the value list only when itemObs is given;
        // otherwise the column is left out, so the database decides its value.
        val colItemObs = if (itemObs != null) ", ITEMOBS" else ""
        val valItemObs = if (itemObs != null) ", $itemObs" else ""

        val sql = """
            insert into ITENS_VENDAS (
                COD_ITENS_VENDAS, COD_VENDA, COD_PROD, COD_CLI, QUANT, ITEN,
                DEVOLUCAO, PROMOCAO, DESCONTO, CODUSUARIO, CODCAIXA,
                TIPO_EST, VENDA_AT, DESCP, QTD_PAGO, QTD_PAGANDO,
                IMPRESSO, IMPRESSOCOZINHA, PRONTO, SITUACAO,
                HORA, COD_GARCOM, NOMEGARCOM,
                CUSTO_UNIT, CUSTO_TOTAL, TOTAL_VENDA, VALOR_VENDA, ACRES, ACRESP,
                COD_OBS_ITEM, DESC_OBS_ITEM, VALOROBS, CODTIPOVENDA, COR,
                IMPRESSOBALCAO, IMPRESSOBEBIDA$colItemObs
            ) values (
                $codItemVenda, $codVenda, $codProduto, 1, ${numSql(quantidade)}, $itemSequencia,
                0, 0, 0, 1, $codCaixa,
                0, 0, 0, 0, 0,
                0, 0, 0, 0,
                current_time, $codGarcom, ${quoteSql(nomeGarcom)},
                ${numSql(valorCusto)}, ${numSql(custoTotal)}, ${numSql(totalVenda)}, ${numSql(valorVenda)}, 0, 0,
                NULL, ${quoteSql(observacao)}, 0, $codTipoVenda, $cor,
                0, 0$valItemObs
            )
        """.trimIndent()

        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun atualizarTotalVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        total: Double
    ) {
        // Sets VALOR directly with three decimals; nothing here recomputes it from the items,
        // unlike calcularTaxasServicoVendaFirebird.
        val sql = "update VENDA set VALOR = ${numSql(total)} where COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun atualizarObservacaoItemVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codItemVenda: Int,
        observacao: String
    ) {
        val sql = "update ITENS_VENDAS set DESC_OBS_ITEM = ${quoteSql(observacao)} where COD_ITENS_VENDAS = $codItemVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun alterarNumeroMesaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        novoNumeroMesa: Int
    ) {
        // Moves a sale to another table number by its id; the other sales on either table are not
        // touched.
        val sql = "update venda v set v.nmesa=$novoNumeroMesa Where V.COD_VENDA= $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun atualizarCpfVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        cpf: String
    ) {
        // Keeps only digits, so "123.456.789-09" is stored as '12345678909'; input with no digits
        // writes NULL and clears the CPF.
        val cpfLimpo = cpf.orEmpty().filter { it.isDigit() }
        val cpfSql = if (cpfLimpo.isBlank()) "NULL" else quoteSql(cpfLimpo)
        val sql = "update VENDA set CPF = $cpfSql where COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    /**
     * Posts to NFCE_API_URL rather than api.php and bypasses postJson, so the status is checked
     * here. Non-2xx replies throw with the status and the body. On success the same text is
     * returned together with any XML found in the reply.
     */
    override suspend fun enviarNfceVendaApi(
        idConexao: Int,
        codVenda: String
    ): NfceApiResultado {
        val body = JsonObject().apply {
            addProperty("id_conexao", idConexao)
            addProperty("codigo_venda", codVenda)
        }

        val response = postJsonRaw(NFCE_API_URL, body)
        // The placeholder keeps the message readable when the body is blank. The extractor then
        // gets the placeholder, which is not JSON, so satXml comes back empty.
        val respostaBody = response.body.ifBlank { "(sem resposta)" }

        if (response.statusCode !in 200..299) {
            throw IOException("Status: ${response.statusCode}\nResposta: $respostaBody")
        }

        val satXml = extrairSatXmlRespostaNfce(respostaBody)
        return NfceApiResultado(
            retorno = "Status: ${response.statusCode}\nResposta: $respostaBody",
            satXml = satXml
        )
    }

    /**
     * Reads the reply as a JSON object and returns the first non-blank value among the listed
     * keys, in order. A body that is not an object gives "". A key holding an object or array
     * makes asString throw, runCatching turns that into null, and the next key is tried.
     */
    private fun extrairSatXmlRespostaNfce(respostaBody: String): String {
        val root = runCatching { gson.fromJson(respostaBody, JsonObject::class.java) }.getOrNull() ?: return ""
        val chaves = listOf("satxml", "SATXML", "xml", "XML", "nfeProc", "nfce_xml")

        for (chave in chaves) {
            val valor = runCatching { root.get(chave)?.asString?.trim().orEmpty() }.getOrNull()
            if (!valor.isNullOrBlank()) return valor
        }

        return ""
    }

    override suspend fun solicitarImpressaoVendaPcFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    ) {
        // BLOQUEIATABLET = 1 is the same column that consultarVendaAbertaMesa returns, so callers
        // can see that the sale is locked while the PC prints it.
        val sql = "update Venda set IMPRIME_FECHA = 1, BLOQUEIATABLET = 1 Where COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun confirmarVendaMesaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    ) {
        // Marks all items ready and then the sale confirmed, in two separate requests. They do not
        // form one transaction, so a failure of the second leaves the items already marked.
        executarDmlFirebird(host, user, pass, "update ITENS_VENDAS set PRONTO = 1 where COD_VENDA = $codVenda")
        executarDmlFirebird(host, user, pass, "update VENDA set CONFIRMA = 1, \"TERM\" = 1 where COD_VENDA = $codVenda")
    }

    // Applies the ten-percent service rule or clears it, adds the couvert when needed,
    // and then recalculates and saves the sale total.
    override suspend fun calcularTaxasServicoVendaFirebird(
        host: String, user: String, pass: String,
        codVenda: Int, codGarcom: Int, nomeGarcom: String,
        codTipoVenda: Int, codCaixa: Int, cor: Int,
        calcula10: Boolean, couvert: Boolean, campoValor: String
    ): Double {
        // The normalized column name is what later goes into the SQL of
        // consultarProdutoDiversosFirebird.
        val campoPreco = normalizarCampoValorProduto(campoValor)

        // DEZPCALC records on the sale whether the ten percent was applied. Turning the option off
        // only clears the flag; any charge item already on the sale stays.
        if (calcula10) {
            aplicarDezPorCentoVendaFirebird(host, user, pass, codVenda, codGarcom, nomeGarcom, codTipoVenda, codCaixa, cor, campoPreco)
            executarDmlFirebird(host, user, pass, "update VENDA set DEZPCALC = 1 where COD_VENDA = $codVenda")
        } else {
            executarDmlFirebird(host, user, pass, "update VENDA set DEZPCALC = 0 where COD_VENDA = $codVenda")
        }

        if (couvert) {
            aplicarCouvertVendaFirebird(host, user, pass, codVenda, codGarcom, nomeGarcom, codTipoVenda, codCaixa, cor, campoPreco)
        }

        // The total is recomputed only after both charges are inserted, so VALOR includes them.
        // Returning it lets the caller show the same figure that was saved.
        val totalAtualizado = recalcularTotalVendaPorItensFirebird(host, user, pass, codVenda)
        atualizarTotalVendaFirebird(host, user, pass, codVenda, totalAtualizado)
        return totalAtualizado
    }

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
        // The charge product is the one with DIVERSOS = 2. If no such product exists, the sale is
        // left unchanged and DEZPCALC is still set by the caller.
        val produto10 = consultarProdutoDiversosFirebird(
            host, user, pass, 2, campoPreco
        ) ?: return

        // Deleting the old charge before the base is read keeps it out of the base; otherwise each
        // rerun would charge ten percent on the previous charge too and add a second item.
        val deleteSql = "delete from ITENS_VENDAS where COD_PROD = ${produto10.codigo} and COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, deleteSql)

        val base = consultarBaseDezPorCentoFirebird(host, user, pass, codVenda)
        // 10% of the base, rounded to cents
        val taxa = ((base * 10.0).let { kotlin.math.round(it) } / 100.0)
        // For example a base of 123.47 gives 1234.7, rounded to 1235, so a charge of 12.35. A base
        // below 0.05, such as 0.04, rounds to 0, and the sale then has no charge item at all.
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

    /**
     * DIVERSOS value that marks the cover product. The base query in
     * consultarBaseDezPorCentoFirebird repeats the literal 5, so both must change together.
     */
    private companion object {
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
        // Only active items (SITUACAO 0) count, so a sale whose cover was cancelled gets a new
        // one. A non-array reply throws from asJsonArray instead of being read as "no cover".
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

        if (jaExiste) return

        val couvert = consultarProdutoDiversosFirebird(
            host = host,
            user = user,
            pass = pass,
            diversos = DIVERSOS_COUVERT,
            colunaPrecoVenda = campoPreco
        ) ?: return

        // The cover goes in with quantity 1, its cost as the unit cost and its price as the sale
        // value. The ten percent path passes the charge in both places instead.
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
        cor: Int
    ) {
        // Both numbers are read before the insert: item is the next position within this sale,
        // codItemVenda the next item id.
        val item = consultarProximoItenVendaFirebird(host, user, pass, codVenda)
        // Both reads happen before the insert, so two writers on one sale at the same moment could
        // read the same next position.
        val codItemVenda = proximoCodigoItemVenda(host, user, pass)
        // unitario is passed as the cost and total as the sale value; with quantity 1.0 the totals
        // inserted equal these values.
        inserirItemVendaFirebird(
            host = host,
            user = user,
            pass = pass,
            codItemVenda = codItemVenda,
            codVenda = codVenda,
            codProduto = codProduto,
            quantidade = quantidade,
            itemSequencia = item,
            codGarcom = codGarcom,
            nomeGarcom = nomeGarcom,
            valorCusto = unitario,
            valorVenda = total,
            observacao = "",
            codTipoVenda = codTipoVenda,
            codCaixa = codCaixa,
            cor = cor
        )
    }

    private suspend fun consultarProdutoDiversosFirebird(
        host: String,
        user: String,
        pass: String,
        diversos: Int,
        colunaPrecoVenda: String
    ): ProdutoTaxaServico? {
        // Returns the product with the lowest code among those whose DIVERSOS equals the given
        // value. The price column name comes in already normalized. A missing row or an unreadable
        // code gives null, and a missing cost or price becomes 0.0.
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
        val first = rows.firstOrNull()?.asJsonObject ?: return null
        return ProdutoTaxaServico(
            codigo = first.intCampo("CODIGO_PRODUTO") ?: return null,
            valorCusto = first.doubleCampo("VALOR_CUSTO") ?: 0.0,
            valorVenda = first.doubleCampo("VALOR_VENDA") ?: 0.0
        )
    }

    // Sums the active items of the sale, leaving out products with DIVERSOS = 5.
    private suspend fun consultarBaseDezPorCentoFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    ): Double {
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
        // An empty result or a missing field gives 0.0, which makes the ten percent charge 0 and
        // skips its insert.
        return executarSql(host, user, pass, sql).asJsonArray.firstOrNull()
            ?.asJsonObject
            ?.doubleCampo("BASE10")
            ?: 0.0
    }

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
        // An empty sale gives 1. Items at positions 1, 2 and 4 give 5, since max + 1 fills no
        // gaps.
        val sql = "select coalesce(max(ITEN), 0) + 1 as PROXIMO from ITENS_VENDAS where COD_VENDA = $codVenda"

        val rows = executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql,
        ).asJsonArray

        return rows.firstOrNull()?.asJsonObject?.intCampo("PROXIMO") ?: 1
    }

    // Sum of TOTAL_VENDA over the sale's active items (SITUACAO = 0), or 0.0 when nothing is returned.
    private suspend fun recalcularTotalVendaPorItensFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
    ): Double {
        val sql = """
            select coalesce(sum(coalesce(TOTAL_VENDA, 0)), 0) as TOTAL
            from ITENS_VENDAS
            where COD_VENDA = $codVenda
              and coalesce(SITUACAO, 0) = 0
            """.trimIndent()

        val rows = executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql,
        ).asJsonArray

        // A missing row or field gives 0.0, which the caller then saves as the sale total.
        return rows.firstOrNull()
            ?.asJsonObject
            ?.doubleCampo("TOTAL")
            ?: 0.0
    }

    /**
     * Records one payment as a MOVIMENTO row, recomputes the sale's paid total from the active
     * movements, and closes the sale if that total covers VALOR. Returns what is still owed, never
     * below zero.
     */
    override suspend fun registrarPagamentoVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codLocal: Int,
        codCaixa: Int,
        codGarcom: Int,
        valor: Double,
        forma: String,
        parcelas: Int,
        atk: String,
        codigoCartaoCredito: String,
        codigoCartaoDebito: String,
        codigoCartaoPix: String
    ): Double {
        // Locale.ROOT keeps uppercasing independent of the device locale. Accents survive, so
        // "crédito" becomes "CRÉDITO", which is why the accented forms are listed.
        val formaUpper = forma.uppercase(Locale.ROOT).trim()
        // Cash and the "à vista" spellings map to 'A VISTA', PIX keeps its own type, and credit,
        // debit and any unknown form map to 'CARTAO'.
        val tipoVenda = when (formaUpper) {
            "PIX" -> "PIX"
            "DINHEIRO" -> "A VISTA"
            "CREDITO", "CRÉDITO" -> "CARTAO"
            "DEBITO", "DÉBITO" -> "CARTAO"
            "A VISTA", "À VISTA" -> "A VISTA"
            else -> "CARTAO"
        }

        // CREDITO_DEBITO is "0" for credit and "1" for debit. PIX uses "1" only when a PIX card
        // code is configured; otherwise, as for every other form, both values are NULL. The card
        // code goes into the SQL unquoted, so it must be a numeric literal.
        val (creditoDebito, codigoCartao) = when (formaUpper) {
            "PIX" -> {
                if (codigoCartaoPix.isBlank()) "NULL" to "NULL" else "1" to codigoCartaoValorSql(codigoCartaoPix)
            }
            "CREDITO", "CRÉDITO" -> "0" to codigoCartaoValorSql(codigoCartaoCredito)
            "DEBITO", "DÉBITO" -> "1" to codigoCartaoValorSql(codigoCartaoDebito)
            else -> "NULL" to "NULL"
        }
        // The first 60 characters of atk are written both as TEFNSU and as the authorization code.
        val tefNsu = atk.take(60)
        // COD_MOVIMENTO is drawn from GEN_MOV inside the insert itself, so no separate round trip
        // is needed. VALOR and TOTAL_PAGO get the payment amount with two decimals.
        val insertMovimento = """
            insert into MOVIMENTO (
                COD_MOVIMENTO,
                COD_LOCAL,
                TIPO_MOV,
                VALOR,
                COD_FUNC,
                COD_VENDA,
                DATA,
                CODUSUARIO,
                CODCAIXA,
                TOTAL_PAGO,
                COD_FILIAL,
                SITUACAO,
                CREDITO_DEBITO,
                CREATED_AT,
                UPDATED_AT,
                ENVIADO_AT,
                ENVIADO,
                SITUACAOENVIO,
                TEFNSU,
                TEFREDE,
                TEFREAJUSTEVALOR,
                TEFDATAHORATRANSACAO,
                TEFCODIGOAUTORIZACAOTRANSACAO,
                CODIGOCARTAO,
                TEFSITUACAO,
                PAGO
            ) values (
                gen_id(GEN_MOV, 1),
                ${codLocal},
                ${quoteSql(tipoVenda)},
                ${numSql2(valor)},
                ${codGarcom},
                ${codVenda},
                current_date,
                1,
                ${codCaixa},
                ${numSql2(valor)},
                1,
                0,
                ${creditoDebito},
                current_timestamp,
                current_timestamp,
                current_timestamp,
                1,
                0,
                ${quoteSql(tefNsu)},
                ${quoteSql("VENDASAPP")},
                0,
                current_timestamp,
                ${quoteSql(tefNsu)},
                ${codigoCartao},
                7,
                1
            )
        """.trimIndent()

        // Recalcula TOTAL_PAGO a partir dos movimentos ativos e zera TOTAL_PAGANDO.
        val atualizaTotaisVenda = """
            update VENDA set
                TOTAL_PAGO = coalesce((select sum(M.VALOR) from MOVIMENTO M where M.COD_VENDA = $codVenda and coalesce(M.SITUACAO, 0) = 0), 0),
                TOTAL_PAGANDO = 0
            where COD_VENDA = $codVenda
        """.trimIndent()

        // Aplica o tipo e fecha a venda quando o total pago cobre o valor (tolerância de 0,01).
        val fechaVendaSeQuitada = """
            update VENDA set
                TIPO = ${quoteSql(tipoVenda)},
                "TERM" = 1,
                VENDAFECHADA = 1,
                PAGO = 1
            where COD_VENDA = $codVenda
              and coalesce(TOTAL_PAGO, 0) >= coalesce(VALOR, 0) - 0.01
        """.trimIndent()

        // Order is required: the new movement must exist before the sum is taken, and TOTAL_PAGO
        // must be updated before the close check reads it. Each statement is a separate request.
        val sqls = listOf(insertMovimento, atualizaTotaisVenda, fechaVendaSeQuitada)
        for (sql in sqls) {
            executarDmlFirebird(host, user, pass, sql)
        }

        val selectVenda = "select coalesce(VALOR, 0) as VALOR, coalesce(TOTAL_PAGO, 0) as TOTAL_PAGO from VENDA where COD_VENDA = $codVenda"
        val jsonVenda = executarSql(host, user, pass, selectVenda).asJsonArray.firstOrNull()?.asJsonObject
        val valorVenda = jsonVenda?.doubleCampo("VALOR") ?: 0.0
        val totalPago = jsonVenda?.doubleCampo("TOTAL_PAGO") ?: 0.0
        // For example VALOR 50.00 with 30.00 paid returns 20.00, and 55.00 paid returns 0.0. With
        // 49.99 paid the sale closes under the 0.01 tolerance and 0.01 is returned.
        return (valorVenda - totalPago).coerceAtLeast(0.0)
    }

    override suspend fun inserirItemEntregaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codItensVendas: Int,
        entregue: Int,
        situacao: Int
    ): Int {
        // The block draws the id from gen_itementrega, inserts the row with timestamps and send
        // flags at 0, and returns the id through suspend, so one request both writes the row and
        // returns its key.
        val sql = """
            execute block returns (CODITEMENTREGA integer) as
            begin
                CODITEMENTREGA = gen_id(gen_itementrega, 1);
                insert into ItemEntrega (coditementrega, cod_venda, cod_itens_vendas, entregue, situacao, created_at, updated_at, enviado, situacaoenvio)
                values (:CODITEMENTREGA, ${codVenda}, ${codItensVendas}, ${entregue}, ${situacao}, current_timestamp, current_timestamp, 0, 0);
                suspend;
            end
            """.trimIndent()
        val res = executarSql(host, user, pass, sql)
        val obj = res.asJsonArray.firstOrNull()?.asJsonObject
            ?: throw IOException("Não foi possível cadastrar ItemEntrega no Firebird.")
        return obj.intCampo("CODITEMENTREGA")
            ?: throw IOException("O servidor não retornou CODITEMENTREGA.")
    }

    override suspend fun excluirItemVendaFirebird(host: String, user: String, pass: String, codItemVenda: Int) {
        executarDmlFirebird(host, user, pass, "delete from ITENS_VENDAS where COD_ITENS_VENDAS = $codItemVenda")
    }

    /**
     * Every database call ends up here. The body always holds the SQL; host, user and pass are
     * added only when host has no http or https scheme and both credentials are non-blank. Hosts
     * built by obterCredenciais always carry a scheme, so their fixed LOCAL credentials are never
     * sent.
     */
    override suspend fun executarSql(
        host: String,
        user: String,
        pass: String,
        sql: String
    ): JsonElement {
        val baseUrl = normalizarBaseUrl(host)
        val body = JsonObject().apply {
            addProperty("sql", sql)
            // Credenciais só vão no corpo quando o host não é uma URL HTTP(S)
            // e usuário e senha foram informados.
            if (
                !host.trim().startsWith("http://", ignoreCase = true) &&
                !host.trim().startsWith("https://", ignoreCase = true) &&
                user.isNotBlank() &&
                pass.isNotBlank()
            ) {
                addProperty("host", host)
                addProperty("user", user)
                addProperty("pass", pass)
            }
        }
        // postJson runs normalizarBaseUrl again; that is harmless, since a value already
        // normalized comes out unchanged.
        val raw = postJson(baseUrl, "api.php", body)
        return parseJsonResponse(raw, "api.php")
    }

    /**
     * Wraps any DML in an execute block that sets OK = 1 and suspends, so the endpoint gets one
     * result row for a statement that would otherwise return none. Only trailing semicolons are
     * stripped, because the block adds its own after the statement.
     */
    private suspend fun executarDmlFirebird(
        host: String,
        user: String,
        pass: String,
        sqlBody: String
    ): JsonElement {
        val limpo = sqlBody.trim().trimEnd(';')
        val sql = """
            execute block returns (OK integer) as
            begin
                $limpo;
                OK = 1;
                suspend;
            end
        """.trimIndent()
        return executarSql(host, user, pass, sql)
    }

    /**
     * Replays a queued local change, chosen by the lowercase entity and operation pair. Required
     * ids throw when missing, while other fields fall back to the defaults shown. An insert
     * without codItemVenda takes a fresh generator value. Any other pair throws, so that queue
     * item fails.
     */
    override suspend fun enviarSync(item: SyncQueueEntity, host: String, user: String, pass: String) {
        val payload = gson.fromJson(item.payloadJson, JsonObject::class.java)
        when (item.entidade.lowercase() to item.operacao.lowercase()) {
            "item_venda" to "insert" -> {
                val codItemVenda = payload.intCampo("codItemVenda") ?: proximoCodigoItemVenda(host, user, pass)
                inserirItemVendaFirebird(
                    host = host,
                    user = user,
                    pass = pass,
                    codItemVenda = codItemVenda,
                    codVenda = payload.intCampo("codVenda") ?: throw IOException("Payload sem codVenda."),
                    codProduto = payload.intCampo("codProduto") ?: throw IOException("Payload sem codProduto."),
                    quantidade = payload.doubleCampo("quantidade") ?: 1.0,
                    itemSequencia = payload.intCampo("itemSequencia") ?: 1,
                    codGarcom = payload.intCampo("codGarcom") ?: 1,
                    nomeGarcom = payload.stringCampo("nomeGarcom") ?: "",
                    valorCusto = payload.doubleCampo("valorCusto") ?: 0.0,
                    valorVenda = payload.doubleCampo("valorVenda") ?: 0.0,
                    observacao = payload.stringCampo("observacao") ?: "",
                    codTipoVenda = payload.intCampo("codTipoVenda") ?: 0,
                    codCaixa = payload.intCampo("codCaixa") ?: 88,
                    cor = payload.intCampo("cor") ?: 0,
                    itemObs = payload.intCampo("itemObs")
                )
            }

            "item_venda" to "delete" -> {
                excluirItemVendaFirebird(
                    host = host,
                    user = user,
                    pass = pass,
                    codItemVenda = payload.intCampo("codItemVenda")
                        ?: throw IOException("Payload sem codItemVenda.")
                )
            }

            "venda_total" to "update" -> {
                atualizarTotalVendaFirebird(
                    host = host,
                    user = user,
                    pass = pass,
                    codVenda = payload.intCampo("codVenda") ?: throw IOException("Payload sem codVenda."),
                    total = payload.doubleCampo("total") ?: 0.0
                )
            }

            else -> throw IOException("Operação de sincronização não reconhecida: ${item.entidade}/${item.operacao}.")
        }
    }

    /**
     * Wraps a value in single quotes and doubles any inner apostrophe, for example "copo d'água"
     * becomes 'copo d''água'.
     */
    private fun quoteSql(value: String): String = "'${value.replace("'", "''")}'"

    /**
     * Blank becomes NULL; otherwise the trimmed text is returned without quotes, for use where a
     * number is expected.
     */
    private fun codigoCartaoValorSql(value: String): String =
        value.trim().takeIf { it.isNotBlank() } ?: "NULL"

    /**
     * Locale.US fixes the decimal point, so 2.5 becomes "2.500" even on a device whose locale uses
     * a comma.
     */
    private fun numSql(value: Double): String =
        String.format(Locale.US, "%.3f", value)

    /**
     * Same as numSql but with two decimals, for example 10.456 becomes "10.46".
     */
    private fun numSql2(value: Double): String =
        String.format(Locale.US, "%.2f", value)

    // Campos desconhecidos caem em VALOR_VENDA.
    private fun normalizarCampoValorProduto(campoValor: String): String =
        when (campoValor.uppercase().trim()) {
            "VALOR_VENDA_AT" -> "VALOR_VENDA_AT"
            "VALOR_VENDA_2" -> "VALOR_VENDA_2"
            "VALOR_VENDA_4" -> "VALOR_VENDA_4"
            "VALOR_VENDA_CRED" -> "VALOR_VENDA_CRED"
            else -> "VALOR_VENDA"
        }

    /**
     * Parsing runs in up to two stages: the whole trimmed body first, then only the span from the
     * first '[' or '{' to the last ']' or '}'. The second stage recovers JSON that has server text
     * around it, such as a warning line printed before the array. A blank body throws at once.
     */
    private fun parseJsonResponse(body: String, path: String): JsonElement {
        val texto = body.trim()
        if (texto.isBlank()) {
            throw IOException("Resposta vazia do servidor em $path.")
        }

        // Returns null on JSON syntax or state errors, so the caller can try the next stage
        // instead of failing at once.
        fun tentarParse(valor: String): JsonElement? {
            return try {
                gson.fromJson(valor, JsonElement::class.java)
            } catch (e: JsonSyntaxException) {
                null
            } catch (e: IllegalStateException) {
                null
            }
        }

        tentarParse(texto)?.let { return it }

        // Fall back to the span from the first '[' or '{' to the last ']' or '}'
        val primeiroArray = texto.indexOf('[').takeIf { it >= 0 } ?: Int.MAX_VALUE
        val primeiroObjeto = texto.indexOf('{').takeIf { it >= 0 } ?: Int.MAX_VALUE
        val inicio = minOf(primeiroArray, primeiroObjeto)
        if (inicio != Int.MAX_VALUE) {
            val fimArray = texto.lastIndexOf(']')
            val fimObjeto = texto.lastIndexOf('}')
            val fim = maxOf(fimArray, fimObjeto)
            // When the last closing bracket comes before the first opening one, as in "} text {",
            // there is no span to try, so the code goes straight to the error message.
            if (fim >= inicio) {
                val recortado = texto.substring(inicio, fim + 1)
                tentarParse(recortado)?.let { return it }
            }
        }

        // The error text has its whitespace runs collapsed to single spaces and is cut to 900
        // characters, so an HTML error page fits in the exception message.
        val resumida = extractServerError(texto)
            .replace(Regex("\\s+"), " ")
            .take(900)
        throw IOException("Resposta inválida do servidor em $path: $resumida")
    }

    private fun normalizarBaseUrl(valor: String): String {
        val base = valor.trim().ifBlank {
            "http://erp.example:8878/"
        }
        val comProtocolo = if (
            !base.startsWith("http://", ignoreCase = true) &&
            !base.startsWith("https://", ignoreCase = true)
        ) {
            "http://$base"
        } else {
            base
        }
        return comProtocolo.trimEnd('/') + "/"
    }

    /**
     * Non-2xx replies throw with the status, the path and the server's error text; on success the
     * raw body is returned unparsed.
     */
    private fun postJson(baseUrl: String, path: String, body: JsonObject): String {
        val response = postJsonRaw(normalizarBaseUrl(baseUrl) + path, body)
        if (response.statusCode !in 200..299) {
            val message = extractServerError(response.body)
            throw IOException("HTTP ${response.statusCode} em $path: $message")
        }
        return response.body
    }

    /**
     * Returns the status code and the full body without checking the status. The body is read
     * inside use, so the response is closed on every path. Network failures from execute reach the
     * caller as IOException.
     */
    private fun postJsonRaw(url: String, body: JsonObject): HttpTextResponse {
        val request = Request.Builder()
            .url(url)
            .post(gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE))
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Pragma", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            return HttpTextResponse(
                statusCode = response.code,
                body = response.body?.string().orEmpty()
            )
        }
    }

    /**
     * Prefers the "error" field, then "fatal", and otherwise returns the body, or a fixed text
     * when the body is blank. A blank body makes fromJson return null, so the following call
     * throws and the catch returns that fixed text; an "error" holding an object also ends in the
     * catch.
     */
    private fun extractServerError(body: String): String {
        return try {
            val json = gson.fromJson(body, JsonObject::class.java)
            when {
                json.has("error") -> json.get("error").asString
                json.has("fatal") -> json.get("fatal").asString
                else -> body.ifBlank { "erro interno do servidor" }
            }
        } catch (e: Exception) {
            body.ifBlank { "erro interno do servidor" }
        }
    }

    /**
     * Status code and body text of one HTTP reply, kept together so that callers can build error
     * messages from both.
     */
    private data class HttpTextResponse(
        val statusCode: Int,
        val body: String
    )
}
