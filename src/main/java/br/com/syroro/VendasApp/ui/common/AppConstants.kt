package br.com.syroro.VendasApp.ui.common

object AppConstants {

    const val NOME_APP = "VendasApp"

    const val TEXTO_ID_CONEXAO = "Servidor"

    const val TEXTO_GARCOM = "Garçom"

    const val TEXTO_MENU = "Menu"

    const val TEXTO_IP_SERVIDOR = "IP do servidor"

    const val TEXTO_PORTA_SERVIDOR = "Porta"

    // ============================================================
    // SERVIDOR PADRÃO
    // ============================================================

    // Host do servidor de demonstração.
    const val IP_SERVIDOR_PADRAO = "demo-host.example"

    /**
     * The port is kept as a String so it can be joined into the SERVIDOR_PADRAO const.
     */
    const val PORTA_SERVIDOR_PADRAO = "8878"

    /**
     * This expands to "demo-host.example:8878", for which servidorEhDemonstracao returns true.
     */
    const val SERVIDOR_PADRAO =
        "$IP_SERVIDOR_PADRAO:$PORTA_SERVIDOR_PADRAO"

    const val GARCOM_PADRAO = "Garçom"

    const val MESA_PADRAO = "6"

    /**
     * O servidor informado é o de demonstração? Compara o host SEM a porta,
     * de propósito: assim trocar a porta padrão não desliga o aviso "DEMONSTRAÇÃO".
     * O valor pode incluir o esquema, então removemos http:// ou https:// antes de
     * extrair o host.
     */
    fun servidorEhDemonstracao(valor: String): Boolean {

        // remove esquema, eventual barra final e caixa, depois isola o host até a 1ª ":"
        val host = valor
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
            .lowercase()
            .substringBefore(':')
            .trim()

        return host == IP_SERVIDOR_PADRAO.lowercase()
    }

    const val TEXTO_SALVAR = "Salvar"

    const val TEXTO_CONFIG_ID = "Configurar servidor "

    const val TEXTO_LIMPAR = "Limpar"

    const val TEXTO_CANCELAR = "Cancelar"

    // ============================================================
    // Selo do servidor de demonstração
    // ============================================================

    const val TEXTO_DEMONSTRACAO = "DEMONSTRAÇÃO"

}
