package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Each lambda is held in a val of this object, so every use passes the same instance instead of
 * building a new one.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsTelaProdutoCompostoScreenKt {
    /**
     * The string is the icon's content description, read by accessibility services because the
     * icon shows no label.
     */
    @JvmField
    val lambda_525767676: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            "Voltar",
        )
    }

    @JvmField
    val lambda_128837411: @Composable () -> Unit = {
        Icon(
            Icons.Default.Remove,
            "Diminuir",
        )
    }

    @JvmField
    val lambda_1908217658: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            "Aumentar",
        )
    }

    /**
     * The RowScope receiver lets these be passed as content for row-scoped slots such as button
     * bodies.
     */
    @JvmField
    val lambda_1889077451: @Composable RowScope.() -> Unit = {
        Text("Voltar")
    }

    @JvmField
    val lambda_1443643162: @Composable RowScope.() -> Unit = {
        Text("Adicionar")
    }

    /**
     * Sample wiring: quantidades is keyed by the group ids "101" and "102", the same ids listed in
     * json_composicao and passed as each product's last argument, and both start at 1.0. remember
     * keeps the map across recompositions, and onQuantidadesChange replaces it whole, which
     * triggers the redraw.
     */
    @JvmField
    val lambda_398521759: @Composable () -> Unit = {
        var quantidades by remember { mutableStateOf(mapOf("101" to 1.0, "102" to 1.0)) }
        val produtoPrincipal =
            ProdutoUi(
                "900",
                "Pizza Grande",
                0.0,
                "",
                "Pizzas",
                "10",
                json_composicao = "101*102",
                composto = 1,
            )
        val grupos =
            listOf(
                GrupoProdutoUi(
                    "101",
                    "Sabores",
                    2,
                    2.0,
                    1.0,
                    1,
                ),
                GrupoProdutoUi(
                    "102",
                    "Bordas",
                    1,
                    1.0,
                    0.0,
                ),
            )
        val produtos =
            listOf(
                produtoPrincipal,
                ProdutoUi(
                    "101",
                    "Mussarela",
                    42.0,
                    "",
                    "Sabores",
                    "101",
                ),
                ProdutoUi(
                    "102",
                    "Calabresa",
                    48.0,
                    "",
                    "Sabores",
                    "101",
                ),
                ProdutoUi(
                    "103",
                    "Portuguesa",
                    52.0,
                    "",
                    "Sabores",
                    "101",
                ),
                ProdutoUi(
                    "201",
                    "Borda Catupiry",
                    8.0,
                    "",
                    "Bordas",
                    "102",
                ),
                ProdutoUi(
                    "202",
                    "Borda Cheddar",
                    7.0,
                    "",
                    "Bordas",
                    "102",
                ),
            )
        TelaProdutoCompostoScreen(
            produtoPrincipal = produtoPrincipal,
            produtos = produtos,
            grupos = grupos,
            quantidadesSelecionadas = quantidades,
            onQuantidadesChange = { quantidades = it },
            onAdicionarClick = { },
            onVoltar = { },
        )
    }
}
