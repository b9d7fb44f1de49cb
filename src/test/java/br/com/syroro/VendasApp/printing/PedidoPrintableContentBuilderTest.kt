package br.com.syroro.VendasApp.printing

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PedidoPrintableContentBuilderTest {
    @Test
    fun pedidoImpressoTemItensSubtotalServicoTotalEMesa() {
        val pedido = PedidoImpressao(
            nomeFantasia1 = "LANCHONETE DO TESTE",
            codVenda = "1001",
            mesa = "5",
            nomeGarcom = "JOAO",
            itens = listOf(
                ItemPedidoImpressao("1", "REFRIGERANTE LATA", 2.0, valorUnitario = 6.0, valorTotal = 12.0),
                ItemPedidoImpressao("10", "X-BURGUER", 1.5, valorUnitario = 25.0, valorTotal = 37.5),
                ItemPedidoImpressao("90", "TAXA DE SERVICO 10%", 1.0, valorUnitario = 4.95, valorTotal = 4.95, tipoListaImpressao = 6)
            ),
            total = 54.45
        )

        val linhas = JSONArray(PedidoPrintableContentBuilder.build(pedido))
        val textos = (0 until linhas.length()).map { linhas.getJSONObject(it).getString("content") }

        assertEquals("LANCHONETE DO TESTE", textos.first())
        assertTrue(textos.contains("Venda nº: 1001"))
        assertTrue(textos.contains("Garçom: JOAO"))
        assertTrue(textos.contains("1       REFRIGERANTE LATA"))
        assertTrue(textos.contains("      2 UN        6,00     12,00"))
        // Fractional quantities print as common fractions.
        assertTrue(textos.contains("  1 1/2 UN       25,00     37,50"))
        // The service charge is left out of the subtotal and printed below it.
        assertTrue(textos.contains("SubTotal   R$ 49,50"))
        assertTrue(textos.contains("TAXA DE SERVICO 10%   R$ 4,95"))
        assertTrue(textos.contains("Total R$ 54,45"))
        assertEquals("MESA: 5", textos[textos.size - 2])
    }
}
