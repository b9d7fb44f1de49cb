package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only codTipoVenda is required. Every other field has a default, so an entry built from the code
 * alone has empty strings and 0 flags, except tipoMesa, which starts at 1. Being a data class,
 * equality compares every field, timestamps included.
 */
@Entity(tableName = "tipovenda")
data class TipoVendaEntity(
    @PrimaryKey val codTipoVenda: Int,

    val tipoVenda: String = "",
    val calcula10: Int = 0,         // 1 = está para calcular os 10%
    val calculaEntrega: Int = 0,
    val impressora: Int = 0,
    val codProd: Int = 0,           // Código do produto associado á venda
    val descProdutos: String = "",  // Nome o produto associado á venda
    val impNome: Int = 0,           // se é para imprimir o nome no Cupom
    val tipoMesa: Int = 1,          // Tipo Mesa ou Balcão
    val tipoComanda: Int = 0,
    val tipoEntrega: Int = 0,
    val comandaAuto: Int = 0,       // Se pode emitir comanda automaticamente ou não (True = 1 - False = 0)
    val usarNome: Int = 0,          // Se usar nome ao invés do número da mesa e comanda (True = 1 - False = 0)
    val cor: Int = 0,
    val aleatoria: Int = 0,
    val vendasEntregue: Int = 0,
    val apk: Int = 0,
    val valor2: Int = 0,
    val impCliente: Int = 0,
    val naoMostraTotal: Int = 0,    // Se não mostra total nos itens de cada pedido
    val padraoWhatsapp: Int = 0,    // Se manda mensagem padrão para WhatsApp
    val zeraEntrega: Int = 0,       // Se zera valor de entrega automaticamente
    val couvert: Int = 0,           // Tem Couvert (1 = sim, 0 = não)

    val createdAt: String = "",
    val updatedAt: String = "",
    val enviadoAt: String = "",
    val enviado: Int = 0,
    val situacaoEnvio: Int = 0,

    val padraoPedido: Int = 0,
)
