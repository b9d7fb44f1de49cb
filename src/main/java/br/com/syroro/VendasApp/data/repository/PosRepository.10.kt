package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.remote.ErpApi

// Ticket queries: loads the items of a Firebird sale for a pizza type and
// builds the main ticket lines from those items, grouping composite items with
// their sub-items.
class PosRepository(private val api: ErpApi) {

    private suspend fun consultarItensTicketFirebird(
        host: String,
        user: String,
        pass: String,
        codVendaFirebird: Int,
        tipoPizza: Int
    ): List<ItemTicketFirebird> {
        // Type 7 keeps only the item numbers (ITEN) that contain at least one product with an
        // observation group, and type 8 keeps the rest, so the two calls split one sale without
        // overlap. Any other value throws before a query is sent.
        val filtroIten = when (tipoPizza) {
            7 -> "in"
            8 -> "not in"
            else -> throw IllegalArgumentException("TipoPizza inválido para ticket: $tipoPizza")
        }

        // This inner join applies only to type 7, so a type-7 item whose product group has no
        // matching row is left out.
        val joinGrupo = if (tipoPizza == 7) {
            "Join grupos_produtos G on G.cod_grupo_prod = P.grupo"
        } else {
            ""
        }

        val sql = """
            select
                I.COD_ITENS_VENDAS,
                I.COD_VENDA,
                I.COD_PROD,
                coalesce(I.QUANT, 0) as QUANT,
                coalesce(P.DESCRICAO, I.DESC_OBS_ITEM, '') as DESCRICAO,
                P.CODUNIDMEDIDA,
                I.ITEN,
                P.CODGRUPOOBS,
                coalesce(P.FESTIVAL_ITEM, 0) as FESTIVAL_ITEM,
                coalesce(P.OBRIGAOBS, 0) as OBRIGAOBS,
                coalesce(I.ITEMOBS, 0) as ITEMOBS
            from ITENS_VENDAS I
            Join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD
            $joinGrupo
            Where I.COD_VENDA = $codVendaFirebird
              AND coalesce(I.SITUACAO, 0) = 0
              and (P.IMPSEPARADO = 0 or P.IMPSEPARADO is null)
              and ((P.Diversos <> 2) and (P.Diversos <> 3) and (P.Diversos <> 5))
              and I.ITEN $filtroIten (
                    Select I2.ITEN
                    from ITENS_VENDAS I2
                    Join PRODUTOS P2 on P2.CODIGO_PRODUTO = I2.COD_PROD
                    Where I2.COD_VENDA = $codVendaFirebird
                      AND coalesce(I2.SITUACAO, 0) = 0
                      and (P2.IMPSEPARADO = 0 or P2.IMPSEPARADO is null)
                      and ((P2.Diversos <> 2) and (P2.Diversos <> 3) and (P2.Diversos <> 5))
                      and P2.CODGRUPOOBS is not null
                )
            order by I.ITEN, P.CODGRUPOOBS desc
        """.trimIndent()

        val itensJson = api.executarSql(
            host = host,
            user = user,
            pass = pass,
            sql = sql
        )

        // Non-object elements are skipped. Rows with a non-positive item id or a blank description
        // are then dropped.
        return itensJson.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject

            ItemTicketFirebird(
                codItemVenda = obj.intRepo("COD_ITENS_VENDAS"),
                iten = obj.stringRepo("ITEN"),
                descricao = obj.stringRepo("DESCRICAO"),
                quantidade = obj.doubleRepo("QUANT"),
                itemObs = obj.intRepo("ITEMOBS"),
                codGrupoObs = obj.stringRepo("CODGRUPOOBS"),
                obrigaObs = obj.intRepo("OBRIGAOBS"),
                tipoPizza = tipoPizza
            )
        }.filter { it.codItemVenda > 0 && it.descricao.isNotBlank() }
    }

    private fun montarItensPrincipaisTicket(
        itensTipo7: List<ItemTicketFirebird>,
        itensTipo8: List<ItemTicketFirebird>
    ): List<ItemPrincipalTicket> {
        // groupBy keeps the order in which each ITEN first appears, so tickets follow the query's
        // ordering.
        val compostos = itensTipo7
            .groupBy { it.iten }
            .flatMap { grupo ->
                // Main items: non-observation items, else items with an observation group
                // or mandatory observation, else the first item of the group.
                val principais = grupo.value
                    .filter { it.itemObs == 0 }
                    .ifEmpty { grupo.value.filter { !(it.codGrupoObs.isBlank() && it.obrigaObs != 1) } }
                    .ifEmpty { grupo.value.take(1) }

                // Every principal lists all the other items of its group as sub-items. For
                // example, a group of A(itemObs 0), B(1) and C(1) gives one line A with sub-items
                // B and C. If A and D both have itemObs 0, each lists the other.
                principais.map { principal ->
                    val subItens = grupo.value
                        .filter { it.codItemVenda != principal.codItemVenda }
                        .map { "${formatarQuantidadeTicket(it.quantidade)} ${it.descricao}" }
                        .filter { it.isNotBlank() }

                    ItemPrincipalTicket(
                        codItemVendaPrincipal = principal.codItemVenda,
                        iten = principal.iten,
                        descricao = principal.descricao,
                        quantidade = principal.quantidade,
                        subItens = subItens
                    )
                }
            }

        val normais = itensTipo8.map {
            ItemPrincipalTicket(
                codItemVendaPrincipal = it.codItemVenda,
                iten = it.iten,
                descricao = it.descricao,
                quantidade = it.quantidade,
                subItens = emptyList()
            )
        }

        // Composite lines always come before the plain type-8 lines.
        return compostos + normais
    }

}
