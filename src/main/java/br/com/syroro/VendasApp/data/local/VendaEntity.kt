package br.com.syroro.VendasApp.data.local

/**
 * createdAt is stamped when each instance is built; copy() keeps the existing value.
 */
data class VendaEntity(
    val codVenda: String,
    val codTipoVenda: Int = 0,
    val mesa: String,
    val nomeGarcom: String,
    val nomeCliente: String = "",
    val comanda: String = "",
    val status: String = "PENDENTE",
    val total: Double = 0.0,
    val sincronizado: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
