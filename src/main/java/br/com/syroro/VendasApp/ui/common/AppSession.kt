/*
 * Process-wide mutable session state, held as plain properties in a singleton: the current waiter,
 * table, order and customer, sale-type and table display settings, payment card codes, company and
 * NFC-e fiscal data, and assorted option flags. Other code reads and writes these fields directly,
 * so values persist until overwritten or until limpar runs. Each field's declared initial value is
 * the state limpar restores, so a field added here must also be reset there, or the previous
 * session's value carries into the next.
 */
package br.com.syroro.VendasApp.ui.common

object AppSession {

    /**
     * The only nullable field; null marks that no waiter is set, whereas the other fields use 0,
     * an empty string or a fixed default.
     */
    var codGarcom: Int? = null
    var nomeGarcom: String = ""
    var apagaItemTablet: Int = 0
    var mesa: String = "1"
    var codVenda: String = ""
    var valorVenda: Double = 0.0
    var codigoCliente: Int = 0
    var bloqueiaTabletVenda: Int = 0
    var comanda: String = ""
    var codTipoVenda: Int = 0
    var tipoVendaCarregado: Boolean = false
    var usaComandaMesa: Boolean = false
    var tipoComanda: Int = 0
    var usaNomesMesa: Boolean = false
    var usarNome: Int = 0
    var semMesa: Boolean = false
    var tipoMesa: Int = 1
    var usarCor: Int = 0
    var naoMostraTotal: Int = 0
    var calcula10: String = "0"
    var couvert: String = "0"
    var tabela: String = "0"
    var campoValor: String = "VALOR_VENDA"
    var codLocal: String = ""
    var codigoCartaoDebito: String = ""
    var codigoCartaoCredito: String = ""
    var codigoCartaoPix: String = ""
    var nfce: String = ""
    var cnpj: String = ""
    var ie: String = ""
    var nomeFantasia1: String = ""
    var nomeFantasia2: String = ""
    var endereco: String = ""
    var numero: String = ""
    var complemento: String = ""
    var cidade: String = ""
    var uf: String = ""
    var cep: String = ""
    var fone: String = ""
    var codIbge: String = ""
    var bairro: String = ""
    var nfceAmbiente: Int = 0
    var sslType: Int = 0
    var senhaCert: String = ""
    var nfceSerie: Int = 0
    var nfceNumero: Int = 0
    var parcelasMax: Int = 1
    var impTicket: Int = 0
    var dinheiro: Int = 0
    var atalhos: Int = 0

    /**
     * Restores every field to its declared default, including the non-empty ones such as mesa "1",
     * tipoMesa 1, calcula10 "0", campoValor "VALOR_VENDA" and parcelasMax 1, rather than blanking
     * them.
     */
    fun limpar() {
        codGarcom = null
        nomeGarcom = ""
        apagaItemTablet = 0
        mesa = "1"
        codVenda = ""
        valorVenda = 0.0
        codigoCliente = 0
        bloqueiaTabletVenda = 0
        comanda = ""
        codTipoVenda = 0
        tipoVendaCarregado = false
        usaComandaMesa = false
        tipoComanda = 0
        usaNomesMesa = false
        usarNome = 0
        semMesa = false
        tipoMesa = 1
        usarCor = 0
        naoMostraTotal = 0
        calcula10 = "0"
        couvert = "0"
        tabela = "0"
        campoValor = "VALOR_VENDA"
        codLocal = ""
        codigoCartaoDebito = ""
        codigoCartaoCredito = ""
        codigoCartaoPix = ""
        nfce = ""
        cnpj = ""
        ie = ""
        nomeFantasia1 = ""
        nomeFantasia2 = ""
        endereco = ""
        numero = ""
        complemento = ""
        cidade = ""
        uf = ""
        cep = ""
        fone = ""
        codIbge = ""
        bairro = ""
        nfceAmbiente = 0
        sslType = 0
        senhaCert = ""
        nfceSerie = 0
        nfceNumero = 0
        parcelasMax = 1
        impTicket = 0
        dinheiro = 0
        atalhos = 0
    }
}
