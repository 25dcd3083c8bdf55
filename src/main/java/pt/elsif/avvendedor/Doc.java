package pt.elsif.avvendedor;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Doc implements  Serializable {

	private static final long serialVersionUID = 1L;

	private Doc thisInstance;
	private String m_MBWAY_transactionID = "";
	private DB_Empresa mDbe = null;
	private boolean mGravaAsyncTask = false;

	public interface onGravaLinhasAsyncListener {
        void onGravaLinhasAsync(boolean gravar, String respXML);
	}

	public interface onPreparaDadosTransporteListener {
		void onPreparaDadosTransporte(boolean openSucess);
	}

	public interface onChangeClienteTipoMovListener {
		void onChangeClienteTipoMov(boolean result, boolean Cancelar, String respXML);
	}

	public interface onLoadDocListener {
		void onLoadDoc(boolean result);
	}

	public interface onValoresActListener {
		void onValoresAct();
	}

	public interface onDeleteListener {
		void onDelete(boolean result, boolean apagar, long clienteWebUnique);
	}

	public interface onDocCloseListener {
        void onDocClose(boolean resp, boolean foiTest, String tipoDoc, String numDoc);
    }

	public interface onSimulaTotaisCompletedListener {
		void onSimulaTotais(boolean result, String RetMsg);
	}

	private onGravaLinhasAsyncListener monGravaLinhas = null;
	private onPreparaDadosTransporteListener onPreparaDadosTransporte = null;
	private onChangeClienteTipoMovListener onChangeClienteTipo = null;
	private onDocCloseListener onDocClose = null;
	private onLoadDocListener onLoadDoc = null;
	private onValoresActListener onValoresAct = null;
	private onDeleteListener onDelete = null;
	private onSimulaTotaisCompletedListener onSimulaTotais = null;
	private boolean mIsSimulandoTotais = false;
	private boolean mUpdateCliRGPD = false;
	private int mCliRGPD = 0;

	public Doc() {
		InitObjs();
	}

	public Doc(CTabTipoMov tipoMov, String DataDoc, CTabClientes cliente) {
		InitObjs();
		TipoMov = tipoMov;
		Data = DataDoc;
		Cliente = cliente;
		// Must run after TipoMov is assigned, because it reads TipoMov.CAE.
		SetCAENoDoc();
		// Must run after Cliente is assigned, because it reads the client's default payment
		// method.
		SetClienteDefaults();
	}

	public void setM_MBWAY_transactionID(String m_MBWAY_transactionID) {this.m_MBWAY_transactionID = m_MBWAY_transactionID; }

	public void setDBEmpresa(DB_Empresa db){
		mDbe = db;
	}
	public DB_Empresa getDBEmpresa(){
		return mDbe;
	}

	public void setOnGravaLinhasAsyncListener(onGravaLinhasAsyncListener onListener) {
		monGravaLinhas = onListener;
	}

	public void setOnChangeClienteTipoMovListener(onChangeClienteTipoMovListener onListener) {
		onChangeClienteTipo = onListener;
	}

	public void setOnLoadDocListener(onLoadDocListener onListener) {
		onLoadDoc = onListener;
	}

	public void setOnDeleteListener(onDeleteListener onListener) {
		onDelete = onListener;
	}

	public void setOnValoresActListener(onValoresActListener onListener) {
		onValoresAct = onListener;
	}

	public void setOnDocCloseListener(onDocCloseListener onListener) {
	    onDocClose = onListener;
    }

	public void setOnPreparaDadosTransporteListener(onPreparaDadosTransporteListener onListener) {
		onPreparaDadosTransporte = onListener;
	}

	public void setOnSimulaTotaisListener(onSimulaTotaisCompletedListener onListener) {
		onSimulaTotais = onListener;
	}

	public boolean IsSimulandoTotais() { return mIsSimulandoTotais; }

	public String getNumReciboFS() {
		return NumeroReciboFS;
	}
	public String getAnoReciboFS() {
		return AnoReciboFS;
	}
	public String getTipoReciboFS() {
		return TipoReciboFS;
	}

	/**
	 * Stores the receipt type and whether a receipt should be processed. The receipt number and
	 * year are not set here.
	 */
	public void setProcessaFSRecibo(boolean Processa, String TipoDoc) {
		TipoReciboFS = TipoDoc;
		ProcessaReciboFS = Processa;
	}

	public String getEnc_ObservaInt() {
		return Enc_ObservaInt;
	}

	public void setEnc_ObservaInt(String value) {
		Enc_ObservaInt = value;
	}

	public String getEnc_Tecnico() {
		return Enc_Tecnico;
	}

	public void setEnc_Tecnico(String value) {
		Enc_Tecnico = value;
	}

	public String getEnc_DataEntrega() {
		return Enc_DataEntrega;
	}

	public void setEnc_DataEntrega(String value) {
		Enc_DataEntrega = value;
	}

	public String getEnc_HoraEntrega() {
		return Enc_HoraEntrega;
	}

	public void setEnc_HoraEntrega(String value) {
		Enc_HoraEntrega = value;
	}

	public String getObservaExt() {
		return ObservaExt;
	}

	public void setObservaExt(String value) {
		ObservaExt = value;
	}

	public String getObserva() {
		return Observa;
	}

	public void setObserva(String value) {
		Observa = value;
	}

	public CDadosTransporte getDadosTransp() {
		return dadosTransp;
	}

	public void setDadosTransp(CDadosTransporte dadosTransp) {
		this.dadosTransp = dadosTransp;
	}

	public String getModoExpedicao() {
		return ModoExpedicao;
	}

	public void setModoExpedicao(String modoExpedicao) {
		ModoExpedicao = modoExpedicao;
	}

	public String getMatricula() {
		return Matricula;
	}

	public void setMatricula(String matricula) {
		Matricula = matricula;
	}

	public double getEntregou() {
		return Entregou;
	}

	public void setEntregou(double entregou) {
		Entregou = entregou;
	}

	public ArrayList<CTabFormasPagSelRec> getPagaComo() {
		return PagaComo;
	}

	public void setPagaComo(ArrayList<CTabFormasPagSelRec> pagaComo) {
		PagaComo = pagaComo;
	}

	public void setCAE(String cae) {
		CAE = cae;
	};

	public String getCAE() {
		return CAE;
	}

	/**
	 * Appends copies of each payment entry without clearing the receipt list first, so calling
	 * this twice duplicates the entries. Because the entries are copies, later changes to PagaComo
	 * do not reach the receipt list.
	 */
	public void CopiaPagaComoToRecFS() {
		CTabFormasPagSelRec pagaComo;
		for (CTabFormasPagSelRec itemPagaComo : PagaComo) {
			pagaComo = new CTabFormasPagSelRec(itemPagaComo.getCodigo(), itemPagaComo.getValor());
			PagaComoRecFS.add(pagaComo);
		}
	}

	public ArrayList<CTabFormasPagSelRec> getPagaComoRecFS() {
		return PagaComoRecFS;
	}

	public void setPagaComoRecFS(ArrayList<CTabFormasPagSelRec> pagaComo) {
		PagaComoRecFS = pagaComo;
	}

	public String getNumFechar() {
		return NumFechar;
	}

	public void setNumFechar(String value) {
		// The number is only changed when the movement type allows it. Otherwise the value passed
		// in is ignored without notice.
		if (TipoMov.Mov_PodeMexerNumero == true) {
			NumFechar = value;
		}
	}

	public double getDescFinPer() {
		return DescFinPer;
	}

	public double getDescFinVal() {
		return DescFinVal;
	}

	public double getDescontoPP() {
		return DescontoPP;
	}

	public void setDescontoPP(double descontoPP) {
		DescontoPP = descontoPP;
	}

	public double getTotImpostosSIva() {
		return TotImpostosSIva;
	}

	public void setTotImpostosSIva(double totImpostosSIva) {
		TotImpostosSIva = totImpostosSIva;
	}

	public double getTotImpostosCIva() {
		return TotImpostosCIva;
	}

	public void setTotImpostosCIva(double totImpostosCIva) {
		TotImpostosCIva = totImpostosCIva;
	}

	public double getTotImpostosCIva_ValIva() {
		return TotImpostosCIva_ValIva;
	}

	public void setTotImpostosCIva_ValIva(double totImpostosCIva_ValIva) {
		TotImpostosCIva_ValIva = totImpostosCIva_ValIva;
	}

	public HashMap<String, DocImpostoMovTerceiro> getImpostosMovTerceiro() {
		return mimpostos;
	}
	
	public ArrayList<DocLinha> getLinhas() {
		return mlinhas;
	}

	public void setLinhas(ArrayList<DocLinha> lines) {
		this.mlinhas = lines;
	}

	public ArrayList<DocIva> getResIva() {
		return mResIva;
	}

	/**
	 * Returns the first line with the given record number, or null when none matches.
	 */
	public DocLinha getLinhaByNumReg(int NumReg) {
		DocLinha result = null;
		DocLinha i;
		Iterator<DocLinha> it = mlinhas.iterator();
		while (it.hasNext()) {
			i = it.next();
			if (i.getNumRegisto() == NumReg) {
				result = i;
				break;
			}
		}
		return result;
	}

	public void setCodigoMoradaTransporte(String TipoMoradaTransporte) {
		mCodigoMoradaTransporte = TipoMoradaTransporte;
	}

	public String getmCodigoMoradaTransporte(){ return mCodigoMoradaTransporte; }

	/**
	 * Gives every collection, client and movement type a non-null default. The calculation and
	 * getters rely on these objects existing even for an empty document.
	 */
	private void InitObjs() {
		thisInstance=this;
		mlinhas = new ArrayList<DocLinha>();
		mResIva = new ArrayList<DocIva>();
		mimpostos = new HashMap<String, DocImpostoMovTerceiro>();
		dadosTransp = new CDadosTransporte();
		PagaComo = new ArrayList<CTabFormasPagSelRec>();
		PagaComoRecFS = new ArrayList<CTabFormasPagSelRec>();
		Cliente = new CTabClientes();
		TipoMov = new CTabTipoMov();

		Data = "";
		TotIliq = 0.0;
		TotDesc = 0.0;
		TotIva = 0.0;
		TotIRS = 0.0;
		IncidIRS = 0.0;
		TotDoc = 0.0;
		Entregou = 0.0;
		TotImpostosSIva = 0.0;
		TotImpostosCIva = 0.0;
		TotImpostosCIva_ValIva = 0.0;
		DescFinPer = 0.0;
		DescFinVal = 0.0;
		DescontoPP = 0.0;
		NumFechar = "";

		dadosTransp = new CDadosTransporte();
		ModoExpedicao = "";
		Matricula = "";

		PagaComo = new ArrayList<CTabFormasPagSelRec>();
		ObservaExt = "";
		Observa = "";
	}

	/**
	 * The movement type's CAE replaces the main CAE only when it is not blank.
	 */
	private void SetCAENoDoc() {
		CAE = MainMod.CAEPrinc;
		if (TipoMov.CAE.trim().length() > 0) {
			CAE = TipoMov.CAE;
		}
	}

	/**
	 * Adds the client's default payment method with value 0, and only when its code is not blank.
	 */
	private void SetClienteDefaults() { // Chamada no new
		if (Cliente != null) {
			if (Cliente.PagaComo.trim().length() > 0) {
				CTabFormasPagSelRec rec = new CTabFormasPagSelRec(Cliente.PagaComo, 0);
				PagaComo.add(rec);
			}
		}
	}

	/**
	 * Runs the loading task with lStateDoc set to false.
	 */
	public void LoadDoc(Context mContext, String numDoc) {
		LoadDoc LoadDocT = new LoadDoc();
		LoadDocT.execute(mContext, numDoc, false);
	}

	public void LoadDoc(Context mContext, String numDoc, boolean lStateDoc) {
		LoadDoc LoadDocT = new LoadDoc();
		LoadDocT.execute(mContext, numDoc, lStateDoc);
	}

	/**
	 * Recalculates all document totals, the VAT summary and the per-tax totals from the lines.
	 * Every total is reset first, so repeated calls give the same result.
	 */
	public void CalcValoresDoc() {

		DocImpostoMovTerceiro docimp=null;

		TotIliq = 0;
		TotDesc = 0;
		TotIva = 0;
		TotIRS = 0;
		IncidIRS = 0;
		TotDoc = 0;
		TotImpostosSIva = 0;
		TotImpostosCIva = 0;
		TotImpostosCIva_ValIva = 0;
		// A new map is created on each recalculation. A map obtained earlier through
		// getImpostosMovTerceiro keeps the old values.
		mimpostos = new HashMap<String, DocImpostoMovTerceiro>();


		// Keyed by VAT code in insertion order, so the VAT summary lists rates in the order they
		// first appear on the lines.
		LinkedHashMap<String, DocIva> lResIva = new LinkedHashMap<String, DocIva>();
		for (int I = 0; I <= (mlinhas.size() - 1); I++) {
			DocLinha curLinha = mlinhas.get(I);

			// A line counts toward the totals when there is no movement type, when the movement is
			// an order (Encomenda), or when the line is marked "1" for closing. Otherwise it is
			// skipped entirely, including its taxes.
			if ((TipoMov == null) || (TipoMov.Codigo.equals(
						MainMod.config_ExportVendedores.Encomenda))
					|| curLinha.getSelecFecha().equals("1")) {
				// Taxes subject to VAT are added to the taxable base. This keeps TotIliq
				// consistent with the per-rate Incidencia built below.
				TotIliq += curLinha.getValorIliq()
					+ curLinha.getTotalImpostos_ImpostosSujIva();
				TotDesc += curLinha.getDescTotal();
				TotIva += curLinha.getIvaVal()
					+ curLinha.getTotalImpostos_ImpostosSujIvaValIva();
				TotImpostosSIva += curLinha.getTotalImpostos_ImpostosNSujIva();
				TotImpostosCIva += curLinha.getTotalImpostos_ImpostosSujIva();
				TotImpostosCIva_ValIva += curLinha.getTotalImpostos_ImpostosSujIvaValIva();
				IncidIRS += curLinha.getIRSIncid();
				TotIRS += curLinha.getIRSVal();

				// Calcula valores de iva
				if (lResIva.containsKey(curLinha.getIvaTab()) == false) {
					DocIva item = new DocIva();
					item.Codigo = curLinha.getIvaTab();
					item.Taxa = curLinha.getIvaTaxa();
					item.Incluido = curLinha.getIvaInc();
					item.TaxaInerente = curLinha.getIvaTaxaInerente();
					lResIva.put(item.Codigo, item);
				}

				DocIva curRes = lResIva.get(curLinha.getIvaTab());
				curRes.Incidencia += curLinha.getValorIliq();
				curRes.Incidencia += curLinha.getTotalImpostos_ImpostosSujIva();
				curRes.Desconto += curLinha.getDescTotal();
				curRes.ValIva += curLinha.getIvaVal();
				curRes.ValIva += curLinha.getTotalImpostos_ImpostosSujIvaValIva();

				for (int J = 0; J < curLinha.getImpostos().size(); J++) {
					DocLinhaImposto curLin = (DocLinhaImposto) curLinha.getImpostos().get(J);
					if (mimpostos.containsKey(curLin.CodigoImposto)) {
						docimp=mimpostos.get(curLin.CodigoImposto);
					} else {
						docimp=new DocImpostoMovTerceiro();
						docimp.CodigoImposto=curLin.CodigoImposto;
						mimpostos.put(docimp.CodigoImposto,docimp);
					}
					// Calcula valores de iva ao nivel do imposto
					if(curLin.IvaTab.length()>0){
						DocIva item;
						if (docimp.Ivas.containsKey(curLin.IvaTab)) {
							item=docimp.Ivas.get(curLin.IvaTab);
						} else {
							item = new DocIva();
							item.Codigo = curLin.IvaTab;
							item.Taxa = curLin.IvaTaxa;
							docimp.Ivas.put(item.Codigo, item);
						}
						item.Incidencia+=curLin.Imposto;
						item.ValIva+=curLin.IvaVal;
					}
					docimp.Incidencia+=curLin.Incidencia;
					docimp.Imposto+=curLin.Imposto;
					docimp.ValorIva+=curLin.IvaVal;
				}
			}
		}

		// Arredondamentos do resumo do iva
		for (DocIva curRes : lResIva.values()) {
			curRes.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, curRes.Incidencia, 1, false);
			curRes.Desconto = FuncoesVerba.ArredondaValores_Cli(Cliente, curRes.Desconto, 2, false);
			curRes.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, curRes.ValIva, 3, false);
		}

		// O resumo do iva tem sempre pelo menos 6 entradas
		mResIva = new ArrayList<DocIva>();
		mResIva.addAll(lResIva.values());
		while (mResIva.size() < 6) {
			mResIva.add(new DocIva());
		}

		//arredondar valores impostos

		for(DocImpostoMovTerceiro docimp3: mimpostos.values()) {
			docimp3.Imposto = FuncoesVerba.ArredondaValores_Cli(Cliente, docimp3.Imposto, 9, false);
			int cont=6-docimp3.Ivas.size();

			for (int I = cont; I<0; I++){
			}
		}

		// In this mode the net, discount and VAT totals are rebuilt from the rounded per-rate
		// summary instead of the line sums. TotImpostosSIva and TotIRS keep their line sums.
		if(Cliente.FormulaIVA== 1){
			TotIliq=0;
			TotDesc=0;
			TotIva=0;
			for (DocIva imp : mResIva) {
				if (imp.Incluido == 0){
					// For example, Incidencia 100, Desconto 10 and Taxa 23 give ValIva = 90 * 0.23
					// = 20.7.
					imp.ValIva = (imp.Incidencia - imp.Desconto) * (imp.Taxa / 100);
					imp.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.ValIva, 3, false);
				}else { //valor incluido

					if(imp.Desconto==0) {
						// Here the price includes VAT, so the base is recovered from the gross.
						// For example, Incidencia 100 plus ValIva 23 gives 123, and 123 / 1.23 =
						// 100 base. The VAT is the remainder after rounding the base, so base plus
						// VAT still equals the gross.
						double ivaIncluido = imp.Incidencia;
						ivaIncluido += imp.ValIva;
						imp.Incidencia = ivaIncluido / (1 + (imp.Taxa / 100));
						imp.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.Incidencia, 1, false);
						imp.ValIva = ivaIncluido - imp.Incidencia;
						imp.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.ValIva, 3, false);
					}
					else{

						imp.ValIva = (imp.Incidencia - imp.Desconto) * (imp.Taxa / 100);
						imp.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.ValIva, 3, false);
					}

				}
				TotIliq += imp.Incidencia;
				TotDesc += imp.Desconto;
				TotIva += imp.ValIva;

			}
		}

		// ivainerente
		for (DocIva curRes : mResIva) {
			curRes.ValIntra = FuncoesVerba.ArredondaValores_Cli(Cliente,
					(curRes.Incidencia - curRes.Desconto)
					* (curRes.TaxaInerente / 100),
					3,
					false
			);
		}

		TotIliq = FuncoesVerba.ArredondaValores_Cli(Cliente, TotIliq,
				7,
				false
		);
		TotDesc = FuncoesVerba.ArredondaValores_Cli(Cliente, TotDesc,
				8,
				false
		);
		TotIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotIva,
				9,
				false
		);
		TotIRS = FuncoesVerba.ArredondaValores_Cli(Cliente, TotIRS,
				9,
				false
		);
		// For example, 100 net - 10 discount + 20.7 VAT + 2 taxes without VAT - 5 IRS = 107.7
		// before the final rounding.
		TotDoc = (TotIliq - TotDesc + TotIva + TotImpostosSIva) - TotIRS;
		TotDoc = FuncoesVerba.ArredondaValores_Cli(Cliente,
				TotDoc, 10, false);
		// The listener is called only after every total has been rounded.
		if (onValoresAct != null) {
			onValoresAct.onValoresAct();
		}
	}

	private double mDescFinal_Perc = 0;
	private double mDescFinal_Val = 0;
	private double mDescFinal_TotDoc = 0;
	private String mRetMsg_DescFinal = "";

	public String LastErrorMsg = "";
	private String ObservaExt = "";
	private String Observa = "";
	private ArrayList<CTabFormasPagSelRec> PagaComo;
	private ArrayList<CTabFormasPagSelRec> PagaComoRecFS;
	private boolean ProcessaReciboFS = false;
	private String TipoReciboFS="";
	private String NumeroReciboFS="";
	private String AnoReciboFS="";
	private String Data = "";
	private CTabClientes Cliente;
	private CTabTipoMov TipoMov;

	private double TotIliq = 0;
	private double TotDesc = 0;
	private double TotIva = 0;
	private double TotIRS = 0;
	private double IncidIRS = 0;
	private double TotDoc = 0;
	private double Entregou = 0;

	private double TotImpostosSIva = 0; // Impostos sem iva
	private double TotImpostosCIva = 0; // Impostos com iva
	private double TotImpostosCIva_ValIva = 0; // Total do valor do iva dos Impostos com iva

	private double DescFinPer = 0;
	private double DescFinVal = 0;
	private double DescontoPP = 0;
	private String NumFechar = "";
	private CDadosTransporte dadosTransp;

	private ArrayList<DocIva> mResIva = null;
	private HashMap<String, DocImpostoMovTerceiro> mimpostos = null;
	private ArrayList<DocLinha> mlinhas = null;
	private String ModoExpedicao = "";
	private String Matricula = "";
	private String CAE = MainMod.CAEPrinc;
	private String mCodigoMoradaTransporte = "";

	private String Enc_ObservaInt = "";
	private String Enc_Tecnico = "";
	private String Enc_DataEntrega = "";
	private String Enc_HoraEntrega = "";

	private CTabClientesMoradas m_ClientesMorada_Fact = new CTabClientesMoradas();
}
