package br.com.syroro.VendasApp.data.remote

import br.com.syroro.VendasApp.data.local.SyncQueueEntity
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.util.Locale

private class HttpErpApi : ErpApi {
    private val gson = GsonBuilder().serializeNulls().create()

    override suspend fun inserirItemEntregaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        codItensVendas: Int,
        entregue: Int,
        situacao: Int
    ): Int {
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
        val raw = postJson(baseUrl, "api.php", body)
        return parseJsonResponse(raw, "api.php")
    }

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

    private fun quoteSql(value: String): String = "'${value.replace("'", "''")}'"

    private fun codigoCartaoValorSql(value: String): String =
        value.trim().takeIf { it.isNotBlank() } ?: "NULL"

    private fun numSql(value: Double): String =
        String.format(Locale.US, "%.3f", value)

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

}
