package br.com.syroro.VendasApp.data.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException

internal class HttpErpApi : ErpApi {

    private val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    /**
     * Fills observation group fields from PRODUTOS. Products without a matching row come back
     * unchanged.
     */
    private suspend fun completarCamposProdutoComposto(
        host: String,
        user: String,
        pass: String,
        produtos: List<ProdutoRemoto>
    ): List<ProdutoRemoto> {
        // With no products, the query is skipped.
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
            val json = executarSql(host, user, pass, sql)
            // A non-array reply is treated as no extra fields.
            if (!json.isJsonArray) emptyMap()
            else json.asJsonArray.mapNotNull { elemento ->
                val obj = elemento.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Both upper- and lower-case column names are accepted from the response.
                val codigo = obj.stringCampo("CODIGO_PRODUTO", "codigo_produto")?.trim().orEmpty()
                if (codigo.isBlank()) return@mapNotNull null

                val codGrupoObs = obj.stringCampo("CODGRUPOOBS", "codgrupoobs")?.trim().orEmpty()
                val obrigaObs = obj.intCampo("OBRIGAOBS", "obrigaobs") ?: 0
                // If a code appears in several rows, toMap keeps the last row.
                codigo to (codGrupoObs to obrigaObs)
            }.toMap()
        }.getOrDefault(emptyMap())

        if (mapaCampos.isEmpty()) return produtos

        return produtos.map { produto ->
            val codigo = produto.codigoProduto?.trim().orEmpty()
            val compostoExtra = mapaCampos[codigo] ?: return@map produto
            // A blank group from the lookup keeps the product's current group.
            val codGrupoObs = compostoExtra.first.takeIf { it.isNotBlank() }
                ?: produto.codGrupoObs.orEmpty()
            // A zero from the lookup means "not set", so the product's own value is kept. Example:
            // lookup 0 and product 1 gives 1; lookup 2 and product 1 gives 2.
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
        var erro: Exception? = null
        // Variants run in order and the first one that returns an array wins. A non-array reply or
        // a Gson parse failure also falls through to the next variant.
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
        // Only the message of the last failed variant survives; earlier failures are overwritten
        // in erro.
        throw IOException(erro?.message ?: "Falha ao consultar grupos no ERP.")
    }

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

}
