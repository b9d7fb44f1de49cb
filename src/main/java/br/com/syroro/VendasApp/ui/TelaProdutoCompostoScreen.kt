/*
 * Shows a dialog where the user builds a composite product from components in the groups listed in
 * the main product's codGrupoObs, then hands the chosen components to the caller. Group codes are
 * parsed from that string, candidate products are filtered and grouped by code, and each group is
 * checked against its minimum and limit. Quantities live in a map keyed by product id that the
 * caller owns: each tap goes through ajustarQuantidadeComposto and onQuantidadesChange, and the
 * screen only shows the map it gets back. On every recomposition the component list and predicted
 * total are rebuilt from that map by montarComponentesComposto and calcularTotalComposto.
 */
package br.com.syroro.VendasApp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import br.com.syroro.VendasApp.ui.common.formatarMoeda
import br.com.syroro.VendasApp.ui.common.formatarQuantidadeItem

/**
 * The caller must store the map passed to onQuantidadesChange and pass it back as quantidades, as
 * the preview does with local state; otherwise taps change nothing on screen.
 */
@Composable
fun TelaProdutoCompostoScreen(
    produtoPrincipal: ProdutoUi,
    todosProdutos: List<ProdutoUi>,
    gruposProduto: List<GrupoProdutoUi>,
    quantidades: Map<String, Double>,
    onQuantidadesChange: (Map<String, Double>) -> Unit,
    onAdicionar: (List<ComponenteCompostoUi>) -> Unit,
    onCancelar: () -> Unit
) {
    val gruposPorCodigo = remember(gruposProduto) { gruposProduto.associateBy { it.codigo } }
    val codigosGrupo = remember(produtoPrincipal.codGrupoObs) { codigosGrupoObs(produtoPrincipal.codGrupoObs) }
    // Rebuilt only when the main product or the product list changes; a product whose grupoCodigo
    // is not in codGrupoObs never appears.
    val produtosPorGrupo = remember(produtoPrincipal, todosProdutos) {
        componentesParaProdutoComposto(produtoPrincipal, todosProdutos).groupBy { it.grupoCodigo }
    }
    // Keeps the order of codes in codGrupoObs and drops codes without products, so such a code
    // gets no card and no validation. A code missing from gruposProduto falls back to a group
    // built from the code and the first product's categoria, with its other fields at the
    // constructor defaults.
    val gruposComProdutos = codigosGrupo.mapNotNull { codigo ->
        val produtos = produtosPorGrupo[codigo].orEmpty()
        if (produtos.isEmpty()) {
            null
        } else {
            (gruposPorCodigo[codigo] ?: GrupoProdutoUi(codigo, produtos.first().categoria)) to produtos
        }
    }

    // Quantity groups (selecao 0) sum the quantities, while other groups count selected products.
    // For example, qtdMin 1 with nothing selected gives 0 and the minimum message. A qtdMin or
    // qtdLimite of 0 turns that check off.
    val mensagensErro = gruposComProdutos.mapNotNull { (grupo, produtos) ->
        val totalSelecionado = produtos.filter { (quantidades[it.id] ?: 0.0) > 0.0 }.let { selecionados ->
            if (grupo.selecao == 0) selecionados.sumOf { quantidades[it.id] ?: 0.0 } else selecionados.size.toDouble()
        }
        when {
            grupo.qtdMin > 0 && totalSelecionado < grupo.qtdMin -> "${grupo.descricao}: selecione no mínimo ${formatarQuantidadeItem(grupo.qtdMin)}."
            grupo.qtdLimite > 0 && totalSelecionado > grupo.qtdLimite -> "${grupo.descricao}: limite máximo ${formatarQuantidadeItem(grupo.qtdLimite)}."
            else -> null
        }
    }

    val componentes = montarComponentesComposto(gruposComProdutos, quantidades)
    // Add also stays disabled when no group has products, even though the error list is empty
    // then.
    val habilitaAdicionar = gruposComProdutos.isNotEmpty() && mensagensErro.isEmpty()
    val totalPrevisto = calcularTotalComposto(produtoPrincipal, componentes)

    // Tapping outside, the Voltar button and the arrow all end in onCancelar; nothing resets the
    // quantities here.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(onClick = { onAdicionar(componentes) }, enabled = habilitaAdicionar) {
                Text("Adicionar")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) {
                Text("Voltar")
            }
        },
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onCancelar) {
                    Icon(
                        Icons.Default.ArrowBack,
                        "Voltar",
                    )
                }
                Text(produtoPrincipal.nome, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Column {
                Text("Monte o produto composto selecionando os itens abaixo.", style = MaterialTheme.typography.bodyMedium)
                Text("Total previsto: ${formatarMoeda(totalPrevisto)}", modifier = Modifier.padding(top = 4.dp), color = Color(0xFF4B4B4B), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))

                if (gruposComProdutos.isEmpty()) {
                    Text("Nenhum produto encontrado para os grupos: ${produtoPrincipal.codGrupoObs}")
                } else {
                    // The fixed height keeps the group list scrolling inside the dialog, so the
                    // error lines below it stay on screen.
                    LazyColumn(modifier = Modifier.height(380.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One lazy item per group. Its key is unique because codigosGrupoObs
                        // removes duplicate codes.
                        gruposComProdutos.forEach { (grupo, produtosGrupo) ->
                            item(key = "grupo-${grupo.codigo}") {
                                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                                    Column(modifier = Modifier.padding(10.dp)) {
                                        Text(grupo.descricao, color = Color(0xFF333333), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                                        Text(textoRegraGrupo(grupo), modifier = Modifier.padding(top = 2.dp), color = Color(0xFF777777), style = MaterialTheme.typography.bodySmall)
                                        Spacer(Modifier.height(8.dp))
                                        // Rows are shown by nome. montarComponentesComposto
                                        // instead uses the categoria-then-nome order, which
                                        // decides which flavor is first under maior.
                                        produtosGrupo.sortedBy { it.nome }.forEach { produto ->
                                            val quantidade = quantidades[produto.id] ?: 0.0
                                            LinhaProdutoComposto(
                                                produto = produto,
                                                grupo = grupo,
                                                quantidade = quantidade,
                                                onAlterarQuantidade = { nova ->
                                                    onQuantidadesChange(ajustarQuantidadeComposto(quantidades, produto, grupo, produtosGrupo, nova))
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Only the first two messages appear, in group order. The remaining groups still
                // block Add.
                mensagensErro.take(2).forEach { erro ->
                    Text(erro, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFD3302F), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

/**
 * One product row. Quantity groups get a stepper; every other selecao gets a checkbox that asks
 * for 1.0 or 0.0.
 */
@Composable
private fun LinhaProdutoComposto(
    produto: ProdutoUi,
    grupo: GrupoProdutoUi,
    quantidade: Double,
    onAlterarQuantidade: (Double) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(produto.nome, color = Color(0xFF444444), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(formatarMoeda(produto.preco), color = Color(0xFF777777), style = MaterialTheme.typography.bodySmall)
        }
        if (grupo.selecao == 0) {
            ControleQuantidadeComposto(
                quantidade = quantidade,
                onMenos = { onAlterarQuantidade((quantidade - 1.0).coerceAtLeast(0.0)) },
                onMais = { onAlterarQuantidade(quantidade + 1.0) }
            )
        } else {
            // The checked state comes from the caller's map. If ajustarQuantidadeComposto refuses
            // a check because the limit is reached, the box stays unchecked.
            Checkbox(checked = quantidade > 0.0, onCheckedChange = { marcado -> onAlterarQuantidade(if (marcado) 1.0 else 0.0) })
        }
    }
}

@Composable
private fun ControleQuantidadeComposto(quantidade: Double, onMenos: () -> Unit, onMais: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Minus is disabled at zero. Plus is always enabled, because the group limit is enforced
        // when the new quantity is applied.
        IconButton(onClick = onMenos, modifier = Modifier.size(38.dp), enabled = quantidade > 0.0) {
            Icon(
                Icons.Default.Remove,
                "Diminuir",
            )
        }
        Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
            Text(formatarQuantidadeItem(quantidade), fontWeight = FontWeight.Bold)
        }
        IconButton(onClick = onMais, modifier = Modifier.size(38.dp)) {
            Icon(
                Icons.Default.Add,
                "Aumentar",
            )
        }
    }
}

/**
 * Splits on '*', trims and drops blanks and repeats; for example " 10 * 20**10 " gives ["10",
 * "20"].
 */
private fun codigosGrupoObs(valor: String): List<String> =
    valor.split('*').map { it.trim() }.filter { it.isNotBlank() }.distinct()

// Returns the unchanged map when the increase would exceed the group limit.
private fun ajustarQuantidadeComposto(
    quantidades: Map<String, Double>,
    produto: ProdutoUi,
    grupo: GrupoProdutoUi,
    produtosDoGrupo: List<ProdutoUi>,
    novaQuantidade: Double
): Map<String, Double> {
    // Works on a copy, so the caller's map is never changed in place.
    val atualizado = quantidades.toMutableMap()
    // Sums the whole group, not only the rows on screen. In checkbox groups each selected product
    // is stored as 1.0, so this sum equals the selection count.
    val quantidadeGrupoAtual = produtosDoGrupo.sumOf { atualizado[it.id] ?: 0.0 }
    val quantidadeAtual = atualizado[produto.id] ?: 0.0
    val quantidadeNova = novaQuantidade.coerceAtLeast(0.0)
    // Only increases are checked, so lowering a quantity always works, even when the group is
    // already over its limit. For example, with limit 2, A=1 and B=1, raising C from 0 to 1 gives
    // 3, which is over 2, so the map is returned as it was.
    if (grupo.qtdLimite > 0 && quantidadeNova > quantidadeAtual) {
        val proximoTotal = quantidadeGrupoAtual + (quantidadeNova - quantidadeAtual)
        if (proximoTotal > grupo.qtdLimite) return quantidades
    }
    // Zero removes the key instead of storing 0.0, so the map holds only selected products.
    if (quantidadeNova <= 0.0) {
        atualizado.remove(produto.id)
    } else {
        // Non-quantity groups store 1.0 for any positive request.
        atualizado[produto.id] = if (grupo.selecao == 0) quantidadeNova else 1.0
    }
    return atualizado
}

/**
 * Turns each group's selected products into priced components, following the group's selecao mode;
 * groups with nothing selected add nothing.
 */
private fun montarComponentesComposto(
    gruposComProdutos: List<Pair<GrupoProdutoUi, List<ProdutoUi>>>,
    quantidades: Map<String, Double>
): List<ComponenteCompostoUi> = gruposComProdutos.flatMap { (grupo, produtos) ->
    val selecionados = produtos.filter { (quantidades[it.id] ?: 0.0) > 0.0 }
    if (selecionados.isEmpty()) {
        emptyList()
    } else {
        when (grupo.selecao) {
            // Checkbox selection: each product is one unit at its own price.
            1 -> selecionados.map { produto -> ComponenteCompostoUi(produto, 1.0, produto.preco, produto.preco) }
            2 -> {
                // Flavors split one unit; with "maior" the first one carries the highest price.
                val quantidadeCada = 1.0 / selecionados.size
                val precoMaior = selecionados.maxOf { it.preco }
                val componentes = selecionados.map { produto ->
                    val unitario = if (grupo.maior == 1) 0.0 else produto.preco
                    ComponenteCompostoUi(produto, quantidadeCada, unitario, unitario * quantidadeCada, selecaoSabores = true)
                }
                if (grupo.maior == 1) {
                    // Only index 0 keeps a price. With Calabresa 48 and Mussarela 42, the first
                    // gets total 48 and unit price 96 at quantity 0.5, and the other gets 0, so
                    // the group totals 48. Without maior, the group totals 0.5*48 + 0.5*42 = 45.
                    componentes.mapIndexed { index, componente ->
                        if (index == 0) {
                            componente.copy(valorUnitario = precoMaior / componente.quantidade, valorTotal = precoMaior)
                        } else {
                            componente
                        }
                    }
                } else {
                    componentes
                }
            }
            else -> selecionados.map { produto ->
                val quantidade = quantidades[produto.id] ?: 0.0
                ComponenteCompostoUi(produto, quantidade, produto.preco, produto.preco * quantidade)
            }
        }
    }
}

// A flavor selection replaces the main product's price.
private fun calcularTotalComposto(produtoPrincipal: ProdutoUi, componentes: List<ComponenteCompostoUi>): Double {
    // Components alone when there is a flavor selection; otherwise, for example, a main price of
    // 30 plus an 8.0 edge gives 38.
    val totalComponentes = componentes.sumOf { it.valorTotal }
    // A group with selecao 2 counts as a flavor selection with one flavor as with several.
    val possuiSelecaoSabores = componentes.any { it.selecaoSabores }
    return if (possuiSelecaoSabores) totalComponentes else produtoPrincipal.preco + totalComponentes
}

/**
 * Builds the hint line under a group title from the mode, the minimum and the limit, for example
 * "Seleção • sem mínimo • sem limite" when both are 0.
 */
private fun textoRegraGrupo(grupo: GrupoProdutoUi): String {
    // Modes other than 0 and 2 are labelled as plain selection, which matches the checkbox row.
    val tipo = when (grupo.selecao) {
        0 -> "Qtd."
        2 -> if (grupo.maior == 1) "Seleção sabores • usa maior preço" else "Seleção sabores"
        else -> "Seleção"
    }
    val min = if (grupo.qtdMin > 0) "mín. ${formatarQuantidadeItem(grupo.qtdMin)}" else "sem mínimo"
    val max = if (grupo.qtdLimite > 0) "máx. ${formatarQuantidadeItem(grupo.qtdLimite)}" else "sem limite"
    return "$tipo • $min • $max"
}

private fun componentesParaProdutoComposto(produtoPrincipal: ProdutoUi, todosProdutos: List<ProdutoUi>): List<ProdutoUi> {
    val grupos = codigosGrupoObs(produtoPrincipal.codGrupoObs).toSet()
    // With no group codes there is no candidate, so the dialog shows the "Nenhum produto
    // encontrado" text.
    if (grupos.isEmpty()) return emptyList()
    return todosProdutos
        .asSequence()
        .filter { it.id != produtoPrincipal.id }
        .filter { it.grupoCodigo in grupos }
        .sortedWith(compareBy<ProdutoUi> { it.categoria }.thenBy { it.nome })
        .toList()
}

/**
 * Preview with two groups and five candidate products in local state, so the dialog can be tried
 * in the IDE.
 */
@Preview(showBackground = true)
@Composable
private fun TelaProdutoCompostoPreview() {
    MaterialTheme {
        // Holds the map in remember state and writes every change back, closing the loop the
        // screen expects from its caller.
        var quantidades by remember { mutableStateOf(mapOf("101" to 1.0, "102" to 1.0)) }
        val produtoPrincipal =
            ProdutoUi(
                "900",
                "Pizza Grande",
                0.0,
                "",
                "Pizzas",
                "10",
                codGrupoObs = "101*102",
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
            todosProdutos = produtos,
            gruposProduto = grupos,
            quantidades = quantidades,
            onQuantidadesChange = { quantidades = it },
            onAdicionar = { },
            onCancelar = { },
        )
    }
}
