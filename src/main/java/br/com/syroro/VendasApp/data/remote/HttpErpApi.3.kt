package br.com.syroro.VendasApp.data.remote

import java.io.IOException

// Queries for open tables, open sales, sale items and the cash register,
// run as SQL through the remote ERP.
internal class HttpErpApi : ErpApi {

    override suspend fun consultarMesasAbertas(host: String, user: String, pass: String, codTipoVenda: Int): List<MesaAbertaRemoto> {
        // One row per table number above zero, with its client names joined by List and cut to 255
        // characters.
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
        // A non-array reply is an error here, whereas the open cash register lookup treats it as
        // none found.
        if (!json.isJsonArray) throw IOException("Resposta inesperada ao buscar mesas abertas.")
        return parseMesasAbertas(json)
    }

    override suspend fun consultarVendaAbertaMesa(host: String, user: String, pass: String, numeroMesa: Int): List<VendaAbertaRemoto> {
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
        // Quotes are doubled so the code stays inside the SQL literal, e.g. 12'3 becomes '12''3'.
        val codVendaSql = codVenda.replace("'", "''")
        // Every row read here carries CADASTRADO = 1, sorted by item, then ITEMOBS, then item
        // code.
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

    override suspend fun proximoCodigoVenda(host: String, user: String, pass: String): Int {
        return proximoCodigoGenerator(host, user, pass, "GEN_VENDA")
    }

    override suspend fun proximoCodigoItemVenda(host: String, user: String, pass: String): Int {
        return proximoCodigoGenerator(host, user, pass, "GEN_ITENS_VENDAS")
    }

    override suspend fun garantirCaixaAberto(host: String, user: String, pass: String, codLocal: Int): Int {
        val codCaixaAberto = consultarCaixaAberto(host, user, pass, codLocal)
        // An already open register for this location is reused; a new one is created only when the
        // lookup gives 0.
        if (codCaixaAberto > 0) return codCaixaAberto

        // The code is taken from the generator before the insert, so it can be returned without
        // reading the row back.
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
        // If several registers are open, the newest by date, time and code wins.
        val sql = """
            select first 1 CODCAIXA
            from CAIXAS
            where COD_LOCAL = $codLocal
              and ABERTO = '1'
            order by DATA_CAIXA desc, HORA_ABERTURA desc, CODCAIXA desc
        """.trimIndent()
        val json = executarSql(host, user, pass, sql)
        if (!json.isJsonArray) return 0
        // An empty result or non-array reply yields 0, meaning no open register.
        return json.asJsonArray.firstOrNull()?.asJsonObject?.intCampo("CODCAIXA") ?: 0
    }

}
