package br.com.syroro.VendasApp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity para o cache local do grupo de produto.
 *
 * @param codGrupoProd  Codigo interno do grupo
 * @param descricao     Descricao do grupo
 * @param selecao       Modo de selecao
 * @param qtdLimite     Limite de quantidade
 * @param maior         Permitir quantidade maior que o limite (0/1)
 * @param qtdMin        Quantidade minima obrigatoria
 * @param cod2          Codigo de exibicao do grupo
 * @param naoListado    Ocultar na listagem (0/1)
 */
@Entity(tableName = "grupos")
data class GrupoEntity(
    @PrimaryKey
    val codGrupoProd: String,
    val descricao: String,
    val selecao: Int = 0,
    val qtdLimite: Double = 0.0,
    val maior: Int = 0,
    val qtdMin: Double = 0.0,
    val cod2: String = "",                                            // usar para exibicao em listas
    val naoListado: Int = 0
)
