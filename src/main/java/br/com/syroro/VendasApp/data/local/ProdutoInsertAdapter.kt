/*
 * Writes one ProdutoEntity into the produtos table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ProdutoInsertAdapter : EntityInsertAdapter<ProdutoEntity>() {
    /**
     * The nineteen column names map one-to-one to nineteen placeholders. Adding a column needs a
     * name, a "?" and a bind call, all at the same position, or the statement fails or the values
     * shift.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `produtos` (`codigo`,`nome`,`grupoCodigo`,`grupoDescricao`,`preco`,`tempo`,`festivalItem`,`festivalProd`,`codGrupoObs`,`valorCusto`,`descricao2`,`obrigaObs`,`bloquearTablet`,`codigoTipo`,`bloqueado`,`imagem`,`estoque`,`naoListado`,`codBarra`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ProdutoEntity) {
        statement.bindText(1, entity.codigo)
        statement.bindText(2, entity.nome)
        statement.bindText(3, entity.grupoCodigo)
        statement.bindText(4, entity.grupoDescricao)
        // preco, valorCusto and estoque are bound as Double, so a fractional value such as 2.5 is
        // kept.
        statement.bindDouble(5, entity.preco)
        statement.bindLong(6, entity.tempo.toLong())
        statement.bindLong(7, entity.festivalItem.toLong())
        statement.bindLong(8, entity.festivalProd.toLong())
        statement.bindText(9, entity.codGrupoObs)
        statement.bindDouble(10, entity.valorCusto)
        statement.bindText(11, entity.descricao2)
        statement.bindLong(12, entity.obrigaObs.toLong())
        statement.bindLong(13, entity.bloquearTablet.toLong())
        statement.bindText(14, entity.codigoTipo)
        statement.bindLong(15, entity.bloqueado.toLong())
        // imagem and codBarra go through bindText, which takes a non-null String, so every product
        // must carry a string for both.
        statement.bindText(16, entity.imagem)
        statement.bindDouble(17, entity.estoque)
        statement.bindLong(18, entity.naoListado.toLong())
        statement.bindText(19, entity.codBarra)
    }
}
