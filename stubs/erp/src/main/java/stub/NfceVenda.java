/*
 * Stand-in for the NFC-e API (the real one can't be had here), served by ErpStub on the same port.
 * POST /venda {"id_conexao": <int>, "codigo_venda": "<cod>"} reads the sale from the ERP database
 * (VENDA, ITENS_VENDAS + PRODUTOS, MOVIMENTO, EMPRESA), builds its NFC-e XML (NfceXml), stores it as
 * the ERP would (VENDA.SATXML, SATCHAVE, SATNCFE, SATSITUACAO = 100) and answers HTTP 200
 * {"sucesso": true, "mensagem": "NFC-e autorizada", "chave": "...", "satxml": "<nfeProc ...>"}.
 * Refusals (unknown sale, not fully paid, no items, invalid CPF) answer HTTP 200
 * {"sucesso": false, "mensagem": "..."}; a bad body 400, not POST 405, a database error 500.
 * A sale already authorized answers its stored XML again, with the same key.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NfceVenda {
    private static final ZoneOffset BRASILIA = ZoneOffset.ofHours(-3);

    private NfceVenda() { }

    static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ErpStub.send(ex, 405, resposta("use POST"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int idConexao;
            String codigo;
            try {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                idConexao = asInt(req.get("id_conexao"));
                codigo = req.get("codigo_venda").getAsString().trim();
            } catch (RuntimeException e) {
                ErpStub.send(ex, 400, resposta("Corpo JSON inválido: informe id_conexao e codigo_venda."));
                return;
            }
            if (idConexao <= 0) {
                ErpStub.send(ex, 200, resposta("id_conexao inválido: " + idConexao + "."));
                return;
            }
            ErpStub.send(ex, 200, ErpStub.GSON.toJson(emitir(codigo)));
        } catch (Exception e) {
            ErpStub.send(ex, 500, resposta("Erro ao emitir NFC-e: " + e.getMessage()));
        }
    }

    static JsonObject emitir(String codigo) throws SQLException {
        int codVenda;
        try {
            codVenda = Integer.parseInt(codigo);
        } catch (NumberFormatException e) {
            return falha("Venda " + codigo + " não encontrada.");
        }
        try (Connection c = ErpStub.connect()) {
            Map<String, Object> venda = umaLinha(c, "select COD_VENDA, coalesce(VALOR, 0) as VALOR, "
                    + "coalesce(TOTAL_PAGO, 0) as TOTAL_PAGO, coalesce(PAGO, 0) as PAGO, "
                    + "coalesce(VENDAFECHADA, 0) as VENDAFECHADA, CPF, DATA, HORA, SATXML, SATCHAVE, "
                    + "coalesce(SATSITUACAO, 0) as SATSITUACAO from VENDA where COD_VENDA = ?", codVenda);
            if (venda == null) return falha("Venda " + codigo + " não encontrada.");

            String xmlGravado = (String) venda.get("SATXML");
            if (((Number) venda.get("SATSITUACAO")).intValue() == 100 && xmlGravado != null && !xmlGravado.isBlank()) {
                return sucesso("NFC-e já autorizada", (String) venda.get("SATCHAVE"), xmlGravado);
            }

            BigDecimal valor = (BigDecimal) venda.get("VALOR"), pago = (BigDecimal) venda.get("TOTAL_PAGO");
            boolean quitada = ((Number) venda.get("PAGO")).intValue() == 1
                    || ((Number) venda.get("VENDAFECHADA")).intValue() == 1
                    || pago.compareTo(valor.subtract(new BigDecimal("0.01"))) >= 0;
            if (!quitada) {
                return falha(String.format(new Locale("pt", "BR"),
                        "Venda %d não está totalmente paga. Restante: R$ %.2f", codVenda, valor.subtract(pago)));
            }

            String cpf = venda.get("CPF") == null ? "" : ((String) venda.get("CPF")).replaceAll("\\D", "");
            if (cpf.isEmpty()) cpf = null;
            else if (cpf.length() != 14 && !NfceXml.cpfValido(cpf)) {
                return falha("Rejeição 237: CPF do destinatário inválido (" + cpf + ").");
            }

            List<NfceXml.Item> itens = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("select I.COD_PROD, "
                    + "coalesce(P.DESCRICAO, I.DESC_OBS_ITEM, 'ITEM') as XPROD, coalesce(P.CODUNIDMEDIDA, 'UN') as UCOM, "
                    + "coalesce(I.QUANT, 0) as QUANT, coalesce(I.VALOR_VENDA, 0) as VALOR_VENDA, "
                    + "coalesce(I.TOTAL_VENDA, 0) as TOTAL_VENDA from ITENS_VENDAS I "
                    + "left join PRODUTOS P on P.CODIGO_PRODUTO = I.COD_PROD "
                    + "where I.COD_VENDA = ? and coalesce(I.SITUACAO, 0) = 0 order by I.ITEN, I.COD_ITENS_VENDAS")) {
                ps.setInt(1, codVenda);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        itens.add(new NfceXml.Item(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getBigDecimal(4), rs.getBigDecimal(5), rs.getBigDecimal(6)));
                    }
                }
            }
            if (itens.isEmpty()) return falha("Venda " + codVenda + " não possui itens.");

            List<NfceXml.Pag> pags = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("select TIPO_MOV, CREDITO_DEBITO, coalesce(VALOR, 0) "
                    + "from MOVIMENTO where COD_VENDA = ? and coalesce(SITUACAO, 0) = 0 order by COD_MOVIMENTO")) {
                ps.setInt(1, codVenda);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int cd = rs.getInt(2);
                        Integer creditoDebito = rs.wasNull() ? null : cd;
                        pags.add(new NfceXml.Pag(tPag(rs.getString(1), creditoDebito), rs.getBigDecimal(3)));
                    }
                }
            }
            BigDecimal vNF = BigDecimal.ZERO, vPag = BigDecimal.ZERO;
            for (NfceXml.Item i : itens) vNF = vNF.add(i.vProd());
            for (NfceXml.Pag p : pags) vPag = vPag.add(p.vPag());
            // Closed by the ERP without (enough) payment rows: the rest counts as cash.
            if (vPag.compareTo(vNF) < 0) pags.add(new NfceXml.Pag("01", vNF.subtract(vPag)));

            Map<String, Object> empresa = umaLinha(c, "select first 1 * from EMPRESA where CODEMPRESA > ? order by CODEMPRESA", 0);
            if (empresa == null) return falha("Empresa emitente não cadastrada (tabela EMPRESA).");
            Map<String, String> emp = new HashMap<>();
            empresa.forEach((k, v) -> emp.put(k, v == null ? "" : v.toString().trim()));

            LocalDate data = (LocalDate) venda.get("DATA");
            LocalTime hora = (LocalTime) venda.get("HORA");
            // DATA/HORA are the database machine's local time (here the same machine); the XML uses Brasília time.
            OffsetDateTime agora = OffsetDateTime.now(BRASILIA).truncatedTo(ChronoUnit.SECONDS);
            OffsetDateTime dhEmi = data == null ? agora
                    : ZonedDateTime.of(data, hora == null ? LocalTime.NOON : hora.truncatedTo(ChronoUnit.SECONDS),
                            ZoneId.systemDefault()).toOffsetDateTime().withOffsetSameInstant(BRASILIA);

            NfceXml.Nota nota = NfceXml.build(emp, codVenda, dhEmi, agora, cpf, itens, pags);
            try (PreparedStatement ps = c.prepareStatement(
                    "update VENDA set SATXML = ?, SATCHAVE = ?, SATNCFE = ?, SATSITUACAO = 100 where COD_VENDA = ?")) {
                ps.setString(1, nota.xml());
                ps.setString(2, nota.chave());
                ps.setString(3, nota.nNF());
                ps.setInt(4, codVenda);
                ps.executeUpdate();
            }
            c.commit();
            return sucesso("NFC-e autorizada", nota.chave(), nota.xml());
        }
    }

    /** TIPO_MOV as the app writes it: 'A VISTA', 'PIX', 'CARTAO' (CREDITO_DEBITO 0 credit, 1 debit). */
    static String tPag(String tipoMov, Integer creditoDebito) {
        String t = tipoMov == null ? "" : tipoMov.trim().toUpperCase(Locale.ROOT);
        if (t.contains("PIX")) return "17";
        if (t.contains("DEBITO") || t.contains("DÉBITO")) return "04";
        if (t.contains("CREDITO") || t.contains("CRÉDITO")) return "03";
        if (t.startsWith("CART")) return creditoDebito != null && creditoDebito == 1 ? "04" : "03";
        return "01";
    }

    private static Map<String, Object> umaLinha(Connection c, String sql, int param) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    Object v;
                    if (label.equals("DATA")) v = rs.getObject(i, LocalDate.class);
                    else if (label.equals("HORA")) v = rs.getObject(i, LocalTime.class);
                    else if (label.equals("SATXML")) v = rs.getString(i);
                    else v = rs.getObject(i);
                    row.put(label, v);
                }
                return row;
            }
        }
    }

    private static int asInt(JsonElement e) {
        try {
            return e.getAsInt();
        } catch (RuntimeException notNumber) {
            return Integer.parseInt(e.getAsString().trim());
        }
    }

    private static JsonObject falha(String mensagem) {
        JsonObject o = new JsonObject();
        o.addProperty("sucesso", false);
        o.addProperty("mensagem", mensagem);
        return o;
    }

    private static JsonObject sucesso(String mensagem, String chave, String xml) {
        JsonObject o = new JsonObject();
        o.addProperty("sucesso", true);
        o.addProperty("mensagem", mensagem);
        o.addProperty("chave", chave);
        o.addProperty("satxml", xml);
        return o;
    }

    private static String resposta(String mensagemFalha) {
        return ErpStub.GSON.toJson(falha(mensagemFalha));
    }
}
