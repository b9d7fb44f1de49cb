package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.TipoVendaEntity
import br.com.syroro.VendasApp.data.remote.CredenciaisConexao
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.remote.ItemVendaRemoto
import br.com.syroro.VendasApp.data.remote.MesaAbertaRemoto
import br.com.syroro.VendasApp.data.remote.TipoVendaRemoto
import br.com.syroro.VendasApp.data.remote.VendaAbertaRemoto
import br.com.syroro.VendasApp.ui.common.AppSession
import com.google.gson.JsonObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

class PosRepository(
    private val api: ErpApi,
) {
    private fun JsonObject.doubleRepo(vararg nomes: String): Double {

        for (nome in nomes) {

            val direto = when {
                has(nome) && !get(nome).isJsonNull ->
                    runCatching { get(nome).asDouble }.getOrNull()
                has(nome.lowercase()) && !get(nome.lowercase()).isJsonNull ->
                    runCatching { get(nome.lowercase()).asDouble }.getOrNull()
                else -> null
            }
            if (direto != null) return direto
        }

        // Reached only when no name, as given or lowercased, held a value readable as a number.
        val bruto = stringRepo(*nomes)
        // Aceita também o formato com milhar em '.' e decimal em ','
        val normalizado = bruto
            .replace(".", "")
            .replace(',', '.')

        // A direct parse wins, so "12.5" stays 12.5 rather than becoming 125; only text like
        // "1.234,56" falls through and becomes 1234.56. Anything unparseable yields 0.0.
        return bruto.toDoubleOrNull() ?: normalizado.toDoubleOrNull() ?: 0.0
    }

    private fun formatarQuantidadeTicket(valor: Double): String {
        return when {
            // Checks run in order, with a wider tolerance for 1/4, so 0.333 prints "1/3" and 0.245
            // prints "1/4".
            abs(valor - 0.5) < 0.001 -> "1/2"
            abs(valor - (1.0 / 3.0)) < 0.002 -> "1/3"
            abs(valor - 0.25) < 0.01 -> "1/4"
            // Whole quantities print without decimals, e.g. 2.0 becomes "2". Any other value uses
            // three decimals with a comma, e.g. 1.25 becomes "1,250".
            valor == floor(valor) -> valor.toInt().toString()
            else -> String.format(Locale.US, "%.3f", valor).replace('.', ',')
        }
    }

    private suspend fun carregarTiposVendaDoErp(
        host: String,
        user: String,
        pass: String,
    ): List<TipoVendaEntity> {
        val tipos = api.consultarTiposVenda(
            host = host,
            user = user,
            pass = pass,
        )
        // Types without a code are dropped, and for a repeated code only the first occurrence is
        // kept.
        return tipos
            .mapNotNull { it.toEntityOrNull() }
            .distinctBy { it.codTipoVenda }
    }

    private fun MesaAbertaRemoto.toMesaAbertaUiDataOrNull(): MesaAbertaUiData? {
        val numero = nmesa ?: return null
        // Entries with a missing, zero or negative table number are discarded.
        if (numero <= 0) return null

        return MesaAbertaUiData(
            nmesa = numero,
            nomes = nomes?.trim().orEmpty()
        )
    }

    private fun VendaAbertaRemoto.toVendaMesaUiDataOrNull(): VendaMesaUiData? {
        val codigo = codVenda?.trim().orEmpty()
        // Sales without a code are discarded. Codes are kept trimmed.
        if (codigo.isBlank()) return null

        return VendaMesaUiData(
            codVenda = codigo,
            valor = valor ?: 0.0,
            codigoCliente = codigoCliente ?: 0,
            bloqueiaTablet = bloqueiaTablet ?: 0,
            comanda = comanda?.trim().orEmpty(),
            nome = cliNome?.trim().orEmpty(),
            existeNaApi = true
        )
    }

    private fun ItemVendaRemoto.toItemVendaEntityOrNull(
        codVendaAtual: String
    ): ItemVendaEntity? {
        val codProduto = codProd?.trim().orEmpty()
        // Items without a product code are discarded.
        if (codProduto.isBlank()) return null

        // Without an ERP item code, the key is built from sale, item sequence and product, e.g.
        // "10-2-55".
        val codItem = codItensVendas?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: listOf(
                codVendaAtual,
                iten?.trim().orEmpty(),
                codProduto
            ).joinToString("-")

        val qtd = qtd ?: 0.0
        // When total is absent it is derived from unit price, e.g. 20.0 × 1.5 = 30.0.
        val valorTotal = total ?: ((valorUnitario ?: 0.0) * qtd)

        return ItemVendaEntity(
            idLocal = "ERP-$codItem",
            codVenda = codVendaAtual,
            codProduto = codProduto,
            descricao = descricao?.trim().orEmpty().ifBlank { codProduto },
            quantidade = qtd,
            valorUnitario = valorUnitario ?: if (qtd > 0.0) {
                // Unit price is recovered from the total, e.g. 30.0 / 1.5 = 20.0. Zero or negative
                // quantity gives 0.0 instead of dividing.
                valorTotal / qtd
            } else {
                0.0
            },
            valorTotal = valorTotal,
            iten = iten?.trim().orEmpty(),
            itemObs = itemObs ?: 0,
            descObsItem = descObsItem?.trim().orEmpty(),
            impSequencia = 1,
            impPendente = 1,
            // Dígitos do código do item; sem eles, o horário atual
            createdAt = codItem
                .filter { it.isDigit() }
                .toLongOrNull()
                ?: System.currentTimeMillis()
        )
    }

    private fun TipoVendaRemoto.toEntityOrNull(): TipoVendaEntity? {
        val codigo = codTipoVenda ?: return null

        return TipoVendaEntity(
            codTipoVenda = codigo,
            tipoVenda = tipoVenda?.trim().orEmpty(),
            calcula10 = calcula10 ?: 0,
            calculaEntrega = calculaEntrega ?: 0,
            impressora = impressora ?: 0,
            codProd = codProd ?: 0,
            descProdutos = descProdutos?.trim().orEmpty(),
            impNome = impNome ?: 0,
            tipoMesa = tipoMesa ?: 1,
            tipoComanda = tipoComanda ?: 0,
            tipoEntrega = tipoEntrega ?: 0,
            comandaAuto = comandaAuto ?: 0,
            usarNome = usarNome ?: 0,
            cor = cor ?: 0,
            aleatoria = aleatoria ?: 0,
            vendasEntregue = vendasEntregue ?: 0,
            apk = apk ?: 0,
            valor2 = valor2 ?: 0,
            impCliente = impCliente ?: 0,
            naoMostraTotal = naoMostraTotal ?: 0,
            padraoWhatsapp = padraoWhatsapp ?: 0,
            zeraEntrega = zeraEntrega ?: 0,
            couvert = couvert ?: 0,
            createdAt = createdAt?.trim().orEmpty(),
            updatedAt = updatedAt?.trim().orEmpty(),
            enviadoAt = enviadoAt?.trim().orEmpty(),
            enviado = enviado ?: 0,
            situacaoEnvio = situacaoEnvio ?: 0,
            padraoPedido = padraoPedido ?: 0,
        )
    }

    private fun aplicarTipoVendaNaSessao(tipoVenda: TipoVendaEntity) {
        AppSession.codTipoVenda = tipoVenda.codTipoVenda
        AppSession.tipoVendaCarregado = true

        // ===== Comanda/Mesa =====
        if (tipoVenda.tipoComanda == 1) {
            AppSession.usaComandaMesa = true
            AppSession.tipoComanda = 1
        } else {
            AppSession.usaComandaMesa = false
            AppSession.tipoComanda = 0
        }

        // ===== Nome/Mesa =====
        if (tipoVenda.usarNome == 1) {
            AppSession.usaNomesMesa = true
            // A name-based type also turns on comanda/mesa even when tipoComanda is not 1, so this
            // block must stay after the comanda block or that value would be overwritten.
            AppSession.usaComandaMesa = true
            AppSession.usarNome = 1
        } else {
            AppSession.usaNomesMesa = false
            AppSession.usarNome = 0
        }

        // ===== Mesa/Sem mesa =====
        if (tipoVenda.tipoMesa == 0) {
            AppSession.semMesa = true
            AppSession.tipoMesa = 0
        } else {
            AppSession.semMesa = false
            AppSession.tipoMesa = 1
        }

        // ===== Cor/Total/10/Couvert =====
        AppSession.usarCor = tipoVenda.cor
        AppSession.naoMostraTotal = tipoVenda.naoMostraTotal
        AppSession.calcula10 = if (tipoVenda.calcula10 == 1) "1" else "0"
        AppSession.couvert = if (tipoVenda.couvert == 1) "1" else "0"

        // Tabela/Valor2
        AppSession.tabela = tipoVenda.valor2.toString()
        AppSession.campoValor = campoValorPorTabela(tipoVenda.valor2)
    }

    private fun aplicarCredenciaisNaSessao(credenciais: CredenciaisConexao) {
        AppSession.codLocal = credenciais.codLocal
        AppSession.codigoCartaoDebito = credenciais.codigoCartaoDebito
        AppSession.codigoCartaoCredito = credenciais.codigoCartaoCredito
        AppSession.codigoCartaoPix = credenciais.codigoCartaoPix
        AppSession.nfce = credenciais.nfce
        AppSession.cnpj = credenciais.cnpj
        AppSession.ie = credenciais.ie
        AppSession.nomeFantasia1 = credenciais.nomeFantasia1
        AppSession.nomeFantasia2 = credenciais.nomeFantasia2
        AppSession.endereco = credenciais.endereco
        AppSession.numero = credenciais.numero
        AppSession.complemento = credenciais.complemento
        AppSession.cidade = credenciais.cidade
        AppSession.uf = credenciais.uf
        AppSession.cep = credenciais.cep
        AppSession.fone = credenciais.fone
        AppSession.codIbge = credenciais.codIbge
        AppSession.bairro = credenciais.bairro
        AppSession.nfceAmbiente = credenciais.nfceAmbiente
        AppSession.sslType = credenciais.sslType
        AppSession.senhaCert = credenciais.senhaCert
        AppSession.nfceSerie = credenciais.nfceSerie
        AppSession.nfceNumero = credenciais.nfceNumero
        AppSession.parcelasMax = credenciais.parcelas
        AppSession.impTicket = credenciais.impTicket
        AppSession.dinheiro = credenciais.dinheiro
        AppSession.atalhos = credenciais.atalhos
    }
}
