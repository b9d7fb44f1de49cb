package br.com.syroro.VendasApp.payment

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StonePagamentoProviderTest {
    private val provider = StonePagamentoProvider()

    @Test
    fun pedidoDeCreditoParceladoVaiNaUriDoAppDePagamento() {
        val intent = provider.criarIntentPagamento(
            ApplicationProvider.getApplicationContext(),
            PagamentoRequest(amountInCents = 12345, forma = FormaPagamentoOperadora.CREDITO, parcelas = 3, orderId = "1001")
        )
        val uri = intent.data!!
        assertEquals("payment-app", uri.scheme)
        assertEquals("pay", uri.authority)
        assertEquals("reguluspagar", uri.getQueryParameter("return_scheme"))
        assertEquals("12345", uri.getQueryParameter("amount"))
        assertEquals("CREDIT", uri.getQueryParameter("transaction_type"))
        assertEquals("MERCHANT", uri.getQueryParameter("installment_type"))
        assertEquals("3", uri.getQueryParameter("installment_count"))
        assertEquals("1001", uri.getQueryParameter("order_id"))

        val pix = provider.criarIntentPagamento(
            ApplicationProvider.getApplicationContext(),
            PagamentoRequest(500, FormaPagamentoOperadora.PIX, null, "")
        ).data!!
        assertEquals("PIX", pix.getQueryParameter("transaction_type"))
        assertNull(pix.getQueryParameter("installment_type"))
        assertNull(pix.getQueryParameter("order_id"))
    }

    @Test
    fun retornoAprovadoTrazAutorizacaoERecusadoAMensagem() {
        val aprovado = provider.interpretarRetorno(Uri.parse("reguluspagar://pay-response?success=true&atk=ATK123"))
        assertTrue(aprovado.aprovado)
        assertEquals("ATK123", aprovado.autorizacao)

        val recusado = provider.interpretarRetorno(Uri.parse("reguluspagar://pay-response?status=DECLINED&atk=X&message=Saldo%20insuficiente"))
        assertFalse(recusado.aprovado)
        assertEquals("Saldo insuficiente", recusado.mensagem)

        val cancelado = provider.interpretarRetorno(provider.criarUriRetornoCancelado("Aplicativo de pagamento não encontrado."))
        assertFalse(cancelado.aprovado)
        assertEquals("Aplicativo de pagamento não encontrado.", cancelado.mensagem)
    }
}
