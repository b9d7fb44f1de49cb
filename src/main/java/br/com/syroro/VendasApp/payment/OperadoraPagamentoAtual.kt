package br.com.syroro.VendasApp.payment

/**
 * Operadora de pagamento ativa; nula quando nenhuma estiver configurada.
 */
object OperadoraPagamentoAtual {
    val operadora: OperadoraPagamento? = null
}
