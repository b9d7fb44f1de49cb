/* Stand-in for the restaurant's ERP database (the real ERP server can't be had here).
   Firebird 3, dialect 3; start.sh runs it with isql-fb right after
   CREATE DATABASE ... DEFAULT CHARACTER SET UTF8.
   Holds only the tables, columns and generators that the app's SQL uses
   (data/remote/HttpErpApi*.kt, data/repository/*.kt), plus EMPRESA for the NFC-e stand-in,
   and a few seed rows. */
create domain D_FLAG  as smallint default 0;
create domain D_INT   as integer default 0;
create domain D_MONEY as numeric(15,2) default 0;
create domain D_QTY   as numeric(15,3) default 0;

create generator GEN_VENDA;
create generator GEN_ITENS_VENDAS;
create generator GEN_CAIXA;
create generator GEN_MOV;
create generator GEN_ITEMENTREGA;

create table GRUPOS_PRODUTOS (COD_GRUPO_PROD integer not null primary key, DESCRICAO varchar(60),
  SELECAO D_FLAG, QTDLIMITE D_QTY, MAIOR D_FLAG, QTDMIN D_QTY, NAOLISTADO D_FLAG, SELECOBS D_FLAG);

/* DIVERSOS: 2 = 10% service charge product, 5 = couvert product, 0 = ordinary product. */
create table PRODUTOS (CODIGO_PRODUTO integer not null primary key, DESCRICAO varchar(100),
  DESCRICAO2 varchar(100), GRUPO integer, VALOR_VENDA D_MONEY, VALOR_VENDA_AT D_MONEY,
  VALOR_VENDA_2 D_MONEY, VALOR_VENDA_4 D_MONEY, VALOR_VENDA_CRED D_MONEY, VALOR_CUSTO D_MONEY,
  TEMPO D_INT, FESTIVAL_ITEM D_FLAG, FESTIVAL_PROD D_FLAG, CODGRUPOOBS varchar(60), OBRIGAOBS D_FLAG,
  BLOQUEARTABLET D_FLAG, CODIGO_TIPO varchar(10), BLOQUEADO D_FLAG, IMAGEM varchar(255), ESTOQUE D_QTY,
  DIVERSOS D_FLAG, IMPSEPARADO D_FLAG, CODUNIDMEDIDA varchar(6) default 'UN');

create table CODIGOBARRA (COD_PROD integer not null, CODIGOBARRA varchar(30) not null,
  primary key (COD_PROD, CODIGOBARRA));

create table PROMOCAO (CODPROMOCAO integer not null primary key, CODPRODUTO integer not null,
  DATAINI date, DATAFIM date, VALORR D_MONEY, DIADOMINGO D_FLAG, DIASEGUNDA D_FLAG, DIATERCA D_FLAG,
  DIAQUARTA D_FLAG, DIAQUINTA D_FLAG, DIASEXTA D_FLAG, DIASABADO D_FLAG);

create table GARCOM (COD_GARCOM integer not null primary key, NOME varchar(60), SENHA varchar(20),
  APAGAITEMTABLET D_FLAG, ATIVO smallint default 1);

create table TIPOVENDA (CODTIPOVENDA integer not null primary key, TIPOVENDA varchar(40),
  CALCULA10 D_FLAG, CALCULAENTREGA D_FLAG, VENDASENTREGUE D_FLAG, APK D_FLAG, VALOR2 D_FLAG,
  IMPCLIENTE D_FLAG, NAOMOSTRATOTAL D_FLAG, PADRAOWHATSAPP D_FLAG, ZERAENTREGA D_FLAG, IMPRESSORA D_INT,
  COD_PROD D_INT, DESCPRODUTOS varchar(200), IMPNOME D_FLAG, TIPOMESA D_FLAG, TIPOCOMANDA D_FLAG,
  TIPOENTREGA D_FLAG, COMANDAAUTO D_FLAG, USARNOME D_FLAG, COR D_INT, ALEATORIA D_FLAG, COUVERT D_FLAG,
  CREATED_AT timestamp, UPDATED_AT timestamp, ENVIADO_AT timestamp, ENVIADO D_FLAG,
  SITUACAOENVIO D_FLAG, PADRAOPEDIDO D_FLAG);

create table CAIXAS (CODCAIXA integer not null primary key, COD_LOCAL integer, DATA_CAIXA date,
  HORA_ABERTURA time, VALOR_INICIAL D_MONEY, ABERTO char(1) default '1');

/* TERM is not reserved in Firebird 3: the app writes it both bare and as "TERM".
   SATXML/SATCHAVE/SATNCFE/SATSITUACAO are filled by the NFC-e stand-in (POST /venda). */
create table VENDA (COD_VENDA integer not null primary key, VALOR_CANCELADO D_MONEY, SITUACAO D_FLAG,
  VENDAFECHADA D_FLAG, IMPRIME_FECHA D_FLAG, TOTAL_PAGANDO D_MONEY, TOTAL_PAGO D_MONEY, DESCP D_MONEY,
  STATUSTEF D_FLAG, CONFIRMA D_FLAG, FECHACOMPROVANTE D_FLAG, ABRECOMPROVANTE D_FLAG, TERM D_INT,
  ENTRADA D_MONEY, NUMREG D_INT, VALOR D_MONEY, CODIGO_CLIENTE integer, CODCAIXA integer,
  CODUSUARIO integer, DATA date, HORA time, COD_LOCAL integer, DIASEMANA varchar(2), TIPO varchar(20),
  TIPO_C varchar(20), NMESA integer, COD_GARCOM integer, NOMEGARCOM varchar(60), CLI_NOME varchar(100),
  COMANDA integer, TIPOVENDA varchar(20), CODTIPOVENDA integer, CALCULA10 D_FLAG, CALCULAENTREGA D_FLAG,
  FECHAMENTOIMPRESSO D_FLAG, ENTREGUE D_FLAG, COD_ENTREGADOR integer, PAGO D_FLAG, BLOQUEIATABLET D_FLAG,
  DEZPCALC D_FLAG, CPF varchar(14), SATXML blob sub_type text, SATCHAVE varchar(44), SATNCFE varchar(20),
  SATSITUACAO D_INT);

create table ITENS_VENDAS (COD_ITENS_VENDAS integer not null primary key, COD_VENDA integer,
  COD_PROD integer, COD_CLI integer, QUANT D_QTY, ITEN integer, DEVOLUCAO D_FLAG, PROMOCAO D_FLAG,
  DESCONTO D_MONEY, CODUSUARIO integer, CODCAIXA integer, TIPO_EST D_FLAG, VENDA_AT D_FLAG, DESCP D_MONEY,
  QTD_PAGO D_QTY, QTD_PAGANDO D_QTY, IMPRESSO D_FLAG, IMPRESSOCOZINHA D_FLAG, PRONTO D_FLAG,
  SITUACAO D_FLAG, HORA time, COD_GARCOM integer, NOMEGARCOM varchar(60), CUSTO_UNIT D_QTY,
  CUSTO_TOTAL D_QTY, TOTAL_VENDA D_MONEY, VALOR_VENDA D_QTY, ACRES D_MONEY, ACRESP D_MONEY,
  COD_OBS_ITEM integer, DESC_OBS_ITEM varchar(1000), VALOROBS D_MONEY, CODTIPOVENDA integer, COR D_INT,
  IMPRESSOBALCAO D_FLAG, IMPRESSOBEBIDA D_FLAG, ITEMOBS D_INT);
create index IX_ITENS_VENDAS_VENDA on ITENS_VENDAS (COD_VENDA);

/* TIPO_MOV: 'A VISTA' (cash), 'CARTAO' (CREDITO_DEBITO 0 = credit, 1 = debit), 'PIX'. */
create table MOVIMENTO (COD_MOVIMENTO integer not null primary key, COD_LOCAL integer,
  TIPO_MOV varchar(20), VALOR D_MONEY, COD_FUNC integer, COD_VENDA integer, DATA date, CODUSUARIO integer,
  CODCAIXA integer, TOTAL_PAGO D_MONEY, COD_FILIAL integer, SITUACAO D_FLAG, CREDITO_DEBITO smallint,
  CREATED_AT timestamp, UPDATED_AT timestamp, ENVIADO_AT timestamp, ENVIADO D_FLAG, SITUACAOENVIO D_FLAG,
  TEFNSU varchar(60), TEFREDE varchar(60), TEFREAJUSTEVALOR D_MONEY, TEFDATAHORATRANSACAO timestamp,
  TEFCODIGOAUTORIZACAOTRANSACAO varchar(60), CODIGOCARTAO integer, TEFSITUACAO D_FLAG, PAGO D_FLAG);
create index IX_MOVIMENTO_VENDA on MOVIMENTO (COD_VENDA);

create table ITEMENTREGA (CODITEMENTREGA integer not null primary key, COD_VENDA integer,
  COD_ITENS_VENDAS integer, ENTREGUE D_FLAG, SITUACAO D_FLAG, CREATED_AT timestamp, UPDATED_AT timestamp,
  ENVIADO D_FLAG, SITUACAOENVIO D_FLAG);

/* Not used by the app: added for the NFC-e stand-in only. One row, the NFC-e emitter
   (a fictional company), its NFC-e series and its QR-code token (CSC). */
create table EMPRESA (CODEMPRESA integer not null primary key, CNPJ varchar(14), RAZAO varchar(60),
  FANTASIA varchar(60), IE varchar(14), LOGRADOURO varchar(60), NUMERO varchar(10), BAIRRO varchar(60),
  COD_MUN varchar(7), MUNICIPIO varchar(60), UF char(2), COD_UF varchar(2), CEP varchar(8),
  FONE varchar(14), CRT smallint, SERIE_NFCE integer, CSC_ID varchar(6), CSC varchar(36),
  URL_QRCODE varchar(200), URL_CHAVE varchar(200));
commit;

/* ---- seed data ---- */
insert into GRUPOS_PRODUTOS (COD_GRUPO_PROD, DESCRICAO) values (1, 'BEBIDAS');
insert into GRUPOS_PRODUTOS (COD_GRUPO_PROD, DESCRICAO) values (2, 'LANCHES');
/* component group of the composite product X-BURGUER (its CODGRUPOOBS = '3') */
insert into GRUPOS_PRODUTOS (COD_GRUPO_PROD, DESCRICAO, SELECAO, QTDLIMITE, NAOLISTADO, SELECOBS) values (3, 'ADICIONAIS', 1, 3, 1, 1);
insert into GRUPOS_PRODUTOS (COD_GRUPO_PROD, DESCRICAO, NAOLISTADO) values (9, 'SERVICOS', 1);

insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, VALOR_CUSTO, ESTOQUE) values (1, 'REFRIGERANTE LATA', 1, 6.00, 6.00, 6.50, 7.00, 6.20, 2.50, 100);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, VALOR_CUSTO, ESTOQUE) values (2, 'SUCO NATURAL', 1, 9.50, 9.50, 10.00, 10.50, 9.80, 3.00, 50);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, VALOR_CUSTO, CODGRUPOOBS, OBRIGAOBS, TEMPO) values (10, 'X-BURGUER', 2, 25.00, 25.00, 27.00, 28.00, 26.00, 10.00, '3', 1, 15);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, VALOR_CUSTO) values (11, 'PORCAO DE FRITAS', 2, 30.00, 30.00, 32.00, 33.00, 31.00, 8.00);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, VALOR_CUSTO) values (20, 'ADICIONAL BACON', 3, 4.00, 4.00, 4.00, 4.00, 4.00, 1.00);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO) values (21, 'SEM CEBOLA', 3);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, BLOQUEADO) values (30, 'PRODUTO BLOQUEADO', 1, 1.00, 1);
/* 10% service charge: the app computes its value, so it has no price */
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, DIVERSOS) values (90, 'TAXA DE SERVICO 10%', 9, 2);
insert into PRODUTOS (CODIGO_PRODUTO, DESCRICAO, GRUPO, VALOR_VENDA, VALOR_VENDA_AT, VALOR_VENDA_2, VALOR_VENDA_4, VALOR_VENDA_CRED, DIVERSOS) values (91, 'COUVERT ARTISTICO', 9, 8.00, 8.00, 8.00, 8.00, 8.00, 5);

insert into CODIGOBARRA (COD_PROD, CODIGOBARRA) values (1, '7891000100103');
insert into CODIGOBARRA (COD_PROD, CODIGOBARRA) values (1, '7891000100110');
insert into CODIGOBARRA (COD_PROD, CODIGOBARRA) values (2, '7892000200208');

/* every weekday, from a year ago to a year ahead: SUCO NATURAL 9.50 - 1.50 = 8.00 */
insert into PROMOCAO (CODPROMOCAO, CODPRODUTO, DATAINI, DATAFIM, VALORR, DIADOMINGO, DIASEGUNDA, DIATERCA, DIAQUARTA, DIAQUINTA, DIASEXTA, DIASABADO)
  values (1, 2, dateadd(-1 year to current_date), dateadd(1 year to current_date), 1.50, 1, 1, 1, 1, 1, 1, 1);

insert into GARCOM (COD_GARCOM, NOME, SENHA, APAGAITEMTABLET, ATIVO) values (1, 'JOAO', '123', 1, 1);
insert into GARCOM (COD_GARCOM, NOME, SENHA, APAGAITEMTABLET, ATIVO) values (2, 'MARIA', '456', 0, 1);
insert into GARCOM (COD_GARCOM, NOME, SENHA, APAGAITEMTABLET, ATIVO) values (3, 'PEDRO INATIVO', '789', 0, 0);

insert into TIPOVENDA (CODTIPOVENDA, TIPOVENDA, CALCULA10, APK, IMPRESSORA, DESCPRODUTOS, TIPOMESA, COUVERT, CREATED_AT, UPDATED_AT) values (1, 'MESA', 1, 1, 1, '', 1, 1, current_timestamp, current_timestamp);
insert into TIPOVENDA (CODTIPOVENDA, TIPOVENDA, APK, IMPRESSORA, DESCPRODUTOS, TIPOCOMANDA, COR, CREATED_AT, UPDATED_AT) values (2, 'COMANDA', 1, 1, '', 1, 1, current_timestamp, current_timestamp);
insert into TIPOVENDA (CODTIPOVENDA, TIPOVENDA, CALCULAENTREGA, VENDASENTREGUE, APK, IMPRESSORA, DESCPRODUTOS, TIPOENTREGA, COR, CREATED_AT, UPDATED_AT) values (3, 'DELIVERY', 1, 1, 0, 2, '', 1, 2, current_timestamp, current_timestamp);

/* fictional emitter (CNPJ with valid check digits, test environment, Simples Nacional) */
insert into EMPRESA (CODEMPRESA, CNPJ, RAZAO, FANTASIA, IE, LOGRADOURO, NUMERO, BAIRRO, COD_MUN, MUNICIPIO, UF, COD_UF, CEP, FONE, CRT, SERIE_NFCE, CSC_ID, CSC, URL_QRCODE, URL_CHAVE)
  values (1, '41285673000112', 'RESTAURANTE SABOR DA VILA LTDA', 'SABOR DA VILA', '123456789110',
  'RUA DAS PALMEIRAS', '120', 'CENTRO', '3550308', 'SAO PAULO', 'SP', '35', '01010010', '1133224455', 1, 1,
  '000001', '0123456789ABCDEF0123456789ABCDEF0000',
  'https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode',
  'https://www.homologacao.nfce.fazenda.sp.gov.br/consulta');

set generator GEN_VENDA to 1000;
set generator GEN_ITENS_VENDAS to 5000;
set generator GEN_CAIXA to 10;
set generator GEN_MOV to 100;
set generator GEN_ITEMENTREGA to 0;
commit;
