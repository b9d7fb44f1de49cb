package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.local.TipoVendaEntity
import br.com.syroro.VendasApp.ui.common.AppSession
import com.google.gson.JsonObject

class PosRepository(
    private val dao: PosDao
) {

    private suspend fun salvarConfiguracoesTipoVenda(tipo: TipoVendaEntity) {
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CODIGO", tipo.codTipoVenda.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CAMPO_VALOR", AppSession.campoValor))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_TIPO_COMANDA", AppSession.tipoComanda.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_USAR_NOME", AppSession.usarNome.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_TIPO_MESA", AppSession.tipoMesa.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_CALCULA10", AppSession.calcula10))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_COUVERT", AppSession.couvert))
        dao.salvarConfiguracao(ConfiguracaoEntity("TIPOVENDA_NAO_MOSTRA_TOTAL", AppSession.naoMostraTotal.toString()))
    }

    private fun campoValorPorTabela(valor: Int): String {
        return when (valor) {
            1 -> "VALOR_VENDA_2"
            2 -> "VALOR_VENDA_CRED"
            3 -> "VALOR_VENDA_AT"
            4 -> "VALOR_VENDA_4"
            else -> "VALOR_VENDA"
        }
    }

    private fun dividirCodigosGrupoObs(valor: String?): List<String> {
        return (valor ?: "")
            .split(',', ';', '|', '/', ' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun JsonObject.intCampoLocal(nome: String): Int? {
        return try {
            this.get(nome)?.takeIf { !it.isJsonNull }?.asInt
        } catch (_: Exception) {
            null
        }
    }

    private fun JsonObject.doubleCampoLocal(nome: String): Double? {
        return try {
            this.get(nome)?.takeIf { !it.isJsonNull }?.asDouble
        } catch (_: Exception) {
            null
        }
    }

    // Accepts "host", "host:port" or a URL; falls back to the default host and port.
    private fun normalizarServidorHttp(valor: String): ServidorHttpConfig {
        val limpo = valor
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
            .ifBlank { "servidor.example:8878" }

        val partes = limpo.split(':', limit = 2)
        val ip = partes.getOrNull(0)?.trim().orEmpty().ifBlank {
            "servidor.example"
        }
        val porta = partes.getOrNull(1)?.trim().orEmpty().ifBlank {
            "8878"
        }.toIntOrNull()?.takeIf { it in 1..65535 } ?: "8878".toInt()

        val texto = "$ip:$porta"
        return ServidorHttpConfig(
            texto,
            "http://$texto/"
        )
    }

    companion object

    private data class ItemTicketFirebird(
        val codItemVenda: Int,
        val iten: String,
        val descricao: String,
        val quantidade: Double,
        val itemObs: Int,
        val codGrupoObs: String = "",
        val obrigaObs: Int = 0,
        val tipoPizza: Int = 0
    )

    internal data class ItemPrincipalTicket(
        val codItemVenda: Int,
        val iten: String,
        val descricao: String,
        val quantidade: Double,
        val observacoes: List<String> = emptyList()
    )
}
