/*
 * Writes one TipoVendaEntity into the tipovenda table, replacing any row that clashes on a key.
 */
package br.com.syroro.VendasApp.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TipoVendaInsertAdapter : EntityInsertAdapter<TipoVendaEntity>() {
    /**
     * The twenty-nine column names map one-to-one to twenty-nine placeholders. Any added column
     * needs a name, a "?" and a bind call at the same position.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tipovenda` (`codTipoVenda`,`tipoVenda`,`calcula10`,`calculaEntrega`,`impressora`,`codProd`,`descProdutos`,`impNome`,`tipoMesa`,`tipoComanda`,`tipoEntrega`,`comandaAuto`,`usarNome`,`cor`,`aleatoria`,`vendasEntregue`,`apk`,`valor2`,`impCliente`,`naoMostraTotal`,`padraoWhatsapp`,`zeraEntrega`,`couvert`,`createdAt`,`updatedAt`,`enviadoAt`,`enviado`,`situacaoEnvio`,`padraoPedido`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Every value is non-null: integer fields go through toLong() and text fields through
     * bindText, with no bindNull branch.
     */
    protected override fun bind(statement: SQLiteStatement, entity: TipoVendaEntity) {
        statement.bindLong(1, entity.codTipoVenda.toLong())
        statement.bindText(2, entity.tipoVenda)
        // From calcula10 at index 3 to couvert at index 23, every field except descProdutos at
        // index 7 is bound as an integer.
        statement.bindLong(3, entity.calcula10.toLong())
        statement.bindLong(4, entity.calculaEntrega.toLong())
        statement.bindLong(5, entity.impressora.toLong())
        statement.bindLong(6, entity.codProd.toLong())
        statement.bindText(7, entity.descProdutos)
        statement.bindLong(8, entity.impNome.toLong())
        statement.bindLong(9, entity.tipoMesa.toLong())
        statement.bindLong(10, entity.tipoComanda.toLong())
        statement.bindLong(11, entity.tipoEntrega.toLong())
        statement.bindLong(12, entity.comandaAuto.toLong())
        statement.bindLong(13, entity.usarNome.toLong())
        statement.bindLong(14, entity.cor.toLong())
        statement.bindLong(15, entity.aleatoria.toLong())
        statement.bindLong(16, entity.vendasEntregue.toLong())
        statement.bindLong(17, entity.apk.toLong())
        statement.bindLong(18, entity.valor2.toLong())
        statement.bindLong(19, entity.impCliente.toLong())
        statement.bindLong(20, entity.naoMostraTotal.toLong())
        statement.bindLong(21, entity.padraoWhatsapp.toLong())
        statement.bindLong(22, entity.zeraEntrega.toLong())
        statement.bindLong(23, entity.couvert.toLong())
        // createdAt, updatedAt and enviadoAt are bound as text here, while the other tables bind
        // their timestamps with bindLong.
        statement.bindText(24, entity.createdAt)
        statement.bindText(25, entity.updatedAt)
        statement.bindText(26, entity.enviadoAt)
        // enviado and situacaoEnvio follow enviadoAt. padraoPedido at index 29 is the last
        // placeholder.
        statement.bindLong(27, entity.enviado.toLong())
        statement.bindLong(28, entity.situacaoEnvio.toLong())
        statement.bindLong(29, entity.padraoPedido.toLong())
    }
}
