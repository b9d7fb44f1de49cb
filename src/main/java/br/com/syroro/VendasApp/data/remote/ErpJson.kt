/*
 * Turns the ERP's loosely typed JSON arrays into the remote row classes, tolerating varied key
 * casing and numbers sent as text. Every typed reader goes through campo, which picks the first
 * usable field from a list of candidate names. stringCampo, intCampo and doubleCampo then coerce
 * that field and turn any failure into null. Each parse function walks an array, skips elements
 * that are not objects and fills one row per object. The file also holds the NFC-e API address and
 * an OkHttp media type for JSON.
 */
package br.com.syroro.VendasApp.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType

private const val DEFAULT_SERVER_BASE_URL = "http://erp-server.example:8878/"

// The NFC-e API address: the system property vendasapp.nfceApiUrl points it elsewhere (this machine's stand-in).
internal val NFCE_API_URL: String
    get() = System.getProperty("vendasapp.nfceApiUrl") ?: "https://nfce-api.example/venda"

// Returns the first non-null field among the given names, matching keys case-insensitively.
private fun campo(obj: JsonObject, vararg nomes: String): JsonElement? {
    // Names are tried in the order given, and each one matches the first key equal to it ignoring
    // case. A field that is present but JSON null falls through to the next name, and with no
    // usable name the result is null.
    nomes.forEach { nome ->
        val chave = obj.entrySet().firstOrNull { it.key.equals(nome, ignoreCase = true) }?.key
        // The key is read again with its own casing, since JsonObject.get matches exactly.
        val valor = chave?.let { obj.get(it) }
        if (valor != null && !valor.isJsonNull) return valor
    }
    return null
}

internal fun stringCampo(obj: JsonObject, vararg nomes: String): String? {
    // The text is trimmed, so a blank value gives an empty string rather than null. A value whose
    // asString throws gives null.
    return campo(obj, *nomes)?.let { runCatching { it.asString.trim() }.getOrNull() }
}

internal fun intCampo(obj: JsonObject, vararg nomes: String): Int? {
    val valor = campo(obj, *nomes) ?: return null
    return runCatching { valor.asInt }.getOrNull()
        ?: runCatching { valor.asString.trim().toDouble().toInt() }.getOrNull()
}

// Extension forms, as HttpErpApi calls them.
@JvmName("stringCampoDe") internal fun JsonObject.stringCampo(vararg nomes: String): String? = stringCampo(this, *nomes)
/**
 * JvmName is needed on these extensions because each would compile to the same static signature, a
 * JsonObject followed by a String array, as the top-level function it calls.
 */
@JvmName("intCampoDe") internal fun JsonObject.intCampo(vararg nomes: String): Int? = intCampo(this, *nomes)
@JvmName("doubleCampoDe") internal fun JsonObject.doubleCampo(vararg nomes: String): Double? = doubleCampo(this, *nomes)

internal fun doubleCampo(obj: JsonObject, vararg nomes: String): Double? {
    val valor = campo(obj, *nomes) ?: return null
    // A JSON number or a dot-decimal string is read directly. A comma-decimal string such as
    // "12,5" fails first and is retried as "12.5". A value with a thousands separator, such as
    // "1.234,5", becomes "1.234.5" and ends as null.
    return runCatching { valor.asDouble }.getOrNull()
        ?: runCatching { valor.asString.trim().replace(',', '.').toDouble() }.getOrNull()
}

/**
 * asJsonArray throws if the response is not an array. An element that is not an object is dropped
 * instead of failing the whole list, and absent fields become null.
 */
internal fun parseTiposVenda(json: JsonElement): List<TipoVendaRemoto> {
    return json.asJsonArray.mapNotNull { item ->
        val obj = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        TipoVendaRemoto(
            codTipoVenda = intCampo(obj, "CODTIPOVENDA"),
            tipoVenda = stringCampo(obj, "TIPOVENDA"),
            calcula10 = intCampo(obj, "CALCULA10"),
            calculaEntrega = intCampo(obj, "CALCULAENTREGA"),
            impressora = intCampo(obj, "IMPRESSORA"),
            codProd = intCampo(obj, "COD_PROD"),
            descProdutos = stringCampo(obj, "DESCPRODUTOS"),
            impNome = intCampo(obj, "IMPNOME"),
            tipoMesa = intCampo(obj, "TIPOMESA"),
            tipoComanda = intCampo(obj, "TIPOCOMANDA"),
            tipoEntrega = intCampo(obj, "TIPOENTREGA"),
            comandaAuto = intCampo(obj, "COMANDAAUTO"),
            usarNome = intCampo(obj, "USARNOME"),
            cor = intCampo(obj, "COR"),
            aleatoria = intCampo(obj, "ALEATORIA"),
            vendasEntregue = intCampo(obj, "VENDASENTREGUE"),
            apk = intCampo(obj, "APK"),
            valor2 = intCampo(obj, "VALOR2"),
            impCliente = intCampo(obj, "IMPCLIENTE"),
            naoMostraTotal = intCampo(obj, "NAOMOSTRATOTAL"),
            padraoWhatsapp = intCampo(obj, "PADRAOWHATSAPP"),
            zeraEntrega = intCampo(obj, "ZERAENTREGA"),
            couvert = intCampo(obj, "COUVERT"),
            createdAt = stringCampo(obj, "CREATED_AT"),
            updatedAt = stringCampo(obj, "UPDATED_AT"),
            enviadoAt = stringCampo(obj, "ENVIADO_AT"),
            enviado = intCampo(obj, "ENVIADO"),
            situacaoEnvio = intCampo(obj, "SITUACAOENVIO"),
            padraoPedido = intCampo(obj, "PADRAOPEDIDO")
        )
    }
}

internal fun parseMesasAbertas(json: JsonElement): List<MesaAbertaRemoto> {
    return json.asJsonArray.mapNotNull { item ->
        val obj = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        MesaAbertaRemoto(
            nmesa = intCampo(obj, "NMESA"),
            nomes = stringCampo(obj, "NOMES")
        )
    }
}

/**
 * COD_VENDA is kept as text and VALOR as a double, so a value sent as "15,90" still reads as 15.9.
 */
internal fun parseVendasAbertas(json: JsonElement): List<VendaAbertaRemoto> {
    return json.asJsonArray.mapNotNull { item ->
        val obj = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        VendaAbertaRemoto(
            codVenda = stringCampo(obj, "COD_VENDA"),
            valor = doubleCampo(obj, "VALOR"),
            codigoCliente = intCampo(obj, "CODIGO_CLIENTE"),
            bloqueiaTablet = intCampo(obj, "BLOQUEIATABLET"),
            comanda = stringCampo(obj, "COMANDA"),
            cliNome = stringCampo(obj, "CLI_NOME")
        )
    }
}

/**
 * Unlike the other parsers, two fields get defaults here: a missing or unreadable ITEMOBS becomes
 * 0, and CADASTRADO becomes 1. The unit value comes from the VALOR key and the line total from
 * TOTAL.
 */
internal fun parseItensVenda(json: JsonElement): List<ItemVendaRemoto> {
    return json.asJsonArray.mapNotNull { item ->
        val obj = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        ItemVendaRemoto(
            codItensVendas = stringCampo(obj, "COD_ITENS_VENDAS"),
            iten = stringCampo(obj, "ITEN"),
            itemObs = intCampo(obj, "ITEMOBS") ?: 0,
            codProd = stringCampo(obj, "COD_PROD"),
            descricao = stringCampo(obj, "DESCRICAO"),
            qtd = doubleCampo(obj, "QTD"),
            valorUnitario = doubleCampo(obj, "VALOR"),
            total = doubleCampo(obj, "TOTAL"),
            descObsItem = stringCampo(obj, "DESC_OBS_ITEM"),
            codVenda = stringCampo(obj, "COD_VENDA"),
            cadastrado = intCampo(obj, "CADASTRADO") ?: 1
        )
    }
}

/**
 * Codes such as CODIGO_PRODUTO, CODGRUPOOBS and CODBARRA are read as text, not numbers, and are
 * trimmed.
 */
internal fun parseProdutosRemotos(json: JsonElement): List<ProdutoRemoto> {
    return json.asJsonArray.mapNotNull { item ->
        val obj = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        ProdutoRemoto(
            codigoProduto = stringCampo(obj, "CODIGO_PRODUTO", "codigo_produto"),
            descricao = stringCampo(obj, "DESCRICAO", "descricao"),
            grupo = stringCampo(obj, "GRUPO", "grupo"),
            valor = doubleCampo(obj, "VALOR", "valor"),
            tempo = intCampo(obj, "TEMPO", "tempo"),
            festivalItem = intCampo(obj, "FESTIVAL_ITEM", "festival_item"),
            festivalProd = intCampo(obj, "FESTIVAL_PROD", "festival_prod"),
            codGrupoObs = stringCampo(obj, "CODGRUPOOBS", "codGrupoObs", "codgrupoobs"),
            valorCusto = doubleCampo(obj, "VALOR_CUSTO", "valor_custo"),
            descricao2 = stringCampo(obj, "DESCRICAO2", "descricao2"),
            obrigaObs = intCampo(obj, "OBRIGAOBS", "obrigaObs", "obrigaobs"),
            bloquearTablet = intCampo(obj, "BLOQUEARTABLET", "bloquearTablet", "bloqueartablet"),
            codigoTipo = stringCampo(obj, "CODIGO_TIPO", "codigo_tipo"),
            bloqueado = intCampo(obj, "BLOQUEADO", "bloqueado"),
            imagem = stringCampo(obj, "IMAGEM", "imagem"),
            estoque = doubleCampo(obj, "ESTOQUE", "estoque"),
            naoListado = intCampo(obj, "NAOLISTADO", "naoListado", "naolistado"),
            codBarra = stringCampo(obj, "CODBARRA", "codbarra")
        )
    }
}

/**
 * Built once when the file loads. The charset parameter declares UTF-8 for JSON bodies.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
