package br.com.syroro.VendasApp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.room.Room
import br.com.syroro.VendasApp.R
import br.com.syroro.VendasApp.data.local.AppDatabase
import br.com.syroro.VendasApp.data.remote.ErpApi
import br.com.syroro.VendasApp.data.repository.PosRepository
import br.com.syroro.VendasApp.payment.OperadoraPagamentoAtual
import br.com.syroro.VendasApp.payment.PagamentoRequest
import br.com.syroro.VendasApp.ui.CardapioPosRoute
import br.com.syroro.VendasApp.ui.CardapioPosViewModel
import br.com.syroro.VendasApp.ui.CardapioPosViewModelFactory
import br.com.syroro.VendasApp.ui.SplashRegulusScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // Created from the activity, not inside the composition, so the activity reaches it too.
    lateinit var viewModel: CardapioPosViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place before the window and its views
        // are created.
        setTheme(R.style.Theme_Vendas)
        super.onCreate(savedInstanceState)

        // Only a downgrade drops and recreates every table. A raised schema version with no
        // migration fails to open instead, so local sales and queued sync data are never lost.
        val db = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "pos_garcom.db"
        ).fallbackToDestructiveMigrationOnDowngrade().build()

        val repository = PosRepository(
            dao = db.posDao(),
            api = ErpApi.create()
        )

        val factory = CardapioPosViewModelFactory(repository)
        // The ViewModel outlives configuration changes, so the factory is only used when no
        // instance exists yet.
        viewModel = ViewModelProvider(this, factory)[CardapioPosViewModel::class.java]

        // Card and Pix requests go to the terminal's payment app.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pedidoPagamentoOperadora.filterNotNull().collect { request ->
                    viewModel.pagamentoAbertoNaOperadora()
                    abrirAppPagamento(request)
                }
            }
        }
        // NFC-e and tickets go to the terminal's printer app, through its bridge.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.impressaoPendente.filterNotNull().collect { criarIntent ->
                    viewModel.impressaoAberta()
                    startActivity(criarIntent(this@MainActivity))
                }
            }
        }
        // Started by the payment app's return deep link.
        tratarRetornoPagamento(intent)

        setContent {
            MaterialTheme {
                // rememberSaveable keeps the flag across recreation, so rotating the device does
                // not show the splash again.
                var mostrarSplash by rememberSaveable { mutableStateOf(true) }

                // Keeps the splash screen visible for a short time before the menu
                LaunchedEffect(Unit) {
                    delay(1700)
                    mostrarSplash = false
                }

                if (mostrarSplash) {
                    SplashRegulusScreen()
                } else {
                    CardapioPosRoute(
                        viewModel = viewModel
                    )
                }
            }
        }
    }

    // singleTop: the payment app's return deep link reaches the running activity here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tratarRetornoPagamento(intent)
    }

    private fun abrirAppPagamento(request: PagamentoRequest) {
        val operadora = OperadoraPagamentoAtual.operadora ?: return
        try {
            startActivity(operadora.criarIntentPagamento(this, request))
        } catch (_: ActivityNotFoundException) {
            // Without the payment app, the provider's cancelled answer comes back as any other.
            val cancelado = operadora.criarUriRetornoCancelado("Aplicativo de pagamento da ${operadora.nome} não encontrado nesta maquininha.")
            viewModel.tratarRetornoPagamento(operadora.interpretarRetorno(cancelado))
        }
    }

    private fun tratarRetornoPagamento(intent: Intent?) {
        val operadora = OperadoraPagamentoAtual.operadora ?: return
        val uri = intent?.data ?: return
        if (uri.scheme == operadora.returnScheme && uri.host == operadora.returnHost) {
            viewModel.tratarRetornoPagamento(operadora.interpretarRetorno(uri))
        }
    }
}
