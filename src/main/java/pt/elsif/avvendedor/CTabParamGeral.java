/*
 * Holds the company's general settings, read from the ParamGeral table, as package-visible fields
 * that each start at an empty string, zero or null. LoadDB needs a DB_Empresa the caller has
 * already opened. It selects the whole table without a filter, and when at least one row comes
 * back it passes this object and the cursor on that first row to Funcoes.void_LoadCursor2Class.
 * Later rows are ignored. Because LoadDB returns nothing, an empty table simply leaves the
 * defaults in place.
 */
package pt.elsif.avvendedor;

import android.database.Cursor;

import java.io.Serializable;

public class CTabParamGeral implements Serializable {

	/**
	 * Fixed rather than computed by the runtime, so serialized instances stay readable after
	 * compatible changes such as adding a field. Removing a field or changing a field's type is
	 * not compatible and would break reading of earlier serialized forms.
	 */
	private static final long serialVersionUID = -782895001292615726L;

	int NumRegisto = 0;

	int ZerarClientes = 0;

	int ZerarFornece = 0;

	int ZerarProduto = 0;

	double LimiteRecapitulativos = 0;

	int MudNumerAno = 0;

	String ProdDiversos = "";

	String ProdDiversos2 = "";

	String CliDiversos = "";

	String FornDiversos = "";

	String TrataVendedor = "";

	/**
	 * CliArre and CliDec are parallel blocks of ten ints with the suffixes Valor, Iva, Desc,
	 * MerLin, DescLin, IvaLin, MerGeral, DescGeral, IvaGeral and TotalGeral. The ForArre and
	 * ForDec blocks below repeat the same ten suffixes.
	 */
	int CliArreValor = 0;

	int CliArreIva = 0;

	int CliArreDesc = 0;

	int CliArreMerLin = 0;

	int CliArreDescLin = 0;

	int CliArreIvaLin = 0;

	int CliArreMerGeral = 0;

	int CliArreDescGeral = 0;

	int CliArreIvaGeral = 0;

	int CliArreTotalGeral = 0;

	int CliDecValor = 0;

	int CliDecIva = 0;

	int CliDecDesc = 0;

	int CliDecMerLin = 0;

	int CliDecDescLin = 0;

	int CliDecIvaLin = 0;

	int CliDecMerGeral = 0;

	int CliDecDescGeral = 0;

	int CliDecIvaGeral = 0;

	int CliDecTotalGeral = 0;

	int ForArreValor = 0;

	int ForArreIva = 0;

	int ForArreDesc = 0;

	int ForArreMerLin = 0;

	int ForArreDescLin = 0;

	int ForArreIvaLin = 0;

	int ForArreMerGeral = 0;

	int ForArreDescGeral = 0;

	int ForArreIvaGeral = 0;

	int ForArreTotalGeral = 0;

	int ForDecValor = 0;

	int ForDecIva = 0;

	int ForDecDesc = 0;

	int ForDecMerLin = 0;

	int ForDecDescLin = 0;

	int ForDecIvaLin = 0;

	int ForDecMerGeral = 0;

	int ForDecDescGeral = 0;

	int ForDecIvaGeral = 0;

	int ForDecTotalGeral = 0;

	String CambioDef = "";

	double ValCambioDef = 0;

	/**
	 * BanArre and BanDec are single ints. The Cai blocks after them carry only seven suffixes,
	 * dropping Valor, Iva and Desc.
	 */
	int BanArre = 0;

	int BanDec = 0;

	int CaiArreMerLin = 0;

	int CaiArreDescLin = 0;

	int CaiArreIvaLin = 0;

	int CaiArreMerGeral = 0;

	int CaiArreDescGeral = 0;

	int CaiArreIvaGeral = 0;

	int CaiArreTotalGeral = 0;

	int CaiDecMerLin = 0;

	int CaiDecDescLin = 0;

	int CaiDecIvaLin = 0;

	int CaiDecMerGeral = 0;

	int CaiDecDescGeral = 0;

	int CaiDecIvaGeral = 0;

	int CaiDecTotalGeral = 0;

	int CasaDec = 0;

	int CasaDecPreco = 0;

	int CasaDecQuant = 0;

	String Ano = "";

	String Mes = "";

	String ControlaAno = "";

	String ControlaMes = "";

	String ControlaQuant = "";

	String GridLine = "";

	String ContinuaAdicionar = "";

	String AfectaDep = "";

	String AfectaLev = "";

	String ImpCabecalhos = "";

	int ControlaProdutoFornecedor = 0;

	int LimpaClientes = 0;

	int LimpaFornecedores = 0;

	int LimpaCaixa = 0;

	int LimpaBancos = 0;

	/**
	 * TipoSI settings come in D and C pairs for Cli, For and Ban here, and for Cai further down.
	 * TipoSIPro has no pair, and a separate TipoSIPro_Neg sits near the end of the class.
	 */
	String TipoSICliD = "";

	String TipoSICliC = "";

	String TipoSIForD = "";

	String TipoSIForC = "";

	String TipoSIBanD = "";

	String TipoSIBanC = "";

	String TipoSIPro = "";

	int ControlEspecifico = 0;

	int Corte1 = 0;

	int Corte2 = 0;

	/**
	 * Divisao, like PrefixoPrecoDivisor and PrefixoQuantDivisor, is a double that stays 0 when no
	 * row is loaded. In Java, a double division by that zero gives Infinity or NaN instead of
	 * throwing.
	 */
	double Divisao = 0;

	int VencData = 0;

	String TipoSICaiD = "";

	String TipoSICaiC = "";

	double RegistosVisualizar = 0;

	String FTPServer = "";

	String FTPLogin = "";

	String FTPPWD = "";

	String FTPPath = "";

	String AnoCalculo = "";

	int ActualizaUPC = 0;

	int ControlOficial = 0;

	/**
	 * Price and quantity each get the same set of prefix settings: two Prefixo ints, two
	 * PrefixoCorte ints and one double divisor.
	 */
	int Prefixo1Preco = 0;

	int Prefixo2Preco = 0;

	int Prefixo1Quant = 0;

	int Prefixo2Quant = 0;
	
	int PrefixoPrecoCorte1 = 0;

	int PrefixoPrecoCorte2 = 0;

	int PrefixoQuantCorte1 = 0;

	int PrefixoQuantCorte2 = 0;
	
	double PrefixoPrecoDivisor = 0;
	
	double PrefixoQuantDivisor = 0;

	int ControlOficialNormal = 0;

	double LimiteIvaNdNc = 0;

	String ProdutoDespesa = "";

	double TaxaDespesa = 0;

	String AnoAntServer = "";

	String AnoAntEmpresa = "";

	String AnoAntUID = "";

	String AnoAntPass = "";

	int ControlaIVA_FAF = 0;

	String NomeEmpresa = "";

	String ContribuinteEmpresa = "";

	String MoradaEmpresa = "";

	String LocalidadeEmpresa = "";

	String CodPostEmpresa = "";

	String PaisEmpresa = "";

	int FormulaCalcCambioB = 0;

	int FormulaIVACli = 0;

	int FormulaIVAFor = 0;

	String PrecoTranfAcertos = "";

	int CodigoBarras = 0;

	int LimpaStocks = 0;
	
	String EMail_Assunto = "";

	String EMail_CorpoMensagem = "";

	String FormulaPrecoMedioCusto = "";

	int LancaMesSeguinte = 0;

	int CtrlBancoReconciliados = 0;

	String MargemControlo_Activa = "";

	double MargemControlo_Margem = 0;

	String MargemControlo_Precario = "";

	String MargemControlo_Password = "";

	double CapitalSocial = 0;

	String RegistoComercial = "";

	String DataEmAberto = "";

	String Certificacao = "";

	int ActivaHashAntes2011 = 0;

	String EMail_SMTPServer = "";

	String EMail_SMTPLogin = "";

	String EMail_SMTPFrom = "";

	String EMail_SMTPTo = "";

	String EMail_SMTPPassword = "";

	int EMail_RecebeRecibo = 0;

	String EMail_Recibo = "";

	int EMail_CertificaPDF = 0;

	/**
	 * EMail_FicheiroCertificado is the only field in this class that starts as null, so it stays
	 * null when no row is loaded.
	 */
	byte[] EMail_FicheiroCertificado = null;

	String EMail_FicheiroCertificadoNome = "";

	String EMail_FicheiroCertificadoData = "";
	
	String EMail_CertificadoPassword = "";

	String EMail_CertificadoRazao = "";

	String EMail_CertificadoLocalidade = "";

	String LocalCarga = "";

	String LocalDescarga = "";

	String RodapeObserva = "";

	int AvisaUpdates = 0;

	String RuaEmpresa = "";

	String PoliciaEmpresa = "";
	
	String DistritoEmpresa = "";
	
	String NomeEmpresaPrint = "";
	
	String dtcctrl = "";
	
	int Export = 0;
	
	String ExportPath = "";
	
	/**
	 * ProdDiversos3 to ProdDiversos8 continue ProdDiversos and ProdDiversos2 declared near the
	 * top, giving eight such string settings.
	 */
	String ProdDiversos3 = "";
	
	String ProdDiversos4 = "";

	String ProdDiversos5 = "";
	
	String ProdDiversos6 = "";
	
	String ProdDiversos7 = "";	
	
	String ProdDiversos8 = "";
	
	int TempoMortos = 0;
	
	String DesignaComercial = "";
	
	String LocalizacaoDefault = "";
	
	String ContactosEmpresa = "";
	
	int UsaDesignaComDisplay = 0;
	
	int ImpContactosEmpresaTalaoRapido = 0;
	
	int DocCliRapidAgrup = 0;

	int DisplayMostraMudaMesa = 0;
	
	int DocCliRapidImpDefere = 0;
	
	int DocCliRapidImpPagaComo = 0;
	
	String ProdutoArredDivideMesa = "";
	
	String LcSede = "";
	
	int Email_SSL = 0;

	int Email_Port = 0;
	
	String Telefone = "";
	String Fax = "";
	String Email = "";	
	String WebSite = "";
	

	String Saft_Estabelec = "";				// Código do Estabelecimento (por exemplo, o Concelho + Freguesia)
	
	String Saft_ProdPatamar = "";			// Códigos dos produtos ou Familias de produtos (separados por virgula) que digam respeito a tabela patamares
	
	String Saft_ProductDescriptionDefault = "";
	
	String Saft_IvaIseRegiao = "";
	
	int Saft_ExpAuto = 0;					// Controlar exportacao automatica para a WEB - Por defeito esta inicialmente desligado
	
	String Saft_ExpAutoAnoIni = "";			// A partir deste ano+mes são tão enviados para a WEB
	
	int Saft_ExpAutoDiaIni = 0;
	
	int Saft_ExpAutoDiaFim = 0;
	
	String Saft_ExpAutoListaUtil = "";		// Utilizadores para exportar para o WEB
	
	int Retalhista = 0;
	
	int FS_AplicaLimites = 0;				// se = 1 aplica os valores a baixo
	
	double FS_LimiteBens = 0;				// Magnatura para cliente final
	
	double FS_LimiteBensServicos = 0;		// Magnatura para cliente final
	
	int ModoEnvioAT = 0;
	
	/**
	 * Each FS limit above has its own IvaInc flag: FS_LimiteBensIvaInc pairs with FS_LimiteBens,
	 * and FS_LimiteBensServicosIvaInc pairs with FS_LimiteBensServicos.
	 */
	int FS_LimiteBensIvaInc = 0;
	
	int FS_LimiteBensServicosIvaInc = 0;
	
	int FS_NaoPermirirFecharComIvaIsento = 0;

	int PropoeSegSaida = 0;
	
	int DocCliRapidSubsContribDiv = 0;
	
	String DocCliRapidSubsContribDiv_TxtImp = "";
	
	String DocCliRapidTextoPago = "";
	
	int DocCliRapidModelo = 0;
	
	String DocCliRapidTextoFimDoc = "";
	
	int DocCliRapidImpRecS = 0;
	
	int DocCliRapidImpCodCli = 0;
	
	int DocCliRapidImpCarDescFact = 0;
	
	int DocCliRapidImpCarDescTMesa = 0;
	
	String Saft_WebSubUtilizador = "";
	
	String Saft_WebPassword = "";

	String Saft_WebCertificadoElsif = "";
	
	String Saft_WebCertificadoAT = "";
	
	int DesactivaEnvioTempoReal = 0;
	
	int Saft_WebIgnoraDocZero = 0;
	
	int Saft_WebTimeout = 0;

	String Carga_ArmazemDescricao = "";

	String Carga_Localizacao = "";

	int ObrigaSujPassivo = 0;

	int Transp_ModoReporte = 0;
	
	String Transp_DataIniReporte = "";
	
	int Transp_TipoAviso = 0;
	
	int Transp_TempoAvisos = 0;
	
	String Transp_ListaUtilAvisos = "";
	
	/**
	 * Transp_WebSubUtilizador, Transp_WebPassword, Transp_DesactivaEnvioTempoReal and
	 * Transp_WebTimeout mirror the Saft web settings above. There, the matching flag is named
	 * DesactivaEnvioTempoReal without the Saft_ prefix.
	 */
	String Transp_WebSubUtilizador = "";
	
	String Transp_WebPassword = "";
	
	int Transp_DesactivaEnvioTempoReal = 0;
	
	int Transp_WebTimeout = 0;

	String Saft_SistemaFacturacao = "";
	
	String Saft_TercNif = "";

	String Saft_TercNome = "";
	
	String Saft_TercLocBD = "";
	
	int Transp_SoImpComCodigo = 0;
	
	int DocCliRapidImpSaldoCli = 0;
	
	int DocCliRapidNumDecTotal = 0;
	
	int Transp_ActivaLog = 0;
	
	int DocCliRapidImpHora = 0;
	
	String DescRef0 = "";

	String DescRef1 = "";

	int CodBarrasDinamico = 0;
	
	int UsaAtalhoPro = 0;
	
	int InibirCheckValoresMovCliPro = 0;
	
	int CasaDecQuantOutUni = 0;
	
	int PermiteRefOutrosPro = 0;
	
	int Rest2 = 0;
	
	int DocCliRapidImpLogo = 0;
	
	int DocCliRapidImpObsLinha = 0;
	
	String TipoSIPro_Neg = "";
	
	String ContactosEmpresa2 = "";
	
	
	
	
	/**
	 * There is no Context overload here, so the caller must supply an already-open DB_Empresa. The
	 * method never closes DBEmpresa, only the cursor it creates.
	 */
	public void LoadDB(DB_Empresa DBEmpresa) {
		Cursor c;

		// The SQL has no placeholders, so the selection arguments are null.
		c = DBEmpresa.Database().rawQuery("Select * from ParamGeral ", null);
		if (c != null){
			// If the table is empty nothing is copied. The fields then keep their initial values
			// on a new object, or the values from an earlier load on a reused one.
			if (c.moveToFirst())
				Funcoes.void_LoadCursor2Class(this, c);
			c.close();
		}
	}

	
	
}
