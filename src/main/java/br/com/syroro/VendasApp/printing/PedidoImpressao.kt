/*
 * Holds, as one immutable value, everything a printed order receipt needs: issuer data, order and
 * table, items, payment and optional NFC-e fields. Only nomeFantasia1, codVenda, mesa, itens and
 * total are required; the rest default to empty strings or zero.
 */
package br.com.syroro.VendasApp.printing

import java.util.Date

/**
 * dataHora defaults to a new Date() at construction, but copy() keeps the existing timestamp
 * unless it is passed explicitly.
 */
data class PedidoImpressao(
    val nomeFantasia1: String,          // Linha 1 = nome fantasia da empresa
    val nomeFantasia2: String = "",     // Linha 2 (opcional)
    val cnpj: String = "",
    val ie: String = "",
    val endereco: String = "",
    val numero: String = "",
    val bairro: String = "",
    val cidade: String = "",
    val uf: String = "",
    val cep: String = "",
    val fone: String = "",
    val codVenda: String,
    val mesa: String,
    val comanda: String = "",
    val nomeCliente: String = "",
    val nomeGarcom: String = "",
    val itens: List<ItemPedidoImpressao>,
    val total: Double,
    val formaPagamento: String = "",
    val valorPagamento: Double = 0.0,
    val parcelas: Int = 1,
    val nfceNumero: Int = 0,
    val nfceSerie: Int = 0,
    val nfceAmbiente: Int = 0,
    val chaveNfce: String = "",
    val protocoloNfce: String = "",
    val qrCodeBase64: String = "",
    val qrCodeConteudo: String = "",
    val cpfConsumidor: String = "",     // CPF do consumidor
    val dataHora: Date = Date()
)
