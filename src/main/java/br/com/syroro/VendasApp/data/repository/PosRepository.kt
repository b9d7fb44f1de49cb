package br.com.syroro.VendasApp.data.repository

import br.com.syroro.VendasApp.data.local.ConfiguracaoEntity
import br.com.syroro.VendasApp.data.local.GarcomEntity
import br.com.syroro.VendasApp.data.local.GrupoEntity
import br.com.syroro.VendasApp.data.local.ItemVendaEntity
import br.com.syroro.VendasApp.data.local.PosDao
import br.com.syroro.VendasApp.data.local.ProdutoEntity
import br.com.syroro.VendasApp.data.remote.ErpApi
import kotlinx.coroutines.flow.Flow

/**
 * Wraps the local DAO and the ERP API. Every read shown here is a Flow taken straight from the
 * DAO.
 */
class PosRepository(
    private val dao: PosDao,
    private val api: ErpApi
) {
    fun observarProdutos(): Flow<List<ProdutoEntity>> = dao.observarProdutos()
    fun observarGrupos(): Flow<List<GrupoEntity>> = dao.observarGrupos()
    fun observarGarconsAtivos(): Flow<List<GarcomEntity>> = dao.observarGarconsAtivos()
    fun observarItensDaVenda(codVenda: String): Flow<List<ItemVendaEntity>> = dao.observarItensDaVenda(codVenda)
    /**
     * Reads the SERVIDOR_HTTP key, the same key salvarIdConexao writes, so observers receive the
     * normalized display text rather than the raw input.
     */
    fun observarIdConexao() = dao.observarConfiguracao(CHAVE_SERVIDOR_HTTP)
    fun observarNomeLoja() = dao.observarConfiguracao(CHAVE_NOME_LOJA)

    // Saves the server address in its normalized display form.
    suspend fun salvarIdConexao(idConexao: String) {
        // Normalization runs before the write, so if it throws, the previously stored value is
        // left untouched.
        val servidor = normalizarServidorHttp(idConexao)
        dao.salvarConfiguracao(
        ConfiguracaoEntity(
        chave = CHAVE_SERVIDOR_HTTP,
        valor = servidor.getTextoExibicao()
        )
        )
    }

    /**
     * These strings are the stored values of the chave column. Changing one makes existing rows
     * under the old string unreachable by that constant, so a rename needs the stored data moved
     * too.
     */
    companion object {
        // Configuration keys.
        private const val CHAVE_IMP_TICKET = "IMPTICKET"
        private const val CHAVE_NFCE = "NFCE"
        private const val CHAVE_SERVIDOR_HTTP = "SERVIDOR_HTTP"
        private const val CHAVE_ID_CONEXAO = "ID_CONEXAO"
        private const val CHAVE_HOST = "HOST"
        private const val CHAVE_NOME_FANTASIA1 = "NOMEFANTASIA1"
        private const val CHAVE_NOME_FANTASIA2 = "NOMEFANTASIA2"
        private const val CHAVE_ENDERECO = "ENDERECO"
        private const val CHAVE_BAIRRO = "BAIRRO"
        private const val CHAVE_CIDADE = "CIDADE"
        private const val CHAVE_UF = "UF"
        private const val CHAVE_CEP = "CEP"
        private const val CHAVE_CNPJ = "CNPJ"
        private const val CHAVE_IE = "IE"
        private const val CHAVE_NUMERO = "NUMERO"
        private const val CHAVE_COMPLEMENTO = "COMPLEMENTO"
        private const val CHAVE_FONE = "FONE"
        private const val CHAVE_NOME_LOJA = "NOME_LOJA"
        private const val CHAVE_PASS = "PASS"
        private const val CHAVE_USER = "USR"
        private const val CHAVE_NFCE_NUMERO = "NFCENUMERO"
        private const val CHAVE_NFCE_SERIE = "NFCESERIE"
        private const val CHAVE_SENHA_CERT = "SENHACERT"
        private const val CHAVE_NFCE_AMBIENTE = "NFCEAMBIENTE"
        private const val CHAVE_COD_LOCAL = "COD_LOCAL"
        private const val CHAVE_COD_IBGE = "CODIBGE"
        private const val CHAVE_PARCELAS = "PARCELAS"
        private const val CHAVE_DINHEIRO = "DINHEIRO"
        private const val CHAVE_COD_CARTAO_PIX = "CODIGOCARTAO_P"
        private const val CHAVE_COD_CARTAO_CREDITO = "CODIGOCARTAO_C"
        private const val CHAVE_COD_CARTAO_DEBITO = "CODIGOCARTAO_D"
        private const val CHAVE_SSL_TYPE = "SSLTYPE"
        private const val CHAVE_ATALHOS = "ATALHOS"
        private const val CHAVE_TIPOVENDA_NAO_MOSTRA_TOTAL = "TIPOVENDA_NAO_MOSTRA_TOTAL"
        private const val CHAVE_TIPOVENDA_CALCULA10 = "TIPOVENDA_CALCULA10"
        private const val CHAVE_TIPOVENDA_COUVERT = "TIPOVENDA_COUVERT"
        private const val CHAVE_TIPOVENDA_CAMPO_VALOR = "TIPOVENDA_CAMPO_VALOR"
        private const val CHAVE_TIPOVENDA_USAR_NOME = "TIPOVENDA_USAR_NOME"
        private const val CHAVE_TIPOVENDA_TIPO_MESA = "TIPOVENDA_TIPO_MESA"
        private const val CHAVE_TIPOVENDA_TIPO_COMANDA = "TIPOVENDA_TIPO_COMANDA"
        private const val CHAVE_TIPOVENDA_CODIGO = "TIPOVENDA_CODIGO"
    }
}
