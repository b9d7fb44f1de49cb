package br.com.syroro.VendasApp.data.remote

import java.util.Locale

private class HttpErpApi : ErpApi {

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
        val formaUpper = forma.uppercase(Locale.ROOT).trim()
        val tipoVenda = when (formaUpper) {
            "PIX" -> "PIX"
            "DINHEIRO" -> "A VISTA"
            "CREDITO", "CRÉDITO" -> "CARTAO"
            "DEBITO", "DÉBITO" -> "CARTAO"
            "A VISTA", "À VISTA" -> "A VISTA"
            else -> "CARTAO"
        }

        val (creditoDebito, codigoCartao) = when (formaUpper) {
            "PIX" -> {
                if (codigoCartaoPix.isBlank()) "NULL" to "NULL" else "1" to codigoCartaoValorSql(codigoCartaoPix)
            }
            "CREDITO", "CRÉDITO" -> "0" to codigoCartaoValorSql(codigoCartaoCredito)
            "DEBITO", "DÉBITO" -> "1" to codigoCartaoValorSql(codigoCartaoDebito)
            else -> "NULL" to "NULL"
        }
        val tefNsu = atk.take(60)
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

        val sqls = listOf(insertMovimento, atualizaTotaisVenda, fechaVendaSeQuitada)
        for (sql in sqls) {
            executarDmlFirebird(host, user, pass, sql)
        }

        val selectVenda = "select coalesce(VALOR, 0) as VALOR, coalesce(TOTAL_PAGO, 0) as TOTAL_PAGO from VENDA where COD_VENDA = $codVenda"
        val jsonVenda = executarSql(host, user, pass, selectVenda).asJsonArray.firstOrNull()?.asJsonObject
        val valorVenda = jsonVenda?.doubleCampo("VALOR") ?: 0.0
        val totalPago = jsonVenda?.doubleCampo("TOTAL_PAGO") ?: 0.0
        val totalAposPagamento = totalPago
        return (valorVenda - totalAposPagamento).coerceAtLeast(0.0)
    }

}
