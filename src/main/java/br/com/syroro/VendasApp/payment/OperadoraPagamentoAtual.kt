package br.com.syroro.VendasApp.payment

/**
 * Operadora de pagamento ativa: a Stone, cujo app de pagamento roda na maquininha. Nula quando
 * nenhuma estiver configurada.
 */
object OperadoraPagamentoAtual {
    val operadora: OperadoraPagamento? = StonePagamentoProvider()
}
