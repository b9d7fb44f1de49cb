/*
 * Part of the stand-in for the NFC-e API (the real one can't be had here): builds the NFC-e XML
 * (model 65, layout 4.00, test environment tpAmb 2) of one sale, as an nfeProc with its access key
 * computed for real (cUF+AAMM+CNPJ+mod+serie+nNF+tpEmis+cNF + mod-11 check digit) and the QR code
 * hash of the online QR code (version 2). Only the tax authority's answer (protNFe: nProt, cStat 100)
 * is made up. There is no digital signature.
 */
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * Builds one sale's nfeProc XML in a single pass through one StringBuilder. build derives cNF and
 * the access key, with the check digit from dv11, sums the item and payment totals, and appends
 * every element through tag, which escapes its text with esc; dec and unit format the amounts. It
 * then adds the QR code hash from sha1Hex and the protocol block. dv11 and cpfValido are static
 * helpers that callers can use on their own; build does not call cpfValido.
 */
final class NfceXml {
    record Item(String cProd, String xProd, String uCom, BigDecimal qCom, BigDecimal vUnCom, BigDecimal vProd) { }
    record Pag(String tPag, BigDecimal vPag) { }
    record Nota(String chave, String nNF, String xml) { }

    private static final String MOD = "65", TP_EMIS = "1", TP_AMB = "2", VERSAO = "4.00";
    private static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter AAMM = DateTimeFormatter.ofPattern("yyMM");

    private NfceXml() { }

    /** emp: the EMPRESA row keyed by column name. cpf: digits or null. */
    static Nota build(Map<String, String> emp, int codVenda, OffsetDateTime dhEmi, OffsetDateTime dhRecbto,
                      String cpf, List<Item> itens, List<Pag> pags) {
        String cUF = emp.get("COD_UF"), cnpj = emp.get("CNPJ");
        int serie = Integer.parseInt(emp.get("SERIE_NFCE"));
        String nNF = String.valueOf(codVenda);
        String cNF = String.format("%08d", (codVenda * 7919L + 48271L) % 100_000_000L);
        if (Long.parseLong(cNF) == codVenda) cNF = String.format("%08d", (codVenda + 1L) % 100_000_000L);
        String base = cUF + dhEmi.format(AAMM) + cnpj + MOD + String.format("%03d", serie)
                + String.format("%09d", codVenda) + TP_EMIS + cNF;
        int cDV = dv11(base);
        String chave = base + cDV;

        BigDecimal vProd = BigDecimal.ZERO;
        for (Item i : itens) vProd = vProd.add(i.vProd());
        BigDecimal vPagTotal = BigDecimal.ZERO;
        for (Pag p : pags) vPagTotal = vPagTotal.add(p.vPag());
        BigDecimal vTroco = vPagTotal.subtract(vProd).max(BigDecimal.ZERO);

        StringBuilder x = new StringBuilder(4096);
        x.append("<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe>");
        x.append("<infNFe Id=\"NFe").append(chave).append("\" versao=\"").append(VERSAO).append("\"><ide>");
        tag(x, "cUF", cUF); tag(x, "cNF", cNF); tag(x, "natOp", "VENDA"); tag(x, "mod", MOD);
        tag(x, "serie", String.valueOf(serie)); tag(x, "nNF", nNF); tag(x, "dhEmi", dhEmi.format(DH));
        tag(x, "tpNF", "1"); tag(x, "idDest", "1"); tag(x, "cMunFG", emp.get("COD_MUN")); tag(x, "tpImp", "4");
        tag(x, "tpEmis", TP_EMIS); tag(x, "cDV", String.valueOf(cDV)); tag(x, "tpAmb", TP_AMB);
        tag(x, "finNFe", "1"); tag(x, "indFinal", "1"); tag(x, "indPres", "1"); tag(x, "procEmi", "0");
        tag(x, "verProc", "VendasApp-ERP-stub 1.0");
        x.append("</ide><emit>");
        tag(x, "CNPJ", cnpj); tag(x, "xNome", emp.get("RAZAO")); tag(x, "xFant", emp.get("FANTASIA"));
        x.append("<enderEmit>");
        tag(x, "xLgr", emp.get("LOGRADOURO")); tag(x, "nro", emp.get("NUMERO")); tag(x, "xBairro", emp.get("BAIRRO"));
        tag(x, "cMun", emp.get("COD_MUN")); tag(x, "xMun", emp.get("MUNICIPIO")); tag(x, "UF", emp.get("UF"));
        tag(x, "CEP", emp.get("CEP")); tag(x, "cPais", "1058"); tag(x, "xPais", "BRASIL"); tag(x, "fone", emp.get("FONE"));
        x.append("</enderEmit>");
        tag(x, "IE", emp.get("IE")); tag(x, "CRT", emp.get("CRT"));
        x.append("</emit>");
        if (cpf != null) {
            x.append("<dest>");
            tag(x, cpf.length() == 14 ? "CNPJ" : "CPF", cpf);
            tag(x, "indIEDest", "9");
            x.append("</dest>");
        }
        int n = 0;
        for (Item i : itens) {
            x.append("<det nItem=\"").append(++n).append("\"><prod>");
            tag(x, "cProd", i.cProd()); tag(x, "cEAN", "SEM GTIN"); tag(x, "xProd", i.xProd());
            // Every item gets the same fixed NCM and CFOP here, and below the same Simples
            // Nacional ICMS group and PIS/COFINS groups, whatever the product. A real NFC-e
            // carries each product's own NCM and tax classification.
            tag(x, "NCM", "21069090"); tag(x, "CFOP", "5102"); tag(x, "uCom", i.uCom());
            tag(x, "qCom", dec(i.qCom(), 4)); tag(x, "vUnCom", unit(i.vUnCom())); tag(x, "vProd", dec(i.vProd(), 2));
            tag(x, "cEANTrib", "SEM GTIN"); tag(x, "uTrib", i.uCom()); tag(x, "qTrib", dec(i.qCom(), 4));
            tag(x, "vUnTrib", unit(i.vUnCom())); tag(x, "indTot", "1");
            x.append("</prod><imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>")
             .append("<PIS><PISOutr><CST>49</CST><vBC>0.00</vBC><pPIS>0.0000</pPIS><vPIS>0.00</vPIS></PISOutr></PIS>")
             .append("<COFINS><COFINSOutr><CST>49</CST><vBC>0.00</vBC><pCOFINS>0.0000</pCOFINS><vCOFINS>0.00</vCOFINS>")
             .append("</COFINSOutr></COFINS></imposto></det>");
        }
        x.append("<total><ICMSTot>");
        for (String z : new String[] {"vBC", "vICMS", "vICMSDeson", "vFCP", "vBCST", "vST", "vFCPST", "vFCPSTRet"}) tag(x, z, "0.00");
        tag(x, "vProd", dec(vProd, 2));
        for (String z : new String[] {"vFrete", "vSeg", "vDesc", "vII", "vIPI", "vIPIDevol", "vPIS", "vCOFINS", "vOutro"}) tag(x, z, "0.00");
        tag(x, "vNF", dec(vProd, 2));
        x.append("</ICMSTot></total><transp><modFrete>9</modFrete></transp><pag>");
        for (Pag p : pags) {
            x.append("<detPag>");
            tag(x, "tPag", p.tPag()); tag(x, "vPag", dec(p.vPag(), 2));
            if (!"01".equals(p.tPag())) x.append("<card><tpIntegra>2</tpIntegra></card>");
            x.append("</detPag>");
        }
        tag(x, "vTroco", dec(vTroco, 2));
        x.append("</pag></infNFe><infNFeSupl>");
        String idToken = String.valueOf(Integer.parseInt(emp.get("CSC_ID")));
        String p = chave + "|2|" + TP_AMB + "|" + idToken;
        tag(x, "qrCode", emp.get("URL_QRCODE") + "?p=" + p + "|" + sha1Hex(p + emp.get("CSC")));
        tag(x, "urlChave", emp.get("URL_CHAVE"));
        x.append("</infNFeSupl></NFe>");
        String nProt = "1" + cUF + dhRecbto.format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", codVenda);
        x.append("<protNFe versao=\"4.00\"><infProt Id=\"ID").append(nProt).append("\">");
        tag(x, "tpAmb", TP_AMB); tag(x, "verAplic", "ERP-STUB-1.0"); tag(x, "chNFe", chave);
        tag(x, "dhRecbto", dhRecbto.format(DH)); tag(x, "nProt", nProt); tag(x, "cStat", "100");
        tag(x, "xMotivo", "Autorizado o uso da NF-e");
        x.append("</infProt></protNFe></nfeProc>");
        return new Nota(chave, nNF, x.toString());
    }

    /** Mod-11 check digit of the access key: weights 2..9 from the right; rest 0 or 1 gives 0. */
    static int dv11(String digits) {
        int soma = 0, peso = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            soma += (digits.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /** Brazilian CPF check digits. */
    static boolean cpfValido(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) return false;
        for (int t = 9; t < 11; t++) {
            int soma = 0;
            for (int i = 0; i < t; i++) soma += (cpf.charAt(i) - '0') * (t + 1 - i);
            int d = (soma * 10) % 11 % 10;
            if (d != cpf.charAt(t) - '0') return false;
        }
        return true;
    }

    private static void tag(StringBuilder x, String name, String text) {
        x.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.trim().toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: if (c >= 0x20 || c == '\t') b.append(c);
            }
        }
        return b.toString();
    }

    private static String dec(BigDecimal v, int scale) {
        return v.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** Unit value: 2 decimals, more when the ERP value has them (at most 10). */
    private static String unit(BigDecimal v) {
        int scale = Math.min(10, Math.max(2, v.stripTrailingZeros().scale()));
        return dec(v, scale);
    }

    private static String sha1Hex(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte d : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02X", d));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
