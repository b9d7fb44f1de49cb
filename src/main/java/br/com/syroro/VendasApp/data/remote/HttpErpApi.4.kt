package br.com.syroro.VendasApp.data.remote

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.IOException

private class HttpErpApi(baseUrl: String) : ErpApi {

    private val gson = GsonBuilder()
        .serializeNulls()
        .create()

    // Takes the next value of a Firebird generator.
    private suspend fun proximoCodigoGenerator(
        host: String,
        user: String,
        pass: String,
        generator: String
    ): Int {
        // Each call advances the generator by 1 even if the caller never uses the value.
        // RDB$DATABASE has a single row, so at most one CODIGO comes back.
        val json = executarSql(host, user, pass, "select gen_id($generator, 1) as CODIGO from RDB\$DATABASE")
        // An empty result array becomes an IOException instead of a null code.
        val obj = json.asJsonArray.firstOrNull()?.asJsonObject
            ?: throw IOException("Não foi possível gerar código em $generator.")
        return intCampo(obj, "CODIGO")
            ?: throw IOException("O servidor não retornou código em $generator.")
    }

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
        // Values are positional: any column added or moved needs its value at the same place.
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
        // Totals are quantity times unit value, for example 2.5 × 4.00 = 10.00.
        val custoTotal = quantidade * valorCusto
        val totalVenda = quantidade * valorVenda
        // ITEMOBS is added to both the column list and the value list only when itemObs is
        // non-null, so the two lists stay the same length. On null the column is left out of the
        // insert and gets whatever the table supplies.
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
        // VALOR is overwritten with the given total. It is not summed from the items.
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
        val sql = "update venda v set v.nmesa=$novoNumeroMesa Where V.COD_VENDA= $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun atualizarCpfVendaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int,
        cpf: String?
    ) {
        // Only digits are kept, so "123.456.789-09" is stored as "12345678909". Null, blank or
        // digit-free input stores SQL NULL rather than an empty string.
        val cpfLimpo = cpf.orEmpty().filter { it.isDigit() }
        val cpfSql = if (cpfLimpo.isBlank()) "NULL" else quoteSql(cpfLimpo)
        val sql = "update VENDA set CPF = $cpfSql where COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun enviarNfceVendaApi(
        idConexao: Int,
        codVenda: String
    ): NfceApiResultado {
        val body = JsonObject().apply {
            addProperty("id_conexao", idConexao)
            addProperty("codigo_venda", codVenda)
        }

        val response = postJsonRaw("https://api.erp-nfce.example/venda", body)
        // A blank body is replaced so the message built from it is never empty.
        val respostaBody = response.body.ifBlank { "(sem resposta)" }

        // Any status outside 2xx throws and carries the body text.
        if (response.statusCode !in 200..299) {
            throw IOException("Status: ${response.statusCode}\nResposta: $respostaBody")
        }

        val satXml = extrairSatXmlRespostaNfce(respostaBody)
        return NfceApiResultado(
            exibicao = "Status: ${response.statusCode}\nResposta: $respostaBody",
            satXml = satXml
        )
    }

    private fun extrairSatXmlRespostaNfce(respostaBody: String): String {
        // A body that is not a JSON object gives an empty XML rather than an error, so a 2xx
        // response still returns its display text.
        val root = runCatching { gson.fromJson(respostaBody, JsonObject::class.java) }.getOrNull() ?: return ""
        val chaves = listOf("satxml", "SATXML", "xml", "XML", "nfeProc", "nfce_xml")

        // Keys are tried in list order and the first non-blank string wins. A key whose value has
        // no string form is caught and skipped.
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
        val sql = "update Venda set IMPRIME_FECHA = 1, BLOQUEIATABLET = 1 Where COD_VENDA = $codVenda"
        executarDmlFirebird(host, user, pass, sql)
    }

    override suspend fun confirmarVendaMesaFirebird(
        host: String,
        user: String,
        pass: String,
        codVenda: Int
    ) {
        // Items are flagged before the sale row. If the second statement fails, the items stay
        // PRONTO = 1 while the sale is not confirmed.
        executarDmlFirebird(host, user, pass, "update ITENS_VENDAS set PRONTO = 1 where COD_VENDA = $codVenda")
        // The quoted identifier is case-sensitive and must match TERM exactly.
        executarDmlFirebird(host, user, pass, "update VENDA set CONFIRMA = 1, \"TERM\" = 1 where COD_VENDA = $codVenda")
    }

}
