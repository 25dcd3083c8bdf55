package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints one sales document, identified by m_tipo, m_numero and m_ano, on a Bluetooth ticket
 * printer.
 */
public class ImprimeDocs {
	String m_cliente = "";
	Context m_ctx;
	private String m_ano;
	private String m_numero;
	private String m_tipo;
	/**
	 * Copy number: 0 prints "Segunda Via", 1 to 4 print Original to Quadruplicado.
	 */
	private int m_via;
	private String m_lastError = "";
	/**
	 * When null, each print opens and closes its own DB_Empresa; when set, it is used and left
	 * open.
	 */
	private DB_Empresa mDbe = null;
	private BluetoothPrinter zprinter;

	// Imprime a fatura em talao de 58 mm; devolve sempre true, o erro fica em m_lastError
	private boolean ImprimeFatura58mm() {
		try {
			// Runs before the document query; without a shared DB_Empresa it is given the context
			// instead.
			if (mDbe == null) MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", m_tipo, m_numero, m_ano);
			else MainMod.PrepImpDocImpostosMovProduto(mDbe, "F", m_tipo, m_numero, m_ano);
			// With no shared connection in mDbe, a private one is opened here and owned by this
			// method until the finally block.
			DB_Empresa dbe = mDbe;
			if (dbe == null) {
				dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				dbe.open();
			}
			// Any non-blank result means the document has guides, which decides where GuiaRef is
			// printed.
			String guias = FuncoesVerba.CheckGuiasDocumento(dbe, m_tipo, m_numero, m_ano, m_cliente, "");
			boolean temGuia = guias.trim().length() > 0;
			try {
				String SQL = getFaturaSQL();
				// Parameters must follow the placeholder order of getFaturaSQL: tipo, numero, ano.
				Cursor cFat = dbe.Database().rawQuery(SQL, new String[]{m_tipo, m_numero, m_ano});

				// Six slots, one per TabivaN column read in the loop below; the loop counts 1 to 6
				// for column names and uses Loop1 - 1 as the list index.
				ArrayList<DocIva> Arr_DI = new ArrayList<>();
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());

				String textvia = "";
				// Copy numbers outside 0 to 4 leave textvia empty, so the right-aligned copy label
				// prints blank.
				if (m_via == 0) textvia = "Segunda Via";
				else if (m_via == 1) textvia = "Original";
				else if (m_via == 2) textvia = "Duplicado";
				else if (m_via == 3) textvia = "Triplicado";
				else if (m_via == 4) textvia = "Quadruplicado";
				if (cFat != null) {
					// The header, totals and IVA summary below are all read from the first row;
					// the product loop then walks every row from that same position.
					if (cFat.moveToFirst()) {
						int AutoFacturacao = FuncoesDB.ci(cFat, "AutoFacturacao");
						String Atribuicoes = FuncoesDB.cs(cFat, "Atribuicoes");
						String AtDocCodeID = FuncoesDB.cs(cFat, "ATDocCodeID");
						// apanhar ultima guia impressa
						if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum) && m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno) && AtDocCodeID.trim().length() == 0) {
							// Falls back to the AT code of the last printed guide only when this
							// row has none and tipo, numero and ano all match that guide.
							AtDocCodeID = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
						}
						// An AT code longer than 20 characters after trimming is dropped, and the
						// "Id. AT" line at 497 is then skipped.
						AtDocCodeID = AtDocCodeID.trim().length() > 20 ? "" : AtDocCodeID;
						String ExpedicaoDesc = FuncoesDB.cs(cFat, "ExpedicaoDesc");
						int ImpClienteSaldo = MainMod.config_ParamGeral.DocCliRapidImpSaldoCli;

						for (int Loop1 = 1; Loop1 <= 6; Loop1++) {
							Arr_DI.get(Loop1 - 1).Codigo = FuncoesDB.cs(cFat, "Tabiva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Desconto = FuncoesDB.cd(cFat, "Desconto" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Incidencia = FuncoesDB.cd(cFat, "Valor" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Taxa = FuncoesDB.cd(cFat, "TaxIva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).ValIva = FuncoesDB.cd(cFat, "ValIva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).MotivoIse = FuncoesDB.cs(cFat, "TabIva" + String.valueOf(Loop1) + "MotivoIse");
						}

						String afecta = FuncoesDB.cs(cFat, "Afecta");
						boolean isNaoAfecta = afecta.equals("NA");
						String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "PagaComoDesc"));
						double totalIliquido = FuncoesDB.cd(cFat, "Valor"); // Total Iliquido

						double totalDesconto = FuncoesDB.cd(cFat, "Desconto");
						double totalIva = FuncoesDB.cd(cFat, "Iva");
						double totalOutImp = FuncoesDB.cd(cFat, "OutImpTotSIva");
						double TotalDoc = FuncoesDB.cd(cFat, "TotalDoc");
						double entregou = FuncoesDB.cd(cFat, "Entregou");
						String Matricula = FuncoesDB.cs(cFat, "Matricula");
						String tipoRetencao = FuncoesDB.cs(cFat, "TipoRetencao");
						double valorIRS = FuncoesDB.cd(cFat, "ValorIRS");
						String Cod = FuncoesDB.cs(cFat, "Codigo");
						String cliente = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Descricao"));
						String rua = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Morada"));
						String cp = FuncoesDB.cs(cFat, "CodPostal");
						String cpe = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "CodPostalDesc"));
						String contribuinte = FuncoesDB.cs(cFat, "Contribuinte");
						String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "TipoDesc"));
						String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Deferencia"));
						String notaCertificacao = FuncoesDB.cs(cFat, "NotaCertificacao");
						// Holds the IVACaixa column; 1 prints the cash-basis notice at 502.
						int IVAChena = FuncoesDB.ci(cFat, "IVACaixa");
						String TipoMovClassifica = FuncoesDB.cs(cFat, "TipoMovClassifica");

						String Data = FuncoesDB.cs(cFat, "Data");
						String Carga_Morada = FuncoesDB.cs(cFat, "Carga_Morada");
						String Carga_CodPostal = FuncoesDB.cs(cFat, "Carga_CodPostal");
						String Carga_Localidade = FuncoesDB.cs(cFat, "Carga_Localidade");
						String Data_Inicio = FuncoesDB.cs(cFat, "Data_Inicio");
						String Hora_Inicio = FuncoesDB.cs(cFat, "Hora_Inicio");

						String Descarga_Morada = FuncoesDB.cs(cFat, "Descarga_Morada");
						String Descarga_CodPostal = FuncoesDB.cs(cFat, "Descarga_CodPostal");
						String Descarga_Localidade = FuncoesDB.cs(cFat, "Descarga_Localidade");
						String Data_Fim = FuncoesDB.cs(cFat, "Data_Fim");
						String Hora_Fim = FuncoesDB.cs(cFat, "Hora_Fim");

						String Observa = FuncoesDB.cs(cFat, "Observa");
						String AfectaCaixa = FuncoesDB.cs(cFat, "AfectaCaixa");
						String ATCUD = FuncoesDB.cs(cFat, "ATCUD");
						// The prefix is added only when a code exists, so an empty ATCUD stays
						// empty as the QR caption.
						if (ATCUD.trim().length() > 0) ATCUD = "ATCUD:" + ATCUD;
						String QRCode = FuncoesDB.cs(cFat, "QRCode");
						double impSaldoCli = 0;
						boolean ImpSaldoCli = false;
						if (ImpClienteSaldo == 1) {
							// Only reached when DocCliRapidImpSaldoCli is 1; the balance is looked
							// up as at the document Data.
							if (!(afecta.startsWith("S") || afecta.equals("NA"))) { //SE FOR PAGO NAO IMPRIME O SALDO
								impSaldoCli = new CTabClientes()._getSaldo(dbe, Cod, Data);
								ImpSaldoCli = true;
							}
						}
						// The logo, when enabled, comes before the company name.
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) PrintLogo();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						String txt1 = "", txt2 = "";
						if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial));
							zprinter.L(txt1);
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(0);
							txt2 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
							zprinter.L(txt2);
						} else {
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
							zprinter.L(txt1);
						}
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						if (MainMod.config_ParamGeral_Div.CtF == 1) {
							zprinter.L("DOCUMENTO EMITIDO");
							zprinter.NewLine();
							zprinter.L("PARA");
							zprinter.NewLine();
							zprinter.L("FINS DE FORMAÇÃO");
						}
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
						zprinter.NewLine();
						zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
						zprinter.NewLine();
						if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
							if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
								zprinter.NewLine();
							}
							if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
								zprinter.NewLine();
							}
						}
						if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
							zprinter.NewLine();
						}
						//
						if (MainMod.config_ParamGeral.CapitalSocial != 0.0) {
							zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
							zprinter.NewLine();
						}
						//
						zprinter.SetBold(1);
						zprinter.R(textvia);
						zprinter.NewLine();
						zprinter.SetBold(0);
						// Separator lines are built to the printer's column count so they span the
						// full width.
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						//CABECALHO CLIENTE
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1 || MainMod.config_ParamGeral.DocCliRapidImpCodCli == 1) {
							if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
								zprinter.L(deferencia);
							}
							// The client code is printed only when it is at most 10 characters
							// after trimming.
							if (Cod.trim().length() <= 10 && MainMod.config_ParamGeral.DocCliRapidImpCodCli == 1) zprinter.R("Cód. Cliente: " + Cod);
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(cliente, 11);
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
						zprinter.NewLine();
						zprinter.L("Morada:");
						zprinter.L(rua, 11);
						// Codigo postal e localidade
						if (!cp.equals("0000000000")) {
							zprinter.NewLine();
							zprinter.L("C.Post.:");
							zprinter.L(cp + " " + cpe, 11);
						}
						//
						if (ImpSaldoCli) {
							zprinter.NewLine();
							zprinter.L("Saldo do Cliente (a Data):");
							zprinter.R(Funcoes.string_FDNum(impSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "TipoDesc")));
						zprinter.NewLine();
						//
						zprinter.L(FuncoesDB.cs(cFat, "NumDocAT"));
						zprinter.NewLine();
						// Nome do Vendedor
						String VendedorName = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "VendedorDesc"));
						// The seller name is cut to 25 characters to keep "Vend.:" and the name on
						// one line.
						VendedorName = (VendedorName.length() > 25) ? VendedorName.substring(0, 25) : VendedorName;
						zprinter.L("Vend.:" + VendedorName);
						zprinter.NewLine();
						zprinter.L("Data: " + FuncoesDB.cs(cFat, "Data"));
						// The check is a substring search on the semicolon-joined list, not an
						// exact match against each code.
						if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cFat.getString(cFat.getColumnIndex("TipoMovClassifica")))) {
							zprinter.NewLine();
							zprinter.L("Emitido em: " + cFat.getString(cFat.getColumnIndex("DataSys")));
						} else if (m_via >= 4) {
							zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
						if (MainMod.docNaoServeDeFactura(TipoMovClassifica)) {
							zprinter.NewLine();
							zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
						}
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
						zprinter.NewLine();

						//ITEMS - PRODUTOS E PREÇOS
						zprinter.L("Produto");
						// "Total" is right-aligned five columns short of the edge, leaving room
						// for the bracketed IVA code printed at the right margin.
						int TotCol = zprinter.getPrintCols() - 5;
						zprinter.R("Total", TotCol);
						zprinter.R("IVA");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						boolean NextItem = true;
						String temGuiaRef = "";
						// The cursor is already on the first row from moveToFirst, so each pass
						// prints the current row and moveToNext ends the loop after the last one.
						while (NextItem) {
							temGuiaRef = FuncoesDB.cs(cFat, "GuiaRef").trim();
							zprinter.NewLine();
							//
							String uni = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Unidade"));
							// Unit is cut to four characters to fit its slot on the quantity line.
							uni = (uni.length() > 4) ? uni.substring(0, 4) : uni;
							txt1 = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "ProdutoDesc"));
							// The description is limited to the line width minus 18 columns so it
							// stays clear of the total and IVA code on the same line.
							zprinter.L(txt1, 0, zprinter.getPrintCols() - 18);
							// Line total is net value minus line discount plus line IVA, e.g.
							// ValorIliq 10.00, TotDescPro 1.00, ValorIvaPro 2.07 gives 11.07.
							double total = FuncoesDB.cd(cFat, "ValorIliq") - FuncoesDB.cd(cFat, "TotDescPro") + FuncoesDB.cd(cFat, "ValorIvaPro");
							String rr = Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDecPreco);
							zprinter.R(rr, zprinter.getPrintCols() - 5);
							zprinter.R("[" + FuncoesDB.cs(cFat, "IvaTabela") + "]");
							//
							if (FuncoesDB.cd(cFat, "QuantNormal") != 1.0d) {
								zprinter.NewLine();
								rr = Funcoes.string_FDNum(FuncoesDB.cd(cFat, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim();
								zprinter.R(rr, 8);
								zprinter.L(uni, 10);
								rr = "Prc:";
								zprinter.L(rr, 15);
								total = FuncoesDB.cd(cFat, "PrecoAplicado");
								rr = Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDecPreco);
								zprinter.R(rr, zprinter.getPrintCols() - 5);
							}
							// Descontos em percentagem
							String descp = "";
							// Only non-zero discount percentages are listed, joined by a single
							// "+"; DescontoPer1 10 and DescontoPer3 5 print two values with the
							// blank second one left out.
							if (cFat.getDouble(cFat.getColumnIndex("DescontoPer1")) + cFat.getDouble(cFat.getColumnIndex("DescontoPer2")) + cFat.getDouble(cFat.getColumnIndex("DescontoPer3")) != 0.0) {
								descp = "";
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer1")) != 0.0) descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer1")), 2);
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer2")) != 0.0) {
									if (descp.trim().length() > 0) descp += "+";
									descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer2")), 2);
								}
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer3")) != 0.0) {
									if (descp.trim().length() > 0) descp += "+";
									descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer3")), 2);
								}
								descp = "Desc. % " + descp;
								zprinter.NewLine();
								zprinter.L(descp, 5);
							}
							if (FuncoesDB.cs(cFat, "OutrosImpLinha").trim().length() > 0)
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "OutrosImpLinha")), true);
							if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1 && FuncoesDB.cs(cFat, "ObsLinha").trim().length() > 0)
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "ObsLinha")), true);
							// Lote e validade
							if (MainMod.config_ImpLote == 1 && (FuncoesDB.cs(cFat, "Ref0").trim().length() > 0 || FuncoesDB.cs(cFat, "Ref1").trim().length() > 0)) {
								String Refs = FuncoesDB.cs(cFat, "Ref0").trim().length() > 0 ?
										MainMod.config_ParamGeral.DescRef0 + ": " + FuncoesDB.cs(cFat, "Ref0").trim() + "; " : "";
								Refs += FuncoesDB.cs(cFat, "Ref1").trim().length() > 0 ?
										MainMod.config_ParamGeral.DescRef1 + ": " + FuncoesDB.cs(cFat, "Ref1").trim() + "; " : "";
								Refs += "Val.: " + FuncoesDB.cs(cFat, "RefDtValidade").trim();
								zprinter.NewLine();
								zprinter.L(" " + Funcoes.string_TiraAcentos(Refs), 0, zprinter.getPrintCols());
							}
							// The reference is printed per line only when CheckGuiasDocumento
							// found guides; otherwise it is printed once after the totals.
							if (temGuia && temGuiaRef.length() > 0) {
								zprinter.NewLine();
								zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(temGuiaRef));
							}
							NextItem = cFat.moveToNext();
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						// Resumo das taxas de IVA
						zprinter.NewLine();
						zprinter.L("IVA");
						// Header positions are offsets from the right margin; on a 32-column line
						// "Taxa" ends at 11, "Incidencia" at 23 and "Valor" at 32, matching the
						// row values at 332 to 334.
						TotCol = zprinter.getPrintCols() - 21;
						zprinter.R("Taxa", TotCol);
						TotCol = zprinter.getPrintCols() - 9;
						zprinter.R("Incidencia", TotCol);
						zprinter.R("Valor", zprinter.getPrintCols());
						for (DocIva di : Arr_DI) {
							// Slots whose Codigo is blank are not printed, so unused rates leave
							// no line.
							if (di.Codigo.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("[" + di.Codigo + "]");
								zprinter.R(Funcoes.string_FDNum(di.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
								// Incidence is printed net of the rate's discount, e.g. Valor
								// 100.00 with Desconto 10.00 prints 90.00.
								zprinter.R(Funcoes.string_FDNum(di.Incidencia - di.Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 9);
								zprinter.R(Funcoes.string_FDNum(di.ValIva, MainMod.config_ParamGeral.CasaDec));
								// The exemption reason is shown only for a zero rate that has one.
								if (di.Taxa == 0 && di.MotivoIse.trim().length() > 0) {
									zprinter.NewLine();
									zprinter.L(" -" + di.MotivoIse);
								}
							}
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						String Observa_Print = Observa;
						if (Observa_Print.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa_Print), false);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						if (MainMod.config_ParamGeral_Div.DC1442015_Informacao.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_Div.DC1442015_Informacao));
							zprinter.NewLine();
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						//
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(totalIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(totalDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Iva");
						zprinter.R(Funcoes.string_FDNum(totalIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						if (totalOutImp != 0.0) {
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(totalOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						if (valorIRS != 0.0) {
							zprinter.NewLine();
							zprinter.L("Retenção de " + tipoRetencao);
							zprinter.R(Funcoes.string_FDNum(valorIRS, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						//REFERENCIAS
						if (!temGuia && temGuiaRef.length() > 0) {
							zprinter.NewLine();
							zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(temGuiaRef));
						}
						//PAGAMENTO
						if (!isNaoAfecta) {
							if ((afecta.startsWith("S") || afecta.equals("NA")) && MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
							}
							if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1) {
								String sqlReg = " Select PagaComo.Descricao,ValorTotal from MovCaixa" +
										" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
										" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";
								ArrayList<String> args = new ArrayList<>();
								args.add(m_tipo);
								args.add(m_numero);
								args.add(m_ano);
								Cursor mCursor = dbe.Database().rawQuery(sqlReg, Funcoes.stringarray_ArrayList2Array(args));
								if (mCursor != null) {
									if (mCursor.moveToFirst()) {
										zprinter.NewLine();
										zprinter.L("Pagamento:");
										do {
											zprinter.L(FuncoesDB.cs(mCursor, "Descricao"), 15);
											// With exactly one payment row the amount handed over
											// (Entregou) is shown instead of ValorTotal, so it
											// agrees with the change line below.
											if (mCursor.getCount() == 1)
												zprinter.R(Funcoes.string_FDNum(entregou, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
											else
												zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
											zprinter.NewLine();
										} while (mCursor.moveToNext());
										// Change is printed only when the amount handed over
										// covers the total, e.g. Entregou 20.00 and TotalDoc 17.50
										// print 2.50; an exact payment prints 0.
										if (entregou >= TotalDoc) {
											zprinter.L("Troco:");
											zprinter.R(Funcoes.string_FDNum(entregou - TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									} else if (afecta.startsWith("S") || afecta.equals("NA")) {
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(entregou, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										zprinter.NewLine();
										if (entregou >= TotalDoc) {
											zprinter.L("Troco:");
											zprinter.L(PagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum(entregou - TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									}
									mCursor.close();
								}
							}
						}
						zprinter.SetBold(0);

						//CARGA/DESCARGA
						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1) {
							if (Carga_Morada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Carga:");
								zprinter.L(Carga_Morada, 13);
								zprinter.NewLine();
								zprinter.L(Carga_CodPostal + " " + Carga_Localidade, 13);
								zprinter.NewLine();
								zprinter.L("Data / Hora : " + Data_Inicio + " " + Hora_Inicio, 13);
							}
							if (Descarga_Morada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Descarga:");
								zprinter.L(Descarga_Morada, 13);
								zprinter.NewLine();
								zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, 13);
								zprinter.NewLine();
								zprinter.L("Data / Hora : " + Data_Fim + " " + Hora_Fim, 13);
							}
							if (Matricula.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Matricula: ");
								zprinter.L(Funcoes.string_TiraAcentos(Matricula), 13);
							}
						}
						if (ExpedicaoDesc.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L("Expedicao: ");
							zprinter.L(Funcoes.string_TiraAcentos(ExpedicaoDesc), 13);
						}
						String txt = "Os Artigos/Servicos constantes deste documento foram colocados à disposição do adquirente nesta data (CIVA - Art.º 36.º, n.º5 al. f)";
						txt = zprinter.JustNaoCorta(txt);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(txt));
						//
						//ASSINATURA DA VERBA
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L(notaCertificacao + " - Verb@");
						txt = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
						zprinter.NewLine();
						zprinter.NewLine();
						txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(txt));
						zprinter.L(txt1);
						//
						zprinter.NewLine();
						if (AutoFacturacao == 1) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Documento de Autofaturacao");
						}
						if (Atribuicoes.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Referente a:" + Atribuicoes);
						}
						if (AtDocCodeID.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Id. AT: " + AtDocCodeID);
						}
						if (IVAChena == 1) {
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L("IVA - regime de caixa");
							// Resumo do IVA de caixa por taxa
							if (TipoMovClassifica.equals("RC")) {
								SQL = "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
										"Where Tipo0=? and Num0=? and Ano0=? " +
										"Order by TabIva ";
								Cursor cIva = dbe.Database().rawQuery(SQL, new String[]{m_tipo, m_numero, m_ano});
								if (cIva != null) {
									if (cIva.moveToFirst()) {
										zprinter.NewLine();
										zprinter.SetBold(0);
										zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
										zprinter.NewLine();
										// On a 48-column line the three columns end at 16, 32 and
										// 48.
										zprinter.R("IVA", zprinter.getPrintCols() - 32);
										zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
										zprinter.R("Valor", zprinter.getPrintCols());
										do {
											zprinter.NewLine();
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "TaxIva"), 2), zprinter.getPrintCols() - 32);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
										} while (cIva.moveToNext());
										zprinter.NewLine();
										zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									}
									cIva.close();
								}
							}
						}
						if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
						}
						// Recibo
						if ((!AfectaCaixa.equals("NA")) && MainMod.config_ParamGeral.DocCliRapidImpRecS == 1) {
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(2);
							if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
								txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial));
								zprinter.L(txt1);
								zprinter.NewLine();
								zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
								zprinter.SetBold(0);
								txt2 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
								zprinter.L(txt2);
							} else {
								txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
								zprinter.L(txt1);
							}
							//
							// Dados da Empresa
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
							zprinter.SetBold(0);
							//
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
							zprinter.NewLine();
							zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
							zprinter.NewLine();
							//
							if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
								if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
									zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
									zprinter.NewLine();
								}
								if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
									zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
									zprinter.NewLine();
								}
							}
							//
							if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
								zprinter.NewLine();
							}
							//
							if (MainMod.config_ParamGeral.CapitalSocial != 0.0) {
								zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
								zprinter.NewLine();
							}
							//
							zprinter.SetBold(1);
							zprinter.R(textvia);
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							//CABECALHO CLIENTE
							if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
								zprinter.L(Funcoes.string_TiraAcentos(deferencia));
								zprinter.NewLine();
							}
							zprinter.SetBold(1);
							zprinter.L("NOME :");
							zprinter.L(Funcoes.string_TiraAcentos(cliente), 11);
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Contrib.:");
							zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
							zprinter.NewLine();
							zprinter.L("Morada:");
							zprinter.L(rua, 11);
							// Codigo postal e localidade
							if (!cp.equals("0000000000")) {
								zprinter.NewLine();
								zprinter.L("C.Post.:");
								zprinter.L(Funcoes.string_TiraAcentos(cp + " " + cpe), 11);
							}
							//
							zprinter.NewLine();
							//Corpo Recebido
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							//
							zprinter.NewLine();
							// The amount in words is built from TotalDoc, the same value printed
							// as TOTAL GERAL.
							txt = "Recebemos a quantia de " + Funcoes.string_TiraAcentos(Funcoes.string_Extenso(TotalDoc, "EUROS", "M"));
							zprinter.L(zprinter.JustNaoCorta(txt));
							//
							zprinter.NewLine();
							zprinter.L("Referente a:");
							zprinter.NewLine();
							zprinter.L("" + tipoDesc + " " + m_tipo + " " + m_ano + "/" + m_numero);
							//
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.L("TOTAL GERAL");
							zprinter.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
							//
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L(notaCertificacao + " - Verb@");
							txt = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
							zprinter.NewLine();
							zprinter.NewLine();
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(txt));
							zprinter.L(txt1);
							//
							if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
							}
						}
						//
						if (MainMod.ImpTalaoCodBarras == 1) {
							// Placeholders <T>, <N> and <A> in the configured format are replaced
							// by tipo, numero and ano, e.g. "<T>-<N>" with FT and 15 gives
							// "FT-15".
							String CodBarras = MainMod.ImpTalaoCodBarrasFormato;
							CodBarras = CodBarras.replace("<T>", m_tipo);
							CodBarras = CodBarras.replace("<N>", m_numero);
							CodBarras = CodBarras.replace("<A>", m_ano);
							zprinter.printBarCode1D(CodBarras, -1, 10, 0.0F, MainMod.ImpTalaoCodBarrasTexto == 1);
						}
						if (QRCode.trim().length() > 0) {
							zprinter.printQRCode(QRCode, 37, ATCUD);
						}
						// The Multibanco reference is looked up through m_ctx, not through the
						// connection used above.
						MainMod.MBRef_Return mbRef = MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
						if (mbRef.ok) {
							zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.L("Entidade :", 2);
							zprinter.L(mbRef.entidade, 15);
							zprinter.NewLine();
							zprinter.L("Referência :", 2);
							zprinter.L(mbRef.referencia, 15);
							zprinter.NewLine();
							zprinter.L("Montante :", 2);
							zprinter.L(Funcoes.string_FDNum(mbRef.valor, 2), 15);
							zprinter.NewLine();
							zprinter.L("Validade :", 2);
							zprinter.L(mbRef.validade, 15);
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
						}
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
					// Closed after the last line is sent; the payment and cash-basis cursors are
					// closed inside their own blocks.
					cFat.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_lastError = e.getMessage();
			} finally {
				if (mDbe == null && dbe.Database().isOpen()) dbe.close();
			}
			return true;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

}
