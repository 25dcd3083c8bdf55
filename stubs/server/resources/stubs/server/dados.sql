-- Stands in for the company's back-office server: the small data set of its SQL database. One
-- company, two sellers (01 and 02) with their users, document types and series, a few clients,
-- products with prices, VAT and stock (central warehouse A1, vans V01 and V02), the transport
-- guide that loaded van V01 and an open invoice. Dates are relative to the day the back office is
-- created, so the documents are always recent.

-- The SQL connection the app's company setup must hold (Configura SQLServer/SQLDatabase/SQLLogin/SQLPassword).
Insert Into AcessoSQL (Servidor, BaseDados, Login, Password) Values ('localhost', 'VerbaDemo', 'avvendedor', 'demo2024');

Insert Into ParamGeral (NomeEmpresa, NomeEmpresaPrint, DesignaComercial, MoradaEmpresa, RuaEmpresa, LocalidadeEmpresa, CodPostEmpresa,
  DistritoEmpresa, PaisEmpresa, ContribuinteEmpresa, Telefone, Fax, Email, WebSite, CapitalSocial, RegistoComercial, LcSede,
  Ano, AnoCalculo, Mes, CliDiversos, LocalizacaoDefault, Carga_Localizacao, Carga_ArmazemDescricao, Certificacao, Comando, DescRef0,
  CasaDec, CasaDecPreco, CasaDecQuant, CasaDecQuantOutUni, BanDec, DocCliRapidNumDecTotal, DocCliRapidImpCodCli, DocCliRapidImpPagaComo,
  CliDecDesc, CliDecDescGeral, CliDecDescLin, CliDecIva, CliDecIvaGeral, CliDecIvaLin, CliDecMerGeral, CliDecMerLin, CliDecTotalGeral, CliDecValor,
  CaiDecDescGeral, CaiDecDescLin, CaiDecIvaGeral, CaiDecIvaLin, CaiDecMerGeral, CaiDecMerLin, CaiDecTotalGeral,
  ForDecDesc, ForDecDescGeral, ForDecDescLin, ForDecIva, ForDecIvaGeral, ForDecIvaLin, ForDecMerGeral, ForDecMerLin, ForDecTotalGeral, ForDecValor,
  Saft_SistemaFacturacao, ValCambioDef, CambioDef)
Values ('Distribuidora Exemplo, Lda.', 'Distribuidora Exemplo, Lda.', 'Distribuidora Exemplo', 'Rua das Flores, 10', 'Rua das Flores', 'Lisboa', '1000-001',
  'Lisboa', 'PT', '500000000', '210000000', '210000001', 'geral@distribuidora-exemplo.pt', 'www.distribuidora-exemplo.pt', 5000, 'CRC Lisboa', 'Lisboa',
  '2024', '2024', '01', '1000', 'A1', 'A1', 'Armazém central', '9999', '', 'Lote',
  2, 2, 2, 2, 2, 2, 1, 1,
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
  2, 2, 2, 2, 2, 2, 2,
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
  'AVVendedor', 1, 'EUR');

-- The version of the back office's database, stamped on each document the device issues (VersaoApp).
Insert Into Actualiza (Versao) Values ('000100000140');

Insert Into ParamGeralDiv (QRCode_AnoIniQRCode, QRCode_AnoIniValidaSeries, LogotipoAlinhaTalao, TalCozinhaFontSize, TalCozinhaFontSizePro)
Values ('2022', '2023', 1, 10, 10);

Insert Into TabIva (Codigo, Descricao, Taxa, Incluido, TaxaInerente, CompraVenda, IvaPortes, IvaServicos, Situacao, MotivoIseIva, Saft_TaxType, Saft_TaxCode, Saft_TaxCountryRegion, Saft_Description) Values
  ('1', 'Isento', 0, 0, 0, 'V', '0', '0', 'A', 'M07', 'IVA', 'ISE', 'PT', 'Isento'),
  ('2', 'Taxa reduzida', 6, 0, 0, 'V', '0', '0', 'A', '', 'IVA', 'RED', 'PT', 'Taxa reduzida'),
  ('3', 'Taxa intermédia', 13, 0, 0, 'V', '0', '0', 'A', '', 'IVA', 'INT', 'PT', 'Taxa intermédia'),
  ('4', 'Taxa normal', 23, 0, 0, 'V', '0', '0', 'A', '', 'IVA', 'NOR', 'PT', 'Taxa normal');
Insert Into TabMotivosIseIva (Codigo, Mencao, MotivoOficial, Norma) Values ('M07', 'Isento artigo 9.º do CIVA', 'Isento artigo 9.º do CIVA', 'Artigo 9.º do CIVA');

Insert Into TabSituacao (Codigo, Descricao, Movimenta) Values ('A', 'Activo', 1), ('B', 'Bloqueado', 0);
Insert Into TabPais (Codigo, Descricao) Values ('PT', 'Portugal'), ('ES', 'Espanha');
Insert Into TabPostal (Codigo, Descricao, Distrito, RegistoServer) Values
  ('1000-001', 'Lisboa', 'Lisboa', 1), ('4000-001', 'Porto', 'Porto', 1), ('3000-001', 'Coimbra', 'Coimbra', 1);
Insert Into TabUnidades (Codigo, Descricao) Values ('UN', 'Unidade'), ('KG', 'Quilograma'), ('CX', 'Caixa');
Insert Into TabExpedicoes (Codigo, Descricao) Values ('VP', 'Viatura própria'), ('TR', 'Transportadora');
Insert Into TabGrupoCli (Codigo, Descricao) Values ('RET', 'Retalho'), ('HOR', 'Hotelaria e restauração');
Insert Into TabFamCli (Codigo, Descricao) Values ('GER', 'Geral');
Insert Into TabSubFamCli (Codigo, Descricao) Values ('GER', 'Geral');
Insert Into TabGrupoPro (Codigo, Descricao) Values ('ALI', 'Alimentar');
Insert Into TabFamPro (Codigo, Descricao) Values ('BEB', 'Bebidas'), ('MER', 'Mercearia');
Insert Into TabSubFamPro (Codigo, Descricao) Values ('GER', 'Geral');
Insert Into TabCAE (Codigo, Descricao, CAEPrinc) Values ('46390', 'Comércio por grosso não especializado de produtos alimentares', 1);
Insert Into PagaComo (Codigo, Descricao, ClassificaSaft, Reembolso) Values
  ('NU', 'Numerário', 'NU', 0), ('MB', 'Multibanco', 'CD', 0), ('MW', 'MB WAY', 'OU', 1), ('CH', 'Cheque', 'CH', 0);
Insert Into ConfigSIBS (Entidade, SubEntidade, CortaAno, CortaNumero) Values ('99999', '001', 2, 5);
-- MB WAY for the payment method MW; no document type asks for Multibanco references.
Insert Into ECU4_EPagamentos_Configura (Chave, Provider, Payment_Timeout_Secs_SIBS, Payment_Timeout_Secs_IFTP, Lista_PagaComo, Lista_TipoMov, DevolucaoNaEliminacao)
Values ('', 1, 120, 120, 'MW', '', 1);
Insert Into Tbc_Config (ActivaTabaco) Values (0);
Insert Into ConfigEnc (ModeloDefault) Values ('01');
Insert Into ConfigEncModelos (Codigo, Descricao, TipoDef, PermiteCliDiv, PropoeCliDiv, EncerraDoc, DiasVerMarca, VePendentesDiasAnt) Values ('01', 'Encomendas de clientes', 'EC1', 1, 0, 1, 7, 7);

-- Sellers, their users and settings.
Insert Into TabVendedor (Codigo, Descricao) Values ('01', 'João Silva'), ('02', 'Maria Santos');
Insert Into Utilizadores (Codigo, Descricao) Values ('VEND01', 'João Silva'), ('VEND02', 'Maria Santos');
Insert Into UtilConfGeral (Utilizador, Caixa, DocAberto, VendDef, VendedorUtil, QuantDef, MostraCliDiverso, Descontos, DescGeral,
  ParaPreco, ParaQuant, ParaDesc1, ParaDesc2, ParaDesc3, ParaDescGeral, ParaIva, ParaUniVenda, ParaData, ParaObsLin, ParaObsGerais,
  ParaObsExtrato, ParaFormaPag, paraCondPag, ParaMatricula, ParaCargas, ParaCargas_DH, ParaDescargas, ActivaAtribuicoes, Carga_DH) Values
  ('VEND01', '01', '0', '01', '01', 1, 1, '', '1', '1', '1', '1', '1', '0', '1', '0', '1', '0', 1, 1, 1, 1, 1, 1, '1', 1, 1, '1', 'D'),
  ('VEND02', '02', '0', '02', '02', 1, 1, '', '1', '1', '1', '1', '1', '0', '1', '0', '1', '0', 1, 1, 1, 1, 1, 1, '1', 1, 1, '1', 'D');

-- Document types: one series per seller; GT1/GT2 are the back office's transport guides to the vans.
Insert Into TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaStk, AfectaCaixa, AfectaBan, AfectaFor, AfectaIva, TipoMovClassifica,
  ControloHash, Recibo, GuiaTransp, PedeDadosTransp, IvaCaixa, Vias, Situacao, Ordena, ImpDoc, ImpDoc2Via) Values
  ('FR1', 'Fatura-Recibo', 'FC', 'S+', 'S+', 'R+', 'NA', 'NA', 1, 'FR', 1, 0, 0, 0, 0, 1, 'A', 1, 'S', 'S'),
  ('FT1', 'Fatura', 'FC', 'D+', 'S+', 'NA', 'NA', 'NA', 1, 'FT', 1, 0, 0, 0, 0, 1, 'A', 2, 'S', 'S'),
  ('NC1', 'Nota de Crédito', 'FC', 'C+', 'S-', 'NA', 'NA', 'NA', 1, 'NC', 1, 0, 0, 0, 0, 1, 'A', 3, 'S', 'S'),
  ('GR1', 'Guia de Remessa', 'FC', 'NA', 'S+', 'NA', 'NA', 'NA', 0, 'GR', 1, 0, 1, 1, 0, 1, 'A', 4, 'S', 'S'),
  ('RE1', 'Recibo', 'CL', 'C+', 'NA', 'R+', 'NA', 'NA', 0, 'RC', 1, 1, 0, 0, 0, 1, 'A', 5, 'S', 'S'),
  ('EC1', 'Encomenda de Cliente', 'EC', 'NA', 'NA', 'NA', 'NA', 'NA', 0, 'NE', 0, 0, 0, 0, 0, 1, 'A', 6, 'S', 'S'),
  ('GT1', 'Guia de Transporte (viatura 01)', 'ST', 'NA', 'NA', 'NA', 'NA', 'NA', 0, 'GT', 1, 0, 1, 1, 0, 1, 'A', 7, 'S', 'S'),
  ('FR2', 'Fatura-Recibo', 'FC', 'S+', 'S+', 'R+', 'NA', 'NA', 1, 'FR', 1, 0, 0, 0, 0, 1, 'A', 1, 'S', 'S'),
  ('FT2', 'Fatura', 'FC', 'D+', 'S+', 'NA', 'NA', 'NA', 1, 'FT', 1, 0, 0, 0, 0, 1, 'A', 2, 'S', 'S'),
  ('RE2', 'Recibo', 'CL', 'C+', 'NA', 'R+', 'NA', 'NA', 0, 'RC', 1, 1, 0, 0, 0, 1, 'A', 3, 'S', 'S'),
  ('GT2', 'Guia de Transporte (viatura 02)', 'ST', 'NA', 'NA', 'NA', 'NA', 'NA', 0, 'GT', 1, 0, 1, 1, 0, 1, 'A', 4, 'S', 'S');
Insert Into TabVendedorTipos (Vendedor, Tipo, Ordem) Values
  ('01', 'FR1', 1), ('01', 'FT1', 2), ('01', 'NC1', 3), ('01', 'GR1', 4), ('01', 'RE1', 5), ('01', 'EC1', 6), ('01', 'GT1', 7),
  ('02', 'FR2', 1), ('02', 'FT2', 2), ('02', 'RE2', 3), ('02', 'GT2', 4);

Insert Into ConfiguraExportVendedores (Vendedor, UtilAssoc, Localizacao, VendaPronto, VendaCredito, DVendaCredito, GuiaRemessa, CredCli,
  Encomenda, TipoGuia, ClienteGuia, LastGuiaTipo, LastGuiaNum, LastGuiaAno, BloqMovDepoisTransf, AcessoFichaCliente,
  EliFacturas, EliRecibos, EliEncomendas) Values
  ('01', 'VEND01', 'V01', 'FR1', 'FT1', 'NC1', 'GR1', 'RE1', 'EC1', 'GT1', 'TRANSF', 'GT1', '00000001', strftime('%Y', 'now', '-1 day'), 0, 1, 1, 1, 1),
  ('02', 'VEND02', 'V02', 'FR2', 'FT2', '', '', 'RE2', '', 'GT2', 'TRANSF', '', '', '', 0, 1, 1, 1, 1);

-- Clients. 1000 is the miscellaneous client, TPL1 a template for new clients, TRANSF the
-- company itself as addressee of the guides to the vans.
Insert Into Clientes (Codigo, Descricao, Morada, Rua, Local, CodPost, Distrito, Pais, Contribuinte, Telefone, Telemovel, Email, Situacao,
  Grupo, Familia, SubFamilia, Vendedor, PagaComo, CondPag, LimiteCredito, PrecoStock, Diversos, Template, TemplateDescricao, DataCriacao,
  DecDesc, DecDescGeral, DecDescLin, DecIva, DecIvaGeral, DecIvaLin, DecMerGeral, DecMerLin, DecTotalGeral, DecValor, SujeitoPassivo, RegistoServer) Values
  ('1000', 'Consumidor Final', '', '', '', '', '', 'PT', '999999990', '', '', '', 'A', 'RET', 'GER', 'GER', '', 'NU', 0, 0, '1', '1', 0, '', '2024-01-02', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 1),
  ('1001', 'Mercearia Central, Lda.', 'Rua Augusta, 100', 'Rua Augusta', 'Lisboa', '1000-001', 'Lisboa', 'PT', '501234560', '213000001', '912000001', 'mercearia@exemplo.pt', 'A', 'RET', 'GER', 'GER', '01', 'NU', 30, 2000, '1', '0', 0, '', '2024-02-10', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1),
  ('1002', 'Café Avenida', 'Avenida da Liberdade, 20', 'Avenida da Liberdade', 'Lisboa', '1000-001', 'Lisboa', 'PT', '507654323', '213000002', '912000002', 'cafe@exemplo.pt', 'A', 'HOR', 'GER', 'GER', '01', 'NU', 0, 500, '1', '0', 0, '', '2024-03-05', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1),
  ('1003', 'Supermercado Sol', 'Rua de Santa Catarina, 5', 'Rua de Santa Catarina', 'Porto', '4000-001', 'Porto', 'PT', '510123457', '223000003', '912000003', 'sol@exemplo.pt', 'A', 'RET', 'GER', 'GER', '', 'NU', 60, 5000, '2', '0', 0, '', '2024-04-01', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1),
  ('1004', 'Restaurante Norte', 'Rua Ferreira Borges, 7', 'Rua Ferreira Borges', 'Coimbra', '3000-001', 'Coimbra', 'PT', '508887771', '239000004', '912000004', 'norte@exemplo.pt', 'A', 'HOR', 'GER', 'GER', '02', 'NU', 30, 1000, '1', '0', 0, '', '2024-05-20', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1),
  ('TPL1', 'Cliente de retalho', '', '', '', '', '', 'PT', '', '', '', '', 'A', 'RET', 'GER', 'GER', '', 'NU', 30, 500, '1', '0', 1, 'Retalho', '2024-01-02', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1),
  ('TRANSF', 'Distribuidora Exemplo, Lda.', 'Rua das Flores, 10', 'Rua das Flores', 'Lisboa', '1000-001', 'Lisboa', 'PT', '500000000', '', '', '', 'B', 'RET', 'GER', 'GER', '', 'NU', 0, 0, '1', '0', 0, '', '2024-01-02', 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1);

-- Products (prices without VAT) and their stock in the central warehouse and the vans.
Insert Into Produtos (Codigo, Descricao, DescricaoAgeMar, Grupo, Familia, SubFamilia, Situacao, UnidadeVenda, UnidadeCompra, IvaTabVenda, IvaTaxaVenda,
  IvaTabCompra, IvaTaxaCompra, PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, UltPrecoCompra, PrecoMedioCusto, CtrlExistencia, DataCriacao, TipoProduto) Values
  ('P001', 'Água Mineral 1,5L', 'Água 1,5L', 'ALI', 'BEB', 'GER', 'A', 'UN', 'UN', '2', 6, '2', 6, 0.45, 0.40, 0.38, 0.50, 0.20, 0.20, '1', '2024-01-02', 'M'),
  ('P002', 'Refrigerante Cola 33cl', 'Cola 33cl', 'ALI', 'BEB', 'GER', 'A', 'UN', 'UN', '4', 23, '4', 23, 0.65, 0.60, 0.55, 0.75, 0.30, 0.30, '1', '2024-01-02', 'M'),
  ('P003', 'Café Torrado Moído 250g', 'Café 250g', 'ALI', 'MER', 'GER', 'A', 'UN', 'UN', '4', 23, '4', 23, 3.20, 3.00, 2.90, 3.50, 2.10, 2.10, '1', '2024-01-02', 'M'),
  ('P004', 'Bolacha Maria 200g', 'Bolacha Maria', 'ALI', 'MER', 'GER', 'A', 'UN', 'UN', '3', 13, '3', 13, 0.95, 0.90, 0.85, 1.05, 0.50, 0.50, '1', '2024-01-02', 'M'),
  ('P005', 'Arroz Carolino 1kg', 'Arroz 1kg', 'ALI', 'MER', 'GER', 'A', 'UN', 'UN', '2', 6, '2', 6, 1.29, 1.20, 1.15, 1.39, 0.80, 0.80, '1', '2024-01-02', 'M');
Insert Into ProdutosExistencias (Codigo, Localizacao, Ref0, Ref1, RefDtValidade, ControloRef, QuantIni, QuantExiste) Values
  ('P001', 'A1', '', '', '', 0, 600, 600), ('P002', 'A1', '', '', '', 0, 480, 480), ('P003', 'A1', '', '', '', 0, 120, 120),
  ('P004', 'A1', '', '', '', 0, 200, 200), ('P005', 'A1', '', '', '', 0, 300, 300),
  ('P001', 'V01', '', '', '', 0, 48, 48), ('P002', 'V01', '', '', '', 0, 72, 72), ('P003', 'V01', '', '', '', 0, 20, 20),
  ('P004', 'V01', '', '', '', 0, 30, 30), ('P005', 'V01', '', '', '', 0, 40, 40),
  ('P001', 'V02', '', '', '', 0, 24, 24), ('P002', 'V02', '', '', '', 0, 24, 24), ('P003', 'V02', '', '', '', 0, 10, 10),
  ('P004', 'V02', '', '', '', 0, 12, 12), ('P005', 'V02', '', '', '', 0, 10, 10);

-- The guide that loaded van V01 yesterday (GT1 <year>/00000001).
Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais, Afecta, Modulo,
  TipoMovClassifica, Estado, Carga, Descarga, Vendedor, Utilizador, Valor, Valor1, TotalDoc, TotalDocPrint, SaldoDoc, NumDocAT, Matricula, RegistoServer)
Values ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), date('now', '-1 day'), 'TRANSF',
  'Distribuidora Exemplo, Lda.', 'Rua das Flores, 10', 'Lisboa', '1000-001', '500000000', 'PT', 'NA', 'ST', 'GT', 'N', 'Armazém central A1', 'Viatura V01',
  '01', 'SEDE', 151.60, 151.60, 151.60, 151.60, 0, 'GT1 ' || strftime('%Y', 'now', '-1 day') || '/00000001', '00-AA-00', 1);
Insert Into MovProduto (Tipo, Numero, Ano, Data, DataSys, Codigo, Descricao, Terceiro, CliFor, QuantNormal, Preco, PrecoAplicado, IvaTabela, IvaTaxa,
  ValorIliq, Unidade, Localizacao, Vendedor, Estado, Fechado, AfectaSTK, AfectaCli, Identifica, Utilizador, RegistoServer) Values
  ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), 'P001', 'Água Mineral 1,5L', 'TRANSF', 'C', 48, 0.45, 0.45, '2', 6, 21.60, 'UN', 'V01', '01', 'N', 'S', 'NA', 'NA', 'GT1-1-1', 'SEDE', 1),
  ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), 'P002', 'Refrigerante Cola 33cl', 'TRANSF', 'C', 72, 0.65, 0.65, '4', 23, 46.80, 'UN', 'V01', '01', 'N', 'S', 'NA', 'NA', 'GT1-1-2', 'SEDE', 1),
  ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), 'P003', 'Café Torrado Moído 250g', 'TRANSF', 'C', 20, 3.20, 3.20, '4', 23, 64.00, 'UN', 'V01', '01', 'N', 'S', 'NA', 'NA', 'GT1-1-3', 'SEDE', 1),
  ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), 'P004', 'Bolacha Maria 200g', 'TRANSF', 'C', 30, 0.95, 0.95, '3', 13, 28.50, 'UN', 'V01', '01', 'N', 'S', 'NA', 'NA', 'GT1-1-4', 'SEDE', 1),
  ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), date('now', '-1 day'), datetime('now', '-1 day'), 'P005', 'Arroz Carolino 1kg', 'TRANSF', 'C', 40, 1.29, 1.29, '2', 6, 51.60, 'UN', 'V01', '01', 'N', 'S', 'NA', 'NA', 'GT1-1-5', 'SEDE', 1);
Insert Into DadosTransporte (Tipo, Numero, Ano, CliFor, Terceiro, Carga_Localizacao, Carga_ArmazemDescricao, Carga_Morada, Carga_Localidade,
  Carga_CodPostal, Carga_Pais, Descarga_Localizacao, Descarga_ArmazemDescricao, Data_Inicio, Hora_Inicio, RegistoServer)
Values ('GT1', '00000001', strftime('%Y', 'now', '-1 day'), 'C', 'TRANSF', 'A1', 'Armazém central', 'Rua das Flores, 10', 'Lisboa', '1000-001', 'PT',
  'V01', 'Viatura V01', date('now', '-1 day'), '08:00', 1);

-- An invoice of client 1001 still to be paid, and one already paid.
Insert Into MovCliente (Tipo, Numero, Ano, Data, DataSys, DataVenc, Codigo, Descricao, Morada, Local, CodPostal, Contribuinte, Pais, Afecta, Modulo,
  TipoMovClassifica, Estado, Vendedor, Utilizador, PagaComo, Valor, Valor1, TabIva1, TaxIva1, ValIva1, Iva, TotalDoc, TotalDocPrint, SaldoDoc, NumDocAT, RegistoServer) Values
  ('FT1', '00000006', strftime('%Y', 'now', '-40 days'), date('now', '-40 days'), datetime('now', '-40 days'), date('now', '-10 days'), '1001', 'Mercearia Central, Lda.',
   'Rua Augusta, 100', 'Lisboa', '1000-001', '501234560', 'PT', 'D+', 'FC', 'FT', 'N', '01', 'VEND01', 'NU', 50.00, 50.00, '4', 23, 11.50, 11.50, 61.50, 61.50, 0,
   'FT1 ' || strftime('%Y', 'now', '-40 days') || '/00000006', 1),
  ('FT1', '00000007', strftime('%Y', 'now', '-25 days'), date('now', '-25 days'), datetime('now', '-25 days'), date('now', '+5 days'), '1001', 'Mercearia Central, Lda.',
   'Rua Augusta, 100', 'Lisboa', '1000-001', '501234560', 'PT', 'D+', 'FC', 'FT', 'N', '01', 'VEND01', 'NU', 100.00, 100.00, '4', 23, 23.00, 23.00, 123.00, 123.00, 123.00,
   'FT1 ' || strftime('%Y', 'now', '-25 days') || '/00000007', 1);
Insert Into TipoMovHash (Tipo, Ano, UltNum, UltData, UltHash) Values
  ('FT1', strftime('%Y', 'now', '-25 days'), '00000007', date('now', '-25 days'), ''),
  ('GT1', strftime('%Y', 'now', '-1 day'), '00000001', date('now', '-1 day'), '');
