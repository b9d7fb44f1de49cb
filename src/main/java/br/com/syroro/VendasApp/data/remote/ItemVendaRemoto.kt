package br.com.syroro.VendasApp.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Item de venda lido do servidor remoto.
 */
data class ItemVendaRemoto(
    @SerializedName("COD_ITENS_VENDAS")
    val codItensVendas: String? = null,

    /** Sequencial do item. */
    @SerializedName("ITEN")
    val iten: String? = null,

    @SerializedName("ITEMOBS")
    val itemObs: Int? = null,

    /** Código do produto. */
    @SerializedName("COD_PROD")
    val codProd: String? = null,

    /** Descrição do produto. */
    @SerializedName("DESCRICAO")
    val descricao: String? = null,

    /** Quantidade. */
    @SerializedName("QTD")
    val qtd: Double? = null,

    @SerializedName("VALOR")
    val valorUnitario: Double? = null,

    @SerializedName("TOTAL")
    val total: Double? = null,

    /** Descrição da observação do item. */
    @SerializedName("DESC_OBS_ITEM")
    val descObsItem: String? = null,

    @SerializedName("COD_VENDA")
    val codVenda: String? = null,

    @SerializedName("CADASTRADO")
    val cadastrado: Int? = null
)
