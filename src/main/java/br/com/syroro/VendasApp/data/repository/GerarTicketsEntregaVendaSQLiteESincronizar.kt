/*
 * Builds the data for a sale's delivery ticket. It reads the ticket mode and the ERP credentials,
 * then fetches ticket lines of types 7 and 8 from the ERP and merges them into main items. It
 * creates local delivery rows so that each sale item has as many rows as the whole part of its
 * quantity. Every row the DAO reports as pending is sent to the ERP and marked synchronized with
 * the returned code. Synchronized, open, undelivered rows become ticket entries, or null if none
 * remain.
 */
package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ItemEntregaEntity
import br.com.syroro.VendasApp.ui.common.AppSession
import kotlin.math.floor

class GerarTicketsEntregaVendaSQLiteESincronizar(
    private val repository: PosRepository,
    private val codVendaFirebird: Int,
) {
    suspend operator fun invoke(): TicketEntregaData? {
        val modoTicket = AppSession.impTicket
        // A mode or sale code of zero or below disables tickets, returning null before any
        // database or network call.
        if (modoTicket <= 0 || codVendaFirebird <= 0) return null

        val host = repository.dao.obterValorConfiguracao("HOST") ?: ""
        val user = repository.dao.obterValorConfiguracao("USR") ?: ""
        val pass = repository.dao.obterValorConfiguracao("PASS") ?: ""
        // Missing configuration values become empty strings, so absent and blank credentials both
        // stop here with an exception.
        if (host.isBlank() || user.isBlank() || pass.isBlank()) {
            throw IllegalStateException("Credenciais do ERP não encontradas. Entre novamente no aplicativo.")
        }
        val itensTipo7 = repository.consultarItensTicketFirebird(host, user, pass, codVendaFirebird, 7)
        val itensTipo8 = repository.consultarItensTicketFirebird(host, user, pass, codVendaFirebird, 8)
        val itensTicket = repository.montarItensPrincipaisTicket(itensTipo7, itensTipo8)
        if (itensTicket.isEmpty()) return null

        // Creates only the delivery items still missing for each sale item
        val novos = mutableListOf<ItemEntregaEntity>()
        itensTicket.forEach { item ->
            val quantidadeTarget = floor(item.quantidade).toInt().coerceAtLeast(0)
            if (quantidadeTarget <= 0) return@forEach

            val quantidadeAtual = repository.dao.contarItensEntregaPorItemVenda(item.codItemVenda)
            // Counting existing rows keeps reruns from duplicating. A target of 3 with 1 existing
            // row adds 2, and extra existing rows are never removed.
            val faltantes = (quantidadeTarget - quantidadeAtual).coerceAtLeast(0)
            repeat(faltantes) {
                novos += ItemEntregaEntity(
                    codVenda = codVendaFirebird,
                    codItensVendas = item.codItemVenda,
                    descricao = item.descricao,
                    iten = item.iten,
                    observacoes = item.observacoes.joinToString("\n"),
                    entregue = 0,
                    situacao = 0,
                    sincronizado = 0,
                )
            }
        }
        // Inserting before the pending query lets the new rows be sent in the same run.
        if (novos.isNotEmpty()) repository.dao.inserirItensEntrega(novos)

        val pendentes = repository.dao.obterItensEntregaPendentesDaVenda(codVendaFirebird)
        pendentes.forEach { item ->
            val codFirebird = repository.api.inserirItemEntregaFirebird(
                host,
                user,
                pass,
                item.codVenda,
                item.codItensVendas,
                item.entregue,
                item.situacao,
            )
            // Each row is marked right after its own insert, so if a later call throws, earlier
            // rows keep their sync mark.
            repository.dao.marcarItemEntregaSincronizado(
                item.id,
                codFirebird,
                System.currentTimeMillis(),
            )
        }

        val itensTicketEntregas = repository.dao.obterItensEntregaDaVenda(codVendaFirebird)
            .filter {
                it.sincronizado == 1 &&
                    it.codItemEntregaFirebird > 0 &&
                    it.situacao == 0 &&
                    it.entregue == 0
            }
            .map {
                TicketEntregaItemData(
                    "CP${it.codItemEntregaFirebird}",
                    it.descricao,
                    it.observacoes.lines().filter(String::isNotBlank),
                )
            }

        return if (itensTicketEntregas.isEmpty()) null else TicketEntregaData(
            modoTicket,
            itensTicketEntregas,
        )
    }
}
