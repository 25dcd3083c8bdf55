package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Prints a sales document on a Bluetooth receipt printer, reading the document from the company
 * database and laying out the text with BluetoothPrinter calls.
 */
public class ImprimeDocs
{

	private BluetoothPrinter zprinter;
	Context m_ctx;
	/**
	 * When set, this connection belongs to the caller and is never closed here; when null, each
	 * print opens its own connection and closes it at the end.
	 */
	private DB_Empresa mDbe=null;

	/**
	 * These three values identify the document and are bound, in this order, as the parameters of
	 * every query below.
	 */
	private String m_tipo, m_numero, m_ano;
	/**
	 * Selects the copy label: 0 Segunda Via, 1 Original, 2 Duplicado, 3 Triplicado, 4
	 * Quadruplicado; any other value prints an empty label.
	 */
	private int m_via;
	private String m_lastError="";
	/**
	 * Only passed to the check for related guias, which decides where guia references are printed.
	 */
	String m_cliente="";
	
	// Prints the invoice layout for 80 mm Bluetooth printers
	private boolean ImprimeFatura80mm()
	{
		Cursor mCursor1;
		boolean RetVal=true;
		DB_Empresa m_dbe;
		
		// Tax preparation for the document must run before the invoice query, using the caller's
		// connection when one was given.
		if (mDbe==null)
		{	MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", m_tipo, m_numero, m_ano);
		}
		else
		{	MainMod.PrepImpDocImpostosMovProduto(mDbe, "F", m_tipo, m_numero, m_ano );
		}

		// Falls back to a private connection only when the caller gave none; the finally block
		// closes that one and only that one.
		m_dbe=mDbe;
		if (m_dbe==null)
		{	m_dbe= new DB_Empresa(m_ctx, MainMod.DB_EmpresaName); 
			m_dbe.open();
		}

		//verificar se tem Guias
		boolean temGuias=(FuncoesVerba.CheckGuiasDocumento(m_dbe, m_tipo, m_numero, m_ano, m_cliente, "").trim().length()>0);
		
		try
		{
			try
			{
				String cSQL=getFaturaSQL(); 
				// The SQL from getFaturaSQL must contain exactly three placeholders, for tipo,
				// numero and ano in that order.
				mCursor1 = m_dbe.Database().rawQuery(cSQL, new String[] {m_tipo,m_numero,m_ano});
				
				// Six VAT slots, one for each column group Tabiva1..Tabiva6 read in the loop
				// below; changing one count without the other breaks the indexing.
				ArrayList<DocIva> aIva3 = new ArrayList<DocIva>();
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());

				String sTipoDoc;
				if (m_via==0)
				{	sTipoDoc="Segunda Via";
				}
				else if (m_via==1)
				{	sTipoDoc="Original";
				}
				else if (m_via==2)
				{	sTipoDoc="Duplicado";
				}
				else if (m_via==3)
				{	sTipoDoc="Triplicado";
				}
				else if (m_via==4)
				{	sTipoDoc="Quadruplicado";
				}
				else
				{	sTipoDoc="";
				}

				if (mCursor1 != null)
				{
				if (mCursor1.moveToFirst())
				{
					int autofacturacao=FuncoesDB.ci(mCursor1,"AutoFacturacao");
					String atribuicoes=FuncoesDB.cs(mCursor1,"Atribuicoes");	
					
					String vATCode=FuncoesDB.cs(mCursor1,"ATDocCodeID");
					//Verificar se é o último documento
					if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && m_numero.equals (MainMod.config_ExportVendedores.LastGuiaNum) &&
						m_ano.equals (MainMod.config_ExportVendedores.LastGuiaAno) && vATCode.trim().length()==0)
					{
						// Only for the last guia in the export config, and only when the row has
						// no code of its own, is the saved AT code used instead.
						vATCode=MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
					}
					
					// Codes longer than 20 characters are dropped, so the "Id. AT" line is then
					// not printed.
					if (vATCode.trim().length()>20)
					{	vATCode="";
					}
					int i2, i3;
					String cAux2;
					
					String cExpedicaoDesc=FuncoesDB.cs(mCursor1,"ExpedicaoDesc");		
					
					for (i2=1;i2<7;i2++)
					{
						// The columns are numbered from 1 and the list from 0, so i2=3 reads
						// Tabiva3 into index 2.
						i3=i2-1;
						cAux2=String.valueOf(i2);
						aIva3.get(i3).Codigo=FuncoesDB.cs(mCursor1,"Tabiva"+cAux2);
						aIva3.get(i3).Desconto=FuncoesDB.cd(mCursor1,"Desconto"+cAux2);
						aIva3.get(i3).Incidencia=FuncoesDB.cd(mCursor1,"Valor"+cAux2);
						aIva3.get(i3).Taxa=FuncoesDB.cd(mCursor1,"TaxIva"+cAux2);
						aIva3.get(i3).ValIva=FuncoesDB.cd(mCursor1,"ValIva"+cAux2);
						aIva3.get(i3).MotivoIse=FuncoesDB.cs(mCursor1,"TabIva"+cAux2+"MotivoIse");
					}
					
					String cAfecta=FuncoesDB.cs(mCursor1,"Afecta");
					// An Afecta of "NA" turns off the whole payment section further down.
					boolean a1982=cAfecta.equals("NA");
					
					String cPagaComoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"PagaComoDesc"));
					double mTotalIliquido=FuncoesDB.cd(mCursor1,"Valor");
					double mTotalDesconto=FuncoesDB.cd(mCursor1,"Desconto");
					double mTotalIva=FuncoesDB.cd(mCursor1,"Iva");
					double mTotalOutImp=FuncoesDB.cd(mCursor1,"OutImpTotSIva");
					double mTotalGeral=FuncoesDB.cd(mCursor1,"TotalDoc");
					double mTotalEntregue=FuncoesDB.cd(mCursor1,"Entregou");
					String cMatricula=FuncoesDB.cs(mCursor1,"Matricula"); 
					String cTipoRetencao=FuncoesDB.cs(mCursor1,"TipoRetencao"); 
					
					double nValorIrs=FuncoesDB.cd(mCursor1,"ValorIRS"); 
					String cCodigo1=FuncoesDB.cs(mCursor1,"Codigo");
					String cDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Descricao"));
					String cMorada=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Morada"));
					String cCodPost1=FuncoesDB.cs(mCursor1,"CodPostal");
					String cLocalidade1=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"CodPostalDesc"));
					String cCont=FuncoesDB.cs(mCursor1,"Contribuinte");
					String cTipoDesc1=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"TipoDesc"));
					String cDeferencia=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Deferencia"));
					String cData=FuncoesDB.cs(mCursor1,"Data");	
					String cAT=FuncoesDB.cs(mCursor1,"NotaCertificacao");
					int lIvaCaixa=FuncoesDB.ci(mCursor1, "IVACaixa");
					String cDocClassifica1=FuncoesDB.cs(mCursor1,"TipoMovClassifica");	
					
					String cCargaMorada=FuncoesDB.cs(mCursor1,"Carga_Morada");
					String cCargaCodPostal=FuncoesDB.cs(mCursor1,"Carga_CodPostal");
					String cCargaLocalidade=FuncoesDB.cs(mCursor1,"Carga_Localidade");
					String cCargaData=FuncoesDB.cs(mCursor1,"Data_Inicio");
					String cCargaHora=FuncoesDB.cs(mCursor1,"Hora_Inicio");
					
					String cDescargaMorada=FuncoesDB.cs(mCursor1,"Descarga_Morada");
					String cDescargaCodPostal=FuncoesDB.cs(mCursor1,"Descarga_CodPostal");
					String cDescargaLocalidade=FuncoesDB.cs(mCursor1,"Descarga_Localidade");
					String cDescargaData=FuncoesDB.cs(mCursor1,"Data_Fim");
					String cDescargaHora=FuncoesDB.cs(mCursor1,"Hora_Fim");
					
					String cObserva=FuncoesDB.cs(mCursor1,"Observa");
					
					String cAfectaCaixa=FuncoesDB.cs(mCursor1,"AfectaCaixa");
					
					String cATCUD=FuncoesDB.cs(mCursor1,"ATCUD");				
					// The prefix is added only to a non-empty code, so the QR caption stays blank
					// when there is no ATCUD.
					if (cATCUD.trim().length()>0)
					{	cATCUD="ATCUD:"+cATCUD;
					}
					
					
					double mSaldoCli=0;
					boolean mTemSaldo=false;
					//Vamos buscar o saldo
					String cQRCode=FuncoesDB.cs(mCursor1,"QRCode");	
					// The balance is fetched only when the option is on and the document does not
					// start with "S" or equal "NA" in Afecta.
					if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli==1 && !cAfecta.startsWith("S") && !cAfecta.equals("NA"))
					{
						mSaldoCli=new CTabClientes()._getSaldo(m_dbe, cCodigo1, cData);
						mTemSaldo=true;
					}
					
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1)
					{	//Imprime um Logotipo
						PrintLogo();
					}
					
					//Imprimir nome
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(2);
			
					if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0)
					{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
						zprinter.NewLine();
						
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(0);
						
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					else
					{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					
					// Training-mode banner printed under the company name.
					if (MainMod.config_ParamGeral_Div.CtF==1)
					{	zprinter.L("DOCUMENTO EMITIDO");
						zprinter.NewLine();
						zprinter.L("PARA");
						zprinter.NewLine();
						zprinter.L("FINS DE FORMAÇÃO");
					}
					
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
					zprinter.NewLine();
					zprinter.L("Contribuinte:"+MainMod.config_ParamGeral.ContribuinteEmpresa);
					zprinter.NewLine();					
					
					if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1)
					{	if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0)
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
							zprinter.NewLine();
						}
						if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0)
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
							zprinter.NewLine();
						}
					}
					
					// The commercial registry is skipped when it repeats the taxpayer number
					// already printed above.
					if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0)
					{	if (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
							zprinter.NewLine();
						}
					}
					if (MainMod.config_ParamGeral.CapitalSocial!=0)
					{	zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
						zprinter.NewLine();
					}
					zprinter.SetBold(1);
					zprinter.R(sTipoDoc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					
					if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1 || MainMod.config_ParamGeral.DocCliRapidImpCodCli==1)
					{
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1)
						{	zprinter.L(cDeferencia);	
						}
						// The client code shares the line with the reference and is printed only
						// when it is 10 characters or fewer after trimming.
						if (cCodigo1.trim().length()<=10 && MainMod.config_ParamGeral.DocCliRapidImpCodCli==1)
						{	zprinter.R("Cód. Cliente: "+cCodigo1);
						}
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(cDesc, 11);
					zprinter.NewLine(); 
					zprinter.SetBold(0); 
					zprinter.L("Contrib.:");
					zprinter.L(GetContribImpDocCliRapid(cCont), 11);
					zprinter.NewLine(); 
					zprinter.L("Morada:");
					zprinter.L(cMorada, 11);
					// A postal code of all zeros is treated as absent, so its line is not printed.
					if (!cCodPost1.equals("0000000000"))
					{	zprinter.NewLine(); 
						zprinter.L("C.Post.:");
						zprinter.L(cCodPost1+" "+cLocalidade1, 11);
					}
			
					if (mTemSaldo)
					{	zprinter.NewLine(); 
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(mSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); 
					zprinter.NewLine();
					
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"TipoDesc")));
					zprinter.R(FuncoesDB.cs(mCursor1,"NumDocAT"));
					zprinter.NewLine();
					String sAux=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"VendedorDesc"));
					// The salesperson name is cut to 25 characters so it fits on the same line as
					// the right-aligned date.
					if (sAux.length()>25)
					{	sAux=sAux.substring(0,25);
					}
					zprinter.L("Vend.:"+sAux);
					zprinter.R("Data: "+FuncoesDB.cs(mCursor1,"Data"));

					// For these classifications the system emission time is printed; other
					// documents instead get the circulation notice on copies with m_via of 4 or
					// more.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(mCursor1.getString(mCursor1.getColumnIndex("TipoMovClassifica"))))
					{	zprinter.NewLine();
						zprinter.L("Emitido em: "+mCursor1.getString(mCursor1.getColumnIndex("DataSys")));
					}
					else
					{	if (m_via>=4)
						{	zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
					}
					if (MainMod.docNaoServeDeFactura(cDocClassifica1))
					{	zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));

					// Produto / Qt.  Uni.  P.U.  Total  IVA
					zprinter.NewLine();
					zprinter.L("Produto");
					zprinter.NewLine();
					// Column positions are counted back from the printer width so the layout
					// follows the paper; with 48 columns they fall at 9, 11, 24 and 37. The
					// product rows use the same offsets, so values stay under their headers.
					zprinter.R("Qt.",zprinter.getPrintCols()-39);
					
					zprinter.L("Uni.",zprinter.getPrintCols()-37);
					zprinter.R("P.U.",zprinter.getPrintCols()-24);
					zprinter.R("Total",zprinter.getPrintCols()-11);
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); 
					// Read once here and again for every row, so after the loop it holds the
					// GuiaRef of the last product line, which is used when there are no guias.
					String cPreGuia=FuncoesDB.cs(mCursor1,"GuiaRef").trim();
					// do-while because moveToFirst already placed the cursor on the first row;
					// each pass prints one product line.
					do
					{
						cPreGuia=FuncoesDB.cs(mCursor1,"GuiaRef").trim();
						//Produto
						
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"ProdutoDesc")),0,zprinter.getPrintCols());
						zprinter.NewLine(); 
						
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols()-39);
						zprinter.L(FuncoesDB.cs(mCursor1,"Unidade"),zprinter.getPrintCols()-37);
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
						// The line total includes VAT: ValorIliq 100, TotDescPro 10 and
						// ValorIvaPro 20.70 print 110.70.
						zprinter.R(Funcoes.string_FDNum((FuncoesDB.cd(mCursor1,"ValorIliq")-FuncoesDB.cd(mCursor1,"TotDescPro")+FuncoesDB.cd(mCursor1,"ValorIvaPro")), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
						
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"IvaTaxa"), 2)+"%"+ "["+FuncoesDB.cs(mCursor1,"IvaTabela")+"]");
	
						// The discount line appears only when the three percentages do not add up
						// to zero; the non-zero ones are joined with "+", so 10 and 5 print "Desc.
						// % " followed by the two values with 2 decimals.
						if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1"))+mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2"))+mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3"))!=0)
						{	String sDesc="";
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1"))!=0)
							{	sDesc=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1")), 2);
							}
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2"))!=0)
							{	if (sDesc.trim().length()>0)
								{	sDesc+="+";
								}
								sDesc+=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2")), 2);
							}
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3"))!=0)
							{	if (sDesc.trim().length()>0)
								{	sDesc+="+";
								}
								sDesc+=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3")), 2);
							}
							sDesc="Desc. % "+sDesc;
							zprinter.NewLine(); 
							zprinter.L(sDesc,5);
						}
						
						if (FuncoesDB.cs(mCursor1,"OutrosImpLinha").trim().length()>0)
						{
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"OutrosImpLinha")),true);
						}
						if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha==1)
						{
							if (FuncoesDB.cs(mCursor1,"ObsLinha").trim().length()>0)
							{
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"ObsLinha")),true);
							}
						}
						// The lot line needs both the option and at least one of Ref0/Ref1; the
						// validity part is always added once the line is printed.
						if (MainMod.config_ImpLote==1)
						if (FuncoesDB.cs(mCursor1,"Ref0").trim().length()>0 || FuncoesDB.cs(mCursor1,"Ref1").trim().length()>0)
						{
							String cAux="";
							if (FuncoesDB.cs(mCursor1,"Ref0").trim().length()>0)						
							{	cAux=MainMod.config_ParamGeral.DescRef0+": "+FuncoesDB.cs(mCursor1,"Ref0").trim()+"; ";
							}
							if (FuncoesDB.cs(mCursor1,"Ref1").trim().length()>0)						
							{	cAux+=MainMod.config_ParamGeral.DescRef1+": "+FuncoesDB.cs(mCursor1,"Ref1").trim()+"; ";
							}
							cAux+="Val.: "+FuncoesDB.cs(mCursor1,"RefDtValidade").trim(); 
							
							zprinter.NewLine(); 
							zprinter.L(" "+Funcoes.string_TiraAcentos(cAux),0,zprinter.getPrintCols());
						}
						if (temGuias)
						{	if (cPreGuia.length()>0)
							{	zprinter.NewLine(); 
								zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(cPreGuia));
							}
						}					
					}
					while (mCursor1.moveToNext());
	
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					//IVA
					zprinter.NewLine();
					zprinter.L("IVA");
					zprinter.R("Taxa",zprinter.getPrintCols()-32);
					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
					zprinter.R("Valor",zprinter.getPrintCols());
					// Only slots that received a VAT code are printed; a slot with a zero rate and
					// an exemption reason also prints the reason.
					for (DocIva ivaAux : aIva3)
					{
						if (ivaAux.Codigo.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("["+ivaAux.Codigo+"]");
							zprinter.R(Funcoes.string_FDNum(ivaAux.Taxa, 2)+"%",zprinter.getPrintCols()-32);
							// Incidence is shown net of discount: 200 with a 20 discount prints
							// 180.
							zprinter.R(Funcoes.string_FDNum(ivaAux.Incidencia-ivaAux.Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
							zprinter.R(Funcoes.string_FDNum(ivaAux.ValIva, MainMod.config_ParamGeral.CasaDec));
							if (ivaAux.Taxa==0)
							if (ivaAux.MotivoIse.trim().length()>0)
							{
								zprinter.NewLine();
								zprinter.L(" -"+ivaAux.MotivoIse);
							}
						}
					}	
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					
					if (cObserva.trim().length()>0)
					{	zprinter.NewLine(); 
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(cObserva),false);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					if (MainMod.config_ParamGeral_Div.DC1442015_Informacao.trim().length()>0)
					{	zprinter.NewLine(); 
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_Div.DC1442015_Informacao));			
						zprinter.NewLine(); 
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					
					zprinter.NewLine(); 
					zprinter.SetBold(1);
					
					zprinter.L("Total Iliquido");
					zprinter.R(Funcoes.string_FDNum(mTotalIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(mTotalDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(mTotalIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					if (mTotalOutImp!=0)
					{
						zprinter.NewLine();
						zprinter.L("Total Out. Imp. (n/ suj. IVA)"); //IS/IA
						zprinter.R(Funcoes.string_FDNum(mTotalOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					// The withholding line is labelled with the withholding type from the document
					// and appears only when the amount is non-zero.
					if (nValorIrs!=0)
					{	zprinter.NewLine();
						zprinter.L("Retenção de "+cTipoRetencao);
						zprinter.R(Funcoes.string_FDNum(nValorIrs, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.L("TOTAL GERAL"); 
					zprinter.R(Funcoes.string_FDNum(mTotalGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine(); 
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					
					// Only without guias is the single reference printed here, taken from the last
					// product line.
					if (!temGuias)
					{	if (cPreGuia.length()>0)
						{	zprinter.NewLine(); 
							zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(cPreGuia));
						}
					}					
	
					if (!a1982)
					{
						// The paid text needs an Afecta starting with "S" and a configured text.
						if (cAfecta.startsWith("S") || cAfecta.equals("NA"))
						if (MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length()>0)
						{	zprinter.NewLine(); 
							zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
						}
						
						if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo==1)
						{
							String cSqlPaga;
							//Vamos ver os pagamentos
							cSqlPaga=" Select PagaComo.Descricao,ValorTotal from MovCaixa";
							cSqlPaga+=" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo";
							cSqlPaga+=" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";
							ArrayList<String> aPrm = new ArrayList<String>();
							aPrm.add (m_tipo);
							aPrm.add (m_numero);
							aPrm.add (m_ano);
							
							// Payments are read from MovCaixa using the same three document keys.
							Cursor mCursor2 = m_dbe.Database().rawQuery(cSqlPaga, Funcoes.stringarray_ArrayList2Array(aPrm));
							if (mCursor2!=null)
							{	if (mCursor2.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do
									{
										zprinter.L(FuncoesDB.cs(mCursor2,"Descricao"), 15);
										// With a single payment row the amount handed over
										// (Entregou) is shown, not the row's ValorTotal; with
										// several rows each shows its own ValorTotal.
										if (mCursor2.getCount()==1)
										{	zprinter.R(Funcoes.string_FDNum(mTotalEntregue, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
										else
										{	zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
										zprinter.NewLine();
									}
									while (mCursor2.moveToNext());
									// Change is the amount handed over minus the document total:
									// 50.00 given on 42.30 prints 7.70; nothing is printed when
									// less was given.
									if (mTotalEntregue>=mTotalGeral)
									{	zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum( (mTotalEntregue-mTotalGeral), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
									}
								}
								else
								{	if (cAfecta.startsWith("S") || cAfecta.equals("NA"))
									{	zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(cPagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(mTotalEntregue, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										zprinter.NewLine();
										if (mTotalEntregue>=mTotalGeral)
										{	zprinter.L("Troco:");
											zprinter.L(cPagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum( (mTotalEntregue-mTotalGeral), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									}
								}
								mCursor2.close();
							}
						}
					}
					
					zprinter.SetBold(0);
					
					if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact==1)
					{
						if (cCargaMorada.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Carga:");
							zprinter.L(cCargaMorada, 13);
							zprinter.NewLine();
							zprinter.L(cCargaCodPostal + " " + cCargaLocalidade, 13);
							zprinter.NewLine();
							zprinter.L("Data / Hora : "+ cCargaData + " " + cCargaHora , 13);
						}
						if (cDescargaMorada.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Descarga:");
							zprinter.L(cDescargaMorada, 13);
							zprinter.NewLine();
							zprinter.L(cDescargaCodPostal + " " + cDescargaLocalidade, 13);
							zprinter.NewLine();
							zprinter.L("Data / Hora : "+ cDescargaData + " " + cDescargaHora , 13);
						}
						if (cMatricula.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Matricula: ");
							zprinter.L(Funcoes.string_TiraAcentos(cMatricula), 13);
						}
					}
					
					if (cExpedicaoDesc.trim().length()>0)
					{
						zprinter.NewLine();
						zprinter.L("Expedicao: ");
						zprinter.L(Funcoes.string_TiraAcentos(cExpedicaoDesc), 13);
					}
					
					String cAuxAT="Os Artigos/Servicos constantes deste documento foram colocados à disposição do adquirente nesta data (CIVA - Art.º 36.º, n.º5 al. f)";
					cAuxAT=zprinter.JustNaoCorta(cAuxAT);
					
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(cAuxAT));
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.SetBold(1);
					zprinter.L(cAT+" - Verb@");
					
					String sLinha2;
					sLinha2="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa+" ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";
					zprinter.NewLine(); zprinter.NewLine();
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(sLinha2)));
					zprinter.NewLine();
					if (autofacturacao==1)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
					}
					if (atribuicoes.trim().length()>0)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:"+atribuicoes);	
					}
					if (vATCode.trim().length()>0)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: "+vATCode);	
					}
					
					if (lIvaCaixa==1)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");	
						
						// Only "RC" documents under cash-basis VAT list their VAT breakdown from
						// the V_AtribuiIvaCaixa_Resumo view.
						if (cDocClassifica1.equals("RC"))
						{
							//acrescentar a lista de IVAs
							String cSql="Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ";
							Cursor mCursor2 = m_dbe.Database().rawQuery(cSql, new String[] {m_tipo,m_numero,m_ano});
							if (mCursor2!=null)
							{	if (mCursor2.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									zprinter.NewLine();
									zprinter.R("IVA",zprinter.getPrintCols()-32);
									zprinter.R("Incidencia",zprinter.getPrintCols()-16);
									zprinter.R("Valor",zprinter.getPrintCols());
									do
									{	
										 zprinter.NewLine();
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"TaxIva"), 2),zprinter.getPrintCols()-32);
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"Incidencia"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"Montante"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());
										
									}
									while(mCursor2.moveToNext());
									zprinter.NewLine();
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								}
								mCursor2.close();
							}
						}
					}
					
					if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0)			
					{	zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
					}
					
					// The receipt section repeats the company header and customer block, then
					// states the total in words; it needs the option on and an AfectaCaixa other
					// than "NA".
					if (!cAfectaCaixa.equals("NA"))
					if (MainMod.config_ParamGeral.DocCliRapidImpRecS==1)
					{
						zprinter.NewLine();
						zprinter.NewLine(); 
												
						//Imprimir nome
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
				
						if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0)
						{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
							zprinter.NewLine();
							
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(0);
							
							zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						}
						else
						{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						}
						
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
						zprinter.NewLine();
						zprinter.L("Contribuinte:"+MainMod.config_ParamGeral.ContribuinteEmpresa);
						zprinter.NewLine();					
						
						if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1)
						{	if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0)
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
								zprinter.NewLine();
							}
							if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0)
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
								zprinter.NewLine();
							}
						}
						
						if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0)
						{	if (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
								zprinter.NewLine();
							}
						}
						if (MainMod.config_ParamGeral.CapitalSocial!=0)
						{	zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.R(sTipoDoc);
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1)
						{
							zprinter.L(Funcoes.string_TiraAcentos(cDeferencia));
							zprinter.NewLine();
						}
						
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(Funcoes.string_TiraAcentos(cDesc), 11);
						zprinter.NewLine(); 
						zprinter.SetBold(0); 
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(cCont), 11);
						zprinter.NewLine(); 
						zprinter.L("Morada:");
						zprinter.L(cMorada, 11);
						if (!cCodPost1.equals("0000000000"))
						{	zprinter.NewLine(); 
							zprinter.L("C.Post.:");
							zprinter.L(Funcoes.string_TiraAcentos(cCodPost1+" "+cLocalidade1), 11);
						}
		
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						// string_Extenso turns the total into words for the receipt line.
						zprinter.L(zprinter.JustNaoCorta("Recebemos a quantia de "+Funcoes.string_TiraAcentos(Funcoes.string_Extenso (mTotalGeral,"EUROS", "M"))));
						zprinter.NewLine();
						zprinter.L("Referente a:");
						zprinter.NewLine();
						zprinter.L(cTipoDesc1+" "+m_tipo+" "+m_ano+"/"+m_numero);
						zprinter.NewLine();
	
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL"); 
						zprinter.R(Funcoes.string_FDNum(mTotalGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
	
						zprinter.NewLine(); 
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L(cAT+" - Verb@");
						
						String sLinha3;
						sLinha3="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa+" ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";
						zprinter.NewLine(); zprinter.NewLine();
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(sLinha3)));
						//Texto
						if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0)			
						{	zprinter.NewLine();
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
						}
						
						
					}
					
					if (MainMod.ImpTalaoCodBarras==1)
					{
						// The configured format may contain the <T>, <N> and <A> placeholders,
						// which are replaced by tipo, numero and ano before the barcode is
						// printed.
						String cCodBar=MainMod.ImpTalaoCodBarrasFormato;	
						cCodBar=cCodBar.replace("<T>", m_tipo);
						cCodBar=cCodBar.replace("<N>", m_numero);
						cCodBar=cCodBar.replace("<A>", m_ano);
						
						zprinter.printBarCode1D(cCodBar, -1, 10, 0, MainMod.ImpTalaoCodBarrasTexto==1);
					}
					if (cQRCode.trim().length()>0)
					{	zprinter.printQRCode(cQRCode, 37, cATCUD);
					}
					
					// The Multibanco block prints only when a payment reference for this document
					// is available.
					MainMod.MBRef_Return mbref=MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
					if (mbref.ok)
					{
						zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
						zprinter.NewLine();zprinter.NewLine();
						zprinter.L("Entidade :",2);zprinter.L(mbref.entidade,15);
						zprinter.NewLine();						
						zprinter.L("Referência :",2);zprinter.L(mbref.referencia,15);
						zprinter.NewLine();	
						zprinter.L("Montante :",2);zprinter.L(Funcoes.string_FDNum(mbref.valor,2),15);
						zprinter.NewLine();	
						zprinter.L("Validade :",2);zprinter.L(mbref.validade,15);
						zprinter.NewLine();	zprinter.NewLine();zprinter.NewLine();zprinter.NewLine();
					}
				}
				mCursor1.close();
				}
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
				m_lastError=ex2.getMessage();
			}
		}
		finally
		{
			// Closes only the connection opened by this method; a connection supplied through mDbe
			// stays open.
			if (mDbe==null)
			{	if (m_dbe.Database().isOpen())
				{	m_dbe.close();
				}
			}
		}
		return RetVal;
	}
}
