package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.remote.CredenciaisConexao

/**
 * The key strings used below are what later lookups of these configuration entries have to match
 * exactly.
 */
class PosRepository(
    private val dao: PosDao,
) {
    // Saves each field of the connection credentials as a configuration entry.
    private suspend fun salvarConfiguracoesConexao(credenciais: CredenciaisConexao) {
        // Each entry is saved by its own call, in this fixed order. If one call throws, the keys
        // after it are not written by this run.
        dao.salvarConfiguracao(ConfiguracaoEntity("HOST", credenciais.host))
        dao.salvarConfiguracao(ConfiguracaoEntity("USR", credenciais.user))
        dao.salvarConfiguracao(ConfiguracaoEntity("PASS", credenciais.pass))
        dao.salvarConfiguracao(ConfiguracaoEntity("COD_LOCAL", credenciais.codLocal))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOME_LOJA", credenciais.nomeLoja))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_D", credenciais.codigoCartaoDebito))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_C", credenciais.codigoCartaoCredito))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIGOCARTAO_P", credenciais.codigoCartaoPix))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCE", credenciais.nfce))
        dao.salvarConfiguracao(ConfiguracaoEntity("CNPJ", credenciais.cnpj))
        dao.salvarConfiguracao(ConfiguracaoEntity("IE", credenciais.ie))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOMEFANTASIA1", credenciais.nomeFantasia1))
        dao.salvarConfiguracao(ConfiguracaoEntity("NOMEFANTASIA2", credenciais.nomeFantasia2))
        dao.salvarConfiguracao(ConfiguracaoEntity("ENDERECO", credenciais.endereco))
        dao.salvarConfiguracao(ConfiguracaoEntity("NUMERO", credenciais.numero))
        dao.salvarConfiguracao(ConfiguracaoEntity("COMPLEMENTO", credenciais.complemento))
        dao.salvarConfiguracao(ConfiguracaoEntity("CIDADE", credenciais.cidade))
        dao.salvarConfiguracao(ConfiguracaoEntity("UF", credenciais.uf))
        dao.salvarConfiguracao(ConfiguracaoEntity("CEP", credenciais.cep))
        dao.salvarConfiguracao(ConfiguracaoEntity("FONE", credenciais.fone))
        dao.salvarConfiguracao(ConfiguracaoEntity("CODIBGE", credenciais.codIbge))
        dao.salvarConfiguracao(ConfiguracaoEntity("BAIRRO", credenciais.bairro))
        // From here on, every field except SENHACERT goes through toString(), so what gets stored
        // is its text form. Whoever reads it back has to parse that text again.
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCEAMBIENTE", credenciais.nfceAmbiente.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("SSLTYPE", credenciais.sslType.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("SENHACERT", credenciais.senhaCert))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCESERIE", credenciais.nfceSerie.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("NFCENUMERO", credenciais.nfceNumero.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("PARCELAS", credenciais.parcelas.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("IMPTICKET", credenciais.impTicket.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("DINHEIRO", credenciais.dinheiro.toString()))
        dao.salvarConfiguracao(ConfiguracaoEntity("ATALHOS", credenciais.atalhos.toString()))
    }
}
