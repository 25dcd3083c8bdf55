/*
 * Keeps one sales document still being edited, meaning the open line rows of one client, movement
 * type and user, together with its header data, totals, six-slot IVA summary, payments and
 * transport data, and closes it. Lines come in through AddLinhaToDoc or LoadDoc, and most mutating
 * paths end in CalcValoresDoc, which rebuilds the totals from mlinhas; CloseDoc.FechaDocDirecto
 * reads those totals and writes every closing row in one transaction. The AsyncTask inner classes
 * share this object's fields and report through the optional listeners, so mDbe must be set before
 * they run, and mGravaAsyncTask stops AddLinhaToDoc from growing mlinhas while GravaLinhasAsync
 * iterates it.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * A sales document held in memory: header data, totals and the list of lines. Lines are saved
 * either to MovProduto (identifica "F") or to MovEncLin (any other value).
 * <p>
 * Holds the open lines of one document for a client and a movement type. It loads them from the
 * company database in the background and notifies listeners when loading starts and when it
 * finishes.
 * <p>
 * A document still being edited, held as the unclosed MovProduto rows (fechado='N') of one client,
 * movement type and user. The background tasks report their start, progress and end through the
 * optional listeners.
 * <p>
 * This holds one sales document while it is being built: header totals, lines, IVA summary,
 * payments and transport. FechaDocDirecto writes it to the company database in a single
 * transaction and clears it afterwards.
 * <p>
 * Sale document kept in memory with its lines, final-discount values and transport data. Saving,
 * transport preparation and total simulation run as AsyncTasks that report back through the
 * listener fields.
 */
public class Doc implements  Serializable {

	private static final long serialVersionUID = 1L;

    // # Variáveis Globais
    private Doc thisInstance;

    /**
     * When this is non-blank at closing, the payment transaction row with this ID is tagged with
     * the new document's type, number and year, and ServiceConnect is called to finalise it. When
     * it is blank, that step is skipped.
     */
    private String m_MBWAY_transactionID = "";
    /**
     * Loading, saving lines, deleting, changing client or type, closing through FechaDoc and
     * preparing transport all use this connection, so setDBEmpresa must be called before any of
     * them. With the null default they throw.
     */
    private DB_Empresa mDbe = null;                                 // Database ligada a este documento
    /**
     * AddLinhaToDoc reads this flag: while it is true, new lines are saved but not appended to
     * mlinhas.
     */
    private boolean mGravaAsyncTask = false;                        // indica se está a ser executado o grava linhas AsyncTask

	/**
	 * Told (false, "") when GravaLinhasAsync starts and (true, last error text or "") when it
	 * ends.
	 */
	public interface onGravaLinhasAsyncListener {
        void onGravaLinhasAsync(boolean gravar, String respXML);
	}

	/**
	 * Told false when LoadDadosTransporte starts, and true once dadosTransp has been rebuilt.
	 */
	public interface onPreparaDadosTransporteListener {
		void onPreparaDadosTransporte(boolean openSucess);
	}

	/**
	 * During a change, result is false and the text is a progress message. At the end, result is
	 * true and Cancelar carries the success flag.
	 */
	public interface onChangeClienteTipoMovListener {
		void onChangeClienteTipoMov(boolean result, boolean Cancelar, String respXML);
	}

	/**
	 * Told false when loading starts, and true after the lines are read and the totals
	 * recalculated.
	 */
	public interface onLoadDocListener {
		void onLoadDoc(boolean result);
	}

	/**
	 * Called at the end of every CalcValoresDoc, on whatever thread ran it.
	 */
	public interface onValoresActListener {
		void onValoresAct();
	}

	/**
	 * Told (false, false, 0) before deleting. Afterwards it gets (true, DeleteDirecto's result,
	 * the register number that was asked for); the last argument carries that number despite its
	 * name.
	 */
	public interface onDeleteListener {
		void onDelete(boolean result, boolean apagar, long clienteWebUnique);
	}

	/**
	 * Progress calls carry (false, false, "", text). The final call carries (true, success,
	 * document number, fixed text), so the third argument holds the number.
	 */
	public interface onDocCloseListener {
        void onDocClose(boolean resp, boolean foiTest, String tipoDoc, String numDoc);
    }

	/**
	 * Gets whether DescontoGeralDocAberto applied a discount, plus the limit message if one was
	 * set.
	 */
	public interface onSimulaTotaisCompletedListener {
		void onSimulaTotais(boolean result, String RetMsg);
	}

	/**
	 * All listener fields are optional; every place that notifies checks for null first.
	 */
	private onGravaLinhasAsyncListener monGravaLinhas = null;
	private onPreparaDadosTransporteListener onPreparaDadosTransporte = null;
	private onChangeClienteTipoMovListener onChangeClienteTipo = null;
	private onDocCloseListener onDocClose = null;
	private onLoadDocListener onLoadDoc = null;
	private onValoresActListener onValoresAct = null;
	private onDeleteListener onDelete = null;
	private onSimulaTotaisCompletedListener onSimulaTotais = null;
	/**
	 * True from the creation of a SimulaTotais task until its onPostExecute.
	 */
	private boolean mIsSimulandoTotais = false;
    /**
     * Set by FechaDoc and read in step 8 of the close, which writes mCliRGPD to the client's RGPD
     * column only when this flag is true.
     */
    private boolean mUpdateCliRGPD = false;
	private int mCliRGPD = 0;

	/**
	 * Starts with empty collections and a blank client and type. Both must be filled before
	 * FechaDocDirecto, which rejects empty codes.
	 */
	public Doc() {
		InitObjs();
	}

	/**
	 * InitObjs runs first so the assignments below replace its blanks. SetCAENoDoc reads TipoMov
	 * and SetClienteDefaults reads Cliente, so each must follow its assignment.
	 */
	public Doc(CTabTipoMov tipoMov, String DataDoc, CTabClientes cliente) {
		InitObjs();
		TipoMov = tipoMov;
		Data = DataDoc;
		Cliente = cliente;
		SetCAENoDoc();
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

	/**
	 * Receipt number and year. A close that issued a receipt fills them; every other close empties
	 * them.
	 */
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
	 * Asks the next close to also issue a receipt of movement type TipoDoc for the whole total.
	 * PagaComoRecFS must then hold the receipt's payments.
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
	 * Appends copies (code and value) of every document payment to PagaComoRecFS without clearing
	 * it first, so calling it twice doubles the receipt payments.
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

	/**
	 * Ignored unless the movement type lets the user choose the number, which is also the only
	 * case in which FechaDocDirecto uses NumFechar. TipoMov must not be null here.
	 */
	public void setNumFechar(String value) {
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
	 * Linear search that returns the first line with that number, or null if none matches. A line
	 * marked -1 by DeleteDirecto with BD false is only found by asking for -1.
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
	 * Gives every collection a new empty instance and gives Cliente and TipoMov blank objects, so
	 * getters and the closing checks find objects rather than null. thisInstance is pointed at
	 * this object for the inner tasks.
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
	 * CAE defaults to the company's main CAE and is replaced by the movement type's CAE when that
	 * is non-blank. TipoMov must be set before this runs.
	 */
	private void SetCAENoDoc() {
		CAE = MainMod.CAEPrinc;
		if (TipoMov.CAE.trim().length() > 0) {
			CAE = TipoMov.CAE;
		}
	}

	/**
	 * When the client has a default payment code, it is appended to PagaComo with value 0; at
	 * closing, a single payment of 0 takes the whole total. Calling this again through setCliente
	 * appends another entry.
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
	 * LoadDoc compares the second argument with "F" to choose between MovProduto and MovEncLin.
	 * Products are loaded with fullLoad false.
	 */
	public void LoadDoc(Context mContext, String numDoc) {
		LoadDoc LoadDocT = new LoadDoc();
		LoadDocT.execute(mContext, numDoc, false);
	}

	/**
	 * Same as the overload above, except that lStateDoc is passed as fullLoad to
	 * CTabProdutos.LoadDB for every product.
	 */
	public void LoadDoc(Context mContext, String numDoc, boolean lStateDoc) {
		LoadDoc LoadDocT = new LoadDoc();
		LoadDocT.execute(mContext, numDoc, lStateDoc);
	}

	/**
	 * Rebuilds every total from mlinhas rather than adjusting the old ones, so it is safe to call
	 * after any change. Counted lines are summed into the header totals, grouped by IVA code into
	 * the summary, and their taxes are grouped by CodigoImposto into mimpostos. The groups and
	 * totals are then rounded per client, TotDoc is derived, and onValoresAct is told. mResIva and
	 * mimpostos are replaced by new objects, so references taken before the call go stale.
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
		mimpostos = new HashMap<String, DocImpostoMovTerceiro>();

		LinkedHashMap<String, DocIva> lResIva = new LinkedHashMap<String, DocIva>();
		for (int I = 0; I <= (mlinhas.size() - 1); I++) {
			DocLinha curLinha = mlinhas.get(I);

			// TipoMov is tested for null first so the Codigo access after it cannot throw. When
			// the type is the configured Encomenda type, every line counts; otherwise only lines
			// whose SelecFecha is "1" count.
			if ((TipoMov == null) || (TipoMov.Codigo.equals(
						MainMod.config_ExportVendedores.Encomenda))
					|| curLinha.getSelecFecha().equals("1")) {
				// Taxes subject to IVA are added to the base, and their IVA to TotIva, so they are
				// taxed like the goods. Taxes not subject to IVA reach TotDoc only through
				// TotImpostosSIva.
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
					// The LinkedHashMap keeps the groups in the order their IVA codes first
					// appear, and that order becomes the 1 to 6 slot order of the written header.
					// Example: lines with codes B, A, B give the groups B then A, and the second B
					// line adds to the first group.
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

				// Each tax of the line is folded into one DocImpostoMovTerceiro per CodigoImposto,
				// so two lines carrying the same tax code give a single entry with summed
				// incidence, tax and IVA.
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
						// Only taxes that have their own IVA code get an IVA breakdown. In it, the
						// tax amount (Imposto) is the incidence, not the line's base.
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
			// Group values are rounded here, before the padding and before the FormulaIVA
			// recalculation, so that recalculation starts from rounded bases and discounts.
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
			// Only the tax amount is rounded; the incidence and IVA of each tax group stay as raw
			// sums.
			docimp3.Imposto = FuncoesVerba.ArredondaValores_Cli(Cliente, docimp3.Imposto, 9, false);
			int cont=6-docimp3.Ivas.size();

			for (int I = cont; I<0; I++){
			}
		}

		// With FormulaIVA 1, the IVA is taken again from each group's total base instead of the
		// sum of per-line IVA. The three header totals are rebuilt from the groups, which can
		// differ from the per-line sums by rounding cents. Example: base 100, discount 10 and rate
		// 23 give ValIva (100 - 10) * 0.23 = 20.70.
		if(Cliente.FormulaIVA== 1){
			TotIliq=0;
			TotDesc=0;
			TotIva=0;
			for (DocIva imp : mResIva) {
				if (imp.Incluido == 0){
					imp.ValIva = (imp.Incidencia - imp.Desconto) * (imp.Taxa / 100);
					imp.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.ValIva, 3, false);
				}else { //valor incluido

					// Included IVA without a discount: base plus IVA is treated as the gross
					// amount and split again by the rate. Example: base 81.30 and IVA 18.70 at 23%
					// give a gross of 100, a base of 100 / 1.23 = 81.3008 before rounding, and an
					// IVA of 100 minus the rounded base.
					if(imp.Desconto==0) {
						double ivaIncluido = imp.Incidencia;
						ivaIncluido += imp.ValIva;
						imp.Incidencia = ivaIncluido / (1 + (imp.Taxa / 100));
						imp.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.Incidencia, 1, false);
						imp.ValIva = ivaIncluido - imp.Incidencia;
						imp.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, imp.ValIva, 3, false);
					}
					else{

						// Included IVA with a discount falls back to the plain rate on the
						// discounted base, the same formula as the not-included case.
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
			// Inherent IVA is computed for every summary entry, padding included, on the
			// discounted base at TaxaInerente. It is kept apart from ValIva and written to the
			// IvaIntra columns. Example: base 200, discount 0 and TaxaInerente 6 give 12.
			curRes.ValIntra = FuncoesVerba.ArredondaValores_Cli(Cliente,
					(curRes.Incidencia - curRes.Desconto)
					* (curRes.TaxaInerente / 100),
					3,
					false
			);
		}

		// The header totals are rounded after the group work, each with its own mode code passed
		// to ArredondaValores_Cli.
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
		// TotDoc is base minus discounts plus IVA plus taxes outside IVA, less the IRS withheld.
		// Example: 100 - 10 + 20.70 + 2 - 0 = 112.70. TotImpostosSIva is not rounded here, so it
		// enters as its summed value.
		TotDoc = (TotIliq - TotDesc + TotIva + TotImpostosSIva) - TotIRS;
		TotDoc = FuncoesVerba.ArredondaValores_Cli(Cliente,
				TotDoc, 10, false);
		// The listener runs on the calling thread. CalculaOutraVez and DescontoGeralDocAberto
		// reach this point from background tasks (SimulaTotais, CloseDoc), so it can be called off
		// the UI thread.
		if (onValoresAct != null) {
			onValoresAct.onValoresAct();
		}
	}
    //Desconto fim do doc
    private double mDescFinal_Perc = 0.0; //% de desconto no final do documento
    /**
     * The three mDescFinal values are filled by the SimulaTotais constructor, with at most one of
     * them non-zero, and they stay set after the simulation. FechaDocDirecto reapplies them
     * through DescontoGeralDocAberto when their sum is positive, so the last simulated discount is
     * the one written at closing.
     */
    private double mDescFinal_Val = 0.0;  //valor de desconto no final do documento
    private double mDescFinal_TotDoc = 0.0; //valor total do doc para o desconto no final do documento
	/**
	 * Message left by DescontoGeralDocAberto when it lowers a percentage to the configured limit.
	 * Each SimulaTotais clears it and passes it to onSimulaTotais.
	 */
	private String mRetMsg_DescFinal = "";

    //Erro no client
    //------------------------------------------------------------------------------------
    public String LastErrorMsg = "";
	/**
	 * ObservaExt and Observa go to the MovCliente header. MovEnc gets only Observa, and a receipt
	 * reuses ObservaExt with an empty Observa.
	 */
	private String ObservaExt = "";
	private String Observa = "";

    //Recebimentos
    //-----------------------------------------------------------------------------
    private ArrayList<CTabFormasPagSelRec> PagaComo = null;  //recebimento do doc
    /**
     * Used only by the receipt in step 7. Its first entry gives the receipt's PagaComo code, so it
     * must be non-empty when ProcessaReciboFS is true. Each entry becomes a MovCaixa row when the
     * receipt type touches cash.
     */
    private ArrayList<CTabFormasPagSelRec> PagaComoRecFS = null; //recebimento dos recibos de FS

    //Recibos de FS
    //------------------------------------------------------------------------------------
    private boolean ProcessaReciboFS = false;
    /**
     * TipoReciboFS is the movement type code used for the receipt. NumeroReciboFS and AnoReciboFS
     * are emptied at each close and filled only when a receipt was written.
     */
    private String TipoReciboFS = "";
	private String NumeroReciboFS="";
	private String AnoReciboFS="";

    //Cabeçalho
    //------------------------------------------------------------------------------------
    private String Data = "";  //Data do movimento
    private CTabClientes Cliente;                                   // Informações tabela Clientes
    private CTabTipoMov TipoMov;                                    // Informações tabela TipoMov

    /**
     * These six are computed fields. CalcValoresDoc resets and recomputes all of them, so a value
     * given through a setter lasts only until the next recalculation.
     */
    private double TotIliq = 0.0;      //Total ilíquido
    private double TotDesc = 0.0;      //Total dos descontos
    private double TotIva = 0.0;       //Total do iva
    private double TotIRS = 0.0;       //Total das retenções de IRS
    private double IncidIRS = 0.0;     //Incidencia das retenções de IRS
    private double TotDoc = 0.0;       //Total do documento

    /**
     * Amount the customer handed over. It is stored as is in MovCliente.Entregou and takes no part
     * in TotDoc.
     */
    private double Entregou = 0.0;             //Total entregue

	private double TotImpostosSIva = 0; // Impostos sem iva
	private double TotImpostosCIva = 0; // Impostos com iva
	private double TotImpostosCIva_ValIva = 0; // Total do valor do iva dos Impostos com iva
    /**
     * Set by DescontoGeralDocAberto (percentage and distributed value) and by ActDescFin. Both are
     * written to MovCliente and fed to GeraHashElsif.
     */
    private double DescFinPer = 0.0;           //DF percentagem
    private double DescFinVal = 0.0;           //DF valor
	/**
	 * Only stored in MovCliente and hashed at closing; no calculation in this class reads it.
	 */
	private double DescontoPP = 0;

    private String NumFechar = "";            //Numero para fecho quando o tipo de movimento permite mexer no numero

    // *** Variaveis ***

    private CDadosTransporte dadosTransp;                           // Dados de transporte preparados por LoadDadosTransporte

    //Totais por iva
    //-----------------------------------------------------------------------------
    private ArrayList<DocIva> mResIva = null;

    //impostos por terceiros
    //-----------------------------------------------------------------------------
    private HashMap<String, DocImpostoMovTerceiro> mimpostos = null;
    //Linhas de produtos
    //-----------------------------------------------------------------------------
    private ArrayList<DocLinha> mlinhas = null;
	/**
	 * When blank, LoadDadosTransporte fills it with the Expedicao of the client's most recent
	 * MovCliente row that has one.
	 */
	private String ModoExpedicao = "";

    //Rodapé
    //------------------------------------------------------------------------------------
    private String Matricula = ""; // matricula da viatura usada para o documento
    /**
     * Default until SetCAENoDoc runs; the constructor that takes a movement type may replace it
     * with that type's own CAE.
     */
    private String CAE = MainMod.CAEPrinc;
    //codigo de morada de transporte; quando indicado (e diferente de "000") substitui o CodigoMorada gravado na conta corrente
    private String mCodigoMoradaTransporte = "";
    //Rodapé encomenda
    //---------------------------------
    private String Enc_ObservaInt = "";
	/**
	 * Enc_Tecnico, Enc_DataEntrega and Enc_HoraEntrega, like Enc_ObservaInt, are written only to
	 * the MovEnc header of orders.
	 */
	private String Enc_Tecnico = "";
	private String Enc_DataEntrega = "";
	private String Enc_HoraEntrega = "";

    //Morada de faturação do cliente (se for a morada principal
    //	ficar com o codigo = "", caso contrário codigo = "CodigoMorada" em CTabClientesMoradas.
    //-----------------------------------------------------------------------------
    private CTabClientesMoradas m_ClientesMorada_Fact = new CTabClientesMoradas();
	
	/**
	 * Background wrapper around DeleteDirecto with BD true. The parameters are, in order, a
	 * Context, the register number (any object whose text parses as a long; 0 removes every line)
	 * and the identifica code. Listeners see (false, false, 0) before the delete and (true,
	 * result, numreg) after it, and the totals are recalculated on the UI thread whatever the
	 * result.
	 */
	@SuppressWarnings("unused")
	private class DelDocLinha extends AsyncTask<Object, Void, Boolean> {
		private long numreg = 0;
		
	    @Override
        protected Boolean doInBackground(Object... param) {
	    	Context context = (Context)param[0];
	    	// Delete passes a boxed long, which is read back through toString, so any numeric
	    	// object works here.
	    	numreg = Long.valueOf(param[1].toString());
	    	String identifica = param[2].toString();
        	return DeleteDirecto(context, numreg, identifica, true);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
             super.onPostExecute(result);    
             
         	 CalcValoresDoc();
             
             if (thisInstance.onDelete!=null)
            	thisInstance. onDelete.onDelete(true, result, numreg);	 
         }

         @Override
         protected void onPreExecute() {
             super.onPreExecute();
             
             if (thisInstance.onDelete!=null)
            	thisInstance. onDelete.onDelete(false, false, 0L);	 
         }        
	}

    //adiciona a linha ao documento
	public long AddLinhaToDoc(String identifica, DocLinha linha, boolean gravaBD, boolean atualizaValores){

        // Returns -1 when a check fails, with the reason in LastErrorMsg, and also when the save
        // helper throws. Otherwise it returns a register number: the one the database gave the row
        // when gravaBD is true, or the next free in-memory number when it is false. The three
        // checks run before anything is written, so a rejected line leaves both the database and
        // mlinhas untouched.
        long numReg = -1;
        // A non-empty result is the rejection text CheckMovimentaSoUnidade produced for this
        // product, unit and quantity.
        String result  = FuncoesVerba.CheckMovimentaSoUnidade(mDbe, linha.getProduto().Codigo, linha.getUnidade(), "V", linha.getQuantNormal() );
        if (result.trim().length() > 0) {
            LastErrorMsg = result;
            return -1;
        }

        // False means, per the message set below, that the line's IVA code would take the document
        // past six codes, which is the number of summary slots written at closing.
        if (!FuncoesVerba.Check6Ivas(mDbe, getTipoMov().Codigo, getCliente().Codigo, linha.getIvaTab(), identifica)) {
            LastErrorMsg = "Com este lançamento, seria ultrapassado o número máximo de Códigos do IVA que são permitidos num documento (seis).\n" +
                    "Reparta os lançamentos por vários documentos.";
            return -1;
        }

        // False means, per the message set below, that the line's net price after its three
        // discounts would fall below the cost price for this type and client.
        if (!FuncoesVerba.VerificaPrecos(mDbe, linha.getProduto().Codigo, linha.getPreco(), linha.getDescPer1(), linha.getDescPer2(), linha.getDescPer3(),
                                        getTipoMov().Codigo, getCliente().Codigo)){
            LastErrorMsg = "O Preço Líquido do lançamento é inferior ao Preço de Custo.";
            return -1;
        }

		// A non-zero NumRegisto means the line already has a row. The flag is passed to the save
		// helper, and an already saved line is not appended to mlinhas again. A line marked -1
		// also counts as saved.
		boolean jaGravado = (linha.getNumRegisto()!=0);

		if (gravaBD) {
					
			//sem código de barras, usa o código alternativo do produto começado por 654321
			if (linha.getCodigoBarras().trim().length()==0) {
				
				// A line without a barcode takes the first matching alternative code with that
				// six-digit prefix for the same product, references and validity date. When none
				// exists, the barcode stays empty.
				Cursor cBarras = mDbe.Database().rawQuery("Select CodigoAlt from ProdutosChaves "
						+ "Where Codigo=? and Ref0=? and Ref1=? and RefDtValidade=? and substr(CodigoAlt,1,6)='654321' ", 
						new String[] {linha.getProduto().Codigo, linha.getRef0(), linha.getRef1(), linha.getRefDtValidade()});
				if (cBarras.moveToFirst()) {
					linha.setCodigoBarras(cBarras.getString(cBarras.getColumnIndex("CodigoAlt")));
				}
				cBarras.close();
			}										
			
			// CMovProAjudas carries every value the save helpers need. Its empty Numero and
			// Fechado "N" are the values the open-line filters of LoadDoc, DeleteDirecto and
			// FechaDocDirecto look for.
			CMovProAjudas ajuda = new CMovProAjudas();
			ajuda.NumRegisto = linha.getNumRegisto();
			ajuda.Descricao = linha.getProduto().Descricao;
			// Type, client and date come from the document header at save time, not from the line.
			ajuda.Tipo = TipoMov.Codigo;
			ajuda.Numero = "";
			ajuda.Data = Data;
						
			ajuda.Preco = linha.getPreco();
			ajuda.PVPAplicado = linha.getPVPAplicado();
			ajuda.PrecoAplicado = linha.getPrecoAplicado();
			ajuda.QuantNormal = linha.getQuantNormal();
			
			ajuda.IvaTabela = linha.getIvaTab();
			ajuda.IvaTaxa = linha.getIvaTaxa();
			ajuda.ValorIva = linha.getIvaVal();
			
			ajuda.DescontoPer1 = linha.getDescPer1();
			ajuda.DescontoPer2 = linha.getDescPer2();
			ajuda.DescontoPer3 = linha.getDescPer3();
			ajuda.DescontoPerGeral = linha.getDescPerGeral();
			ajuda.ValDescontoGeral = linha.getDescValGeral();
			
			ajuda.ValDesconto1 = linha.getDescVal1();
			ajuda.ValDesconto2 = linha.getDescVal2();
			ajuda.ValDesconto3 = linha.getDescVal3();
			ajuda.TotalDesconto = linha.getDescTotal();
			ajuda.ValorIliq = linha.getValorIliq();
			
			ajuda.TaxaIRS = linha.getIRSTaxa();
			ajuda.IncidIRS = linha.getIRSIncid(); 
			ajuda.ValorIRS = linha.getIRSVal();
			
			ajuda.Identifica = linha.getIdentifica();
			ajuda.Promocao = linha.getPromocao();
		
			ajuda.Terceiro = Cliente.Codigo;
			ajuda.CliFor = "C";
			ajuda.Vendedor = linha.getVendedor();
			ajuda.Unidade = linha.getUnidade();
			
			ajuda.TipoGuia = "";
			ajuda.NumGuia = "";
			ajuda.DataGuia = "";
			ajuda.NumOrdemGuias = "";
			
			ajuda.ObsLinha = linha.getObsLinha();
			ajuda.ObsLinhaInt = linha.getObsLinhaInt();
			// Localizacao comes from the global configuration, not from the line.
			ajuda.Localizacao = MainMod.config_ExportVendedores.Localizacao;
			ajuda.SelecFecha = linha.getSelecFecha();
			
			ajuda.IdentificaRelacionado = "";
			ajuda.Ref0 = linha.getRef0();
			ajuda.Ref1 = linha.getRef1();
			ajuda.RefDtValidade = linha.getRefDtValidade();
			ajuda.Fechado = "N";
			ajuda.ProdDiversos = linha.getProdDiversos();
			ajuda.DataDisposicao = linha.getDataDisposicao();
			ajuda.IDEnc = linha.getIDEnc();
			ajuda.IDLinhaEnc = linha.getIDLinhaEnc();
			ajuda.OutUniCod = linha.getOutUniCod();
			ajuda.OutUniQuant = linha.getOutUniQuant();
			ajuda.IdentificaProPrinc = linha.getIdentificaProPrinc();
			ajuda.LancadoObs = 0;
			ajuda.CodigoBarras = linha.getCodigoBarras();

			ajuda.NumPontosTroca = 0;
			// HoraPontos is the current time at the moment of saving, formatted HH:mm.
			ajuda.HoraPontos = Funcoes.string_getCurrentTime("HH:mm");

            ajuda.ChaveDevolucao = linha.getChaveDevolucao();

            ajuda.FitoFarmaceutico_Aplicador = linha.getFitoFarmaceutico_Aplicador();

			ajuda.Impostos = linha.getImpostos();

            ajuda.SAFT_SerialNumber = linha.getSAFT_SerialNumber();
            ajuda.SAFT_ArcNo = linha.getSAFT_ArcNo();
            ajuda.SAFT_Reason = linha.getSAFT_Reason();

			try {
				//grava em MovProduto ou em MovEncLin
				if (identifica.equals("F")) {
                    // In both branches the returned record's Identifica and NumRegisto are copied
                    // back to the line. Identifica is what ties the line to its tax and extra-data
                    // rows when LoadDoc and DeleteDirecto run later.
                    CMovPro reg = FuncoesVerba.GravaLinhaMovPro(mDbe, TipoMov, linha.getProduto(), ajuda, jaGravado);
                    numReg = reg.NumRegisto;
                    linha.setIdentifica(reg.Identifica);
                    linha.setNumRegisto((int) numReg);
                }else {

                    CTabMovEncLin reg = FuncoesVerba.GravaLinhaMovLinEnc(mDbe, TipoMov, linha.getProduto(), ajuda, jaGravado);
                    numReg = reg.NumRegisto;
                    linha.setIdentifica(reg.Identifica);
                    linha.setNumRegisto((int) numReg);
                }
				 
			} catch (SQLException e){
                // A failing save returns at once with the message in LastErrorMsg: the line is not
                // appended, kit components are not saved, and the totals are not recalculated.
                LastErrorMsg = e.getMessage();
				return  numReg;
				 
			}catch (Exception e){
                LastErrorMsg = e.getMessage();
				return  numReg;				 
			}
				
		}else{
			// Without saving, the number is the highest NumRegisto in mlinhas plus one, or 1 for
			// an empty list. Example: numbers 3, 7 and 5 give 8. The number is only returned; the
			// line's own NumRegisto is left as it was.
			if (mlinhas.size()>0){
				//acerta o num registo
				int numReg_tmp = 0;
                for (int i = 0; i < mlinhas.size(); ++i) {
                    if (mlinhas.get(i).getNumRegisto()>numReg_tmp) numReg_tmp = mlinhas.get(i).getNumRegisto();
                }
				numReg = (numReg_tmp+1);
				
			}else{
				numReg = 1;
			}
				
		}

        // Only new lines are appended, and none while GravaLinhasAsync runs: that task iterates
        // mlinhas and calls this method for lines already in the list, so appending would break
        // its iteration.
        if (!jaGravado && !mGravaAsyncTask) {
            mlinhas.add(linha);
        }

        // aqui é necessário gravar os componentes
        //guarda os componentes do kit no caso de ser um kit
        if (linha.getListaProComp().ProdLanca.size()>0 && gravaBD){
            // Kit components are saved as separate lines only when this line itself was saved,
            // because they are linked to its Identifica. The component list is then replaced by an
            // empty CComposicao so that saving the line again does not add the components a second
            // time.
            GravaLinhasComposicao(linha);
            linha.setListaProComp(new CComposicao());
        }

        // Callers that save many lines pass false here and recalculate once at the end, as
        // GravaLinhasAsync and GravaLinhasComposicao do.
        if (atualizaValores){
            CalcValoresDoc();
        }

		return numReg;	

	}

    /**
     * The usual entry point: saves the line and recalculates the totals straight away.
     */
    public long AddLinhaToDoc(String identifica, DocLinha linha){
        return AddLinhaToDoc(identifica, linha, true, true);
    }
	
    public CTabTipoMov getTipoMov() {
		return TipoMov;
	}

	public void setTipoMov(CTabTipoMov tipoMov) {
		TipoMov = tipoMov;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		Data = data;
	}

	public double getTotIliq() {
		return TotIliq;
	}

	public void setTotIliq(double totIliq) {
		TotIliq = totIliq;
	}

	public double getTotDesc() {
		return TotDesc;
	}

	public void setTotDesc(double totDesc) {
		TotDesc = totDesc;
	}

	public double getTotIva() {
		return TotIva;
	}

	public void setTotIva(double totIva) {
		TotIva = totIva;
	}

	public double getTotIRS() {
		return TotIRS;
	}

	public void setTotIRS(double totIRS) {
		TotIRS = totIRS;
	}

	public double getIncidIRS() {
		return IncidIRS;
	}

	public void setIncidIRS(double incidIRS) {
		IncidIRS = incidIRS;
	}

	public double getTotDoc() {
		return TotDoc;
	}

	public void setTotDoc(double totDoc) {
		TotDoc = totDoc;
	}

	public CTabClientes getCliente() {
		return Cliente;
	}

	public void setCliente(CTabClientes cliente) {
		// SetClienteDefaults appends the new client's default payment to PagaComo without removing
		// earlier entries, so changing the client twice can leave several entries.
		this.Cliente = cliente;
	
		SetClienteDefaults();
		
	}
		
	/**
	 * Either argument may be null to leave that part unchanged. The work runs in
	 * ChangeClienteTipoMov and is reported through onChangeClienteTipo.
	 */
	public void ChangeClienteTipo(Context context, CTabClientes cliente, CTabTipoMov tipo){
		new ChangeClienteTipoMov(context, cliente, tipo).execute();

	}
	
	/**
	 * Asynchronous form of DeleteDirecto; numreg 0 removes every open line of the document.
	 */
	public void Delete(Context context, long numreg, String identifica){
		Object[] param = new Object[] {context, numreg, identifica};	
		new DelDocLinha().execute(param);

	}
	
    /**
     * Removes one open line (numreg) or all of them (numreg 0) inside one transaction. For "F" it
     * first passes each affected line's quantity to UpdateProdutosExistencias. It then deletes the
     * matching rows of this client, type and user, and drops tax and extra-data rows left without
     * a line. mlinhas changes only after the transaction is marked successful, so a failure
     * returns false, with the message in LastErrorMsg, and leaves both the rows and the list as
     * they were.
     */
    public boolean DeleteDirecto(Context context, long numreg, String identifica, boolean BD){
    	boolean bResult = true;
    	  	
    	DB_Empresa dbAux = mDbe; 
    	   
        try {
        	dbAux.Database().beginTransaction();

            if (identifica.equals("F")){
            	
            	//Repõe as quantidades
            	for (Iterator<DocLinha> iterator = mlinhas.iterator(); iterator.hasNext();) {
            	    DocLinha linha = iterator.next();
            	    
            	    // numreg 0 selects every line in mlinhas. Stock is adjusted for the lines held
            	    // in memory, not for the rows about to be deleted.
            	    boolean elimina = (numreg==0 || linha.getNumRegisto()==numreg);
            	    
            	    if (elimina){

						// AfectaStk "S+" and "E-" pass the quantity unchanged, "S-" and "E+" pass
						// it negated, and any other value leaves stock alone. Example: a line of 5
						// gives 5 for "S+" and -5 for "E+".
						if (TipoMov.AfectaStk.equals("S+") || TipoMov.AfectaStk.equals("E-")){
                            
								FuncoesVerba.UpdateProdutosExistencias(dbAux, linha.getProduto().Codigo,
										linha.getRef0(), linha.getRef1(), linha.getRefDtValidade(), linha.getQuantNormal());

						} else if (TipoMov.AfectaStk.equals("S-") || TipoMov.AfectaStk.equals("E+")){
							FuncoesVerba.UpdateProdutosExistencias(dbAux, linha.getProduto().Codigo,
									linha.getRef0(), linha.getRef1(), linha.getRefDtValidade(), linha.getQuantNormal()*-1d);
						}
                    
            	    }
            	 }

                // The filter matches only the open rows of this client, type and configured user.
                // MovProduto marks open rows with fechado='N'; MovEncLin marks them with an empty
                // Numero.
                ArrayList<String> param = new ArrayList<String>();
                param.add(Cliente.Codigo);
                param.add(TipoMov.Codigo);
                param.add(MainMod.config_ExportVendedores.UtilAssoc );

                String Criterio = "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and " +
                        "MovProduto.utilizador=? and MovProduto.fechado='N'";

                // With a number, the delete is narrowed to that one row; without one, every open
                // row of the document is deleted.
                if (numreg != 0) {
                    Criterio += " and NumRegisto=?";
                    param.add(String.valueOf(numreg));
                }

                dbAux.Database().delete("MovProduto", Criterio, param.toArray(new String[param.size()]));
            }else{
            	
                ArrayList<String> param = new ArrayList<String>();
                param.add(Cliente.Codigo);
                param.add(TipoMov.Codigo);
                param.add(MainMod.config_ExportVendedores.UtilAssoc );

                String Criterio = "MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and " +
                        "MovEncLin.utilizador=? and MovEncLin.Numero='' ";

                if (numreg != 0) {
                    Criterio += " and MovEncLin.NumRegisto=?";
                    param.add(String.valueOf(numreg));
                }

                dbAux.Database().delete("MovEncLin", Criterio, param.toArray(new String[param.size()]));
            }

            // Actualiza ImpostosMovProduto/Enc
            String sql = "";
            // A tax row of this document is deleted only when no line with the same Identifica
            // remains, so deleting one line keeps the taxes of the others. The count checks
            // MovProduto for "F" and MovEncLin otherwise.
            ArrayList<String> param = new ArrayList<String>();
            param.add(Cliente.Codigo);
            param.add(TipoMov.Codigo);
            param.add(MainMod.config_ExportVendedores.UtilAssoc);
            if (identifica.equals("F")) {
                sql = "Delete from ImpostosMovProduto Where " +
                        "ImpostosMovProduto.Terceiro=? and " +
                        "ImpostosMovProduto.CliFor='C' and " +
                        "ImpostosMovProduto.Tipo=?  and " +
                        "ImpostosMovProduto.Utilizador=?  and " +
                        "ImpostosMovProduto.Numero='' and " +
                        "(Select Count(MovProduto.NumRegisto) from MovProduto Where MovProduto.Identifica = ImpostosMovProduto.Identifica) = 0 ";
            } else {
                sql = "Delete from ImpostosMovProduto Where " +
                        "ImpostosMovProduto.Terceiro=? and " +
                        "ImpostosMovProduto.CliFor='C' and " +
                        "ImpostosMovProduto.Tipo=?  and " +
                        "ImpostosMovProduto.Utilizador=?  and " +
                        "ImpostosMovProduto.Numero='' and " +
                        "(Select Count(MovEncLin.NumRegisto) from MovEncLin Where MovEncLin.Identifica = ImpostosMovProduto.Identifica) = 0 ";
            }

            dbAux.Database().execSQL(sql, param.toArray(new String[param.size()]));

            // Actualiza MovProdutoOutrosDados
            if (identifica.equals("F")) {
                // Extra-data rows are cleaned the same way, by whether any MovProduto line still
                // has their IdentificaMP.
                sql = "Delete from MovProdutoOutrosDados Where (Select Count(MovProduto.NumRegisto) from MovProduto Where MovProduto.Identifica = MovProdutoOutrosDados.IdentificaMP) = 0 ";
            }

            dbAux.Database().execSQL(sql, new String[]{});

			// This only marks success. The commit happens when the finally block ends the
			// transaction, and any exception thrown before this point turns that end into a
			// rollback.
			dbAux.Database().setTransactionSuccessful();

            //elimina do List
            if (numreg!=0){//é para eliminar apenas uma
            	
            	// Searches from the end and takes the last line with that number.
            	int pos_num = -1;
            	for (int i= mlinhas.size()-1; i>=0;i--){
            		if (mlinhas.get(i).getNumRegisto()==numreg){
            			pos_num = i;
            			break;	
            		}
            	}
            	
            	if (pos_num!=-1){
            		// BD false leaves the line in memory but sets its NumRegisto to -1, so lookups
            		// by number no longer find it; its rows are already gone.
            		if (BD) {
						mlinhas.remove(pos_num);
					}else{
						mlinhas.get(pos_num).setNumRegisto(-1);
					}
            	}
            	
            }else{//eliminar todas as linhas (limpa a array por inteiro
            	// numreg 0 empties the whole list.
            	mlinhas.clear();
            }

        }catch (Exception e){
            LastErrorMsg = e.getMessage();
            bResult = false;

        }finally {
            // The transaction is ended only while the database is open and still in a transaction,
            // which also covers an exception thrown before beginTransaction.
            if (dbAux.Database().isOpen()){
                if (dbAux.Database().inTransaction()) dbAux.Database().endTransaction();
            }
        }
	
        return bResult;
    }
	
	/**
	 * Stores the consent flag and value that step 8 of the close writes to Clientes, then closes
	 * the document in CloseDoc; the result arrives through onDocClose. The flags stay set for
	 * later closes, including FechaDocDirecto.
	 */
	public void FechaDoc(Context context, boolean updateClienteGPD, int idFichaGPD){
		mUpdateCliRGPD = updateClienteGPD;
		mCliRGPD = idFichaGPD;

		CloseDoc cd = new CloseDoc();		
		cd.execute(context);		
	}
	
	/**
	 * Synchronous close on the caller's thread. It returns the new document's number, or "" on
	 * failure with the reason in LastErrorMsg. Unlike the CloseDoc task it does not open the
	 * database, so dbe must already be open.
	 */
	public String FechaDocDirecto(Context context, DB_Empresa dbe){
		CloseDoc cd = new CloseDoc();
		
		if (!cd.FechaDocDirecto(context, dbe)) return "";
		
		return cd.getNumResult();
	}

	/**
	 * Runs LoadDadosTransporte, which replaces dadosTransp; onPreparaDadosTransporte is told false
	 * before and true after.
	 */
	public void PreparaDadosTransporte(Context context){
		LoadDadosTransporte ldt = new LoadDadosTransporte();
		ldt.execute(context);
	}

    /**
     * Searches for a final discount percentage that makes TotDoc equal valorDesejado. The first
     * guess scales the total without the taxes outside IVA: with TotDoc 122, a desired 110 and 2
     * of such taxes, (1 - 108 / 120) * 100 = 10%. CalculaOutraVez applies that guess to all
     * selected lines and returns the index of the last one. Later rounds start from that index, so
     * only that line and any after it get the adjusted percentage.
     */
    private void calculaTotalDocFormula2(double valorDesejado){

        DescFinVal = 0;
        DescFinPer = 0;

        double valorAtual = TotDoc;

        //98% = (1-((45350-42568,13)/(60500-56752,18)))*100
        double novaPer = (1-((valorAtual - TotImpostosSIva)!=0 ? ((valorDesejado - TotImpostosSIva) / (valorAtual - TotImpostosSIva)) : 1))*100;

        if (novaPer > 100d) {
            novaPer = 100d;
        }

        double perInicial = Funcoes.double_Arredonda(novaPer, 4);

        // para não ficar num ciclo de 0.02,47/0.02,48/0.02,49/0.02,47/0.02,48...
        // guarda as percentagens já testadas
        ArrayList<Double> mRegistoPerc = new ArrayList<Double>();

        int iReg = CalculaOutraVez(0, novaPer);

        // TotDoc is rounded by CalcValoresDoc, so the loop ends only on an exact match with
        // valorDesejado or through one of the exits below.
        while (TotDoc != valorDesejado) {

            valorAtual = TotDoc;

            // The percentage moves in steps of 0.0001 toward the target: up while the total is too
            // high, down while it is too low.
            double aAdicionar;
            if (valorAtual > valorDesejado) {
                aAdicionar = 0.0001; //<-- aumenta o desconto
            } else if (valorDesejado > valorAtual) {
                aAdicionar = -0.0001; //<-- diminui o desconto
            } else {
                break;
            }

            novaPer = novaPer + aAdicionar;

            // Leaving the 0 to 100 range stops the search, and the last percentage applied stays
            // on the lines.
            if (novaPer > 100d) {
                ActDescFin();
                return;
            }
            if (novaPer < 0d) {
                ActDescFin();
                return;
            }

            novaPer = Funcoes.double_Arredonda(novaPer, 4);

            //verifica se a percentagem já foi testada, é ciclo infinito se assim for
            for (int i = 0; i < mRegistoPerc.size(); i++) {
                if (mRegistoPerc.get(i) == novaPer) {
                    ActDescFin();
                    return;
                }
            }
            // Besides repeats, the search gives up after more than 20 tested percentages, which
            // bounds the number of recalculations.
            if (mRegistoPerc.size() > 20){
                ActDescFin();
                return;
            }

            mRegistoPerc.add(novaPer);

            // Returning to the rounded first guess also ends the search, without applying it
            // again.
            if (novaPer == perInicial) break;

            CalculaOutraVez(iReg,novaPer);

        }

        ActDescFin();

    }
	
	/**
	 * Sums the general discount value of the selected lines into DescFinVal; DescFinPer is left as
	 * it is.
	 */
	private void ActDescFin(){
        double aux = 0;

        for (int iLinha = 0; iLinha<mlinhas.size(); iLinha++){
            if (mlinhas.get(iLinha).getSelecFecha().equals("1")){
                aux += mlinhas.get(iLinha).getDescValGeral();
            }
        }

        DescFinVal = aux;
    }

    /**
     * Applies the line discounts in cascade, then the final percentage, to every selected line
     * from index i onward, stores the rounded values in the lines and recalculates the totals.
     * Example: base 100 with discounts of 10%, 5%, 0% and a final 2% gives 10, 4.50, 0 and 1.71, a
     * net of 83.79 and, at 23%, IVA of 19.2717 before rounding. Returns the index of the last
     * selected line, or 0 when none is selected.
     */
    private int CalculaOutraVez(int i, double PercentDescFinal) {
        int retVal;

        retVal = 0;

        for (int i1 = i; i1 < mlinhas.size(); i1++) {
            if (mlinhas.get(i1).getSelecFecha().equals("1")) {
                DocLinha Linha = mlinhas.get(i1);
                double descVal1 = Linha.getValorIliq()*(Linha.getDescPer1()/100);
                double descVal2 = (Linha.getValorIliq() - descVal1)*(Linha.getDescPer2()/100);
                double descVal3 = (Linha.getValorIliq() - descVal1 - descVal2)*(Linha.getDescPer3()/100);
                double descValGeral = (Linha.getValorIliq() - descVal1 - descVal2 - descVal3)*(PercentDescFinal/100);
                double TotalDesconto = descVal1+descVal2+descVal3;
                // This ValorIliq is the net value after every discount and serves only as the base
                // for IVA and IRS; the line's own ValorIliq stays gross.
                double ValorIliq = Linha.getValorIliq() - (TotalDesconto+descValGeral);
                double ValorIva = Linha.getIvaTaxa() * ValorIliq / 100;
                double ValorIRS = 0;
                double IncidIRS = 0;
                // IRS is computed only for service products, rounded to 2 places first and then to
                // CasaDec.
                if (Linha.getProduto().Servico.equals("1")){
                    ValorIRS = Funcoes.double_Arredonda(Linha.getIRSTaxa() * ValorIliq / 100, 2);
                    IncidIRS = ValorIliq;
                }

                // All amounts are rounded to the configured decimal places before they are stored
                // in the line.
                IncidIRS = Funcoes.double_Arredonda(IncidIRS,MainMod.config_ParamGeral.CasaDec);
                ValorIRS = Funcoes.double_Arredonda(ValorIRS,MainMod.config_ParamGeral.CasaDec);
                descValGeral = Funcoes.double_Arredonda(descValGeral,MainMod.config_ParamGeral.CasaDec);
                ValorIva = Funcoes.double_Arredonda(ValorIva,MainMod.config_ParamGeral.CasaDec);

                Linha.setIRSIncid(IncidIRS);
                Linha.setIRSVal(ValorIRS);
                Linha.setDescVal1(Funcoes.double_Arredonda(descVal1, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescVal2(Funcoes.double_Arredonda(descVal2, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescVal3(Funcoes.double_Arredonda(descVal3, MainMod.config_ParamGeral.CasaDec));
                Linha.setDescValGeral(descValGeral);
                Linha.setIvaVal(ValorIva);
                TotalDesconto = TotalDesconto+descValGeral;
                TotalDesconto = Funcoes.double_Arredonda(TotalDesconto, MainMod.config_ParamGeral.CasaDec);

                Linha.setDescPerGeral(PercentDescFinal,false);
                Linha.setDescValGeral(descValGeral);
                Linha.setDescTotal(TotalDesconto);

                retVal = i1;
            }
        }

        CalcValoresDoc();

        return retVal;
    }

    public CTabClientesMoradas getM_ClientesMorada_Fact() {
        return m_ClientesMorada_Fact;
    }

    public void setM_ClientesMorada_Fact(CTabClientesMoradas m_ClientesMorada_Fact) {
        this.m_ClientesMorada_Fact = m_ClientesMorada_Fact;
    }

    /**
     * True on the first line whose tag equals Lin_TAG. Tags are compared with equals, so a line's
     * tag must not be null.
     */
    public boolean Linhas_ContainsTag(String Lin_TAG)
    {
        boolean retVal;

        retVal = false;
        for (DocLinha Lin_Tmp : mlinhas) {
            if (Lin_Tmp.getTag().equals(Lin_TAG)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Same search as Linhas_ContainsTag, but it returns the first matching line, or null.
     */
    public DocLinha getLinhaByTag(String LinTAG_ForSearch)
    {
        DocLinha retVal;
        retVal = null;

        for (DocLinha Linha_tmp: mlinhas) {
            if (Linha_tmp.getTag().equals(LinTAG_ForSearch)) {
                retVal = Linha_tmp;
                break;
            }
        }

        return retVal;
    }

    //region LinhaDeComposicao
    public void GravaLinhasAsync(Context context, String tipoDocumento) {
        // The modulo code is handed to AddLinhaToDoc as identifica, so "F" saves to MovProduto and
        // any other value to MovEncLin.
        new GravaLinhasAsync(context, tipoDocumento).execute();
    }

    /**
     * Saves the kit components of a line that has just been saved. For each component marked Lanca
     * 1, it loads the product and builds a line linked to the parent through IdentificaProPrinc,
     * with the three line discounts cleared. The quantity is the parent's quantity times the
     * component quantity (3 kits of 2 give 6), and the price starts at PrecoValor. Each component
     * line is saved without recalculating totals. The parent's Identifica must already be set,
     * which AddLinhaToDoc ensures.
     */
    public void GravaLinhasComposicao(DocLinha docLinha) {

        DocLinha docLinhaComposicao;
        CTabProdutos produto;

        for (int j = 0; j < docLinha.getListaProComp().ProdLanca.size(); j++) {
            if (docLinha.getListaProComp().ProdLanca.get(j).Lanca == 1) {
                produto = new CTabProdutos();
                produto.LoadDB(mDbe, docLinha.getListaProComp().ProdLanca.get(j).Produto, true);

                docLinhaComposicao = new DocLinha();
                docLinhaComposicao.setProduto(produto);
                docLinhaComposicao.setIdentificaProPrinc(docLinha.getIdentifica());
                docLinhaComposicao.LoadValoresProduto(mDbe,getCliente(),getData(),getTipoMov().Codigo);
                docLinhaComposicao.setDescPer1(0,false);
                docLinhaComposicao.setDescPer2(0,false);
                docLinhaComposicao.setDescPer3(0,false);
                docLinhaComposicao.setQuantNormal(docLinha.getQuantNormal()*docLinha.getListaProComp().ProdLanca.get(j).Quantidade, true);
                docLinhaComposicao.setPrecoAplicado(docLinha.getListaProComp().ProdLanca.get(j).PrecoValor,true);

                // With PrecoVigora 1, the price code picks the price: "D" keeps PrecoValor, "1" to
                // "4" take the product's matching PrecoVenda, and any other code leaves
                // PrecoValor.
                if (docLinha.getListaProComp().ProdLanca.get(j).PrecoVigora == 1) {
                    String PreVenCod = docLinha.getListaProComp().ProdLanca.get(j).Preco;
                    if (PreVenCod.equals("D")) {
                        docLinhaComposicao.setPrecoAplicado(docLinha.getListaProComp().ProdLanca.get(j).PrecoValor,true);
                    } else if (PreVenCod.equals("1")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda1,true);
                    } else if (PreVenCod.equals("2")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda2,true);
                    } else if (PreVenCod.equals("3")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda3,true);
                    } else if (PreVenCod.equals("4")) {
                        docLinhaComposicao.setPrecoAplicado(produto.PrecoVenda4,true);
                    }
                }
                // Components are saved with identifica "F", that is to MovProduto, even when the
                // parent line went to MovEncLin.
                AddLinhaToDoc("F",docLinhaComposicao,true,false);

            }
        }

    }

    //endregion

    //region SimulaTotais

    public void SimulaTotaisAssync(Context context, double valorDescGeralPercent, double valorDescGeralVal, double valorLimiteTransacao){
        // The constructor keeps at most one of the three values for the close, in the order
        // percentage, value, final total, while the simulation itself receives all three.
        new SimulaTotais(context, valorDescGeralPercent, valorDescGeralVal, valorLimiteTransacao).execute();
    }

    /**
     * Applies a final discount given as a percentage, a value or a wanted final total, writing new
     * line values both to MovProduto and to mlinhas. The mDbe parameter shadows the field:
     * SimulaTotais passes a connection whose transaction it rolls back, while FechaDocDirecto
     * passes the one it commits. Returns false when no positive percentage results; by then every
     * line's discount has already been cleared and the totals recalculated, and that state stays.
     */
    private boolean DescontoGeralDocAberto(Context context, DB_Empresa mDbe, double PercDescFinal, double ValJaCalculadoDescFinal, double ValDocFinal)
    {
        boolean AplicouDesconto = false;

        DescFinPer = 0;
        DescFinVal = 0;

        // Limpar desconto geral antes de fazer a actualizacao
        for (DocLinha Linha_tmp : mlinhas) {
            // DescTotal is zeroed and the line recomputed before anything else, so the new
            // discount starts from the lines' own values instead of adding to an earlier final
            // discount.
            Linha_tmp.setDescTotal(0);
            Linha_tmp.ActValoresLinha(false);
        }

        // Calcular...
        CalcValoresDoc();

        // tmpTotDoc starts as the total without a final discount. Below, it becomes the wanted
        // total, or ValDocFinal itself when no total was asked for. That value later decides
        // whether the IVA summary is rebuilt and whether the percentage limit applies.
        double tmpTotDoc = TotDoc;

        // Verificar os 2 casos
        // 1 - valor final do documento
        // 2 - valor do desconto final
        if ((ValDocFinal > 0) || (ValJaCalculadoDescFinal > 0)) {
            // For a value or total request, the lines are first rebuilt from quantity and price
            // with only their own discounts.
            CalculaValoresParaDescGeral();
        }

        // Sums of the taxes subject to IVA and of their IVA, used to take them out of the bases
        // below.
        double TmpImpostoSujIva = 0;
        double TmpImpostoSujIvaValIva = 0;
        for (DocLinha Doc_Linha : mlinhas) {
            TmpImpostoSujIva += Doc_Linha.getTotalImpostos_ImpostosSujIva();
            TmpImpostoSujIvaValIva += Doc_Linha.getTotalImpostos_ImpostosSujIvaValIva();
        }

        // A wanted total above the current one is ignored and the current total is kept. The
        // difference is then turned into a discount before taxes, using the ratio of the
        // discountable base to the total without taxes. Example: TotDoc 123, target 110,
        // discountable base 100 and total without taxes 123 give 13 * 100 / 123 = 10.569 before
        // rounding.
        if (ValDocFinal > 0) {
            if (!(ValDocFinal > tmpTotDoc)) {
                tmpTotDoc = ValDocFinal;
            }

            // converte a diferenca para o valor final pretendido num valor de desconto sem impostos
            ValJaCalculadoDescFinal = (TotDoc - tmpTotDoc) * ((TotIliq - TotDesc  - TmpImpostoSujIva) / (TotDoc - TotImpostosSIva - TmpImpostoSujIva - TmpImpostoSujIvaValIva));
            ValJaCalculadoDescFinal = FuncoesVerba.ArredondaValores_Cli(Cliente, ValJaCalculadoDescFinal, 8, false);
        } else {

            // Without a wanted total, tmpTotDoc becomes ValDocFinal (0 or less), which disables
            // the summary rebuild below and enables the percentage limit.
            tmpTotDoc = ValDocFinal;

        }

        // valor do desconto final ainda por distribuir pelas linhas
        double ValDescFinalPorDistribuir;

        // A discount value becomes a percentage of the discountable base: 10 on a base of 200
        // gives 5%, capped at 100 and rounded to 4 places. A value larger than the undiscounted
        // base is rejected.
        if (ValJaCalculadoDescFinal > 0) {
            // se negativo para, valor errado
            if (ValJaCalculadoDescFinal < 0) {
                return false;
            }

            // se total descontos + este desconto > total iliquido para... nao faz sentido
            if ((TotDesc + ValJaCalculadoDescFinal) > TotIliq) {
                return false;
            }

            if (ValJaCalculadoDescFinal > (TotIliq - TotDesc)) {
                return false;
            }

            // agora calcula a percentagem que da...
            double PercDescFinalCalc = (ValJaCalculadoDescFinal * 100) / (TotIliq - TotDesc - TmpImpostoSujIva);

            // nao pode dar menor que 0
            if (PercDescFinalCalc < 0) {
                return false;
            }

            // limita a 100%
            if (PercDescFinalCalc > 100) {
                PercDescFinalCalc = 100;
            }

            PercDescFinal = Funcoes.double_Arredonda(PercDescFinalCalc, 4);
            // The full value is kept so that any rounding left over after the last line can be
            // added to that line.
            ValDescFinalPorDistribuir = ValJaCalculadoDescFinal;
        } else {
            ValDescFinalPorDistribuir = 0;
        }

        // A percentage of 0 or less, including a call with all three inputs zero, ends here with
        // false.
        if (PercDescFinal <= 0) {
            return false;
        }

        // limita a 100%
        if (PercDescFinal > 100) {
            PercDescFinal = 100;
        }

        // The configured limit applies only when no final total was asked for and a Context was
        // passed, which is the simulation path. FechaDocDirecto passes null, so it keeps the
        // simulated percentage.
        if (tmpTotDoc == 0 && context != null) {
            if (MainMod.config_UtilConfGeral.LimitDescFinanc > 0) {
                if (PercDescFinal > MainMod.config_UtilConfGeral.LimitDescFinanc) {
                    PercDescFinal = MainMod.config_UtilConfGeral.LimitDescFinanc;

                    mRetMsg_DescFinal = "A percentagem máxima do desconto final é " + String.valueOf(MainMod.config_UtilConfGeral.LimitDescFinanc) + "%";

                }
            }
        }

        ArrayList<Integer> mlinhasId = new ArrayList<>();

        // Linhas selecionadas, ordenadas pelo valor liquido e pelo numero de registo;
        // a ultima linha recebe o acerto dos arredondamentos
        Cursor cursor_PesqLinhas = mDbe.Database().rawQuery(
                "Select NumRegisto From MovProduto Where Tipo=? and Numero =? and Ano = Ano and Terceiro = ? and SelecFecha=? Order By (ValorIliq - TotalDesconto), NumRegisto",
                new String[]{TipoMov.Codigo, "", Cliente.Codigo, "1"});

        // Rows are matched to mlinhas by NumRegisto, and mlinhasId keeps the query order. Rows
        // without a matching line in memory are skipped, and only lines stored in MovProduto can
        // receive the discount.
        while (cursor_PesqLinhas.moveToNext()) {

            for (int i2 = 0; i2 < mlinhas.size(); i2++) {
                if (mlinhas.get(i2).getNumRegisto() == cursor_PesqLinhas.getInt(cursor_PesqLinhas.getColumnIndex("NumRegisto"))) {
                    mlinhasId.add(i2);
                    break;
                }
            }
        }

        cursor_PesqLinhas.close();

        // ResIvaTmp copies the IVA codes, rates and exemption reasons of the current summary with
        // empty amounts; the amounts are rebuilt from the recomputed lines.
        ArrayList<DocIva> ResIvaTmp = new ArrayList<>();

        DocIva DocItemIvaTmp;

        //Limpo valores do Iva para fazer calculo mais tarde, guardo tudo numa lista temporaria
        for (DocIva DocItemIva : mResIva) {

            DocItemIvaTmp = new DocIva();

            DocItemIvaTmp.Codigo = DocItemIva.Codigo;
            DocItemIvaTmp.Incluido = DocItemIva.Incluido;
            DocItemIvaTmp.MotivoIse = DocItemIva.MotivoIse;
            DocItemIvaTmp.Taxa = DocItemIva.Taxa;

            ResIvaTmp.add(DocItemIvaTmp);
        }

        double TotImpostosNSIva = 0;
        double TotIrsValor = 0;
        double TotIncidenciaIva = 0;
        double TotDescontoIva = 0;
        double TotValIva = 0;

        for (int i = 0; i < mlinhasId.size(); i++) {

            DocLinha Linha = mlinhas.get(mlinhasId.get(i));

            int iIva;
            // Finds the summary position of the line's IVA code, which is present because the
            // summary was built from these same lines.
            for (iIva = 0; iIva < ResIvaTmp.size() && !ResIvaTmp.get(iIva).Codigo.equals(Linha.getIvaTab()); iIva++) {}

            // The line is recomputed from quantity times price: three cascading line discounts,
            // then the final percentage on what is left. Example: 100 with 10% and 5% leaves
            // 85.50, and a final 5% gives 4.275, kept to 4 places.
            double pValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente, Linha.getQuantNormal() * Linha.getPreco(), 4, false);
            double pValDesconto1 = Linha.getDescPer1() * pValorIliq / 100;
            double pValorAposDesc1 = pValorIliq - pValDesconto1;
            double pValDesconto2 = Linha.getDescPer2() * pValorAposDesc1 / 100;
            double pValDesconto3 = (pValorAposDesc1 - pValDesconto2) * Linha.getDescPer3() / 100;
            double pDescontosLinha = pValDesconto1 + pValDesconto2 + pValDesconto3;

            double pValDescontoGeral_averdade = Funcoes.double_Arredonda((pValorIliq - pDescontosLinha) * (PercDescFinal / 100), 4);
            double pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, pDescontosLinha + pValDescontoGeral_averdade, 5, false);

            DocIva ItemIva = ResIvaTmp.get(iIva);
            // IVA is the group rate applied to the net value after every discount.
            double pValorIva = ItemIva.Taxa / 100 * (pValorIliq - pTotalDesconto);
            pValorIva = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIva, 6, false);

            // The undistributed remainder shrinks by each line's share.
            ValDescFinalPorDistribuir -= pValDescontoGeral_averdade;

            // na ultima linha acerta a diferenca de arredondamento do valor de desconto pedido
            if ((ValJaCalculadoDescFinal > 0) && (i == mlinhasId.size() - 1 && ValDescFinalPorDistribuir != 0 && Math.abs(ValDescFinalPorDistribuir) < 0.1)) {
                // Example: a requested 10.00 of which 9.98 was distributed leaves 0.02, so the
                // last line's total and general discount grow by 0.02, but only if its discount
                // then still fits within its value.
                double TmpD = pTotalDesconto + ValDescFinalPorDistribuir;

                if (TmpD <= Linha.getValorIliq()) {
                    pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, TmpD, 5, false);
                    pValDescontoGeral_averdade = FuncoesVerba.ArredondaValores_Cli(Cliente, (pValDescontoGeral_averdade + ValDescFinalPorDistribuir), 5, false);
                }
            }

            double pValorIRS_Incidencia;
            double pValorIRS_Valor;

            // IRS here depends on the line's IRS rate being non-zero, whereas CalculaOutraVez
            // depends on the product's service flag.
            if (Linha.getIRSTaxa() != 0) {
                pValorIRS_Incidencia = pValorIliq - pTotalDesconto;

                pValorIRS_Valor = Linha.getIRSTaxa() * pValorIRS_Incidencia / 100;

                pValorIRS_Valor = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIRS_Valor, 6, false);
            } else {
                pValorIRS_Valor = 0;
                pValorIRS_Incidencia = 0;
            }

            ContentValues values = new ContentValues();
            values.put("ValorIliq", pValorIliq);
            values.put("ValDesconto1", pValDesconto1);
            values.put("ValDesconto2", pValDesconto2);
            values.put("ValDesconto3", pValDesconto3);
            values.put("TotalDesconto", pTotalDesconto);
            values.put("ValorIva", pValorIva);
            values.put("DescontoPerGeral", PercDescFinal);
            values.put("ValDescontoGeral", pValDescontoGeral_averdade);
            values.put("IncidIRS", pValorIRS_Incidencia);
            values.put("ValorIRS", pValorIRS_Valor);

            // The row is updated through the connection passed in. In a simulation that update is
            // undone with its transaction, while the in-memory line keeps the new values.
            mDbe.Database().update("MovProduto", values, "NumRegisto=?", new String[]{String.valueOf(Linha.getNumRegisto())});

            Linha.setValorIliq(pValorIliq);
            Linha.setDescVal1(pValDesconto1);
            Linha.setDescVal2(pValDesconto2);
            Linha.setDescVal3(pValDesconto3);
            Linha.setDescTotal(pTotalDesconto);
            Linha.setIvaVal(pValorIva);
            Linha.setDescPerGeral(PercDescFinal, false);
            Linha.setDescValGeral(pValDescontoGeral_averdade);
            Linha.setIRSIncid(pValorIRS_Incidencia);
            Linha.setIRSVal(pValorIRS_Valor);

            // DescFinVal accumulates the final discount actually given, adjustments included.
            DescFinVal += pValDescontoGeral_averdade;

            // The summary rebuild and the final-total correction happen only when a final total
            // was asked for.
            if (tmpTotDoc > 0) {

                double IncidenciaValIVA = Linha.getTotalImpostos_ImpostosSujIva();
                double ValIvaValIVA = Linha.getTotalImpostos_ImpostosSujIvaValIva();
                double ImpostosNSujIva = Linha.getTotalImpostos_ImpostosNSujIva();

                ItemIva.Incidencia += (pValorIliq + IncidenciaValIVA);
                ItemIva.Desconto += pTotalDesconto;
                ItemIva.ValIva += (pValorIva + ValIvaValIVA);
                TotImpostosNSIva += ImpostosNSujIva;
                TotIrsValor += pValorIRS_Valor;

                // na ultima linha recalcula o total do documento e acerta a diferenca para o valor pretendido
                if (i == mlinhasId.size() - 1) {

                    // On the last line the groups are rounded and, for FormulaIVA 1, IVA is
                    // recomputed from the group bases as in CalcValoresDoc, giving the total the
                    // document will show.
                    for (DocIva docIva : ResIvaTmp) {

                        docIva.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Incidencia, 1, false);
                        docIva.Desconto = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Desconto, 2, false);
                        docIva.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.ValIva, 3, false);

                        if (Cliente.FormulaIVA == 1) {
                            if ((docIva.Incluido == 1) && (docIva.Desconto == 0)) {
                                // Recalcula o valor de Base Incidencia

                                double ValIncidComIva = (docIva.Incidencia + docIva.ValIva);
                                docIva.Incidencia = ValIncidComIva / (docIva.Taxa / 100 + 1);
                                docIva.Incidencia = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.Incidencia, 1, false);

                                docIva.ValIva = ValIncidComIva - docIva.Incidencia;

                            } else {
                                docIva.ValIva = (docIva.Incidencia - docIva.Desconto) * (docIva.Taxa / 100);
                            }

                            docIva.ValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, docIva.ValIva, 3, false);

                        }

                        TotIncidenciaIva += docIva.Incidencia;
                        TotDescontoIva += docIva.Desconto;
                        TotValIva += docIva.ValIva;

                    }

                    TotIncidenciaIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotIncidenciaIva, 7, false);
                    TotDescontoIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotDescontoIva, 8, false);
                    TotValIva = FuncoesVerba.ArredondaValores_Cli(Cliente, TotValIva, 9, false);

                    // Recomputed total: bases minus discounts, plus IVA, plus taxes outside IVA,
                    // minus IRS, rounded like TotDoc.
                    double CalcTotDoc = FuncoesVerba.ArredondaValores_Cli(Cliente, (TotIncidenciaIva - TotDescontoIva + TotValIva + TotImpostosNSIva - TotIrsValor), 10, false);

                    // A gap of at most 0.1 from the wanted total is moved onto the last line's
                    // discount, provided the discount stays within the line's base. Example: a
                    // computed 110.03 against a wanted 110.00 adds 0.03 to that line's total and
                    // general discount and to DescFinVal.
                    if (CalcTotDoc != tmpTotDoc) {

                        double valtmpdoc = (CalcTotDoc - tmpTotDoc);

                        // verificar se pode alterar valores na linha
                        if (Math.abs(valtmpdoc) <= 0.1) {

                            double pTotalDescontoAcerto = pTotalDesconto + valtmpdoc;

                            if (pTotalDescontoAcerto <= pValorIliq) {

                                double pValDescontoGeralAcerto = pValDescontoGeral_averdade + valtmpdoc;

                                ContentValues values1 = new ContentValues();
                                values1.put("TotalDesconto", pTotalDescontoAcerto);
                                values1.put("ValDescontoGeral", pValDescontoGeralAcerto);

                                mDbe.Database().update("MovProduto", values1, "NumRegisto=?", new String[]{String.valueOf(Linha.getNumRegisto())});

                                Linha.setDescTotal(pTotalDescontoAcerto);
                                Linha.setDescValGeral(pValDescontoGeralAcerto);

                                DescFinVal += valtmpdoc;
                            }

                        }
                    }
                }
            }

            // Set as soon as one line has been updated.
            AplicouDesconto = true;
        }

        // The percentage used is kept in DescFinPer, and the totals are recalculated from the
        // updated lines.
        DescFinPer = PercDescFinal;

        CalcValoresDoc();

        return AplicouDesconto;
    }

    /**
     * Rebuilds every line, selected or not, from quantity times price with only the three line
     * discounts and no final discount, then recalculates the totals. Only the line's ValorIliq,
     * DescTotal, IVA and IRS are set; its stored discount values and general discount fields are
     * left as they were.
     */
    private void CalculaValoresParaDescGeral()
    {
        double pValorIliq;
        double pValorAposDesc1;
        double pValDesconto1;
        double pValDesconto2;
        double pValDesconto3;
        double pValDescontoGeral_averdade;
        double pTotalDesconto;
        double pValorBase;
        double pValorIva;

        double pValorIRS_Incidencia;
        double pValorIRS_Valor;

        // recalcula as linhas sem desconto geral
        for (DocLinha Linha_tmp: mlinhas) {

            // Always 0 here, so the total discount holds only the line discounts.
            pValDescontoGeral_averdade = 0;

            pValorIliq = Linha_tmp.getQuantNormal()*Linha_tmp.getPreco();

            pValorIliq = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIliq, 4, false);

            pValDesconto1 = Linha_tmp.getDescPer1() * pValorIliq / 100;
            pValorAposDesc1 = pValorIliq - pValDesconto1;
            pValDesconto2 = Linha_tmp.getDescPer2() * pValorAposDesc1 / 100;
            pValDesconto3 = (pValorAposDesc1 - pValDesconto2) * Linha_tmp.getDescPer3() / 100;

            pTotalDesconto = FuncoesVerba.ArredondaValores_Cli(Cliente, pValDesconto1 + pValDesconto2 + pValDesconto3 + pValDescontoGeral_averdade, 5, false);

            pValorBase = pValorIliq - pTotalDesconto;

            pValorIva = Linha_tmp.getIvaTaxa() / 100 * pValorBase;
            pValorIva = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIva, 6, false);

            pValorIRS_Incidencia = 0;
            pValorIRS_Valor = 0;

            // IRS is computed only for lines with a non-zero IRS rate, on the net base.
            if (Linha_tmp.getIRSTaxa() != 0) {

                pValorIRS_Valor = Linha_tmp.getIRSTaxa() * pValorBase / 100;
                pValorIRS_Valor = FuncoesVerba.ArredondaValores_Cli(Cliente, pValorIRS_Valor, 6, false);
                pValorIRS_Incidencia = pValorBase;

            }

            Linha_tmp.setValorIliq(pValorIliq);
            Linha_tmp.setDescTotal(pTotalDesconto);
            Linha_tmp.setIvaVal(pValorIva);
            Linha_tmp.setIRSIncid(pValorIRS_Incidencia);
            Linha_tmp.setIRSVal(pValorIRS_Valor);

        }

        CalcValoresDoc();
    }

    public void setDescFinPer(double d){
    }

    // endregion
    public void setDescFinVal(double d)
    {
    }

    /**
     * Rebuilds mlinhas from the open rows of this client, type and configured user. onLoadDoc gets
     * false before loading and true after the totals are recalculated. Errors are printed and
     * swallowed, so the listener is told true even when loading stopped part way, and the list
     * then holds the lines read up to that point.
     */
    private class LoadDoc extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onLoadDoc!=null){
                onLoadDoc.onLoadDoc(false);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            Context context=(Context)params[0];
            String doccomplete=(String)params[1];
            // fullLoad is passed to CTabProdutos.LoadDB for every product.
            boolean fullLoad=(boolean)params[2];
            try
            {
                // Criar string sql
                String sql="";
                // This task opens mDbe itself, as CloseDoc does. The other tasks that use mDbe
                // expect it to be open already.
                mDbe.open();
                // Faturação
                if (doccomplete.equals("F")){
                    sql="Select MovProduto.NumRegisto, MovProduto.Identifica, MovProduto.Codigo, MovProduto.Descricao, MovProduto.Terceiro, MovProduto.QuantNormal, MovProduto.Preco, MovProduto.PrecoAplicado, MovProduto.IvaTabela, MovProduto.IvaTaxa, TabIva.Incluido, TabIva.TaxaInerente, MovProduto.ValorIva, MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer2, MovProduto.DescontoPer3, MovProduto.ValDesconto1, MovProduto.ValDesconto2, MovProduto.ValDesconto3, MovProduto.DescontoPerGeral, MovProduto.ValDescontoGeral, MovProduto.TotalDesconto, MovProduto.ValorIliq, MovProduto.PVPAplicado, MovProduto.Unidade, MovProduto.Vendedor, MovProduto.ProdDiversos, MovProduto.Localizacao, MovProduto.Promocao, MovProduto.IncidIRS, MovProduto.ValorIRS, MovProduto.TaxaIRS, MovProduto.Ref0, MovProduto.Ref1, MovProduto.RefDtValidade, MovProduto.FitoFarmaceutico_Aplicador, MovProduto.SelecFecha, MovProduto.DataDisposicao, MovProduto.IDEnc, MovProduto.IDLinhaEnc, MovProduto.OutUniCod, MovProduto.OutUniQuant, MovProduto.IdentificaProPrinc, MovProduto.CodigoBarras, MovProduto.ChaveDevolucao, MovProduto.TipoGuia, MovProduto.NumGuia, MovProduto.DataGuia, MovProduto.NumPontosTroca, MovProduto.ObsLinha, IfNull(MovProdutoOutrosDados.SAFT_Reason,'') as SAFT_Reason, IfNull(MovProdutoOutrosDados.SAFT_SerialNumber,'') as SAFT_SerialNumber " +
                            "From MovProduto Inner Join TabIva on TabIva.Codigo = MovProduto.IvaTabela " +
                            " Left Outer Join MovProdutoOutrosDados on MovProdutoOutrosDados.IdentificaMP = MovProduto.Identifica " +
                            " where MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N' order by MovProduto.numregisto ";
                }   // Encomenda
                else{
                    sql="Select MovEncLin.NumRegisto, MovEncLin.Identifica, MovEncLin.Codigo, MovEncLin.Descricao, MovEncLin.Terceiro, MovEncLin.QuantNormal, MovEncLin.Preco, MovEncLin.PrecoAplicado, MovEncLin.IvaTabela, MovEncLin.IvaTaxa, TabIva.Incluido, TabIva.TaxaInerente, MovEncLin.ValorIva, MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, MovEncLin.ValDesconto1, MovEncLin.ValDesconto2, MovEncLin.ValDesconto3, MovEncLin.DescontoPerGeral, MovEncLin.ValDescontoGeral, MovEncLin.TotalDesconto, MovEncLin.ValorIliq, MovEncLin.PVPAplicado, MovEncLin.Unidade, MovEncLin.Vendedor, MovEncLin.ProdDiversos, MovEncLin.Localizacao, MovEncLin.Promocao, MovEncLin.IncidIRS, MovEncLin.ValorIRS, MovEncLin.TaxaIRS, MovEncLin.Ref0, MovEncLin.Ref1, MovEncLin.RefDtValidade, MovEncLin.IDEnc, MovEncLin.ObsLinha, '' as SAFT_Reason, '' as SAFT_SerialNumber " +
                            "From MovEncLin Inner Join TabIva on TabIva.Codigo = MovEncLin.IvaTabela " +
                            "where MovEncLin.terceiro=? And MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.utilizador=? and MovEncLin.Numero='' order by MovEncLin.numregisto ";
                }
                // Limpar dados
                mlinhas.clear();

                // Consultar BD
                Cursor cursor = mDbe.Database().rawQuery(sql,new String[]{Cliente.Codigo,TipoMov.Codigo,MainMod.config_ExportVendedores.UtilAssoc});
                DocLinha ldl;
                while (cursor.moveToNext())
                {
                    // Each row becomes a new DocLinha, appended in NumRegisto order. The list was
                    // cleared on the background thread before the query, so the UI can see it
                    // empty or partly filled until onLoadDoc(true).
                    ldl=new DocLinha();
                    // Produto
                    CTabProdutos prod=new CTabProdutos();
                    prod.Codigo=cursor.getString(cursor.getColumnIndex("Codigo"));
                    prod.Descricao=cursor.getString(cursor.getColumnIndex("Descricao"));
                    // LoadDB fills the rest of the product from its table; the code and
                    // description read from the row are set before it runs.
                    prod.LoadDB(mDbe, prod.Codigo, fullLoad);
                    ldl.setProduto(prod);
                    ldl.setNumRegisto(cursor.getInt(cursor.getColumnIndex("NumRegisto")));
                    ldl.setIdentifica(cursor.getString(cursor.getColumnIndex("Identifica")));
                    ldl.setCliente(Cliente);
                    ldl.setQuantNormal(cursor.getDouble(cursor.getColumnIndex("QuantNormal")),false);
                    ldl.setPreco_DR(cursor.getDouble(cursor.getColumnIndex("Preco")));
                    ldl.setPrecoAplicado(cursor.getDouble(cursor.getColumnIndex("PrecoAplicado")),false);
                    ldl.setIvaTab_Cod(cursor.getString(cursor.getColumnIndex("IvaTabela")));
                    ldl.setIvaTaxa_Tx(cursor.getDouble(cursor.getColumnIndex("IvaTaxa")));
                    ldl.setIvaInc_In(cursor.getInt(cursor.getColumnIndex("Incluido")));
                    ldl.setIvaVal(cursor.getDouble(cursor.getColumnIndex("ValorIva")));
                    ldl.setIvaTaxaInerente(cursor.getDouble(cursor.getColumnIndex("TaxaInerente")));
                    ldl.setDescPer1(cursor.getDouble(cursor.getColumnIndex("DescontoPer1")),false);
                    ldl.setDescPer2(cursor.getDouble(cursor.getColumnIndex("DescontoPer2")),false);
                    ldl.setDescPer3(cursor.getDouble(cursor.getColumnIndex("DescontoPer3")),false);
                    ldl.setDescVal1(cursor.getDouble(cursor.getColumnIndex("ValDesconto1")));
                    ldl.setDescVal2(cursor.getDouble(cursor.getColumnIndex("ValDesconto2")));
                    ldl.setDescVal3(cursor.getDouble(cursor.getColumnIndex("ValDesconto3")));
                    ldl.setDescPerGeral(cursor.getDouble(cursor.getColumnIndex("DescontoPerGeral")),false);
                    ldl.setDescValGeral(cursor.getDouble(cursor.getColumnIndex("ValDescontoGeral")));
                    ldl.setDescTotal(cursor.getDouble(cursor.getColumnIndex("TotalDesconto")));
                    ldl.setValorIliq(cursor.getDouble(cursor.getColumnIndex("ValorIliq")));
                    ldl.setPVPAplicado(cursor.getString(cursor.getColumnIndex("PVPAplicado")));
                    ldl.setUnidade(cursor.getString(cursor.getColumnIndex("Unidade")));
                    ldl.setVendedor(cursor.getString(cursor.getColumnIndex("Vendedor")));
                    ldl.setProdDiversos(cursor.getString(cursor.getColumnIndex("ProdDiversos")));
                    ldl.setLocalizacao(cursor.getString(cursor.getColumnIndex("Localizacao")));
                    ldl.setPromocao(cursor.getString(cursor.getColumnIndex("Promocao")));
                    ldl.setIRSIncid(cursor.getDouble(cursor.getColumnIndex("IncidIRS")));
                    ldl.setIRSVal(cursor.getDouble(cursor.getColumnIndex("ValorIRS")));
                    ldl.setIRSTaxa(cursor.getDouble(cursor.getColumnIndex("TaxaIRS")),false);
                    ldl.setRef0(cursor.getString(cursor.getColumnIndex("Ref0")));
                    ldl.setRef1(cursor.getString(cursor.getColumnIndex("Ref1")));
                    ldl.setRefDtValidade(cursor.getString(cursor.getColumnIndex("RefDtValidade")));
                    ldl.setIDEnc(cursor.getString(cursor.getColumnIndex("IDEnc")));
                    ldl.setObsLinha(cursor.getString(cursor.getColumnIndex("ObsLinha")));
                    ldl.setSAFT_SerialNumber(cursor.getString(cursor.getColumnIndex("SAFT_SerialNumber")));
                    ldl.setSAFT_Reason(cursor.getString(cursor.getColumnIndex("SAFT_Reason")));
                    // Columns that exist only in MovProduto are read for "F"; order lines get
                    // empty or zero values for them instead.
                    if (doccomplete.equals("F")) {
                        ldl.setFitoFarmaceutico_Aplicador(cursor.getString(cursor.getColumnIndex("FitoFarmaceutico_Aplicador")));
                        ldl.setSelecFecha(cursor.getString(cursor.getColumnIndex("SelecFecha")));
                        ldl.setDataDisposicao(cursor.getString(cursor.getColumnIndex("DataDisposicao")));
                        ldl.setIDLinhaEnc(cursor.getString(cursor.getColumnIndex("IDLinhaEnc")));
                        ldl.setOutUniCod(cursor.getString(cursor.getColumnIndex("OutUniCod")));
                        ldl.setOutUniQuant(cursor.getDouble(cursor.getColumnIndex("OutUniQuant")));
                        ldl.setIdentificaProPrinc(cursor.getString(cursor.getColumnIndex("IdentificaProPrinc")));
                        ldl.setCodigoBarras(cursor.getString(cursor.getColumnIndex("CodigoBarras")));
                        ldl.setChaveDevolucao(cursor.getString(cursor.getColumnIndex("ChaveDevolucao")));
                        ldl.setTipoGuia(cursor.getString(cursor.getColumnIndex("TipoGuia")));
                        ldl.setNumGuia(cursor.getString(cursor.getColumnIndex("NumGuia")));
                        ldl.setDataGuia(cursor.getString(cursor.getColumnIndex("DataGuia")));
                        ldl.setNumPontosTroca(cursor.getInt(cursor.getColumnIndex("NumPontosTroca")));
                    }
                    else {
                        ldl.setFitoFarmaceutico_Aplicador("");
                        ldl.setSelecFecha("");
                        ldl.setDataDisposicao("");
                        ldl.setIDLinhaEnc("");
                        ldl.setOutUniCod("");
                        ldl.setOutUniQuant(0);
                        ldl.setIdentificaProPrinc("");
                        ldl.setCodigoBarras("");
                        ldl.setChaveDevolucao("");
                        ldl.setTipoGuia("");
                        ldl.setNumGuia("");
                        ldl.setDataGuia("");
                        ldl.setNumPontosTroca(0);
                    }

                    // Adicionar
                    mlinhas.add(ldl);
                }
                cursor.close();

                // Impostos
                // Faturação
                if (doccomplete.equals("F")){

                    // Tax rows are found through the Identifica of the lines they belong to, in
                    // the tax table's own NumRegisto order.
                    sql="Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA from ImpostosMovProduto Inner Join MovProduto on MovProduto.Identifica = ImpostosMovProduto.Identifica Where MovProduto.Terceiro=? and MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.Utilizador=? and MovProduto.Fechado ='N' Order By ImpostosMovProduto.NumRegisto";
                }   // Encomenda
                else{
                    sql="Select ImpostosMovProduto.Identifica, ImpostosMovProduto.CodigoImposto, ImpostosMovProduto.Imposto, ImpostosMovProduto.TabIVA, ImpostosMovProduto.TaxaIVA, ImpostosMovProduto.ValorIVA from ImpostosMovProduto Inner Join MovEncLin on MovEncLin.Identifica = ImpostosMovProduto.Identifica Where MovEncLin.Terceiro=? and MovEncLin.CliFor='C' and MovEncLin.tipo=? and MovEncLin.Utilizador=?  Order By ImpostosMovProduto.NumRegisto";
                }
                // Consultar BD
                cursor=mDbe.Database().rawQuery(sql,new String[]{Cliente.Codigo,TipoMov.Codigo,MainMod.config_ExportVendedores.UtilAssoc});
                DocLinhaImposto docImp=null;
                while (cursor.moveToNext())
                {
                    // Procurar a linha associada
                    for (DocLinha lin : mlinhas)
                    {
                        // Each tax row is attached to every loaded line with the same Identifica;
                        // rows whose line was not loaded are ignored.
                        if (lin.getIdentifica().equals(cursor.getString(cursor.getColumnIndex("Identifica"))))
                        {
                            // Criar objecto de impostos
                            docImp=new DocLinhaImposto();
                            docImp.CodigoImposto=cursor.getString(cursor.getColumnIndex("CodigoImposto"));
                            docImp.Imposto=cursor.getDouble(cursor.getColumnIndex("Imposto"));
                            docImp.IvaTab=cursor.getString(cursor.getColumnIndex("TabIVA"));
                            docImp.IvaVal=cursor.getDouble(cursor.getColumnIndex("ValorIVA"));
                            docImp.IvaTaxa=cursor.getDouble(cursor.getColumnIndex("TaxaIVA"));
                            // Adicionar imposto à linha respectiva
                            lin.getImpostos().add(docImp);
                        }
                    }
                }
                cursor.close();
            }// try
            catch (SQLException ex){ex.printStackTrace();}
            catch (Exception e){e.printStackTrace();}
            // The result is always null, and onPostExecute does not use it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Recalcular valores
            CalcValoresDoc();
            // Avisar listener
            if (thisInstance.onLoadDoc!=null){onLoadDoc.onLoadDoc(true);}
        }
    }

    /**
     * Moves the open lines to another client, another movement type, or both, in that order, so a
     * type change filters by the new client. Progress and the final outcome go to
     * onChangeClienteTipo. Each change runs in its own transaction, so when a type change fails
     * after a client change, the client change stays committed.
     */
    private class ChangeClienteTipoMov extends AsyncTask<Void, String, Boolean> {
        private Context mctx;
        private CTabClientes novoCli;
        private CTabTipoMov novoTipo;

        public ChangeClienteTipoMov(Context ctx, CTabClientes cli, CTabTipoMov tipo) {
            mctx = ctx;
            novoCli = cli;
            novoTipo = tipo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onChangeClienteTipo != null)
                thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(false, false, "Iniciando Alteração");
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            boolean bln = true;
            try {
                ContentValues values = new ContentValues();
                if (novoCli != null) {
                    mDbe.Database().beginTransaction();
                    values.put("Terceiro", novoCli.Codigo);
                    // Only MovProduto rows are moved to the new client. Rows are found by the old
                    // Cliente, which is replaced only after the commit.
                    mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                    for (DocLinha l : mlinhas) {
                        String campo1 = l.getIdentifica();
                        // The line's tax rows are deleted, recomputed from the new client's tax
                        // settings and written again, and the line's tax list is replaced to
                        // match.
                        mDbe.Database().delete("ImpostosMovProduto", "Identifica=?", new String[]{campo1});
                        ArrayList<DocLinhaImposto> impostosList = FuncoesVerba.calculaImpostosCli(FuncoesVerba.getImpostosProduto(mDbe, l.getProduto(), novoCli.Impostos, "C"), novoCli, l.getQuantNormal(), l.getPreco(), l.getValorIliq(), l.getDescTotal(), l.getIvaTab(), l.getIvaTaxa());
                        // Data.substring(0, 4) needs a date of at least four characters. A shorter
                        // one throws, and the finally block then rolls the client change back.
                        FuncoesVerba.SaveImpostosMovProduto(mDbe, TipoMov.Codigo, "", Data.substring(0, 4), "C", novoCli.Codigo, l.getProduto().Codigo, campo1, impostosList, new GregorianCalendar(), MainMod.config_ExportVendedores.UtilAssoc, TipoMov.Modulo.equals("EC"));
                        l.setImpostos(impostosList);
                    }
                    mDbe.Database().setTransactionSuccessful();
                    mDbe.Database().endTransaction();
                    // Cliente changes in memory only after the commit, so a failed transaction
                    // leaves the document on the old client.
                    Cliente = novoCli;
                }
                if (novoTipo != null) {
                    // When stock behaviour stays the same, only the type, client and cash flags of
                    // the rows change, plus the Tipo of their tax rows.
                    if (novoTipo.AfectaStk.equals(TipoMov.AfectaStk)) {
                        mDbe.Database().beginTransaction();
                        values = new ContentValues();
                        values.put("Tipo", novoTipo.Codigo);
                        values.put("AfectaCli", novoTipo.AfectaCli);
                        values.put("Caixa", novoTipo.AfectaCaixa);
                        mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        ContentValues aux = new ContentValues();
                        aux.put("Tipo", novoTipo.Codigo);
                        mDbe.Database().update("ImpostosMovProduto", aux, "ImpostosMovProduto.terceiro=? And ImpostosMovProduto.CliFor='C' and ImpostosMovProduto.tipo=? and ImpostosMovProduto.utilizador=? and ImpostosMovProduto.Numero=''", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        mDbe.Database().setTransactionSuccessful();
                        mDbe.Database().endTransaction();
                        TipoMov = novoTipo;
                    } else {
                        // an "S+" movement type requires enough stock for every line
                        if (novoTipo.AfectaStk.equals("S+")) {
                            for (DocLinha l : mlinhas) {
                                // The product is reloaded through the Context so the stock check
                                // reads current values; a progress message is published for every
                                // line.
                                l.getProduto().LoadDB(mctx, l.getProduto().Codigo);
                                publishProgress("Verificando existências");
                                // Only products with stock control "1" are checked. One short line
                                // stops the change before any row is touched, with the product
                                // code in LastErrorMsg.
                                if (l.getProduto().CtrlExistencia.equals("1") && l.getProduto().get_Existencia(l.getRef0(), l.getRef1(), l.getRefDtValidade()) < l.getQuantNormal()) {
                                    LastErrorMsg = "Existência insuficiente para o produto " + l.getProduto().Codigo;
                                    return false;
                                }
                            }
                        }
                        mDbe.Database().beginTransaction();
                        values = new ContentValues();
                        values.put("Tipo", novoTipo.Codigo);
                        values.put("AfectaCli", novoTipo.AfectaCli);
                        values.put("Caixa", novoTipo.AfectaCaixa);
                        values.put("AfectaStk", novoTipo.AfectaStk);
                        // EntradaSaida is the first character of AfectaStk, and Sinal comes from
                        // the second: "S-" gives "S" and -1, "E+" gives "E" and 1, and any other
                        // second character gives 0. ChaveDevolucao is cleared.
                        values.put("EntradaSaida", novoTipo.AfectaStk.substring(0, 1));
                        if (novoTipo.AfectaStk.substring(1, 2).equals("-"))
                            values.put("Sinal", -1);
                        else if (novoTipo.AfectaStk.substring(1, 2).equals("+"))
                            values.put("Sinal", 1);
                        else
                            values.put("Sinal", 0);
                        values.put("ChaveDevolucao", "");
                        mDbe.Database().update("MovProduto", values, "MovProduto.terceiro=? And MovProduto.CliFor='C' and MovProduto.tipo=? and MovProduto.utilizador=? and MovProduto.fechado='N'", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        ContentValues aux = new ContentValues();
                        aux.put("Tipo", novoTipo.Codigo);
                        mDbe.Database().update("ImpostosMovProduto", aux, "ImpostosMovProduto.terceiro=? And ImpostosMovProduto.CliFor='C' and ImpostosMovProduto.tipo=? and ImpostosMovProduto.utilizador=? and ImpostosMovProduto.Numero=''", new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                        mDbe.Database().setTransactionSuccessful();
                        mDbe.Database().endTransaction();
                        TipoMov = novoTipo;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the task with false; the finally block rolls back an
                // unfinished transaction.
                System.out.println(e.getMessage());
                return false;
            } finally {
                // A transaction still open after an exception is ended without being marked
                // successful, so it rolls back. isOpen is checked in case the database has been
                // closed.
                if (mDbe.Database().isOpen()) {
                    if (mDbe.Database().inTransaction())
                        mDbe.Database().endTransaction();
                }
            }
            return bln;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Totals are recalculated on the UI thread whatever the outcome, because the lines may
            // now carry different taxes.
            CalcValoresDoc();
            if (thisInstance.onChangeClienteTipo != null) {
                if (aBoolean)
                    thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(true, true, "Processo Completo");
                else
                    thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(true, false, "Processo Completo\n" + LastErrorMsg);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (thisInstance.onChangeClienteTipo != null)
                thisInstance.onChangeClienteTipo.onChangeClienteTipoMov(false, false, values[0]);
        }
    }

    //------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------
    //FUNÇÕES INTERNAS AUXILIARES
    //-------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    private class CloseDoc extends AsyncTask<Context, String, Boolean> {
        /**
         * Number of the closed document. It is set only after the closing transaction has been
         * marked successful and stays empty otherwise.
         */
        private String NumResult = "";

        public String getNumResult() {
            return NumResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(false, false, "", "Iniciando encerramento do documento");
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            boolean bln = false;
            // Uses the enclosing document's connection and opens it before closing; an
            // SQLException from opening it ends the task with false.
            DB_Empresa mDbe = Doc.this.mDbe;
            try {
                mDbe.open();
                bln = FechaDocDirecto(params[0], mDbe);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (mDbe.Database().isOpen()) {
                }
            }
            return bln;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // onDocClose gets true, the success flag, the document number (empty on failure) and a
            // fixed text.
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(true, aBoolean, NumResult, "Encerramento completo");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (thisInstance.onDocClose != null)
                onDocClose.onDocClose(false, false, "", values[0]);
        }

        /**
         * Turns the open document into a closed one. Checks that need no writes run first and
         * return false with LastErrorMsg. Then the number is chosen, the hashes are built, and one
         * transaction writes the header, the transport row, the closing marks on the lines,
         * attributions, third-party taxes, cash rows, guide history, the type's last-number data,
         * an optional receipt and the payment data. Only when all of that succeeds is the
         * transaction marked successful and the document cleared; otherwise the finally block
         * rolls it back.
         */
        public boolean FechaDocDirecto (Context context, DB_Empresa empresa){
            try {
                // An empty date becomes today's date in year-month-day form, the form that the
                // year extraction and the text comparisons below rely on.
                if (Data.equals(""))
                    Data = Funcoes.string_getCurrentDateAMD();

                // o TipoMov do objecto tem de estar preenchido.
                if (TipoMov.Codigo.equals("")) {
                    LastErrorMsg = "O Tipo de Movimento não se encontra definido";
                    return false;
                }

                // o Cliente do objecto tem de estar preenchido.
                if (Cliente.Codigo.equals("")) {
                    LastErrorMsg = "O Cliente não se encontra definido";
                    return false;
                }

                // Types that touch cash need at least one payment, and a single payment without a
                // value is given the whole TotDoc. Example: one payment of 0 on a total of 45.80
                // becomes 45.80. With several payments, the values are written as given.
                if (!TipoMov.AfectaCaixa.equals("NA"))
                {
                    // se tiver de ter pagamento verificar se existe pelo menos 1 forma; se só houver uma sem valor, atribui-lhe o total do doc
                    if (PagaComo.size() == 0) {
                        LastErrorMsg = "Não pode encerrar documentos sem indicar pelo menos uma forma de pagamento!";
                        return false;
                    }
                    else if (PagaComo.size() == 1){
                        CTabFormasPagSelRec t= PagaComo.get(0);
                        if (t.getValor()==0)
                            t.setValor(TotDoc);
                    }
                }
                else {
                    // Types with AfectaCaixa "NA" get one empty payment, because the header
                    // inserts read PagaComo.get(0).
                    PagaComo = new ArrayList<CTabFormasPagSelRec>();
                    PagaComo.add(new CTabFormasPagSelRec("", 0.0));
                }

                // Remover do cliente os dados de IRS se o cliente não tiver retenção.
                if (Cliente.ClienteIRS == 0) {
                    // A client without retention loses its retention type and reason in memory, so
                    // they cannot reach the header.
                    Cliente.TipoRetencao = "";
                    Cliente.MotivoRetencao = "";
                }

                // Only module FC refuses a document with no lines; other modules may close with
                // none.
                if (TipoMov.Modulo.equals("FC") && mlinhas.size() == 0) {
                    LastErrorMsg = "Não existem produtos lançados!";
                    return false;
                }

                // verificar se é possivel continuar com o tipo de movimento em função da sua modalidade e da data do movimento
                if (Data.compareTo("2017-01-01") <= 0) {
                    // Data is compared as text with two cutoff strings, which works only because
                    // it is in year-month-day form. The listed classifications are refused on or
                    // before the first cutoff, and "DC" is refused after the second.
                    if ((TipoMov.TipoMovClassifica.equals("CM"))
                            || (TipoMov.TipoMovClassifica.equals("FO"))
                            || (TipoMov.TipoMovClassifica.equals("NE"))
                            || (TipoMov.TipoMovClassifica.equals("OU"))
                            || (TipoMov.TipoMovClassifica.equals("OR"))
                            || (TipoMov.TipoMovClassifica.equals("PF"))) {
                        LastErrorMsg = "O Tipo de movimento selecionado só pode ser movimentado até 31/12/2016!";
                        return false;
                    }
                } else if (Data.compareTo("2017-06-30") > 0) {
                    if (TipoMov.TipoMovClassifica.equals("DC")) {
                        LastErrorMsg = "Os documentos indicados como documentos de conferência só podem ser movimentados até 30/06/2017!";
                        return false;
                    }
                }

                // inicializações
                String Ano = Data.substring(0, 4);

                // obter as novas sequencias de numeração como forma de impedir a reutilização da numeração
                TipoMov.LoadDBForMov(empresa, TipoMov.Codigo, Data);

                // Just above, Ano is taken as the first four characters of Data and serves as the
                // year of every row written, and the type's numbering and last hash are reloaded
                // so that the number and the hash chain follow what is stored now.
                String NumDoc;
                // NumFechar is used only when the type lets the user choose the number; otherwise
                // the type's next number is used. Either way, the duplicate check below rejects a
                // number already used for this type and year.
                if (TipoMov.Mov_PodeMexerNumero)
                    NumDoc = NumFechar;
                else
                    NumDoc = TipoMov.Mov_ProxNumero;

                CTabParamGeral_IvaCaixa ivaCaixa = new CTabParamGeral_IvaCaixa();
                // The IVA-on-cash parameters are loaded only for types with IVACaixa 1, and they
                // feed the IVACaixa_DataVenc column.
                if (TipoMov.IVACaixa == 1)
                    ivaCaixa.LoadDB(empresa, Data);

                boolean result = false;
                try {
                    // obter um ID unico para este documento
                    String myID = UUID.randomUUID().toString();
                    // obter a lista de colunas da tabela MovProduto, para que a injecção de registos seja dinamica
                    Cursor cursor = empresa.Database().rawQuery("Select * from MovProduto Limit 0", null);
                    String[] MovProdutoColumns = cursor.getColumnNames();
                    cursor.close();

                    //-------------------------------------------------------------------------------------------------
                    // 1. verificar se o DOC já existe
                    //-------------------------------------------------------------------------------------------------
                    String TabelaBD;
                    // Orders are checked in MovEnc and other modules in MovCliente; a count above
                    // zero for this type, number and year refuses the close.
                    if (TipoMov.Modulo.equals("EC")) TabelaBD = "MovEnc"; else TabelaBD = "MovCliente";
                    cursor = empresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from " + TabelaBD + " Where Tipo=? and Numero=? and Ano=?", new String[]{TipoMov.Codigo, NumDoc, Ano});
                    if (cursor.moveToFirst()) {
                        if (cursor.getInt(cursor.getColumnIndex("Contagem")) > 0) {
                            cursor.close();
                            LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
                            return false;
                        }
                    }
                    cursor.close();

                    // obter a morada de transporte - Entre Data 1 - Carga Mercadoria - resumindo
                    //--------------------------------------------------------------------------
                    String moradaCarga = dadosTransp.Carga_Morada;
                    // The load text joins the load address, the start date with "/" replaced by
                    // "-", and the start hour. The unload text gets its date and hour only when
                    // Data_Fim is filled. Both texts go to the header and into the hash.
                    moradaCarga = moradaCarga + " - " + Funcoes.string_gData(dadosTransp.Data_Inicio).replace("/", "-") + " " + dadosTransp.Hora_Inicio;

                    // obter a morada de transporte - Entre Data 2 - Descarga Mercadoria - resumindo
                    //--------------------------------------------------------------------------------
                    String moradaDescarga = dadosTransp.Descarga_Morada;
                    if (dadosTransp.Data_Fim.trim().length() != 0)
                        moradaDescarga = moradaDescarga + " - " + Funcoes.string_gData(dadosTransp.Data_Fim).replace("/", "-") + " " + dadosTransp.Hora_Fim;

                    // data de vencimento e saldo do documento
                    //--------------------------------------------------------------------------------
                    GregorianCalendar myData = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(Data);
                    // The due date is Data plus the client's payment days; with CondPag 30 it
                    // falls 30 days after the document date.
                    String Vencimento = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", (int) Cliente.CondPag, myData));
                    // SaldoDoc starts at the full TotDoc, except for AfectaCli "S+" and "S-",
                    // where it starts at 0. The same value goes to a receipt's SaldoDoc.
                    double Entregue = TotDoc;
                    if (TipoMov.AfectaCli.equals("S+"))
                        Entregue = 0.0;
                    else if (TipoMov.AfectaCli.equals("S-"))
                        Entregue = 0.0;

                    //-----------------------------------------------------------------------------------------
                    // Codigo de assinatura digital dos documentos
                    //-----------------------------------------------------------------------------------------
                    GregorianCalendar myCal = new GregorianCalendar();
                    publishProgress("Gerando Assinaturas");
                    // The hash is chained on the type's last hash, Mov_UltHash, and
                    // ActualizaUltMov later stores it as the new last hash within the same
                    // transaction. myCal, taken just above, gives every DataSys, status and hour
                    // column of this close the same timestamp.
                    String hash = FuncoesVerba.GeraHash(context, TipoMov.TipoMovClassifica, TipoMov.Codigo, NumDoc, Data, myCal, TotDoc, TotIRS, TipoMov.Mov_UltHash);
                    // The certification note is built from this hash. The second hash below covers
                    // the client, the addresses, the plate, the six IVA slots and the totals, and
                    // reads mResIva entries 0 to 5, so CalcValoresDoc must have run at least once
                    // or the list is too short.
                    String notaCert = FuncoesVerba.GeraNotaCert(TipoMov, hash, "", "");

                    // versão ELSIF(Hashelsif)
                    String hashElsif = FuncoesVerba.GeraHashElsif(context, TipoMov.Codigo, NumDoc, notaCert, Cliente.Codigo, Cliente.Descricao,
                                                            Cliente.Contribuinte, Cliente.Morada, Cliente.Local, Cliente.CodPost, Cliente.Pais,
                                                            TipoMov.AfectaCli, TipoMov.Modulo, MainMod.config_ExportVendedores.UtilAssoc,
                                                            Matricula, moradaCarga, moradaDescarga, notaCert,
                                                            MainMod.Mov_AppVersion, mResIva.get(0).Codigo, mResIva.get(1).Codigo, mResIva.get(2).Codigo,
                                                            mResIva.get(3).Codigo, mResIva.get(4).Codigo, mResIva.get(5).Codigo,

                                                            mResIva.get(0).Taxa, mResIva.get(1).Taxa, mResIva.get(2).Taxa, mResIva.get(3).Taxa,
                                                            mResIva.get(4).Taxa, mResIva.get(5).Taxa,

                                                            mResIva.get(0).Incidencia, mResIva.get(1).Incidencia, mResIva.get(2).Incidencia,
                                                            mResIva.get(3).Incidencia, mResIva.get(4).Incidencia, mResIva.get(5).Incidencia,

                                                            mResIva.get(0).Desconto, mResIva.get(1).Desconto, mResIva.get(2).Desconto,
                                                            mResIva.get(3).Desconto, mResIva.get(4).Desconto, mResIva.get(5).Desconto,

                                                            mResIva.get(0).ValIva, mResIva.get(1).ValIva, mResIva.get(2).ValIva,
                                                            mResIva.get(3).ValIva, mResIva.get(4).ValIva, mResIva.get(5).ValIva, 0.0,

                                                            IncidIRS, TotIRS, DescFinPer, DescFinVal, DescontoPP, 0.0, 0.0, TotIliq,
                                                            TotIva, TotDesc, TotDoc);

                    //-----------------------------------------------------------------------------------------
                    //Gerar numDoc Fiscal e de ATCUD
                    //-----------------------------------------------------------------------------------------
                    String numdoc_at = FuncoesVerba.GetNumDocAT(TipoMov.TipoMovClassifica, TipoMov.Codigo, NumDoc, Data.substring(0, 4));
                    // The fiscal document number and the ATCUD are built from the type, number and
                    // date, and both are written to the header.
                    String ATCUD = FuncoesVerba.GetATCUD(empresa, TipoMov.Codigo, NumDoc, Data);

                    ContentValues values = new ContentValues();
                    // Module EC writes a MovEnc header and FC and CL write MovCliente; any other
                    // module only opens the transaction and writes no header.
                    if (!TipoMov.Modulo.equals("FC") && !TipoMov.Modulo.equals("CL")) {
                        //-----------------------------------------------------------------
                        // 2.1 MovEnc
                        //-----------------------------------------------------------------
                        if (TipoMov.Modulo.equals("EC")) {
                            values.put("IDEnc", myID);
                            values.put("CliFor", "C");
                            values.put("Codigo", Cliente.Codigo);
                            values.put("Descricao", Cliente.Descricao);
                            //sem morada alternativa
                            if (m_ClientesMorada_Fact.Codigo.trim().equals("")) {
                                // A blank alternative address code means the client's main address
                                // with code "000"; otherwise the alternative billing address and
                                // its own code are used.
                                values.put("Morada", Cliente.Morada);
                                values.put("Local", Cliente.Local);
                                values.put("CodPostal", Cliente.CodPost);
                                values.put("Deferencia", Cliente.Deferencia);
                                values.put("CodigoMorada", "000");
                            }
                            //Com Morada alternativa
                            else {
                                values.put("Morada", m_ClientesMorada_Fact.Morada);
                                values.put("Local", m_ClientesMorada_Fact.Local);
                                values.put("CodPostal", m_ClientesMorada_Fact.CodPost);
                                values.put("Deferencia", m_ClientesMorada_Fact.Deferencia);
                                values.put("CodigoMorada", m_ClientesMorada_Fact.Codigo);
                            }
                            values.put("Contribuinte", Cliente.Contribuinte);
                            values.put("Pais", Cliente.Pais);
                            values.put("Tipo", TipoMov.Codigo);
                            values.put("Numero", NumDoc);
                            values.put("Ano", Ano);
                            values.put("Data", Data);
                            values.put("Valor", TotIliq);
                            values.put("Desconto", TotDesc);
                            values.put("Iva", TotIva);
                            values.put("TotalDoc", TotDoc);
                            values.put("TabIva1", mResIva.get(0).Codigo);
                            values.put("TaxIva1", mResIva.get(0).Taxa);
                            values.put("TabIva1MotivoIse", mResIva.get(0).MotivoIse);
                            values.put("Valor1", mResIva.get(0).Incidencia);
                            values.put("Desconto1", mResIva.get(0).Desconto);
                            values.put("ValIva1", mResIva.get(0).ValIva);
                            values.put("TabIva2", mResIva.get(1).Codigo);
                            values.put("TaxIva2", mResIva.get(1).Taxa);
                            values.put("TabIva2MotivoIse", mResIva.get(1).MotivoIse);
                            values.put("Valor2", mResIva.get(1).Incidencia);
                            values.put("Desconto2", mResIva.get(1).Desconto);
                            values.put("ValIva2", mResIva.get(1).ValIva);
                            values.put("TabIva3", mResIva.get(2).Codigo);
                            values.put("TaxIva3", mResIva.get(2).Taxa);
                            values.put("TabIva3MotivoIse", mResIva.get(2).MotivoIse);
                            values.put("Valor3", mResIva.get(2).Incidencia);
                            values.put("Desconto3", mResIva.get(2).Desconto);
                            values.put("ValIva3", mResIva.get(2).ValIva);
                            values.put("TabIva4", mResIva.get(3).Codigo);
                            values.put("TaxIva4", mResIva.get(3).Taxa);
                            values.put("TabIva4MotivoIse", mResIva.get(3).MotivoIse);
                            values.put("Valor4", mResIva.get(3).Incidencia);
                            values.put("Desconto4", mResIva.get(3).Desconto);
                            values.put("ValIva4", mResIva.get(3).ValIva);
                            values.put("TabIva5", mResIva.get(4).Codigo);
                            values.put("TaxIva5", mResIva.get(4).Taxa);
                            values.put("TabIva5MotivoIse", mResIva.get(4).MotivoIse);
                            values.put("Valor5", mResIva.get(4).Incidencia);
                            values.put("Desconto5", mResIva.get(4).Desconto);
                            values.put("ValIva5", mResIva.get(4).ValIva);
                            values.put("TabIva6", mResIva.get(5).Codigo);
                            values.put("TaxIva6", mResIva.get(5).Taxa);
                            values.put("TabIva6MotivoIse", mResIva.get(5).MotivoIse);
                            values.put("Valor6", mResIva.get(5).Incidencia);
                            values.put("Desconto6", mResIva.get(5).Desconto);
                            values.put("ValIva6", mResIva.get(5).ValIva);
                            values.put("Observa", Observa);
                            values.put("ObservaInt", Enc_ObservaInt);//encomenda
                            values.put("Cambio", MainMod.config_ParamGeral.CambioDef);

                            values.put("ValCambio", 1.0);
                            // The retention type and reason are written only when there is IRS
                            // incidence or value; otherwise both are empty.
                            if ((IncidIRS == 0.0) & (TotIRS == 0.0)) {
                                values.put("TipoRetencao", "");
                                values.put("MotivoRetencao", "");
                            } else {
                                values.put("TipoRetencao", Cliente.TipoRetencao);
                                values.put("MotivoRetencao", Cliente.MotivoRetencao);
                            }
                            //IRS
                            values.put("IncidIRS", IncidIRS);
                            values.put("ValorIRS", TotIRS);
                            //encomenda
                            values.put("Expedicao", ModoExpedicao);
                            values.put("Hash", hash);
                            values.put("HashControl", 1);
                            values.put("NotaCertificacao", notaCert);
                            values.put("VersaoApp", MainMod.config_Actualiza.Versao);
                            //fixo a zero
                            values.put("CtrlTFS", 0);
                            values.put("Estado", "N");
                            values.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            values.put("Estado_Motivo", "");
                            values.put("HoraPedido", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                            values.put("DataPrevEntrega", Enc_DataEntrega);
                            values.put("HoraPrevEntrega", Enc_HoraEntrega);
                            values.put("PagaComo", PagaComo.get(0).getCodigo());
                            values.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            values.put("Telefone", Cliente.Telefone);
                            values.put("Telemovel", Cliente.Telemovel);
                            values.put("Entregar", 0.0);
                            values.put("Tecnico", Enc_Tecnico);
                            values.put("ATDocCodeID", "");
                            values.put("AT_Enviou", 0);
                            values.put("Vendedor", Cliente.Vendedor);
                            values.put("Exportou", (String) null);
                            values.put("PodeMandarCozinha", 0);
                            values.put("Hash_Elsif", hashElsif);
                            values.put("Modulo", TipoMov.Modulo);
                            values.put("CustomerID", (String) null);
                            //IVA
                            values.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                            values.put("CAE", CAE);
                            values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
                            //QR_Code
                            values.put("QRCode", "");
                            //Numero do documento AT que não é saft
                            values.put("NumDocAt",numdoc_at);
                            values.put("ATCUD",ATCUD);

                            // The transaction starts only here, after all reads and computations,
                            // so the checks above needed no rollback.
                            empresa.Database().beginTransaction();
                            publishProgress("Registo no histórico de encomendas");
                            empresa.Database().insertOrThrow("MovEnc", null, values);
                        } else {
                            empresa.Database().beginTransaction();
                        }
                    } else {//-----------------------------------------------------------------
                        // 2.1 MovCliente
                        //-----------------------------------------------------------------
                        // Insert valores
                        //---------------------------------------------------------------------------------------------------------------------------------------------
                        values = new ContentValues();
                        values.put("Codigo", Cliente.Codigo);
                        values.put("Descricao", Cliente.Descricao);
                        //Morada
                        if (m_ClientesMorada_Fact.Codigo.trim().equals("")) {
                            values.put("Morada", Cliente.Morada);
                            values.put("Local", Cliente.Local);
                            values.put("CodPostal", Cliente.CodPost);
                            values.put("Deferencia", Cliente.Deferencia);
                            values.put("CodigoMorada", "000");
                        }
                        //Morada Alt
                        else {
                            values.put("Morada", m_ClientesMorada_Fact.Morada);
                            values.put("Local", m_ClientesMorada_Fact.Local);
                            values.put("CodPostal", m_ClientesMorada_Fact.CodPost);
                            values.put("Deferencia", m_ClientesMorada_Fact.Deferencia);
                            values.put("CodigoMorada", m_ClientesMorada_Fact.Codigo);
                        }
                        // se foi indicada uma morada de transporte, é essa que fica gravada
                        if (mCodigoMoradaTransporte.trim().length() > 0) {
                            if (!mCodigoMoradaTransporte.equals("000")) {
                                values.remove("CodigoMorada");
                                values.put("CodigoMorada", mCodigoMoradaTransporte);
                            }
                        }
                        values.put("Contribuinte", Cliente.Contribuinte);
                        values.put("Data", Data);
                        values.put("Tipo", TipoMov.Codigo);
                        values.put("Numero", NumDoc);
                        values.put("Ano", Ano);
                        values.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
                        values.put("CondPag", Cliente.CondPag);
                        values.put("DataVenc", Vencimento);
                        values.put("DescFinPer", DescFinPer);
                        values.put("DescFinVal", DescFinVal);
                        values.put("Valor", TotIliq);
                        values.put("Iva", TotIva);
                        values.put("TotalDoc", TotDoc);
                        values.put("SaldoDoc", Entregue * 1.0);
                        values.put("Entregou", Entregou);
                        values.put("Afecta", TipoMov.AfectaCli);
                        values.put("Modulo", TipoMov.Modulo);
                        values.put("PagaComo", PagaComo.get(0).getCodigo());
                        values.put("Valor1", mResIva.get(0).Incidencia);
                        values.put("Valor2", mResIva.get(1).Incidencia);
                        values.put("Valor3", mResIva.get(2).Incidencia);
                        values.put("Valor4", mResIva.get(3).Incidencia);
                        values.put("Valor5", mResIva.get(4).Incidencia);
                        values.put("Valor6", mResIva.get(5).Incidencia);
                        values.put("Desconto1", mResIva.get(0).Desconto);
                        values.put("Desconto2", mResIva.get(1).Desconto);
                        values.put("Desconto3", mResIva.get(2).Desconto);
                        values.put("Desconto4", mResIva.get(3).Desconto);
                        values.put("Desconto5", mResIva.get(4).Desconto);
                        values.put("Desconto6", mResIva.get(5).Desconto);
                        values.put("ValIva1", mResIva.get(0).ValIva);
                        values.put("ValIva2", mResIva.get(1).ValIva);
                        values.put("ValIva3", mResIva.get(2).ValIva);
                        values.put("ValIva4", mResIva.get(3).ValIva);
                        values.put("ValIva5", mResIva.get(4).ValIva);
                        values.put("ValIva6", mResIva.get(5).ValIva);
                        values.put("TaxIva1", mResIva.get(0).Taxa);
                        values.put("TaxIva2", mResIva.get(1).Taxa);
                        values.put("TaxIva3", mResIva.get(2).Taxa);
                        values.put("TaxIva4", mResIva.get(3).Taxa);
                        values.put("TaxIva5", mResIva.get(4).Taxa);
                        values.put("TaxIva6", mResIva.get(5).Taxa);
                        values.put("Tabiva1", mResIva.get(0).Codigo);
                        values.put("Tabiva2", mResIva.get(1).Codigo);
                        values.put("Tabiva3", mResIva.get(2).Codigo);
                        values.put("Tabiva4", mResIva.get(3).Codigo);
                        values.put("Tabiva5", mResIva.get(4).Codigo);
                        values.put("Tabiva6", mResIva.get(5).Codigo);
                        values.put("ObservaExt", ObservaExt);
                        values.put("Observa", Observa);
                        values.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                        values.put("ValCambio", 1.0);
                        values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        values.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        values.put("Desconto", TotDesc);
                        values.put("Carga", moradaCarga);
                        values.put("Descarga", moradaDescarga);
                        values.put("Portes", 0.0);
                        values.put("DataVencComb", "");
                        values.put("ObsVencComb", "");
                        values.put("Matricula", Matricula);
                        values.put("IncidIRS", IncidIRS);
                        values.put("ValorIRS", TotIRS);
                        //Caixa
                        values.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                        values.put("IvaIntra1", mResIva.get(0).ValIntra);
                        values.put("IvaIntra2", mResIva.get(1).ValIntra);
                        values.put("IvaIntra3", mResIva.get(2).ValIntra);
                        values.put("IvaIntra4", mResIva.get(3).ValIntra);
                        values.put("IvaIntra5", mResIva.get(4).ValIntra);
                        values.put("IvaIntra6", mResIva.get(5).ValIntra);
                        values.put("Expedicao", ModoExpedicao);
                        values.put("Pais", Cliente.Pais);
                        values.put("DescontoPP", DescontoPP);
                        values.put("DescontoFinanceiroPerc", 0.0);
                        values.put("DescontoFinanceiro", 0.0);
                        values.put("Hash", hash);
                        values.put("HashControl", 1);
                        values.put("NotaCertificacao", notaCert);
                        values.put("VersaoApp", MainMod.config_Actualiza.Versao);
                        values.put("Hash_Elsif", hashElsif);
                        values.put("ValorVencComb", 0.0);
                        values.put("NumeroRecuperado", "");
                        values.put("CustomerID", (String) null);
                        values.put("SerieRecuperado", "");
                        values.put("Exportou", 0);
                        values.put("TabIva1MotivoIse", mResIva.get(0).MotivoIse);
                        values.put("TabIva2MotivoIse", mResIva.get(1).MotivoIse);
                        values.put("TabIva3MotivoIse", mResIva.get(2).MotivoIse);
                        values.put("TabIva4MotivoIse", mResIva.get(3).MotivoIse);
                        values.put("TabIva5MotivoIse", mResIva.get(4).MotivoIse);
                        values.put("TabIva6MotivoIse", mResIva.get(5).MotivoIse);
                        values.put("EnviouAT", 0);
                        values.put("RetornoAT", 0);
                        values.put("SujeitoPassivo", Cliente.SujeitoPassivo);
                        values.put("Atribuicoes", "");
                        values.put("AT_Enviou", 0);
                        values.put("AT_RetError", 0);
                        values.put("AT_RetMsg", "");
                        values.put("FormCaption", "AVVendedor - Faturação de clientes");

                        // retenção
                        if ((IncidIRS != 0.0) || (TotIRS != 0.0)) {
                            values.put("TipoRetencao", Cliente.TipoRetencao);
                            values.put("MotivoRetencao", Cliente.MotivoRetencao);
                        } else {
                            values.put("TipoRetencao", "");
                            values.put("MotivoRetencao", "");
                        }

                        values.put("ATDocCodeID", "");
                        values.put("CAE", CAE);
                        values.put("ModeloFact", "");
                        values.put("ModeloFactDocID", "");
                        values.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                        values.put("IVACaixa_DataVenc", FuncoesVerba.IvaCaixa_DataVenc(ivaCaixa, TipoMov, Data));
                        values.put("CtrlTFS", 0);
                        values.put("Estado", "N");
                        values.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        values.put("Estado_Motivo", "");
                        values.put("ReferenciaMB", FuncoesVerba.GetReferenciaMultibanco(NumDoc, TotDoc, Ano));
                        values.put("DataPrint", "");
                        values.put("TotalDocPrint", 0.0);
                        values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
                        values.put("SAFT_MovementComments", "");
                        values.put("QRCode", "");
                        values.put("NumDocAt",numdoc_at);
                        values.put("ATCUD",ATCUD);

                        // Inside the transaction, the final discount chosen in the last
                        // SimulaTotais is applied to the lines again through empresa, so those row
                        // changes commit or roll back with the rest.
                        empresa.Database().beginTransaction();
                        // aplicar o desconto no final do documento, se existir
                        if ((mDescFinal_Perc + mDescFinal_Val + mDescFinal_TotDoc) > 0) {
                            DescontoGeralDocAberto(null, empresa, mDescFinal_Perc, mDescFinal_Val, mDescFinal_TotDoc);
                        }

                        publishProgress("Registo na conta corrente do cliente");
                        empresa.Database().insertOrThrow("MovCliente", null, values);
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 3. Dados de transporte
                    //-------------------------------------------------------------------------------------------------
                    ContentValues valuesTransp = new ContentValues();
                    // One DadosTransporte row is written per closed document, keyed by type,
                    // number, year and client; the Policia fields are cut to 10 characters with
                    // Funcoes.Mid.
                    valuesTransp.put("Tipo", TipoMov.Codigo);
                    valuesTransp.put("Numero", NumDoc);
                    valuesTransp.put("Ano", Ano);
                    valuesTransp.put("Terceiro", Cliente.Codigo);
                    valuesTransp.put("CliFor", "C");
                    valuesTransp.put("Data_Inicio", dadosTransp.Data_Inicio);
                    valuesTransp.put("Hora_Inicio", dadosTransp.Hora_Inicio);
                    valuesTransp.put("Data_Fim", dadosTransp.Data_Fim);
                    valuesTransp.put("Hora_Fim", dadosTransp.Hora_Fim);
                    valuesTransp.put("Data_Recepcao", dadosTransp.Data_Recepcao);
                    valuesTransp.put("Data_Entrega", dadosTransp.Data_Entrega);
                    valuesTransp.put("Carga_EntregaID", dadosTransp.Carga_EntregaID);
                    valuesTransp.put("Carga_ArmazemDescricao", dadosTransp.Carga_ArmazemDescricao);
                    valuesTransp.put("Carga_Localizacao", dadosTransp.Carga_Localizacao);
                    valuesTransp.put("Carga_CodPostal", dadosTransp.Carga_CodPostal);
                    valuesTransp.put("Carga_Rua", dadosTransp.Carga_Rua);
                    valuesTransp.put("Carga_Policia", Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
                    valuesTransp.put("Carga_Morada", dadosTransp.Carga_Morada);
                    valuesTransp.put("Carga_Localidade", dadosTransp.Carga_Localidade);
                    valuesTransp.put("Carga_Distrito", dadosTransp.Carga_Distrito);
                    valuesTransp.put("Carga_Pais", dadosTransp.Carga_Pais);
                    valuesTransp.put("Descarga_EntregaID", dadosTransp.Descarga_EntregaID);
                    valuesTransp.put("Descarga_ArmazemDescricao", dadosTransp.Descarga_ArmazemDescricao);
                    valuesTransp.put("Descarga_Localizacao", dadosTransp.Descarga_Localizacao);
                    valuesTransp.put("Descarga_CodPostal", dadosTransp.Descarga_CodPostal);
                    valuesTransp.put("Descarga_Rua", dadosTransp.Descarga_Rua);
                    valuesTransp.put("Descarga_Policia", Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
                    valuesTransp.put("Descarga_Morada", dadosTransp.Descarga_Morada);
                    valuesTransp.put("Descarga_Localidade", dadosTransp.Descarga_Localidade);
                    valuesTransp.put("Descarga_Distrito", dadosTransp.Descarga_Distrito);
                    valuesTransp.put("Descarga_Pais", dadosTransp.Descarga_Pais);
                    // notas de crédito e de conta corrente são a débito, os restantes a crédito
                    if (TipoMov.TipoMovClassifica.equals("NC") || TipoMov.TipoMovClassifica.equals("CC"))
                        valuesTransp.put("SAFT_Afecta", "D");
                    else
                        valuesTransp.put("SAFT_Afecta", "C");
                    publishProgress("Registo dos Dados de Transporte");
                    empresa.Database().insertOrThrow("DadosTransporte", null, valuesTransp);

                    //-------------------------------------------------------------------------------------------------
                    // 4. marcar as linhas a fechar
                    //-------------------------------------------------------------------------------------------------
                    ContentValues valuesFecha = new ContentValues();
                    // Step 4 gives the lines the document's number, date and year.
                    valuesFecha.put("Numero", NumDoc);
                    valuesFecha.put("Data", Data);
                    valuesFecha.put("Ano", Ano);
                    publishProgress("Marcando linhas a fechar");
                    // Outside orders, only open MovProduto rows with SelecFecha 1 are closed
                    // (Fechado "S"); unselected lines stay open for a later document. Orders
                    // instead tie every open MovEncLin row to the header through IDEnc.
                    if (!TipoMov.Modulo.equals("EC")) {
                        valuesFecha.put("Fechado", "S");
                        empresa.Database().update("MovProduto", valuesFecha,
                                "Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Fechado='N' and Numero='' and SelecFecha=1",
                                new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});

                        ContentValues valuesAtrib = new ContentValues();
                        // The attribution lists and count are read after the lines were closed
                        // above, so this must stay after that update. The new list is stored on
                        // the MovCliente header, which exists only for modules FC and CL.
                        String ListaAtrib = FuncoesVerba.GetListaAtribuicoes(empresa, TipoMov.Codigo, NumDoc, Ano);
                        String ListaAtribNova = FuncoesVerba.GetListaAtribuicoesNova(empresa, TipoMov.Codigo, NumDoc, Ano);
                        int NumAtribuicoes = FuncoesVerba.ContaListaAtribuicoes(empresa, TipoMov.Codigo, NumDoc, Ano);
                        valuesAtrib.put("Atribuicoes", ListaAtribNova);
                        empresa.Database().update("MovCliente", valuesAtrib, "Tipo=? and Numero=? and Ano=?",
                                new String[]{TipoMov.Codigo, NumDoc, Ano});

                        // com uma única atribuição e sem afectar o saldo, abater o valor ao documento de origem
                        if (NumAtribuicoes == 1 && !TipoMov.AfectaCli.startsWith("S")) {
                            // With exactly one attribution and an AfectaCli that does not start
                            // with "S", the source document's balance is reduced by TotDoc, unless
                            // the source type's own AfectaCli also starts with "S".
                            double ValorAtrib = TotDoc;
                            // The source type, year and number are read from fixed positions of
                            // the list: 3 characters from position 0, 4 from position 4 and 8 from
                            // position 9.
                            String TipoOrig = Funcoes.Mid(ListaAtrib, 0, 3);
                            String NumOrig = Funcoes.Mid(ListaAtrib, 9, 8);
                            String AnoOrig = Funcoes.Mid(ListaAtrib, 4, 4);
                            CTabTipoMov TipoMovOrig = new CTabTipoMov();
                            TipoMovOrig.LoadDB(empresa, TipoOrig);
                            if (!TipoMovOrig.AfectaCli.startsWith("S")) {
                                ContentValues valuesAtribui = new ContentValues();
                                valuesAtribui.put("Tipo0", TipoMov.Codigo);
                                valuesAtribui.put("Ano0", Ano);
                                valuesAtribui.put("Num0", NumDoc);
                                valuesAtribui.put("Data0", Data);
                                valuesAtribui.put("Tipo1", TipoOrig);
                                valuesAtribui.put("Ano1", AnoOrig);
                                valuesAtribui.put("Num1", NumOrig);
                                valuesAtribui.put("Data1", "");
                                valuesAtribui.put("Avalor", ValorAtrib);
                                valuesAtribui.put("CliFor", "C");
                                valuesAtribui.put("Terceiro", Cliente.Codigo);
                                valuesAtribui.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                valuesAtribui.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                valuesAtribui.put("DocManual", 0);
                                valuesAtribui.put("Identifica", "");
                                valuesAtribui.put("Estado", "N");
                                valuesAtribui.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                valuesAtribui.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                empresa.Database().insertOrThrow("Atribui", null, valuesAtribui);
                                empresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc-? Where Tipo=? and Numero=? and Ano=?",
                                        new Object[]{ValorAtrib, TipoOrig, NumOrig, AnoOrig});
                            }
                        }
                    } else {
                        valuesFecha.put("IDEnc", myID);
                        empresa.Database().update("MovEncLin", valuesFecha,
                                "Terceiro=? and CliFor='C' and Tipo=? and Utilizador=? and Numero='' ",
                                new String[]{Cliente.Codigo, TipoMov.Codigo, MainMod.config_ExportVendedores.UtilAssoc});
                    }

                    // atualizar as linhas do documento
                    for (int i = 0; i < mlinhas.size(); i++) {
                        // Lines counted in the totals get their final values: discount, IRS and
                        // IVA only when they carry a general discount, and for transport guides an
                        // ordinal taken from their position in mlinhas plus one, passed through
                        // string_Zerar with width 8. Unselected lines still use up positions.
                        DocLinha linha = mlinhas.get(i);
                        if (TipoMov.Codigo.equals(MainMod.config_ExportVendedores.Encomenda) || linha.getSelecFecha().equals("1")) {
                            ContentValues valuesLinha = new ContentValues();
                            if (linha.getDescPerGeral() != 0.0 || linha.getDescValGeral() != 0.0) {
                                valuesLinha.put("TotalDesconto", linha.getDescTotal());
                                valuesLinha.put("DescontoPerGeral", linha.getDescPerGeral());
                                valuesLinha.put("ValDescontoGeral", linha.getDescValGeral());
                                valuesLinha.put("IncidIRS", linha.getIRSIncid());
                                valuesLinha.put("ValorIRS", linha.getIRSVal());
                                valuesLinha.put("ValorIva", linha.getIvaVal());
                            }
                            if (TipoMov.GuiaTransp == 1) {
                                valuesLinha.put("NumOrdemGuias", Funcoes.string_Zerar(String.valueOf(i + 1), 8));
                            }
                            if (valuesLinha.size() > 0) {
                                empresa.Database().update("MovProduto", valuesLinha, "NumRegisto=?",
                                        new String[]{String.valueOf(linha.getNumRegisto())});
                            }
                            // The line's tax rows and extra-data rows get the document's number
                            // and year, matched by Identifica.
                            if (mlinhas.get(i).getImpostos().size() > 0) {
                                ContentValues valuesImp = new ContentValues();
                                valuesImp.put("Numero", NumDoc);
                                valuesImp.put("Ano", Ano);
                                empresa.Database().update("ImpostosMovProduto", valuesImp, "Identifica=?",
                                        new String[]{linha.getIdentifica()});
                            }
                            ContentValues valuesOutros = new ContentValues();
                            valuesOutros.put("Tipo", TipoMov.Codigo);
                            valuesOutros.put("Numero", NumDoc);
                            valuesOutros.put("Ano", Ano);
                            empresa.Database().update("MovProdutoOutrosDados", valuesOutros, "IdentificaMP=?",
                                    new String[]{linha.getIdentifica()});
                        }
                    }

                    // impostos por terceiros (completar sempre até 6 taxas de iva)
                    for (DocImpostoMovTerceiro terceiro : mimpostos.values()) {
                        // Each third-party tax group becomes one ImpostosMovTerceiro row, with its
                        // IVA groups padded with empty entries to fill the six column sets.
                        ArrayList<DocIva> ivas = new ArrayList<>();
                        ivas.addAll(terceiro.Ivas.values());
                        while (ivas.size() < 6) {
                            ivas.add(new DocIva());
                        }
                        ContentValues valuesImpTerc = new ContentValues();
                        valuesImpTerc.put("Tipo", TipoMov.Codigo);
                        valuesImpTerc.put("Numero", NumDoc);
                        valuesImpTerc.put("Ano", Ano);
                        valuesImpTerc.put("CliFor", "C");
                        valuesImpTerc.put("Terceiro", Cliente.Codigo);
                        valuesImpTerc.put("CodigoImposto", terceiro.CodigoImposto);
                        valuesImpTerc.put("Incidencia", terceiro.Incidencia);
                        valuesImpTerc.put("Imposto", terceiro.Imposto);
                        valuesImpTerc.put("ValorIVA", terceiro.ValorIva);
                        valuesImpTerc.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        valuesImpTerc.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        valuesImpTerc.put("TabIVA1", ivas.get(0).Codigo);
                        valuesImpTerc.put("TabIVA2", ivas.get(1).Codigo);
                        valuesImpTerc.put("TabIVA3", ivas.get(2).Codigo);
                        valuesImpTerc.put("TabIVA4", ivas.get(3).Codigo);
                        valuesImpTerc.put("TabIVA5", ivas.get(4).Codigo);
                        valuesImpTerc.put("TabIVA6", ivas.get(5).Codigo);
                        valuesImpTerc.put("TaxaIVA1", ivas.get(0).Taxa);
                        valuesImpTerc.put("TaxaIVA2", ivas.get(1).Taxa);
                        valuesImpTerc.put("TaxaIVA3", ivas.get(2).Taxa);
                        valuesImpTerc.put("TaxaIVA4", ivas.get(3).Taxa);
                        valuesImpTerc.put("TaxaIVA5", ivas.get(4).Taxa);
                        valuesImpTerc.put("TaxaIVA6", ivas.get(5).Taxa);
                        valuesImpTerc.put("IncidIVA1", ivas.get(0).Incidencia);
                        valuesImpTerc.put("IncidIVA2", ivas.get(1).Incidencia);
                        valuesImpTerc.put("IncidIVA3", ivas.get(2).Incidencia);
                        valuesImpTerc.put("IncidIVA4", ivas.get(3).Incidencia);
                        valuesImpTerc.put("IncidIVA5", ivas.get(4).Incidencia);
                        valuesImpTerc.put("IncidIVA6", ivas.get(5).Incidencia);
                        valuesImpTerc.put("ValIVA1", ivas.get(0).ValIva);
                        valuesImpTerc.put("ValIVA2", ivas.get(1).ValIva);
                        valuesImpTerc.put("ValIVA3", ivas.get(2).ValIva);
                        valuesImpTerc.put("ValIVA4", ivas.get(3).ValIva);
                        valuesImpTerc.put("ValIVA5", ivas.get(4).ValIva);
                        valuesImpTerc.put("ValIVA6", ivas.get(5).ValIva);
                        valuesImpTerc.put("Estado", "N");
                        valuesImpTerc.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                        valuesImpTerc.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                        valuesImpTerc.put("Estado_Motivo", "");
                        empresa.Database().insertOrThrow("ImpostosMovTerceiro", null, valuesImpTerc);
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 5. Reflexão em caixa
                    //-------------------------------------------------------------------------------------------------
                    if (!TipoMov.AfectaCaixa.equals("NA")) {
                        // Step 5 writes one MovCaixa row per payment, with the payment's value as
                        // ValorTotal and every per-IVA column at zero or empty.
                        publishProgress("Reflexão em Caixa");
                        for (int i = 0; i < PagaComo.size(); i++) {
                            CTabFormasPagSelRec rec = PagaComo.get(i);
                            ContentValues valuesCaixa = new ContentValues();
                            valuesCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                            valuesCaixa.put("Data", Data);
                            valuesCaixa.put("Tipo", TipoMov.Codigo);
                            valuesCaixa.put("Numero", NumDoc);
                            valuesCaixa.put("Ano", Ano);
                            valuesCaixa.put("PagaComo", rec.getCodigo());
                            valuesCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                            valuesCaixa.put("Observa", "");
                            valuesCaixa.put("Valor1", 0.0);
                            valuesCaixa.put("Valor2", 0.0);
                            valuesCaixa.put("Valor3", 0.0);
                            valuesCaixa.put("Valor4", 0.0);
                            valuesCaixa.put("Valor5", 0.0);
                            valuesCaixa.put("Valor6", 0.0);
                            valuesCaixa.put("Desconto1", 0.0);
                            valuesCaixa.put("Desconto2", 0.0);
                            valuesCaixa.put("Desconto3", 0.0);
                            valuesCaixa.put("Desconto4", 0.0);
                            valuesCaixa.put("Desconto5", 0.0);
                            valuesCaixa.put("Desconto6", 0.0);
                            valuesCaixa.put("ValIva1", 0.0);
                            valuesCaixa.put("ValIva2", 0.0);
                            valuesCaixa.put("ValIva3", 0.0);
                            valuesCaixa.put("ValIva4", 0.0);
                            valuesCaixa.put("ValIva5", 0.0);
                            valuesCaixa.put("ValIva6", 0.0);
                            valuesCaixa.put("TaxIva1", 0.0);
                            valuesCaixa.put("TaxIva2", 0.0);
                            valuesCaixa.put("TaxIva3", 0.0);
                            valuesCaixa.put("TaxIva4", 0.0);
                            valuesCaixa.put("TaxIva5", 0.0);
                            valuesCaixa.put("TaxIva6", 0.0);
                            valuesCaixa.put("Afecta", TipoMov.AfectaCaixa);
                            valuesCaixa.put("ValorTotal", rec.getValor());
                            valuesCaixa.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesCaixa.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesCaixa.put("Tabiva1", "");
                            valuesCaixa.put("Tabiva2", "");
                            valuesCaixa.put("Tabiva3", "");
                            valuesCaixa.put("Tabiva4", "");
                            valuesCaixa.put("Tabiva5", "");
                            valuesCaixa.put("Tabiva6", "");
                            valuesCaixa.put("ValCambio", 1.0);
                            valuesCaixa.put("NomeEntidade", Cliente.Descricao);
                            valuesCaixa.put("IvaIntra1", 0.0);
                            valuesCaixa.put("IvaIntra2", 0.0);
                            valuesCaixa.put("IvaIntra3", 0.0);
                            valuesCaixa.put("IvaIntra4", 0.0);
                            valuesCaixa.put("IvaIntra5", 0.0);
                            valuesCaixa.put("IvaIntra6", 0.0);
                            valuesCaixa.put("Hora", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                            valuesCaixa.put("Exportou", 0);
                            valuesCaixa.put("HoraSys", Funcoes.string_getCalendarDate(myCal, "HH:mm:ss"));
                            valuesCaixa.put("Estado", "N");
                            valuesCaixa.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesCaixa.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesCaixa.put("Estado_Motivo", "");
                            empresa.Database().insertOrThrow("MovCaixa", null, valuesCaixa);
                        }
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 6. Histórico de guias (copia das linhas com todas as colunas exceto NumRegisto)
                    //-------------------------------------------------------------------------------------------------
                    if (TipoMov.GuiaTransp == 1) {
                        // For transport guides, every MovProduto column except NumRegisto
                        // (compared in lower case) is copied into HistoricoGuias, for the rows
                        // that now carry this document's number.
                        StringBuilder colunas = new StringBuilder();
                        for (int i = 0; i < MovProdutoColumns.length; i++) {
                            if (!MovProdutoColumns[i].toLowerCase().equals("numregisto")) {
                                if (colunas.length() > 0) {
                                    colunas.append(", ");
                                }
                                colunas.append(MovProdutoColumns[i]);
                            }
                        }
                        String sqlGuias = "Insert Into HistoricoGuias (" + colunas.toString() + ")\n Select " + colunas.toString()
                                + " from MovProduto Where Tipo=? and Numero=? and Ano=?";
                        empresa.Database().execSQL(sqlGuias, new String[]{TipoMov.Codigo, NumDoc, Ano});
                    }

                    // Stores the new last number, date and hash for the type, which the next close
                    // reloads through LoadDBForMov.
                    CTabTipoMov.ActualizaUltMov(empresa, TipoMov.Codigo, Ano, hash, Data, NumDoc);
                    NumeroReciboFS = "";
                    AnoReciboFS = "";

                    // numero usado no pagamento MB WAY e na referencia MB
                    String NumPagamento = NumDoc;

                    //-------------------------------------------------------------------------------------------------
                    // 7. Recibo da FS
                    //-------------------------------------------------------------------------------------------------
                    if (ProcessaReciboFS) {
                        // Step 7 issues a receipt for the whole TotDoc under the TipoReciboFS
                        // type. It writes its own number, duplicate check, hash and a header with
                        // zero IVA slots; an Atribui row pairing it with the document and lowering
                        // the document's balance; cash rows from PagaComoRecFS; and a transport
                        // row. PagaComoRecFS must hold at least one payment.
                        CTabTipoMov TipoMovRec = new CTabTipoMov();
                        TipoMovRec.LoadDBForMov(empresa, TipoReciboFS, Data);
                        String NumRec = TipoMovRec.Mov_ProxNumero;
                        CTabClientes CliRec = new CTabClientes();
                        CliRec = getCliente();
                        try {
                            cursor = empresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovCliente Where Tipo=? and Numero=? and Ano=?",
                                    new String[]{TipoMovRec.Codigo, NumRec, Ano});
                            if (cursor.moveToFirst()) {
                                // A receipt number already in use returns false, and the outer
                                // finally rolls back the transaction that is already open.
                                if (cursor.getInt(cursor.getColumnIndex("Contagem")) > 0) {
                                    cursor.close();
                                    LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
                                    return false;
                                }
                            }
                            cursor.close();

                            String numdoc_atRec = FuncoesVerba.GetNumDocAT(TipoMovRec.TipoMovClassifica, TipoMovRec.Codigo, NumRec, Data.substring(0, 4));
                            String ATCUDRec = FuncoesVerba.GetATCUD(empresa, TipoMovRec.Codigo, NumRec, Data.substring(0, 4));
                            String hashRec = FuncoesVerba.GeraHash(context, TipoMovRec.TipoMovClassifica, TipoMovRec.Codigo, NumRec, Data, myCal, TotDoc, 0.0, TipoMovRec.Mov_UltHash);
                            String notaCertRec = FuncoesVerba.GeraNotaCert(TipoMovRec, hashRec, "", "");
                            String hashElsifRec = FuncoesVerba.GeraHashElsif(context, TipoMovRec.Codigo, NumRec, notaCertRec, CliRec.Codigo, CliRec.Descricao,
                                    CliRec.Contribuinte, CliRec.Morada, CliRec.Local, CliRec.CodPost, CliRec.Pais,
                                    TipoMovRec.AfectaCli, TipoMovRec.Modulo, MainMod.config_ExportVendedores.UtilAssoc,
                                    Matricula, moradaCarga, moradaDescarga, notaCertRec,
                                    MainMod.Mov_AppVersion, "", "", "", "", "", "",
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, TotDoc,
                                    0.0, 0.0, TotDoc);

                            ContentValues valuesRec = new ContentValues();
                            valuesRec.put("Codigo", CliRec.Codigo);
                            valuesRec.put("Descricao", CliRec.Descricao);
                            valuesRec.put("Morada", CliRec.Morada);
                            valuesRec.put("Local", CliRec.Local);
                            valuesRec.put("CodPostal", CliRec.CodPost);
                            valuesRec.put("Deferencia", CliRec.Deferencia);
                            valuesRec.put("Contribuinte", CliRec.Contribuinte);
                            valuesRec.put("Data", Data);
                            valuesRec.put("Tipo", TipoMovRec.Codigo);
                            valuesRec.put("Numero", NumRec);
                            valuesRec.put("Ano", Ano);
                            valuesRec.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
                            valuesRec.put("CondPag", CliRec.CondPag);
                            valuesRec.put("DataVenc", Vencimento);
                            valuesRec.put("DescFinPer", 0);
                            valuesRec.put("DescFinVal", 0);
                            valuesRec.put("Valor", TotDoc);
                            valuesRec.put("Iva", 0);
                            valuesRec.put("TotalDoc", TotDoc);
                            valuesRec.put("SaldoDoc", Entregue);
                            valuesRec.put("Entregou", 0);
                            valuesRec.put("Afecta", TipoMovRec.AfectaCli);
                            valuesRec.put("Modulo", TipoMovRec.Modulo);
                            valuesRec.put("PagaComo", PagaComoRecFS.get(0).getCodigo());
                            valuesRec.put("Valor1", 0);
                            valuesRec.put("Valor2", 0);
                            valuesRec.put("Valor3", 0);
                            valuesRec.put("Valor4", 0);
                            valuesRec.put("Valor5", 0);
                            valuesRec.put("Valor6", 0);
                            valuesRec.put("Desconto1", 0);
                            valuesRec.put("Desconto2", 0);
                            valuesRec.put("Desconto3", 0);
                            valuesRec.put("Desconto4", 0);
                            valuesRec.put("Desconto5", 0);
                            valuesRec.put("Desconto6", 0);
                            valuesRec.put("ValIva1", 0);
                            valuesRec.put("ValIva2", 0);
                            valuesRec.put("ValIva3", 0);
                            valuesRec.put("ValIva4", 0);
                            valuesRec.put("ValIva5", 0);
                            valuesRec.put("ValIva6", 0);
                            valuesRec.put("TaxIva1", 0);
                            valuesRec.put("TaxIva2", 0);
                            valuesRec.put("TaxIva3", 0);
                            valuesRec.put("TaxIva4", 0);
                            valuesRec.put("TaxIva5", 0);
                            valuesRec.put("TaxIva6", 0);
                            valuesRec.put("Tabiva1", "");
                            valuesRec.put("Tabiva2", "");
                            valuesRec.put("Tabiva3", "");
                            valuesRec.put("Tabiva4", "");
                            valuesRec.put("Tabiva5", "");
                            valuesRec.put("Tabiva6", "");
                            valuesRec.put("ObservaExt", ObservaExt);
                            valuesRec.put("Observa", "");
                            valuesRec.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                            valuesRec.put("ValCambio", 1.0);
                            valuesRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesRec.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesRec.put("Desconto", 0);
                            valuesRec.put("Carga", moradaCarga);
                            valuesRec.put("Descarga", moradaDescarga);
                            valuesRec.put("Portes", 0.0);
                            valuesRec.put("DataVencComb", "");
                            valuesRec.put("ObsVencComb", "");
                            valuesRec.put("Matricula", Matricula);
                            valuesRec.put("IncidIRS", 0);
                            valuesRec.put("ValorIRS", 0);
                            valuesRec.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                            valuesRec.put("IvaIntra1", 0);
                            valuesRec.put("IvaIntra2", 0);
                            valuesRec.put("IvaIntra3", 0);
                            valuesRec.put("IvaIntra4", 0);
                            valuesRec.put("IvaIntra5", 0);
                            valuesRec.put("IvaIntra6", 0);
                            valuesRec.put("CodigoMorada", "000");
                            valuesRec.put("Expedicao", ModoExpedicao);
                            valuesRec.put("Pais", CliRec.Pais);
                            valuesRec.put("DescontoPP", 0);
                            valuesRec.put("DescontoFinanceiroPerc", 0.0);
                            valuesRec.put("DescontoFinanceiro", 0.0);
                            valuesRec.put("Hash", hashRec);
                            valuesRec.put("HashControl", 1);
                            valuesRec.put("NotaCertificacao", notaCertRec);
                            valuesRec.put("VersaoApp", MainMod.config_Actualiza.Versao);
                            valuesRec.put("Hash_Elsif", hashElsifRec);
                            valuesRec.put("ValorVencComb", 0.0);
                            valuesRec.put("NumeroRecuperado", "");
                            valuesRec.put("CustomerID", (String) null);
                            valuesRec.put("SerieRecuperado", "");
                            valuesRec.put("Exportou", 0);
                            valuesRec.put("TabIva1MotivoIse", "");
                            valuesRec.put("TabIva2MotivoIse", "");
                            valuesRec.put("TabIva3MotivoIse", "");
                            valuesRec.put("TabIva4MotivoIse", "");
                            valuesRec.put("TabIva5MotivoIse", "");
                            valuesRec.put("TabIva6MotivoIse", "");
                            valuesRec.put("EnviouAT", 0);
                            valuesRec.put("RetornoAT", 0);
                            valuesRec.put("SujeitoPassivo", CliRec.SujeitoPassivo);
                            // The receipt's Atribuicoes holds the fiscal number of the document it
                            // settles.
                            valuesRec.put("Atribuicoes", "" + numdoc_at);
                            valuesRec.put("AT_Enviou", 0);
                            valuesRec.put("AT_RetError", 0);
                            valuesRec.put("AT_RetMsg", "");
                            valuesRec.put("FormCaption", "AVVendedor - Emissao de Recibos");
                            valuesRec.put("TipoRetencao", "");
                            valuesRec.put("MotivoRetencao", "");
                            valuesRec.put("ATDocCodeID", "");
                            valuesRec.put("CAE", MainMod.CAEPrinc);
                            valuesRec.put("ModeloFact", "");
                            valuesRec.put("ModeloFactDocID", "");
                            valuesRec.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
                            valuesRec.put("IVACaixa_DataVenc", "");
                            valuesRec.put("CtrlTFS", 0);
                            valuesRec.put("Estado", "N");
                            valuesRec.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesRec.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesRec.put("Estado_Motivo", "");
                            valuesRec.put("ReferenciaMB", FuncoesVerba.GetReferenciaMultibanco(NumRec, TotDoc, Data.substring(0, 4)));
                            // Types with Recibo 1 record the date and total as printed; other
                            // types leave them empty.
                            if (TipoMovRec.Recibo != 1) {
                                valuesRec.put("DataPrint", "");
                                valuesRec.put("TotalDocPrint", 0.0);
                            } else {
                                valuesRec.put("DataPrint", Data);
                                valuesRec.put("TotalDocPrint", TotDoc);
                            }
                            valuesRec.put("QRCode", "");
                            valuesRec.put("NumDocAt", numdoc_atRec);
                            valuesRec.put("ATCUD", ATCUDRec);
                            valuesRec.put("TipoMovClassifica", TipoMovRec.TipoMovClassifica);
                            empresa.Database().insertOrThrow("MovCliente", null, valuesRec);

                            // atribuição do recibo ao documento
                            double ValorRec = TotDoc;
                            ContentValues valuesAtribRec = new ContentValues();
                            valuesAtribRec.put("Tipo0", TipoMovRec.Codigo);
                            valuesAtribRec.put("Ano0", Ano);
                            valuesAtribRec.put("Num0", NumRec);
                            valuesAtribRec.put("Data0", Data);
                            valuesAtribRec.put("Tipo1", TipoMov.Codigo);
                            valuesAtribRec.put("Ano1", Ano);
                            valuesAtribRec.put("Num1", NumDoc);
                            valuesAtribRec.put("Data1", Data);
                            valuesAtribRec.put("Avalor", ValorRec);
                            valuesAtribRec.put("CliFor", "C");
                            valuesAtribRec.put("Terceiro", CliRec.Codigo);
                            valuesAtribRec.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            valuesAtribRec.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesAtribRec.put("DocManual", 0);
                            valuesAtribRec.put("Identifica", "");
                            valuesAtribRec.put("Estado", "N");
                            valuesAtribRec.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                            valuesAtribRec.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                            empresa.Database().insertOrThrow("Atribui", null, valuesAtribRec);
                            // The document's SaldoDoc is reduced by the receipt value, so a
                            // document that started at TotDoc ends at zero.
                            empresa.Database().execSQL("Update MovCliente Set SaldoDoc=SaldoDoc-? Where Tipo=? and Numero=? and Ano=?",
                                    new Object[]{ValorRec, TipoMov.Codigo, NumDoc, Ano});

                            if (!TipoMovRec.AfectaCaixa.equals("NA")) {
                                for (int i = 0; i < PagaComoRecFS.size(); i++) {
                                    CTabFormasPagSelRec rec = PagaComoRecFS.get(i);
                                    ContentValues valuesCaixa = new ContentValues();
                                    valuesCaixa.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
                                    valuesCaixa.put("Data", Data);
                                    valuesCaixa.put("Tipo", TipoMovRec.Codigo);
                                    valuesCaixa.put("Numero", NumRec);
                                    valuesCaixa.put("Ano", Ano);
                                    valuesCaixa.put("PagaComo", rec.getCodigo());
                                    valuesCaixa.put("Cambio", MainMod.config_ParamGeral.CambioDef);
                                    valuesCaixa.put("Observa", "");
                                    valuesCaixa.put("Valor1", 0.0);
                                    valuesCaixa.put("Valor2", 0.0);
                                    valuesCaixa.put("Valor3", 0.0);
                                    valuesCaixa.put("Valor4", 0.0);
                                    valuesCaixa.put("Valor5", 0.0);
                                    valuesCaixa.put("Valor6", 0.0);
                                    valuesCaixa.put("Desconto1", 0.0);
                                    valuesCaixa.put("Desconto2", 0.0);
                                    valuesCaixa.put("Desconto3", 0.0);
                                    valuesCaixa.put("Desconto4", 0.0);
                                    valuesCaixa.put("Desconto5", 0.0);
                                    valuesCaixa.put("Desconto6", 0.0);
                                    valuesCaixa.put("ValIva1", 0.0);
                                    valuesCaixa.put("ValIva2", 0.0);
                                    valuesCaixa.put("ValIva3", 0.0);
                                    valuesCaixa.put("ValIva4", 0.0);
                                    valuesCaixa.put("ValIva5", 0.0);
                                    valuesCaixa.put("ValIva6", 0.0);
                                    valuesCaixa.put("TaxIva1", 0.0);
                                    valuesCaixa.put("TaxIva2", 0.0);
                                    valuesCaixa.put("TaxIva3", 0.0);
                                    valuesCaixa.put("TaxIva4", 0.0);
                                    valuesCaixa.put("TaxIva5", 0.0);
                                    valuesCaixa.put("TaxIva6", 0.0);
                                    valuesCaixa.put("Afecta", TipoMovRec.AfectaCaixa);
                                    valuesCaixa.put("ValorTotal", rec.getValor());
                                    valuesCaixa.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                    valuesCaixa.put("DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                    valuesCaixa.put("Tabiva1", "");
                                    valuesCaixa.put("Tabiva2", "");
                                    valuesCaixa.put("Tabiva3", "");
                                    valuesCaixa.put("Tabiva4", "");
                                    valuesCaixa.put("Tabiva5", "");
                                    valuesCaixa.put("Tabiva6", "");
                                    valuesCaixa.put("ValCambio", 1.0);
                                    valuesCaixa.put("NomeEntidade", CliRec.Descricao);
                                    valuesCaixa.put("IvaIntra1", 0.0);
                                    valuesCaixa.put("IvaIntra2", 0.0);
                                    valuesCaixa.put("IvaIntra3", 0.0);
                                    valuesCaixa.put("IvaIntra4", 0.0);
                                    valuesCaixa.put("IvaIntra5", 0.0);
                                    valuesCaixa.put("IvaIntra6", 0.0);
                                    valuesCaixa.put("Hora", Funcoes.string_getCalendarDate(myCal, "HH:mm"));
                                    valuesCaixa.put("Exportou", 0);
                                    valuesCaixa.put("HoraSys", Funcoes.string_getCalendarDate(myCal, "HH:mm:ss"));
                                    valuesCaixa.put("Estado", "N");
                                    valuesCaixa.put("Estado_DataSys", Funcoes.string_getCalendarDate(myCal, "yyyy-MM-dd HH:mm:ss"));
                                    valuesCaixa.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
                                    valuesCaixa.put("Estado_Motivo", "");
                                    empresa.Database().insertOrThrow("MovCaixa", null, valuesCaixa);
                                }
                            }

                            // dados de transporte do recibo (reaproveita os valores do documento)
                            valuesTransp.put("Tipo", TipoMovRec.Codigo);
                            // The document's transport values are reused under the receipt's key.
                            // SAFT_Afecta keeps the document's value because it is not set again.
                            valuesTransp.put("Numero", NumRec);
                            valuesTransp.put("Ano", Ano);
                            valuesTransp.put("Terceiro", CliRec.Codigo);
                            valuesTransp.put("CliFor", "C");
                            valuesTransp.put("Data_Inicio", getDadosTransp().Data_Inicio);
                            valuesTransp.put("Hora_Inicio", getDadosTransp().Hora_Inicio);
                            valuesTransp.put("Data_Fim", getDadosTransp().Data_Fim);
                            valuesTransp.put("Hora_Fim", getDadosTransp().Hora_Fim);
                            valuesTransp.put("Data_Recepcao", getDadosTransp().Data_Recepcao);
                            valuesTransp.put("Data_Entrega", getDadosTransp().Data_Entrega);
                            valuesTransp.put("Carga_EntregaID", getDadosTransp().Carga_EntregaID);
                            valuesTransp.put("Carga_ArmazemDescricao", getDadosTransp().Carga_ArmazemDescricao);
                            valuesTransp.put("Carga_Localizacao", getDadosTransp().Carga_Localizacao);
                            valuesTransp.put("Carga_CodPostal", getDadosTransp().Carga_CodPostal);
                            valuesTransp.put("Carga_Rua", getDadosTransp().Carga_Rua);
                            valuesTransp.put("Carga_Policia", Funcoes.Mid(getDadosTransp().Carga_Policia, 0, 10));
                            valuesTransp.put("Carga_Morada", getDadosTransp().Carga_Morada);
                            valuesTransp.put("Carga_Localidade", getDadosTransp().Carga_Localidade);
                            valuesTransp.put("Carga_Distrito", getDadosTransp().Carga_Distrito);
                            valuesTransp.put("Carga_Pais", getDadosTransp().Carga_Pais);
                            valuesTransp.put("Descarga_EntregaID", getDadosTransp().Descarga_EntregaID);
                            valuesTransp.put("Descarga_ArmazemDescricao", getDadosTransp().Descarga_ArmazemDescricao);
                            valuesTransp.put("Descarga_Localizacao", getDadosTransp().Descarga_Localizacao);
                            valuesTransp.put("Descarga_CodPostal", getDadosTransp().Descarga_CodPostal);
                            valuesTransp.put("Descarga_Rua", getDadosTransp().Descarga_Rua);
                            valuesTransp.put("Descarga_Policia", Funcoes.Mid(getDadosTransp().Descarga_Policia, 0, 10));
                            valuesTransp.put("Descarga_Morada", getDadosTransp().Descarga_Morada);
                            valuesTransp.put("Descarga_Localidade", getDadosTransp().Descarga_Localidade);
                            valuesTransp.put("Descarga_Distrito", getDadosTransp().Descarga_Distrito);
                            valuesTransp.put("Descarga_Pais", getDadosTransp().Descarga_Pais);
                            empresa.Database().insertOrThrow("DadosTransporte", null, valuesTransp);
                            CTabTipoMov.ActualizaUltMov(empresa, TipoMovRec.Codigo, Ano, hashRec, Data, NumRec);
                        } catch (SQLException e) {
                            LastErrorMsg = e.getMessage();
                            e.printStackTrace();
                            // The error is rethrown so the outer catch stops the close and the
                            // finally block rolls everything back.
                            throw e;
                        }
                        // The receipt number and year are recorded, and NumPagamento switches to
                        // the receipt, so the payment and reference steps below refer to it.
                        NumeroReciboFS = NumRec;
                        AnoReciboFS = Ano;
                        NumPagamento = NumRec;
                    }

                    //-------------------------------------------------------------------------------------------------
                    // 8. RGPD, MB WAY e referencia MB
                    //-------------------------------------------------------------------------------------------------
                    if (mUpdateCliRGPD) {
                        // Client consent column, written only when FechaDoc asked for it.
                        ContentValues valuesRGPD = new ContentValues();
                        valuesRGPD.put("RGPD", mCliRGPD);
                        empresa.Database().update("Clientes", valuesRGPD, " Codigo=?", new String[]{Cliente.Codigo});
                    }
                    // With a payment transaction ID, its row is tagged with the type, number and
                    // year, and ServiceConnect is called. The context is then cast to Activity, so
                    // it must be one.
                    if (m_MBWAY_transactionID.trim().length() > 0) {
                        ContentValues valuesMBWay = new ContentValues();
                        valuesMBWay.put("Tipo", TipoMov.Codigo);
                        valuesMBWay.put("Numero", NumPagamento);
                        valuesMBWay.put("Ano", Ano);
                        empresa.Database().update("ECU4_EPagamentos_Transactions", valuesMBWay, " TransactionID=?",
                                new String[]{m_MBWAY_transactionID});
                        new ServiceConnect((Activity) context, context, MainMod.WS_Service_ServerAddress)
                                .Final_Pagamento_MBWAY(TipoMov.Codigo, NumPagamento, Ano, m_MBWAY_transactionID);
                    }
                    // Referencia_MB runs on every close that reaches this point, with the receipt
                    // number when a receipt was issued.
                    MainMod.Referencia_MB(context, TipoMov.Codigo, NumPagamento, Data, Vencimento, TotDoc);
                    publishProgress("Fim da transacção");
                    // Success is marked after the last write; the commit happens when the finally
                    // block ends the transaction.
                    empresa.Database().setTransactionSuccessful();
                    NumResult = NumDoc;
                    result = true;

                    // limpar o documento
                    mlinhas = new ArrayList<>();
                    // Lines, IVA summary, taxes, transport data and payments are replaced by empty
                    // objects, and the type's number, load date and last hash are blanked so the
                    // next close reloads them. Client, date, observations and receipt payments are
                    // kept. A later close needs CalcValoresDoc first, because mResIva is now
                    // empty.
                    mResIva = new ArrayList<>();
                    mimpostos = new HashMap<>();
                    dadosTransp = new CDadosTransporte();
                    PagaComo = new ArrayList<>();
                    TipoMov.Mov_ProxNumero = "";
                    TipoMov.Mov_DataLoad = "";
                    TipoMov.Mov_UltHash = "";
                } catch (SQLException e) {
                    // Any failure keeps only the message: result stays false and the transaction
                    // is rolled back.
                    LastErrorMsg = e.getMessage();
                } catch (Exception e) {
                    LastErrorMsg = e.getMessage();
                } finally {
                    if (empresa.Database().isOpen())
                        if (empresa.Database().inTransaction())
                            empresa.Database().endTransaction();
                }
                return result;
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        }
    }

    /**
     * Builds fresh transport data from the configuration, the document date and the client,
     * replacing dadosTransp on the background thread. onPreparaDadosTransporte gets false before
     * and true after. The start and end times are worked out first, then the load and unload
     * addresses.
     */
    private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.w("LoadDadosTransp", "ini");
            if (thisInstance.onPreparaDadosTransporte != null)
                onPreparaDadosTransporte.onPreparaDadosTransporte(false);
        }

        @Override
        protected Void doInBackground(Context... params) {
            boolean inverteLocais;
            DB_Empresa DB_Empresa = mDbe;

            CTabClientes TmpCliente = new CTabClientes();
            // A fresh copy of the client is read from the database for the postal code, street and
            // Policia used when Carga_LD is "F"; the other unload fields come from the in-memory
            // Cliente.
            TmpCliente.LoadDB(DB_Empresa, Cliente.Codigo);

            dadosTransp = new CDadosTransporte();
            //---------------------------------
            boolean cargaDia = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
            boolean cargaHora = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
            int cargaHoraAdd = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
            boolean cargaLDfor = MainMod.config_UtilConfGeral.Carga_LD.equals("F");
            int dataHoraTran = MainMod.config_UtilConfGeral.Carga_IniTransp_AddMinutos; //minutos a somar à hora de inicio do transporte
            String horaDescargaDefault = MainMod.config_UtilConfGeral.Descarga_HoraDefault;
            String dataDiferente = MainMod.config_UtilConfGeral.Carga_DataDifHoraIniTransp;

            dadosTransp.CliFor = "C";

            //Notas de crédito e devoluções trocam os locais de carga e descarga
            inverteLocais = TipoMov.TipoMovClassifica.equals("NC") || TipoMov.TipoMovClassifica.equals("GD");

            //Carga Por Dia, data definida pela data de saida do documento, hora do dia
            boolean dataDifDataSaida = !(Funcoes.string_getCurrentDateAMD().equals(Data));

            // dataDifDataSaida is true when the document date is not today, and the start hour is
            // then the configured Carga_DataDifHoraIniTransp instead of the current time.
            if (cargaDia) {
                dadosTransp.Data_Inicio = Data;
                if (!dataDifDataSaida)
                    dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);
                else
                    dadosTransp.Hora_Inicio = dataDiferente; //hora configurada quando a data difere da atual

                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            //Carga Por Hora, data atual, hora do dia
            if (cargaHora) {
                dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
                if (!dataDifDataSaida)
                    dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0, 5);
                else
                    dadosTransp.Hora_Inicio = dataDiferente; //hora configurada quando a data difere da atual

                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            //Documento Transporte: soma os minutos configurados e corrige o desvio horário na hora de inicio
            if (FuncoesVerba.IsDocTransporte(TipoMov.TipoMovClassifica) && (dataHoraTran > 0 || MainMod.config_UtilConfGeral.DesvioHorario != 0)) {
                //inicio do movimento
                GregorianCalendar d = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
                if (!dataDifDataSaida) {
                    d.add(GregorianCalendar.MINUTE, dataHoraTran);
                    d.add(GregorianCalendar.HOUR, MainMod.config_UtilConfGeral.DesvioHorario * -1);
                }

                dadosTransp.Data_Inicio = Funcoes.string_GetAMDFromCalendar(d);
                dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(d, "HH:mm");

                //fim do movimento fica igual ao do inicio
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            // Without a default unload hour, the end is the start plus Carga_DH_AddHora hours,
            // moving to the next date when needed (23:00 plus 2 gives 01:00 the next day). With a
            // default hour, the end is that hour on the start date, raised to the start hour when
            // it is earlier; HH:mm strings compare correctly as text.
            if (horaDescargaDefault.equals("")) {
                //Soma N horas á hora de inicio e calculo a hora de fim
                if (!dadosTransp.Hora_Fim.equals("") && cargaHoraAdd > 0) {
                    GregorianCalendar d = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio + " " + dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
                    d.add(GregorianCalendar.HOUR, cargaHoraAdd);

                    dadosTransp.Data_Fim = Funcoes.string_GetAMDFromCalendar(d);
                    dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(d, "HH:mm");
                }
            } else {
                //hora de descarga defininda no painel de configurações - a data é sempre igual
                dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
                dadosTransp.Hora_Fim = horaDescargaDefault;

                //se a hora final for anterior á hora de inicio, assume a hora de inicio
                if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio) < 0)
                    dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
            }

            // Verifica as configurações de "Local de Carga" dos campos config
            String Carga_ArmazemDescricao = MainMod.config_ParamGeral.Carga_ArmazemDescricao;
            // Load fields default to the company address from ParamGeral, and unload fields to the
            // client's address.
            String Carga_Localizacao = MainMod.config_ParamGeral.Carga_Localizacao;
            String Carga_CodPostal = MainMod.config_ParamGeral.CodPostEmpresa;
            String Carga_Morada = MainMod.config_ParamGeral.MoradaEmpresa;
            String Carga_Rua = MainMod.config_ParamGeral.RuaEmpresa;
            String Carga_Policia = MainMod.config_ParamGeral.PoliciaEmpresa;
            String Carga_Localidade = MainMod.config_ParamGeral.LocalidadeEmpresa;
            String Carga_Distrito = MainMod.config_ParamGeral.DistritoEmpresa;
            String Carga_Pais = MainMod.config_ParamGeral.PaisEmpresa;
            // Verifica as configurações de "Local de Descarga" dinamicas do cliente
            String Descarga_CodPostal = Cliente.CodPost;
            String Descarga_Morada = Cliente.Morada;
            String Descarga_Rua = Cliente.Rua;
            String Descarga_Policia = Cliente.Policia;
            String Descarga_Localidade = Cliente.Local;
            String Descarga_Distrito = Cliente.Distrito;
            String Descarga_Pais = Cliente.Pais;

            // Carga_LD "F" takes the postal code, street and Policia from the freshly read client.
            if (cargaLDfor) {
                // codigo postal, rua e policia vêm da ficha do cliente
                Descarga_CodPostal = TmpCliente.CodPost;
                Descarga_Rua = TmpCliente.Rua;
                Descarga_Policia = TmpCliente.Policia;
                Descarga_Morada = Cliente.Morada;
                Descarga_Localidade = Cliente.Local;
                Descarga_Distrito = Cliente.Distrito;
                Descarga_Pais = Cliente.Pais;
            }

            if (ModoExpedicao.trim().equals(""))
                ModoExpedicao = Funcoes.string_getFieldValue(DB_Empresa, "Select Expedicao from MovCliente Where codigo=? and Expedicao <> '' Order By NumRegisto Desc Limit 1",
                        new String[]{Cliente.Codigo}, "Expedicao");

            // Normally the company is the load point and the client the unload point, with
            // "Desconhecido" as the unload warehouse and location. For the inverted
            // classifications the two sides are swapped.
            if (!inverteLocais) {
                dadosTransp.Carga_ArmazemDescricao = Carga_ArmazemDescricao;
                dadosTransp.Carga_Localizacao = Carga_Localizacao;
                dadosTransp.Carga_CodPostal = Carga_CodPostal;
                dadosTransp.Carga_Rua = Carga_Rua;
                dadosTransp.Carga_Policia = Carga_Policia;
                dadosTransp.Carga_Morada = Carga_Morada;
                dadosTransp.Carga_Localidade = Carga_Localidade;
                dadosTransp.Carga_Distrito = Carga_Distrito;
                dadosTransp.Carga_Pais = Carga_Pais;

                dadosTransp.Descarga_ArmazemDescricao = "Desconhecido";
                dadosTransp.Descarga_Localizacao = "Desconhecido";
                dadosTransp.Descarga_CodPostal = Descarga_CodPostal;
                dadosTransp.Descarga_Rua = Descarga_Rua;
                dadosTransp.Descarga_Policia = Descarga_Policia;
                dadosTransp.Descarga_Morada = Descarga_Morada;
                dadosTransp.Descarga_Localidade = Descarga_Localidade;
                dadosTransp.Descarga_Distrito = Descarga_Distrito;
                dadosTransp.Descarga_Pais = Descarga_Pais;
            } else {
                dadosTransp.Carga_ArmazemDescricao = "Desconhecido";
                dadosTransp.Carga_Localizacao = "Desconhecido";
                dadosTransp.Carga_CodPostal = Descarga_CodPostal;
                dadosTransp.Carga_Rua = Descarga_Rua;
                dadosTransp.Carga_Policia = Descarga_Policia;
                dadosTransp.Carga_Morada = Descarga_Morada;
                dadosTransp.Carga_Localidade = Descarga_Localidade;
                dadosTransp.Carga_Distrito = Descarga_Distrito;
                dadosTransp.Carga_Pais = Descarga_Pais;

                dadosTransp.Descarga_ArmazemDescricao = Carga_ArmazemDescricao;
                dadosTransp.Descarga_Localizacao = Carga_Localizacao;
                dadosTransp.Descarga_CodPostal = Carga_CodPostal;
                dadosTransp.Descarga_Rua = Carga_Rua;
                dadosTransp.Descarga_Policia = Carga_Policia;
                dadosTransp.Descarga_Morada = Carga_Morada;
                dadosTransp.Descarga_Localidade = Carga_Localidade;
                dadosTransp.Descarga_Distrito = Carga_Distrito;
                dadosTransp.Descarga_Pais = Carga_Pais;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.w("LoadDadosTransp", "fim");
            if (thisInstance.onPreparaDadosTransporte != null)
                onPreparaDadosTransporte.onPreparaDadosTransporte(true);
        }
    }

    /**
     * Saves every line with a non-zero quantity through AddLinhaToDoc, without recalculating after
     * each line. A failing line does not stop the loop; only the last error message is kept and
     * reported. Totals are recalculated once afterwards unless an exception escaped, and
     * mGravaAsyncTask is lowered after the listener has been told.
     */
    private class GravaLinhasAsync extends AsyncTask<Void, Void, Boolean> {

        private Context mctx;
        private String mModulo;
        private String mExMessage = "";

        GravaLinhasAsync(Context ctx, String modulo) {
            mctx = ctx;
            mModulo = modulo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the UI thread before the background work starts, so that AddLinhaToDoc
            // stops appending to mlinhas during the loop.
            mGravaAsyncTask = true;
            if (thisInstance.monGravaLinhas != null)
                thisInstance.monGravaLinhas.onGravaLinhasAsync(false, "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (DocLinha dl : mlinhas) {
                    //so é inserida a linha se tiver quantidade
                    if (dl.getQuantNormal() != 0)
                    {
                        // Each line is recomputed before it is saved; lines with zero quantity are
                        // neither recomputed nor saved, and they stay in the list.
                        dl.ActValoresLinha();
                        if (AddLinhaToDoc(mModulo, dl, true, false) < 0)
                            mExMessage = String.valueOf(LastErrorMsg);
                    }
                }
                // Document totals are recalculated once, on the UI thread, after all lines have
                // been added.
                return true;
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                // An unexpected error is turned into a message by DBCrypt.MensagemDe and returned
                // through the listener, and the totals are then not recalculated.
                mExMessage = DBCrypt.MensagemDe(ex);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result)
                CalcValoresDoc();
            if (thisInstance.monGravaLinhas != null)
                thisInstance.monGravaLinhas.onGravaLinhasAsync(true, mExMessage);
            mGravaAsyncTask = false;
        }
    }

    /**
     * Tries out a final discount without keeping its database writes. It opens its own connection,
     * starts a transaction, runs DescontoGeralDocAberto and ends the transaction without marking
     * it successful, which rolls the row updates back. The lines and totals in memory keep the
     * simulated values, and the chosen discount stays in the mDescFinal fields for
     * FechaDocDirecto. A non-cancelable progress dialog is shown meanwhile.
     */
    private class SimulaTotais extends AsyncTask<Void, Void, Boolean> {

        private Context mCtx;
        private double mDescPer = 0;
        private double mDescVal = 0;
        private double mDescTot = 0;
        private ProgressDialog pgSimul;

        public SimulaTotais(Context ctx, double descPer, double descVal, double descTot) {
            mDescPer = descPer;
            mDescVal = descVal;
            mDescTot = descTot;
            mCtx = ctx;
            // The flag is raised in the constructor, on the caller's thread, and lowered in
            // onPostExecute.
            mIsSimulandoTotais = true;
            mDescFinal_Val = 0;
            mDescFinal_Perc = 0;
            mDescFinal_TotDoc = 0;
            mRetMsg_DescFinal = "";
            // Only one discount is kept for the close: a percentage wins over a value, and a value
            // over a final total. Example: a percentage of 5 and a value of 10 keep only the 5.
            if (descPer != 0) {
                mDescFinal_Perc = descPer;
            } else {
                if (descVal != 0) {
                    mDescFinal_Val = descVal;
                } else {
                    if (descTot != 0) {
                        mDescFinal_TotDoc = descTot;
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgSimul = ProgressDialog.show(mCtx, "Aguarde por favor", "Calculando Totais", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // A separate DB_Empresa on MainMod.DB_EmpresaName is opened here and closed in the
            // finally block, so mDbe's connection is not touched.
            DB_Empresa DB_Empresa = new DB_Empresa(mCtx, MainMod.DB_EmpresaName);

            try {
                DB_Empresa.open();
                DB_Empresa.Database().beginTransaction();

                // a transação termina sem ser confirmada: apenas simula os totais
                result = DescontoGeralDocAberto(mCtx, DB_Empresa, mDescPer, mDescVal, mDescTot);

                DB_Empresa.Database().endTransaction();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            } finally {
                if (DB_Empresa.Database().isOpen())
                    DB_Empresa.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pgSimul.dismiss();
            // onSimulaTotais gets the simulation result and the limit message, if one was set.
            if (onSimulaTotais != null)
                onSimulaTotais.onSimulaTotais(result, mRetMsg_DescFinal);
            mIsSimulandoTotais = false;
        }

    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, as in ImprimeDocs. The
     * RuntimeException return type lets CloseDoc.FechaDocDirecto write "throw rethrow$(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }
}
