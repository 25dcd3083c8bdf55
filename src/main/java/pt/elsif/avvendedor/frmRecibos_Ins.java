/*
 * Lets the user enter a customer receipt. The user picks a customer and a receipt movement type,
 * and the customer's open documents load into a checkable list. Amounts to settle are assigned per
 * row by tapping, through a per-row dialog, through prompt-payment discounts or automatically, and
 * the receipt is then saved. Saving passes a chain of checks and dialogs (series, emission days,
 * overdue documents, mandatory assignment, transport data, date validity, RGPD consent, discount
 * exemption reason, MB WAY) before GravaRecibo writes everything in one transaction. The list
 * lvwLista is the shared state: LoadDocs fills it, the editors change its AAtribuir and discount
 * columns, CalculaTotalRec sums it into the total, and GravaRecibo turns it into lines and
 * assignments.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmRecibos_Ins extends Activity {
	/**
	 * True on a large display; selects the tab layout, the list's text size and row height, the
	 * width of the assignment dialog, and whether the list height follows its record count after
	 * loading.
	 */
	boolean bigscr;
	
	/**
	 * RGPD value of the customer picked in ctabCliente. When it is 0 and ClassificaRGPD_FT is 1,
	 * GravaRecibo_CheckRGPD asks for consent before saving.
	 */
	private int mClienteRGPD=0;
	
	DB_Empresa m_dbe;
	Context m_ctx;

	/**
	 * Transport data for the receipt. LoadDadosTransporte rebuilds it on every customer selection
	 * and the transport dialog edits it. GravaRecibo reads it both for the load and unload names
	 * and for the DadosTransporte rows.
	 */
	CDadosTransporte dadosTransp;
	
	CTabPesqTipoMov ctabTipoMov;
	
	CTabPesqClientes ctabCliente;
	CTabFormasPagSel ctabFormaPag;
	/**
	 * Set in CalculaTotalRec.onPostExecute: true when the summed D+/D-/C+/C- amounts pass all
	 * three ordering checks there, false as soon as one fails.
	 */
	private boolean mControloDCMaisMenos = false;
	/**
	 * Sum of DescontoPPAplicado over every list row, recomputed by each CalculaTotalRec run. A
	 * nonzero value makes the save button also validate the series of the discount movement type.
	 */
	private double mLastTotalDescontoPP = 0;
	
	/**
	 * Document date. Its year-month-day text feeds the balance lookup, the series and date checks,
	 * the due-date calculation and the year stored on every saved row.
	 */
	Edata edatData;
	
	EValor evalLimiteCred;
	EValor evalSaldo;
	EValor evalTotalRecibo;
	
	EButton butGravar;
	EButton butCancelar;
	EButton butDescontosPP;
	EButton butAtribAuto;
	
	/**
	 * Open documents of the customer. PorAtribuir holds the document's open balance, AAtribuir the
	 * amount settled now, DescontoPP the discount percentage and DescontoPPAplicado the discount
	 * amount. Afecta is one of D+, D-, C+, C-.
	 */
	ListViewManager lvwLista;
	
	/**
	 * Progress dialog created in GravaRecibo.onPreExecute. It is reused for the printing message
	 * and dismissed in onPostExecute or in the print listener.
	 */
	ProgressDialog m_pgdialog;
	
	ETextBox txtObsExt;
	ETextBox txtObserva;
	
	/**
	 * Per-row assignment dialog; a new one is built on each long click and the evalAtrib fields
	 * below point into it.
	 */
	Dialog m_dialogAtrib;
	
	/**
	 * Fields of the assignment dialog that CalculaAtribLinha reads and writes; they only hold
	 * views after a long click has built the dialog.
	 */
	EValor evalAtribTotalDoc;
	EValor evalAtribPorAtribuir;
	EValor evalAtribAAtribuir;
	EValor evalAtribPerDescPP;
	EValor evalAtribValDescPP;
	
	EButton butAtribGravar;
	EButton butAtribCancelar;
	
	/**
	 * Transport dialog, rebuilt each time ContinuarGravarFinal needs it; the fields below are
	 * bound to its views at that moment.
	 */
	Dialog m_dialogTransp;
	
	/**
	 * Transport dialog inputs. They are loaded from dadosTransp when the dialog opens and copied
	 * back into it by the Continuar button, so reopening shows the last confirmed values.
	 */
	Edata m_edatData_Inicio;
	Ehora m_ehorHora_Inicio;
	Edata m_edatData_Recepcao;
	Edata m_edatData_Fim;
	Ehora m_ehorHora_Fim;
	Edata m_edatData_Entrega;
	
	ETextBox m_txtCarga_ArmazemDescricao;
	ETextBox m_txtCarga_Localizacao;
	CTabPesqPostal m_ctabCarga_CodPostal;
	ETextBox m_txtCarga_Rua;
	ETextBox m_txtCarga_Policia;
	ETextBox m_txtCarga_Morada;
	ETextBox m_txtCarga_Localidade;
	ETextBox m_txtCarga_Distrito;
	CTabPesqDefault m_ctabCarga_Pais;
	ETextBox m_txtCarga_EntregaID;
	
	ETextBox m_txtDescarga_ArmazemDescricao;
	ETextBox m_txtDescarga_Localizacao;
	CTabPesqPostal m_ctabDescarga_CodPostal;
	ETextBox m_txtDescarga_Rua;
	ETextBox m_txtDescarga_Policia;
	ETextBox m_txtDescarga_Morada;
	ETextBox m_txtDescarga_Localidade;
	ETextBox m_txtDescarga_Distrito;
	CTabPesqDefault m_ctabDescarga_Pais;
	ETextBox m_txtDescarga_EntregaID;
	
	/**
	 * Buttons of the transport dialog: swap load and unload data, confirm and go on with saving,
	 * or close without saving.
	 */
	EButton butTranspInverter;
	EButton butTranspContinuar;
	EButton butTranspCancelar;
	
	
	/**
	 * Closes the company database whenever the activity leaves the foreground; onResume opens it
	 * again.
	 */
	@Override 
	protected void onPause() {
		super.onPause();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_dbe.open();
	}
	
	/**
	 * Closes the database before the default back handling finishes the activity without saving.
	 */
	@Override
	public void onBackPressed() {
		FuncoesDB.DbEmp_Close(m_dbe);
	    super.onBackPressed();
	}
	
	/**
	 * Builds an explicit intent for this activity with an empty extras bundle. The activity
	 * returns NumGerado, TipoGerado and AnoGerado through setResult only on the PDF printing path.
	 */
	public static Intent GetBaseIntent(Context ctx) {
		Intent it = new Intent(ctx,frmRecibos_Ins.class);
		Bundle b = new Bundle();
		it.putExtras(b);
		return it;
	}
	
	
	/**
	 * Binds the views and their listeners, builds the list columns, and preselects the movement
	 * type when only one receipt type is configured.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		  
		m_ctx = this;
		// The database stays open for the life of the screen apart from pauses; every lookup
		// control and background task below uses this one instance.
		m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		m_dbe.open(); 

		setTitle("Recibos de Clientes");
		//
		bigscr = Funcoes.boolean_IsBigDisplay();
		//
		if (bigscr==true){
			setContentView(R.layout.frmrecibos_ins_tab);
		} else {
			setContentView(R.layout.frmrecibos_ins);
		}

		getIntent().getExtras();

		// inicializamos dados de Transporte
		dadosTransp = new CDadosTransporte();
		
		ctabCliente = (CTabPesqClientes)findViewById(R.id.frmRecibos_Ins_ctabCliente);
		ctabCliente._setDBEmpresa(m_dbe);
		ctabCliente._Init(m_ctx, true,true);
		// Picking a customer checks the VAT number, stores the RGPD value, and resets the payment
		// forms and the total. A customer with a code then gets balance, credit limit, default
		// payment and transport defaults; otherwise the list is cleared. Documents reload only
		// when both a movement type and a customer code are set, and LoadDocs reads only the first
		// parameter, the customer code.
		ctabCliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
			public void onClicou(CTabClientes cli) {
				if (cli==null)return;
				
				// Only customers whose Diversos flag is "0" get the VAT number check; a non-empty
				// message is shown as a warning but does not block the selection.
				if (cli.Diversos.equals("0")){
					String s = FuncoesVerba.ValidaContribuinte(cli.Pais, cli.Contribuinte);
					if (s.trim().length()>0){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", s, "Ok").show();
					}
				}
				
				// Clearing the payment forms and the total here means any amounts entered for the
				// previous customer are dropped.
				mClienteRGPD = cli.RGPD;
				ctabFormaPag._LimpaValores();
				evalTotalRecibo._setValor(0);
				
				// An empty code means the selection was cleared, so the list and totals are reset
				// instead of loaded.
				if (cli.Codigo.trim().length()>0){
					// Rechecks the cash-VAT condition for this customer against the currently
					// chosen movement type.
					MainMod.checkIvaCaixa(m_ctx, cli,ctabTipoMov._getConteudo());
					//
					new LoadDadosTransporte().execute(m_ctx);
					//
					double d = cli._getSaldo(m_ctx,cli.Codigo, edatData._getDataAMD());
					// The balance is read as of the document date in edatData, so changing the
					// date later does not refresh it.
					evalSaldo._setValor(d);
					//
					evalLimiteCred._setValor(cli.LimiteCredito);
					//
					ctabFormaPag._setSelected(cli.PagaComo);
				} else {
					// Clearing records alone is not enough; _notifyAdapter is needed for the list
					// view to redraw empty.
					lvwLista._clearRecords();
					lvwLista._notifyAdapter();
					evalTotalRecibo._setValor(0);
					ctabFormaPag._setValor(0);
				}
				// dados do(s) documento(s)
				if (ctabTipoMov._getConteudo().Codigo.trim().length()>0 && cli.Codigo.length()>0)
					new LoadDocs().execute(cli.Codigo,ctabTipoMov._getConteudo().AfectaCli,edatData._getDataAMD());
				
			} 
		});
		//
		edatData = (Edata)findViewById(R.id.frmRecibos_Ins_edatData);
		// Defaults the document date to today; LoadDadosTransporte also sets it to today if it is
		// found empty.
		edatData._setDataNow();
		//
		evalLimiteCred = (EValor)findViewById(R.id.frmRecibos_Ins_evalLimCred);
		// Credit limit and balance are display-only values filled from the selected customer.
		evalLimiteCred.setEnabled(false);
		evalLimiteCred._setNumDec(MainMod.config_ParamGeral.CasaDec); 
		//
		evalSaldo = (EValor)findViewById(R.id.frmRecibos_Ins_evalSaldo);
		evalSaldo.setEnabled(false);
		evalSaldo._setNumDec(MainMod.config_ParamGeral.CasaDec);
		//
		evalTotalRecibo = (EValor)findViewById(R.id.frmRecibos_Ins_evalTotalRecibo);
		// The total cannot be typed into directly; _setEditOnAlert opens an input alert whose
		// result arrives in onValorAlert below.
		evalTotalRecibo.setFocusable(false);
		evalTotalRecibo._setEditOnAlert(true); 
		evalTotalRecibo._setNumDec(MainMod.config_ParamGeral.CasaDec); 
		// A typed total replaces the payment-form value and reloads the documents. LoadDocs clears
		// the list first, so every manual assignment is lost and the user assigns again against
		// the new total.
		evalTotalRecibo.setOnValorAlertListener(new EValor.onValorAlertListener() {
			public void onValorAlert(double newval) {
				
				// Zero or negative totals are refused with a warning and leave the previous total
				// and payment forms unchanged.
				if (newval<=0){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
					return;
				}
				
				ctabFormaPag._setValor(newval);
				
				if (ctabCliente._getConteudo().Codigo.trim().length()>0){
					new LoadDocs().execute(ctabCliente._getConteudo().Codigo,ctabTipoMov._getConteudo().AfectaCli,edatData._getDataAMD());
				}
				
			} 
		}); 
		
		ctabTipoMov = (CTabPesqTipoMov) this.findViewById(R.id.frmRecibos_Ins_ctabTipoMov);
		ctabTipoMov._setDBEmpresa(m_dbe);
		ctabTipoMov._Init(m_ctx, false);
		// Appends a filter to the type lookup naming the two configured receipt types CredCli and
		// CredCliB together with a Recibo=1 test; the codes are concatenated into the SQL text.
		ctabTipoMov._setAdditionalAndSQL(" and TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCli + "' or TabTipoMov.Codigo='" + MainMod.config_ExportVendedores.CredCliB + "' and TabTipoMov.Recibo=1 ");
		// A new type switches between single and multiple payment forms. An empty type clears the
		// total, and with a customer present the cash-VAT check runs and the documents reload for
		// the new type.
		ctabTipoMov.setOnClicouListener(new CTabPesqTipoMov.onClicouListener() {
			public void onClicou(CTabTipoMov tm) {
				SetPagaComo();
				if (tm.Codigo.trim().length()==0){
					evalTotalRecibo._setValor(0);
				}
				// dados do(s) documento(s)
				if (ctabCliente._getConteudo().Codigo.trim().length()>0){
					MainMod.checkIvaCaixa(m_ctx, ctabCliente._getConteudo(), tm);
					new LoadDocs().execute(ctabCliente._getConteudo().Codigo,tm.AfectaCli,edatData._getDataAMD());
				}
			} 
		});
		
		txtObsExt = (ETextBox)findViewById(R.id.frmRecibos_Ins_txtObsExtrato);
		txtObserva = (ETextBox)findViewById(R.id.frmRecibos_Ins_txtObserva);
		
		ctabFormaPag = (CTabFormasPagSel)findViewById(R.id.frmRecibos_Ins_ctabSelFormaPag);
		ctabFormaPag._setDBEmpresa(m_dbe);
		// Payment-form selector starts with a value of 0; CalculaTotalRec and the total alert keep
		// its value equal to the receipt total.
		ctabFormaPag._Init(m_ctx, false, 0);
		
		// Automatic assignment needs a positive total, which AtribAuto spreads over the list rows
		// in list order.
		butAtribAuto = (EButton)findViewById(R.id.frmRecibos_Ins_butAtribAuto);
		butAtribAuto._setAutoResizeImgs(false);
		butAtribAuto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (evalTotalRecibo._getValor()<=0){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que introduzir um valor maior que zero para atribuição automática!", "OK");
					return;
				}
				new AtribAuto().execute(evalTotalRecibo._getValor());
			} 
		});
		
		// First stage of saving. It validates the receipt type's series and, when any
		// prompt-payment discount exists, the discount type's series too. It then checks the
		// emission-day rule, which either blocks, warns with a continue choice, or passes before
		// ContinuarGravar0 runs.
		butGravar = (EButton)findViewById(R.id.frmRecibos_Ins_butGravar);
		butGravar._setAutoResizeImgs(false);
		butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String dataAMD = edatData._getDataAMD();
				
				RetDiversos r = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx,ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD(), false);
				if (!r.boolResult){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", r.retMsg,"Ok").show();
					return;
				}
				
				// mLastTotalDescontoPP comes from the last CalculaTotalRec run, so discounts
				// applied since then are counted only after the next recalculation.
				if (mLastTotalDescontoPP!=0){
					r = FuncoesVerba.ValidaSeriesTabTipoMov(m_ctx,MainMod.config_ExportVendedores.DescPP, edatData._getDataAMD(), false);
					if (!r.boolResult){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção", r.retMsg,"Ok").show();
						return;
					}
				}

				// boolResult false means the date is blocked outright; a true result with a
				// message is only a warning the user may override.
				r = FuncoesVerba.CheckDiasEmissaoBloqueia(dataAMD);
				if (!r.boolResult){
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção", r.retMsg,"OK");
					return;
				}
				if (r.retMsg.trim().length()>0){
					VibraSounds.Play_Fail(m_ctx);
					Alert alert = new Alert(m_ctx);
					alert.Show2ButtonAlert("Atenção", r.retMsg, "Continuar", "Cancelar");
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
							// Only button 1, the Continuar choice, goes on with saving; cancelling
							// leaves the screen as it was.
							if (button == 1)
								ContinuarGravar0();
						}
					});
				} else
					ContinuarGravar0(); 

			} 
		});
		
		// Leaves without saving; the database is closed before finish.
		butCancelar = (EButton)findViewById(R.id.frmRecibos_Ins_butCancelar);
		butCancelar._setAutoResizeImgs(false);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FuncoesDB.DbEmp_Close(m_dbe); 
				finish();
			} 
		});
		
		// Applies prompt-payment discounts in bulk after asking whether only documents not yet
		// due, or all documents, qualify. It does nothing with an empty list and refuses when no
		// discount movement type DescPP is configured.
		butDescontosPP = (EButton)findViewById(R.id.frmRecibos_Ins_butDescontos);
		butDescontosPP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lvwLista._getRecordCount()==0)
					return;

				if (MainMod.config_ExportVendedores.DescPP.trim().length()==0){
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode aplicar descontos de Pronto Pagamento por não existir Tipo de Movimento definido para os mesmos.\r\nTipo de Desconto associado ao Vendedor - Configuração da Exportação", "Ok");
					return;
				}
				
				Alert alert = new Alert(m_ctx);
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
						if (button == 1){
							// Today's date as year-month-day text; comparing DataVenc against it
							// as strings orders the dates correctly, and an earlier DataVenc marks
							// the document as overdue.
							String d = Funcoes.string_getCurrentDateAMD();
							//
							boolean flag;
							// Only D+ rows with a nonzero DescontoPP percentage are touched, and
							// every qualifying row is checked whether or not it was checked
							// before.
							for (int i=0;i<lvwLista._getRecordCount();i++){
								if (lvwLista._getStringColumnValue(i, "Afecta").equals("D+")==true){
									if (lvwLista._getDoubleColumnValue(i, "DescontoPP")!=0){
										flag = true;
										// opção 1: só documentos não vencidos
										if (Icomp.equals("1")){
											// Option "1" skips documents whose due date is before
											// today; option "2" applies the discount to every
											// qualifying row.
											if (lvwLista._getStringColumnValue(i, "DataVenc").compareTo(d)<0)
												flag = false;
										}
										if (flag==true){
											// Discount is the percentage of the open balance.
											// Example: PorAtribuir 200 with DescontoPP 2 gives 4,
											// so AAtribuir becomes 196 and the row is checked.
											double desc = lvwLista._getDoubleColumnValue(i, "PorAtribuir")*(lvwLista._getDoubleColumnValue(i, "DescontoPP")/100);
											// Rounded with the selected customer's rounding rule
											// before being stored, so AAtribuir plus the discount
											// still equals the open balance.
											desc = FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,desc,10,false);
											lvwLista._setColumnValue(i, "DescontoPPAplicado", desc);
											lvwLista._setColumnValue(i, "AAtribuir", lvwLista._getDoubleColumnValue(i, "PorAtribuir")-desc);
											lvwLista._setItemChecked(i, true);
										}
									}
								}
							}
							//
							new CalculaTotalRec(false,false).execute();
						} 
					}
				});
				// Options are "key:label" pairs separated by semicolons, with "1" preselected; the
				// chosen key arrives as Icomp in the listener above.
				alert.ShowSingleSelDialog("Aplicação de descontos de PP", "Ok", "Cancelar", "1:Só a documentos não vencidos;2:A todos os documentos;", "1");
			} 
		});
		
		// With no discount movement type configured, the bulk discount button stays disabled for
		// the whole session.
		if (MainMod.config_ExportVendedores.DescPP.trim().length()==0){
			butDescontosPP.setEnabled(false);
		}
		
		// Column header height and row sizes depend on the display size chosen in onCreate.
		lvwLista = (ListViewManager)findViewById(R.id.frmRecibos_Ins_lvwLista);
		lvwLista._setCabHeight(50);
		if (bigscr==true){
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		} else {
			lvwLista._setTextSize(15);
			lvwLista._setRowHeight(40);
		}
		lvwLista._setPermanentSelector(true);
		
		ListViewColumn col;
		// Columns given width 0 (NumRegisto, Data, TipoMovClassifica, NumDocAT) carry values that
		// GravaRecibo needs when writing lines and assignments.
		col = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Tipo", "Tipo", 80, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Ano", "Ano", 100, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DataVenc", "Data Venc.", 130, 0, 1, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("TotalDoc","Total", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("PorAtribuir","Saldo", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("AAtribuir","A Atribuir", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DescontoPP","Desc. PP %", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col); 
		col = new ListViewColumn("DescontoPPAplicado","Desc. PP Ap.", 145, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Afecta", "Af.", 60, 2, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Data", "Data", 0, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("TipoMovClassifica", "TipoMovClassifica", 0, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("NumDocAT", "NumDocAT", 0, 0, 0, "", 0);
		lvwLista._addColumn(col);
		
		// NumRegisto, the MovCliente row number, identifies and orders each row; rows still appear
		// in the query's due-date order as long as NumRegisto follows insertion.
		lvwLista._setFieldForRecordID("NumRegisto");
		lvwLista._setSorted(true);
		lvwLista._setSortkey("NumRegisto");
		lvwLista._setCheckBoxes(true); 
		lvwLista._InitAdapter();
		
		// A long click opens the assignment dialog for that row, prefilled with its total, open
		// balance, amount to assign and discount values.
		lvwLista.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {
			public void onListLongClick(int pos, long rowid) {

				// A new dialog is built on every long click, so the evalAtrib fields always refer
				// to the dialog currently showing.
				m_dialogAtrib = new Dialog(m_ctx); 
				m_dialogAtrib.setTitle("Atribuição de Documento");
				// to set the title, make a check for that id
				TextView title = (TextView)m_dialogAtrib.findViewById(android.R.id.title);
				if (title != null) {
					title.setGravity(Gravity.CENTER); 
					title.setTextSize(25);
				}
				m_dialogAtrib.setContentView(R.layout.frmrecibos_ins_atrib);
				
				// The dialog takes a smaller share of the screen width on large displays.
				if (bigscr==true){
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogAtrib, 0.3f, 0.95f);
				} else { 
					Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogAtrib, 0.5f, 0.95f);
				}
				
				evalAtribTotalDoc = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalTotalDoc);
				evalAtribTotalDoc.setFocusable(false);
				evalAtribTotalDoc._setValor(lvwLista._getDoubleColumnValue(pos, "TotalDoc"));
				evalAtribTotalDoc._setNumDec(MainMod.config_ParamGeral.CasaDec);
				
				evalAtribPorAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPorAtribuir);
				evalAtribPorAtribuir.setFocusable(false);
				evalAtribPorAtribuir._setValor(lvwLista._getDoubleColumnValue(pos, "PorAtribuir"));
				evalAtribPorAtribuir._setNumDec(MainMod.config_ParamGeral.CasaDec);
				
				// AAtribuir of 0 means the row has no assignment yet, so the dialog proposes the
				// whole open balance.
				double aatrib = lvwLista._getDoubleColumnValue(pos, "AAtribuir");
				if (aatrib==0)
					aatrib = evalAtribPorAtribuir._getValor();
					
				evalAtribAAtribuir = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalAAtribuir);
				evalAtribAAtribuir._setValor(aatrib);
				evalAtribAAtribuir.setFocusable(false);
				// Amount and discount fields are edited through input alerts rather than direct
				// typing.
				evalAtribAAtribuir._setEditOnAlert(true);
				evalAtribAAtribuir._setNumDec(MainMod.config_ParamGeral.CasaDec);
				
				evalAtribPerDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalPerDescPP);
				evalAtribPerDescPP._setNumDec(2);
				evalAtribPerDescPP.setFocusable(false);
				evalAtribPerDescPP._setEditOnAlert(true);
				evalAtribPerDescPP._setValor(lvwLista._getDoubleColumnValue(pos, "DescontoPP"));
				
				evalAtribValDescPP = (EValor)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_evalValDescPP);
				evalAtribValDescPP._setNumDec(MainMod.config_ParamGeral.CasaDec);
				evalAtribValDescPP.setFocusable(false);
				evalAtribValDescPP._setEditOnAlert(true);
				evalAtribValDescPP._setValor(lvwLista._getDoubleColumnValue(pos, "DescontoPPAplicado"));
				
				//
				if (MainMod.config_ExportVendedores.DescPP.trim().length()==0){
					// Discount fields are disabled when no discount movement type is configured or
					// the row is not a D+ document, so only D+ documents can receive a
					// prompt-payment discount.
					evalAtribPerDescPP.setEnabled(false);
					evalAtribValDescPP.setEnabled(false);
				}
				if (lvwLista._getStringColumnValue(pos, "Afecta").equals("D+")==false){
					evalAtribPerDescPP.setEnabled(false);
					evalAtribValDescPP.setEnabled(false);
				}
				//
				
				evalAtribValDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
					// Typing a discount amount keeps that amount and recomputes the amount to
					// assign from it.
					public void onValorChanged(View v) {
						CalculaAtribLinha(false);
					} 
				});
				
				// Typing a percentage recomputes the discount amount from the open balance, then
				// the amount to assign.
				evalAtribPerDescPP.setOnValorChangedListener(new EValor.onValorChangedListener() {
					public void onValorChanged(View v) {
						CalculaAtribLinha(true);
					} 
				});
				
				butAtribGravar = (EButton)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_butGravar);
				butAtribGravar._setAutoResizeImgs(false);
				// Rejects, in order, an amount above the open balance, a discount above the open
				// balance, a negative discount, and amount plus discount above the balance.
				// Example: balance 100, amount 98 and discount 3 sum to 101 and are refused.
				butAtribGravar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (evalAtribAAtribuir._getValor()>evalAtribPorAtribuir._getValor()){
							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							alert.ShowInfoAlert("Atenção", "Não pode atribuir valor superior ao saldo do documento!", "OK");
							return;
						}
						//
						if (evalAtribValDescPP._getValor()>evalAtribPorAtribuir._getValor()){
							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							alert.ShowInfoAlert("Atenção", "O valor do desconto PP não pode ser superior ao saldo do documento!", "OK");
							return;
						}
						//
						if (evalAtribValDescPP._getValor()<0 || evalAtribPerDescPP._getValor()<0){
							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							alert.ShowInfoAlert("Atenção", "O desconto PP não pode ser negativo!", "OK");
							return;
						}
						if ((evalAtribAAtribuir._getValor()+evalAtribValDescPP._getValor())>evalAtribPorAtribuir._getValor()){
							Alert alert = new Alert(m_ctx);
							VibraSounds.Play_Fail(m_ctx);
							alert.ShowInfoAlert("Atenção", "O valor a atribuir mais o desconto de pronto pagamento não pode ser superior ao saldo do documento!", "OK");
							return;
						}
						//
						lvwLista._setColumnValue(pos, "DescontoPP", evalAtribPerDescPP._getValor(),true);
						lvwLista._setColumnValue(pos, "DescontoPPAplicado", FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,evalAtribValDescPP._getValor(),10,false),true);
						lvwLista._setColumnValue(pos, "AAtribuir", FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,evalAtribAAtribuir._getValor(),10,false),true);
						//
						if (evalAtribAAtribuir._getValor()==0){
							// A zero amount unchecks the row, so GravaRecibo skips it; any other
							// amount checks it.
							lvwLista._setItemChecked(pos, false, false);
						} else
							lvwLista._setItemChecked(pos, true, false);
						//
						m_dialogAtrib.dismiss();
						
						// The receipt total is recomputed from all rows after the dialog closes.
						new CalculaTotalRec(false,false).execute();
					} 
				});
				
				butAtribCancelar = (EButton)m_dialogAtrib.findViewById(R.id.frmRecibos_Ins_Atrib_butCancelar);
				butAtribCancelar._setAutoResizeImgs(false);
				butAtribCancelar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						m_dialogAtrib.dismiss();
					} 
				});
				
				m_dialogAtrib.show();
				
			} 
		});
		
		// Both a check-box change and a plain click go through listCheck, which toggles the row
		// and recomputes its amount.
		lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener() {
			public void onListCheck(int pos, long rowid, boolean checked) {
				listCheck(pos);
			} 
		});
		
		lvwLista.setOnListClickListener(new ListViewManager.onListClickListener() {
			public void onListClick(int pos, long rowid) {
				listCheck(pos); 
			} 
		});
		
		// quando só existe um tipo de recibo definido, fica logo selecionado
		if (MainMod.config_ExportVendedores.CredCli.trim().length()==0 || MainMod.config_ExportVendedores.CredCliB.trim().length()==0){
			
			// When CredCli is set it is chosen; otherwise CredCliB is used.
			if (MainMod.config_ExportVendedores.CredCli.trim().length()>0){
				ctabTipoMov._setConteudo(MainMod.config_ExportVendedores.CredCli);
			} else {
				ctabTipoMov._setConteudo(MainMod.config_ExportVendedores.CredCliB);
			}
			
			// Applies the payment-form mode for the preselected type, as the type listener does
			// after a user choice.
			SetPagaComo();
			
		}
		
	}
	
	// atribuição
	private void CalculaAtribLinha(boolean recalcula){
		
		// Recomputes the dialog's discount and amount to assign. Given a percentage (recalcula
		// true) the discount is that share of the open balance; otherwise the typed discount is
		// used. The amount becomes balance minus discount, overwriting any amount typed before.
		// Example: balance 250 at 2% gives discount 5 and amount 245.
		double desc = 0;
		if (recalcula==true){
			desc = evalAtribPorAtribuir._getValor()*(evalAtribPerDescPP._getValor()/100);
		} else 
			desc = evalAtribValDescPP._getValor();
			
		desc = FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,desc,10,false);
		// Writes the discount field only when rounding or recalculation changed it, so an
		// unchanged typed value is left as it is.
		if (desc!=evalAtribValDescPP._getValor())
			evalAtribValDescPP._setValor(desc);
		
		evalAtribAAtribuir._setValor(FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,evalAtribPorAtribuir._getValor()-desc,10,false));
	}
	
	/**
	 * Second stage of saving. It asks Controlo_Doc_Vencidos about overdue documents for the
	 * customer and type. A message is shown first, and saving goes on after it closes only when
	 * boolResult is true; with no message it goes on at once.
	 */
	private void ContinuarGravar0(){
		final RetDiversos msgvenc = FuncoesVerba.Controlo_Doc_Vencidos(m_dbe, ctabCliente._getConteudo().Codigo, ctabTipoMov._getConteudo().Codigo);
		if (msgvenc.retMsg.trim().length()>0){
			Alert alert = new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", msgvenc.retMsg, "Ok").show();
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
					// Any button closes the notice; boolResult alone decides whether the overdue
					// condition blocks the save.
					if (msgvenc.boolResult==false)
						return;
					ContinuarGravar();
				}
			});
		} else {
			ContinuarGravar();
		}
	}

	/**
	 * Asks for RGPD consent when the customer has none recorded (0) and ClassificaRGPD_FT is 1. On
	 * Ok the chosen key, parsed as an int, is later written to the customer; cancelling stops the
	 * save. Otherwise saving goes on with no customer update.
	 */
	private void GravaRecibo_CheckRGPD(){
		if ((mClienteRGPD==0 && MainMod.config_ParamGeral_Div.ClassificaRGPD_FT==1)){
			Alert alert = new Alert(m_ctx);
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
				public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
					
					if (button==1){
						GravaRecibo_CheckMotivoIse(true,Integer.valueOf(Icomp));
					}
					
				}
			});
			// Options come from MainMod.Lista_RGPD_Fichas with key "0" preselected; the selected
			// key arrives as Icomp.
			alert.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
			
		} else {
			GravaRecibo_CheckMotivoIse(false,0);
		}
	}
	
	private void GravaRecibo_CheckMotivoIse(final boolean updRGPD,final int clRGPD){
		// Totals the discount amounts of checked rows only; when the total is nonzero, an
		// exemption reason for the discount document must be chosen before saving.
		double TotalDescontoPP = 0;
		for (int i=0;i<lvwLista._getRecordCount();i++){
			if (lvwLista._getItemChecked(i)){
				TotalDescontoPP = TotalDescontoPP + lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
			}
		}
		// With no discount the reason is empty, since no discount document will be written.
		if (TotalDescontoPP==0){
			GravaRecibo_Mesmo(updRGPD,clRGPD,"");
			
		} else {
			// The dialog is given the discount movement type; when the user cancels, selOK is
			// false and the save silently stops.
			Dlg_MotivoIse_DescPP dlg = new Dlg_MotivoIse_DescPP(m_ctx,MainMod.config_ExportVendedores.DescPP);
			dlg.setOnSelMotivoIseListener(new Dlg_MotivoIse_DescPP.onSelMotivoIseListener() {
				public void onSelMotivoIse(boolean selOK, String MotivoIseDescPP) {
					if (selOK) {
						GravaRecibo_Mesmo(updRGPD,clRGPD,MotivoIseDescPP);
					}
				}
			});
			dlg.ShowDialog();
		}
	}
	
	/**
	 * Blocks a second save while one is in progress. It is set before the MB WAY step and cleared
	 * when that step fails or GravaRecibo reports an error; on success the activity finishes.
	 */
	private boolean mGravandoRecibo = false;
	private void GravaRecibo_Mesmo(final boolean updateRGPD,final int cliRGPD,final String MotivoIseDescPP){
		if (mGravandoRecibo==true)
			return;
		//
		mGravandoRecibo = true;
		//
		Dlg_PagMBWAY descmbway = new Dlg_PagMBWAY(m_ctx,"",evalTotalRecibo._getValor(),ctabFormaPag._getSelecionados());
		// The MB WAY dialog gets the total and the selected payment forms and decides from them;
		// valido true starts the save with the returned transaction id, which may be empty.
		descmbway.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {
			public void onPagamentoMBWAY_Alert(boolean valido, String TransactionID, String ErrorMessage) {
				Alert alert = new Alert(m_ctx);
				if (valido==true){
					new GravaRecibo(updateRGPD,cliRGPD,MotivoIseDescPP,TransactionID).execute();
				} else {
					// A failed or abandoned payment re-enables saving; an empty ErrorMessage means
					// nothing is shown.
					mGravandoRecibo = false;
					//
					if (ErrorMessage.trim().length()>0){
						alert.ShowInfoAlert("Atenção", ErrorMessage, "OK1");
					}
				}
			} 
		});
		descmbway.Processa();
	}
	
	/**
	 * With checked rows the total is first recomputed with messages on, and that task then calls
	 * ContinuarGravarFinal, so the validations see the fresh total.
	 */
	private void ContinuarGravar(){
		if (lvwLista._getCheckedCount()>0){
			new CalculaTotalRec(true,true).execute();
		} else
			ContinuarGravarFinal();
	}
	
	/**
	 * Net amount assigned over every row, checked or not. Each AAtribuir is rounded, then (D+ −
	 * D-) − (C+ − C-) is taken and rounded again. Example: D+ 300, D- 50, C+ 20, C- 0 gives 230.
	 */
	private double TotalAtribuido(){
		double atrib = 0;
		double atrib_c = 0;
		double atrib_c_ = 0;
		double atrib_ = 0;
		double atrib__ = 0;
		double liquido = 0;
		for (int i=0;i<lvwLista._getRecordCount();i++){
			String afecta = lvwLista._getStringColumnValue(i, "Afecta");
			
			atrib = FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,lvwLista._getDoubleColumnValue(i, "AAtribuir"),10,false);
			
			if (afecta.equals("D+")){
				atrib_c = atrib_c + atrib;
			} else
			if (afecta.equals("D-")){
				atrib_c_ = atrib_c_ + atrib;
			} else 
			if (afecta.equals("C+")){
				atrib_ = atrib_ + atrib;
			} else 
			if (afecta.equals("C-")){
				atrib__ = atrib__ + atrib;
			}
		}
		liquido = atrib_c - atrib_c_ - (atrib_ - atrib__);
		liquido = FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,liquido,10,false);
		return liquido;
	}
	
	private String VerificaObrigaAtrib(){
		// The rule applies only when ObrigaAtribuir is 1; any other value accepts a receipt with
		// no assignment.
		if (MainMod.config_UtilConfGeral.ObrigaAtribuir!=1)
			return "";
			
		// A zero net assignment is refused even when rows are checked whose amounts cancel out.
		double totalatrib = TotalAtribuido();
		//
		if (totalatrib==0)
			return "Não definiu qualquer atribuição!";
		// A net amount that differs from the total is refused only while some rows are unchecked;
		// with every row checked the difference is accepted.
		if (totalatrib!=evalTotalRecibo._getValor()){
			if (lvwLista._getRecordCount()>lvwLista._getCheckedCount())
				return "Não definiu o valor total na atribuição!";
		}
		return "";
	}
	
	/**
	 * Last checks before saving: customer, payment form, movement type, date, positive total,
	 * total equal to the payment forms, date rules and mandatory assignment. Types with
	 * PedeDadosTransp 1 then open the transport dialog; others go straight to the type's date
	 * check and the RGPD step.
	 */
	private void ContinuarGravarFinal(){
		
		if (ctabCliente._getConteudo().Codigo.trim().length()==0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o cliente!", "OK");
			return;
		}
		
		if (ctabFormaPag._getSelecionados().size()==0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar a forma de pagamento!", "OK");
			return;
		}
		if (ctabTipoMov._getConteudo().Codigo.trim().length()==0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que selecionar o tipo de movimento!", "OK");
			return;
		}
		if (edatData._getDataAMD().trim().length()==0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Tem que introduzir a data !", "OK");
			return;
		}
		if (evalTotalRecibo._getValor()<=0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser igual ou inferior a Zero !", "OK");
			return;
		}
		// The two values are compared with != as doubles, so they must match exactly;
		// CalculaTotalRec sets both from the same result.
		if (evalTotalRecibo._getValor()!=ctabFormaPag._getValorSelecionados()){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", "O valor do recibo não pode ser diferente do total introduzido nas várias formas de pagamento !", "OK");
			return;
		}
		//
		RetDiversos r = FuncoesVerba.VerDatas(edatData._getDataAMD());
		// General date rules from VerDatas block saving with their message.
		if (r.boolResult==false){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", r.retMsg, "Ok").show();
			return;
		}
		// An empty string from VerificaObrigaAtrib means the assignment rule passed.
		String motivoobriga = VerificaObrigaAtrib();
		if (motivoobriga.trim().length()>0){
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção", motivoobriga, "Ok").show();
			return;
		}
		//
		if (ctabTipoMov._getConteudo().PedeDadosTransp==1){
			// The dialog is rebuilt on each save attempt, and its inputs are filled from
			// dadosTransp further down.
			m_dialogTransp = new Dialog(m_ctx); 
			m_dialogTransp.setTitle("Dados de Transporte");
			// to set the title, make a check for that id
			TextView title = (TextView)m_dialogTransp.findViewById(android.R.id.title);
			if (title != null) {
				title.setGravity(Gravity.CENTER); 
				title.setTextSize(25);
			}
			m_dialogTransp.setContentView(R.layout.frmrecibos_ins_fecha);
			Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogTransp, 0.75f, 0.95f);
			butTranspInverter = (EButton)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butInverter);
			butTranspInverter._setAutoResizeImgs(false);
			butTranspContinuar = (EButton)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butContinuar);
			butTranspContinuar._setAutoResizeImgs(false);
			// Copies every input back into dadosTransp before closing, so a later failure or a
			// second attempt keeps the edits. It then runs the same date-of-type check as the
			// branch without transport data.
			butTranspContinuar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dadosTransp.Data_Inicio = m_edatData_Inicio._getDataAMD();
					dadosTransp.Hora_Inicio = m_ehorHora_Inicio._getHoraHH_MM();
					dadosTransp.Data_Recepcao = m_edatData_Recepcao._getDataAMD();
					dadosTransp.Data_Fim = m_edatData_Fim._getDataAMD();
					dadosTransp.Hora_Fim = m_ehorHora_Fim._getHoraHH_MM();
					dadosTransp.Data_Entrega = m_edatData_Entrega._getDataAMD();
					//
					dadosTransp.Carga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					dadosTransp.Carga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					dadosTransp.Carga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Carga_Rua = m_txtCarga_Rua.getText().toString();
					dadosTransp.Carga_Policia = m_txtCarga_Policia.getText().toString();
					dadosTransp.Carga_Morada = m_txtCarga_Morada.getText().toString();
					dadosTransp.Carga_Localidade = m_txtCarga_Localidade.getText().toString();
					dadosTransp.Carga_Distrito = m_txtCarga_Distrito.getText().toString();
					dadosTransp.Carga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					dadosTransp.Carga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					//
					dadosTransp.Descarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					dadosTransp.Descarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					dadosTransp.Descarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					dadosTransp.Descarga_Rua = m_txtDescarga_Rua.getText().toString();
					dadosTransp.Descarga_Policia = m_txtDescarga_Policia.getText().toString();
					dadosTransp.Descarga_Morada = m_txtDescarga_Morada.getText().toString();
					dadosTransp.Descarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					dadosTransp.Descarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					dadosTransp.Descarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					dadosTransp.Descarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					//
					m_dialogTransp.dismiss();
					//
					String s = CTabTipoMov.ValidaData(m_dbe, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
					// A result starting "exp" blocks saving; substring(4) removes the three-letter
					// prefix and the character after it before showing the message.
					if (s.startsWith("exp")){
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", s.substring(4),"OK");
						return;
					}
					// A result starting "ex1" is a warning; saving continues only when the user
					// picks the first button, Sim.
					if (s.startsWith("ex1")){
						Alert a = new Alert(m_ctx);
						a.Show2ButtonAlert("Atenção!",s.substring(4)+"\nContinuar?", "Sim","Não");
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
								if (button==1)
									GravaRecibo_CheckRGPD();
							}
						});
						return;
					}
					GravaRecibo_CheckRGPD();
					//
				} 
			});
			//
			butTranspCancelar = (EButton)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_butCancelar);
			// Closing the dialog this way abandons the save, but the values already in dadosTransp
			// are kept.
			butTranspCancelar._setAutoResizeImgs(false);
			butTranspCancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					m_dialogTransp.dismiss();
				} 
			});
			//
			DB_Empresa dbe = m_dbe;
			
			// Dates and hours are shown from dadosTransp, which LoadDadosTransporte filled from
			// configuration and the customer.
			m_edatData_Inicio = (Edata)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Inicio);
			m_edatData_Inicio._setDataAMD(dadosTransp.Data_Inicio);
			
			m_edatData_Recepcao = (Edata)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Recepcao);
			m_edatData_Recepcao._setDataAMD(dadosTransp.Data_Recepcao);
			
			m_edatData_Fim = (Edata)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Fim);
			m_edatData_Fim._setDataAMD(dadosTransp.Data_Fim);
			
			m_edatData_Entrega = (Edata)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_edatData_Entrega);
			m_edatData_Entrega._setDataAMD(dadosTransp.Data_Entrega);
			
			m_ehorHora_Inicio = (Ehora)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Inicio);
			m_ehorHora_Inicio._setHoraHH_MM(dadosTransp.Hora_Inicio);
			
			m_ehorHora_Fim = (Ehora)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ehorHora_Fim);
			m_ehorHora_Fim._setHoraHH_MM(dadosTransp.Hora_Fim);
			
			m_txtCarga_ArmazemDescricao = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_ArmazemDescricao);
			m_txtCarga_ArmazemDescricao.setText(dadosTransp.Carga_ArmazemDescricao);
			
			m_txtCarga_Localizacao = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localizacao);
			m_txtCarga_Localizacao.setText(dadosTransp.Carga_Localizacao);
			
			m_txtCarga_Rua = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Rua);
			m_txtCarga_Rua.setText(dadosTransp.Carga_Rua);
			
			m_txtCarga_Policia = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Policia);
			m_txtCarga_Policia.setText(dadosTransp.Carga_Policia);
			
			m_txtCarga_Morada = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Morada);
			m_txtCarga_Morada.setText(dadosTransp.Carga_Morada);
			
			m_txtCarga_Localidade = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Localidade);
			m_txtCarga_Localidade.setText(dadosTransp.Carga_Localidade);
			
			m_txtCarga_Distrito = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_Distrito);
			m_txtCarga_Distrito.setText(dadosTransp.Carga_Distrito);
			
			m_txtCarga_EntregaID = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtCarga_EntregaID);
			m_txtCarga_EntregaID.setText(dadosTransp.Carga_EntregaID);
			
			//
			m_ctabCarga_CodPostal = (CTabPesqPostal)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_CodPostal);
			// Postal code and country lookups need the database set before _setConteudo resolves a
			// stored code into its row.
			m_ctabCarga_CodPostal._setDBEmpresa(m_dbe);
			m_ctabCarga_CodPostal._Init(m_ctx, false);
			m_ctabCarga_CodPostal._setConteudo(dbe, dadosTransp.Carga_CodPostal);
			
			m_ctabCarga_Pais = (CTabPesqDefault)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabCarga_Pais);
			m_ctabCarga_Pais._setDBEmpresa(m_dbe);
			m_ctabCarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabCarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabCarga_Pais._setConteudo(dbe, dadosTransp.Carga_Pais);
			
			//
			m_txtDescarga_ArmazemDescricao = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_ArmazemDescricao);
			m_txtDescarga_ArmazemDescricao.setText(dadosTransp.Descarga_ArmazemDescricao);
			
			m_txtDescarga_Localizacao = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localizacao);
			m_txtDescarga_Localizacao.setText(dadosTransp.Descarga_Localizacao);
			
			m_txtDescarga_Rua = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Rua);
			m_txtDescarga_Rua.setText(dadosTransp.Descarga_Rua);
			
			m_txtDescarga_Policia = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Policia);
			m_txtDescarga_Policia.setText(dadosTransp.Descarga_Policia);
			
			m_txtDescarga_Morada = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Morada);
			m_txtDescarga_Morada.setText(dadosTransp.Descarga_Morada);
			
			m_txtDescarga_Localidade = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Localidade);
			m_txtDescarga_Localidade.setText(dadosTransp.Descarga_Localidade);
			
			m_txtDescarga_Distrito = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_Distrito);
			m_txtDescarga_Distrito.setText(dadosTransp.Descarga_Distrito);
			
			m_txtDescarga_EntregaID = (ETextBox)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_txtDescarga_EntregaID);
			m_txtDescarga_EntregaID.setText(dadosTransp.Descarga_EntregaID);
			
			//
			m_ctabDescarga_CodPostal = (CTabPesqPostal)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_CodPostal);
			m_ctabDescarga_CodPostal._Init(m_ctx, false);
			m_ctabDescarga_CodPostal._setConteudo(dbe, dadosTransp.Descarga_CodPostal);

			m_ctabDescarga_Pais = (CTabPesqDefault)m_dialogTransp.findViewById(R.id.frmRecibos_Ins_Fecha_ctabDescarga_Pais);
			m_ctabDescarga_Pais._setDBEmpresa(m_dbe);
			m_ctabDescarga_Pais._Init(m_ctx, "TabPais", "Países", true);
			m_ctabDescarga_Pais._setInicialText("País - Clique para selecionar");
			m_ctabDescarga_Pais._setConteudo(dbe, dadosTransp.Descarga_Pais);
			
			//
			if (MainMod.config_UtilConfGeral.ParaCargas.equals("1")==false){
				// Each group of inputs is disabled by its own setting: ParaCargas is compared as
				// the text "1", while ParaDescargas and ParaCargas_DH are compared as integers.
				m_txtCarga_ArmazemDescricao.setEnabled(false);
				m_txtCarga_Localizacao.setEnabled(false);
				m_ctabCarga_CodPostal.setEnabled(false);
				m_txtCarga_Rua.setEnabled(false);
				m_txtCarga_Policia.setEnabled(false);
				m_txtCarga_Morada.setEnabled(false);
				m_txtCarga_Localidade.setEnabled(false);
				m_txtCarga_Distrito.setEnabled(false);
				m_ctabCarga_Pais.setEnabled(false);
				m_txtCarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaDescargas!=1){
				m_txtDescarga_ArmazemDescricao.setEnabled(false);
				m_txtDescarga_Localizacao.setEnabled(false);
				m_ctabDescarga_CodPostal.setEnabled(false);
				m_txtDescarga_Rua.setEnabled(false);
				m_txtDescarga_Policia.setEnabled(false);
				m_txtDescarga_Morada.setEnabled(false);
				m_txtDescarga_Localidade.setEnabled(false);
				m_txtDescarga_Distrito.setEnabled(false);
				m_ctabDescarga_Pais.setEnabled(false);
				m_txtDescarga_EntregaID.setEnabled(false);
			}
			if (MainMod.config_UtilConfGeral.ParaCargas_DH!=1){
				m_edatData_Inicio.setEnabled(false);
				m_ehorHora_Inicio.setEnabled(false);
				m_edatData_Fim.setEnabled(false);
				m_ehorHora_Fim.setEnabled(false);
				m_edatData_Recepcao.setEnabled(false);
				m_edatData_Entrega.setEnabled(false);
			}
			
			// troca os dados de carga com os de descarga
			butTranspInverter.setOnClickListener(new View.OnClickListener() {
				// Swaps all ten load values with the ten unload values. Every value is read into a
				// local first, so writing one side never overwrites data still needed for the
				// other.
				public void onClick(View arg0) {
					String t_m_txtCarga_ArmazemDescricao;
					String t_m_txtCarga_Localizacao;
					String t_m_ctabCarga_CodPostal;
					String t_m_txtCarga_Rua;
					String t_m_txtCarga_Policia;
					String t_m_txtCarga_Morada;
					String t_m_txtCarga_Localidade;
					String t_m_txtCarga_Distrito;
					String t_m_ctabCarga_Pais;
					String t_m_txtCarga_EntregaID;
					String t_m_txtDescarga_ArmazemDescricao;
					String t_m_txtDescarga_Localizacao;
					String t_m_ctabDescarga_CodPostal;
					String t_m_txtDescarga_Rua;
					String t_m_txtDescarga_Policia;
					String t_m_txtDescarga_Morada;
					String t_m_txtDescarga_Localidade;
					String t_m_txtDescarga_Distrito;
					String t_m_ctabDescarga_Pais;
					String t_m_txtDescarga_EntregaID;
					//
					t_m_txtCarga_ArmazemDescricao = m_txtCarga_ArmazemDescricao.getText().toString();
					t_m_txtCarga_Localizacao = m_txtCarga_Localizacao.getText().toString();
					t_m_ctabCarga_CodPostal = m_ctabCarga_CodPostal._getConteudo().Codigo;
					t_m_txtCarga_Rua = m_txtCarga_Rua.getText().toString();
					t_m_txtCarga_Policia = m_txtCarga_Policia.getText().toString();
					t_m_txtCarga_Morada = m_txtCarga_Morada.getText().toString();
					t_m_txtCarga_Localidade = m_txtCarga_Localidade.getText().toString();
					t_m_txtCarga_Distrito = m_txtCarga_Distrito.getText().toString();
					t_m_ctabCarga_Pais = m_ctabCarga_Pais._getConteudo().Codigo;
					t_m_txtCarga_EntregaID = m_txtCarga_EntregaID.getText().toString();
					//
					t_m_txtDescarga_ArmazemDescricao = m_txtDescarga_ArmazemDescricao.getText().toString();
					t_m_txtDescarga_Localizacao = m_txtDescarga_Localizacao.getText().toString();
					t_m_ctabDescarga_CodPostal = m_ctabDescarga_CodPostal._getConteudo().Codigo;
					t_m_txtDescarga_Rua = m_txtDescarga_Rua.getText().toString();
					t_m_txtDescarga_Policia = m_txtDescarga_Policia.getText().toString();
					t_m_txtDescarga_Morada = m_txtDescarga_Morada.getText().toString();
					t_m_txtDescarga_Localidade = m_txtDescarga_Localidade.getText().toString();
					t_m_txtDescarga_Distrito = m_txtDescarga_Distrito.getText().toString();
					t_m_ctabDescarga_Pais = m_ctabDescarga_Pais._getConteudo().Codigo;
					t_m_txtDescarga_EntregaID = m_txtDescarga_EntregaID.getText().toString();
					
					// The postal code and country lookups are reassigned by code through the
					// database, so their descriptions follow the swap.
					DB_Empresa dbe = m_dbe;
					//
					m_txtCarga_ArmazemDescricao.setText(t_m_txtDescarga_ArmazemDescricao);
					m_txtCarga_Localizacao.setText(t_m_txtDescarga_Localizacao);
					m_ctabCarga_CodPostal._setConteudo(dbe, t_m_ctabDescarga_CodPostal);
					m_txtCarga_Rua.setText(t_m_txtDescarga_Rua);
					m_txtCarga_Policia.setText(t_m_txtDescarga_Policia);
					m_txtCarga_Morada.setText(t_m_txtDescarga_Morada);
					m_txtCarga_Localidade.setText(t_m_txtDescarga_Localidade);
					m_txtCarga_Distrito.setText(t_m_txtDescarga_Distrito);
					m_ctabCarga_Pais._setConteudo(dbe, t_m_ctabDescarga_Pais);
					m_txtCarga_EntregaID.setText(t_m_txtDescarga_EntregaID);
					//
					m_txtDescarga_ArmazemDescricao.setText(t_m_txtCarga_ArmazemDescricao);
					m_txtDescarga_Localizacao.setText(t_m_txtCarga_Localizacao);
					m_ctabDescarga_CodPostal._setConteudo(dbe, t_m_ctabCarga_CodPostal);
					m_txtDescarga_Rua.setText(t_m_txtCarga_Rua);
					m_txtDescarga_Policia.setText(t_m_txtCarga_Policia);
					m_txtDescarga_Morada.setText(t_m_txtCarga_Morada);
					m_txtDescarga_Localidade.setText(t_m_txtCarga_Localidade);
					m_txtDescarga_Distrito.setText(t_m_txtCarga_Distrito);
					m_ctabDescarga_Pais._setConteudo(dbe, t_m_ctabCarga_Pais);
					m_txtDescarga_EntregaID.setText(t_m_txtCarga_EntregaID);
				} 
			});
			//
			m_dialogTransp.show();
			//
		} else {
			// Types without transport data skip the dialog but pass the same exp/ex1 date check
			// before the RGPD step.
			String s = CTabTipoMov.ValidaData(m_dbe, ctabTipoMov._getConteudo().Codigo, edatData._getDataAMD());
			if (s.startsWith("exp")){
				VibraSounds.Play_Fail(m_ctx);
				new Alert(m_ctx).ShowInfoAlert("Atenção!", s.substring(4),"OK");
				return;
			}
			if (s.startsWith("ex1")){
				Alert a = new Alert(m_ctx);
				a.Show2ButtonAlert("Atenção!",s.substring(4)+"\nContinuar?", "Sim","Não");
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					public void RetAlert(Context ctx, int button, String Icomp, String Iarticulo, String Iquantidade) {
						if (button==1)
							GravaRecibo_CheckRGPD();
					}
				});
				return;
			}
			GravaRecibo_CheckRGPD();
		}
	}
	
	/**
	 * Saves the receipt on a background thread. It writes the receipt, its cash rows, transport
	 * data, receipt lines, the optional discount document, the offsetting assignments and the
	 * customer's RGPD in one transaction, then prints or returns the result. Failure is signalled
	 * only through LastErrorMsg, which onPostExecute checks.
	 */
	public class GravaRecibo extends AsyncTask<Void,String,Boolean>{
		/**
		 * Year of the document date, set at the start of doInBackground and stored on every row
		 * written, including the receipt lines and transport data.
		 */
		String ano;
		
		/**
		 * Non-empty after any failure; onPostExecute reads it instead of the returned Boolean.
		 */
		String LastErrorMsg = "";
		
		/**
		 * Type and number of the receipt and of the discount document, filled only after their
		 * rows are written; printing and the PDF result use the receipt pair.
		 */
		String tipoRecGerado = "";
		String numRecGerado = "";
		String tipoDescGerado = "";
		String numDescGerado = "";
		
		/**
		 * RGPD update request and value from the consent dialog. This class's mClienteRGPD shadows
		 * the activity field of the same name.
		 */
		boolean mCliUpdateRGPD=false;
		private int mClienteRGPD=0;
		private String mMotivoIseDescPP="";
		private String mTransactionID="";
		
		/**
		 * Hash of the last MovCliente row written; SaveMovCli sets it and ActualizaUltMov stores
		 * it as the type's latest hash.
		 */
		private String mLastHash = "";
		/**
		 * Observation texts captured on the UI thread in onPreExecute so doInBackground does not
		 * read the text boxes.
		 */
		private String mObsExt = "";
		private String mObserva = "";
		
		/**
		 * Arguments come from the RGPD, exemption-reason and MB WAY steps; TransactionID is empty
		 * when no MB WAY payment took place.
		 */
		public GravaRecibo(boolean cliUpdateRGPD,int clienteRGPD, String MotivoIseDescPP,String TransactionID){
			mCliUpdateRGPD=cliUpdateRGPD;
			mClienteRGPD=clienteRGPD;
			mMotivoIseDescPP=MotivoIseDescPP;
			mTransactionID=TransactionID;
		}
		
		/**
		 * Shows each message passed to publishProgress in the progress dialog.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			m_pgdialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is indeterminate; the same dialog later shows the printing
			// stage.
			m_pgdialog = ProgressDialog.show(m_ctx, "Fechando Documento!", "", true);
			//
			mObsExt = txtObsExt.getText().toString();
			mObserva = txtObserva.getText().toString();
		}
		
		/**
		 * Writes one MovCaixa row for one payment form, with that form's code and value. Every tax
		 * and value column is zero and Afecta comes from the type's AfectaCaixa. All time columns
		 * use the same calendar, so one save shares one timestamp. insertOrThrow aborts the
		 * transaction on failure.
		 */
		private void SaveUmaLinhaMovCaixa(DB_Empresa dbe,String dataAMD,String numdoc, CTabClientes cli,CTabTipoMov TipoMov,GregorianCalendar gc,CTabFormasPagSelRec sel) throws Exception{
			ContentValues values = new ContentValues();
			
			values.put("Caixa", MainMod.config_UtilConfGeral.Caixa);
			values.put("Data", dataAMD);
			values.put("Tipo", TipoMov.Codigo);
			values.put("Numero", numdoc);
			values.put("Ano", ano) ;
			values.put("PagaComo", sel.getCodigo()) ;
			values.put("Cambio", MainMod.config_ParamGeral.CambioDef) ;
			values.put("Observa", "") ;
			values.put("Valor1", 0.0) ;
			values.put("Valor2", 0.0) ;
			values.put("Valor3", 0.0) ;
			values.put("Valor4", 0.0) ;
			values.put("Valor5", 0.0) ;
			values.put("Valor6", 0.0) ;
			values.put("Desconto1", 0.0) ;
			values.put("Desconto2", 0.0) ;
			values.put("Desconto3", 0.0) ;
			values.put("Desconto4", 0.0) ;
			values.put("Desconto5", 0.0) ;
			values.put("Desconto6", 0.0) ;
			values.put("ValIva1", 0.0) ;
			values.put("ValIva2", 0.0) ;
			values.put("ValIva3", 0.0) ;
			values.put("ValIva4", 0.0) ;
			values.put("ValIva5", 0.0) ;
			values.put("ValIva6", 0.0) ;
			values.put("TaxIva1", 0.0) ;
			values.put("TaxIva2", 0.0) ;
			values.put("TaxIva3", 0.0) ;
			values.put("TaxIva4", 0.0) ;
			values.put("TaxIva5", 0.0) ;
			values.put("TaxIva6", 0.0) ;
			values.put("Afecta", TipoMov.AfectaCaixa) ;
			values.put("ValorTotal", sel.getValor()) ;
			values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);  
			values.put("DataSys", Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss")); 
			values.put("Tabiva1", "");
			values.put("Tabiva2", "");
			values.put("Tabiva3", "");
			values.put("Tabiva4", "");
			values.put("Tabiva5", "");
			values.put("Tabiva6", "");
			values.put("ValCambio", 1.0) ;
			values.put("NomeEntidade", cli.Descricao) ;
			values.put("IvaIntra1", 0.0) ;
			values.put("IvaIntra2", 0.0) ;
			values.put("IvaIntra3", 0.0) ;
			values.put("IvaIntra4", 0.0) ;
			values.put("IvaIntra5", 0.0) ;
			values.put("IvaIntra6", 0.0) ;
			values.put("Hora", Funcoes.string_getCalendarDate(gc, "HH:mm")) ;
			values.put("Exportou", 0) ;
			values.put("HoraSys", Funcoes.string_getCalendarDate(gc, "HH:mm:ss")) ;
			
			values.put("Estado", "N") ;
			values.put("Estado_DataSys", Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss"));
			values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);  
			values.put("Estado_Motivo", "");
			
			dbe.Database().insertOrThrow("MovCaixa", null, values);
			
		}
		/**
		 * Writes the cash rows: one per selected payment form when selFPAG is given, otherwise one
		 * row for selFPAG_Unico. The receipt passes the form list, while the discount document
		 * passes a single form carrying the discount total.
		 */
		private void SaveMovCaixa(DB_Empresa dbe,String dataAMD,String numdoc, CTabClientes cli,CTabTipoMov TipoMov,GregorianCalendar gc, CTabFormasPagSel selFPAG, CTabFormasPagSelRec selFPAG_Unico) throws Exception{
			CTabFormasPagSelRec sel;
			if (selFPAG!=null){
				for (int i=0;i<selFPAG._getSelecionados().size();i++){
					publishProgress("Gravando Reflexão em Caixa!");
					// Items are taken from ctabFormaPag; in the one call that passes a list,
					// selFPAG is ctabFormaPag itself.
					sel = (CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(i);
					SaveUmaLinhaMovCaixa(dbe, dataAMD, numdoc, cli, TipoMov, gc, sel);
				} 
			} else {
				publishProgress("Gravando Reflexão em Caixa!");
				SaveUmaLinhaMovCaixa(dbe, dataAMD, numdoc, cli, TipoMov, gc, selFPAG_Unico);
			}
		}
		
		/**
		 * Inserts one MovCliente document numbered with the type's Mov_ProxNumero and returns that
		 * number. It refuses a number already used for the same type and year, chains the document
		 * hash to the type's last hash, and builds the certification note. When an MB WAY
		 * transaction id is given, it also links and finalizes the payment.
		 */
		private String SaveMovCli(DB_Empresa dbe,CTabTipoMov TipoMov,CTabClientes cli,String data,GregorianCalendar gc,double PorPagar,double Desconto,double TotalGeral,double SaldoDoc,String DataVenc,String MatrVeic,String CargaNome,String DescargaNome,String Expedicao,String TabIva1MotivoIse,String ObserInt,String ObserExt,String MBWAY_TransactionID) throws Exception{
			String Mov_ProxNumero = TipoMov.Mov_ProxNumero;
			Cursor c = dbe.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovCliente Where" +
					" Tipo=? and" +
					" Numero=? and" +
					" Ano=?",new String[]{TipoMov.Codigo,Mov_ProxNumero,ano});
			// A duplicate number closes the cursor and the database and throws; the catch in
			// doInBackground then records the same message in LastErrorMsg.
			if (c.moveToFirst() && c.getInt(c.getColumnIndex("Contagem"))>0){
				c.close();
				dbe.close();
				LastErrorMsg = "O número indicado já existe para o Tipo / Ano indicados!";
				throw new Exception(LastErrorMsg);
			}
			c.close();
			
			// The hash is computed over classification, type, number, date, time and total
			// together with the previous hash Mov_UltHash, so each document depends on the one
			// before it.
			String mh = FuncoesVerba.GeraHash(m_ctx,TipoMov.TipoMovClassifica,TipoMov.Codigo,Mov_ProxNumero,data,gc,TotalGeral,0,TipoMov.Mov_UltHash);
			String m_nc = FuncoesVerba.GeraNotaCert(TipoMov,mh,"","");
			//
			String mh_Elsif = FuncoesVerba.GeraHashElsif(m_ctx, TipoMov.Codigo,Mov_ProxNumero,m_nc,
					cli.Codigo,
					cli.Descricao,
					cli.Contribuinte,
					cli.Morada,
					cli.Local,
					cli.CodPost,
					cli.Pais,
					TipoMov.AfectaCli,
					TipoMov.Modulo,
					MainMod.config_ExportVendedores.UtilAssoc,
					MatrVeic,
					CargaNome,
					DescargaNome,
					m_nc,
					MainMod.Mov_AppVersion,
					"","","","","","",
					0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,
					0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,
					0.0,0.0,0.0,
					PorPagar,0.0, Desconto, TotalGeral
					);
			// Remembered so ActualizaUltMov can store it as the type's last hash after the insert.
			mLastHash = mh;
			
			ContentValues values = new ContentValues();
			
			values.put("Codigo",cli.Codigo);
			values.put("Descricao",cli.Descricao);
			values.put("Morada",cli.Morada);
			values.put("Local",cli.Local);
			values.put("CodPostal",cli.CodPost);
			values.put("Deferencia",cli.Deferencia);
			values.put("Contribuinte",cli.Contribuinte);
			values.put("Data",data);
			values.put("Tipo",TipoMov.Codigo);
			values.put("Numero",Mov_ProxNumero);
			values.put("Ano",ano);
			values.put("Vendedor",MainMod.config_ExportVendedores.Vendedor);
			values.put("CondPag",cli.CondPag);
			values.put("DataVenc",DataVenc);
			values.put("DescFinPer",0);
			values.put("DescFinVal",0);
			// Valor is the gross amount and TotalDoc the net amount. For the receipt Valor is the
			// amount paid plus the discount, and for the discount document both equal the discount
			// total.
			values.put("Valor",PorPagar);
			values.put("Iva",0);
			values.put("TotalDoc",TotalGeral);
			// Open balance of the new document; the receipt gets its total minus the net amount
			// assigned, and the discount document gets 0.
			values.put("SaldoDoc",SaldoDoc);
			values.put("Entregou",0);
			values.put("Afecta",TipoMov.AfectaCli);
			values.put("Modulo",TipoMov.Modulo);
			// The first selected payment form is recorded as the document's form, even when
			// several forms were used.
			values.put("PagaComo",((CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(0)).getCodigo());
			values.put("Valor1",0);
			values.put("Valor2",0);
			values.put("Valor3",0);
			values.put("Valor4",0);
			values.put("Valor5",0);
			values.put("Valor6",0);
			values.put("Desconto1",0);
			values.put("Desconto2",0);
			values.put("Desconto3",0);
			values.put("Desconto4",0);
			values.put("Desconto5",0);
			values.put("Desconto6",0);
			values.put("ValIva1",0);
			values.put("ValIva2",0);
			values.put("ValIva3",0);
			values.put("ValIva4",0);
			values.put("ValIva5",0);
			values.put("ValIva6",0);
			values.put("TaxIva1",0);
			values.put("TaxIva2",0);
			values.put("TaxIva3",0);
			values.put("TaxIva4",0);
			values.put("TaxIva5",0);
			values.put("TaxIva6",0);
			values.put("Tabiva1","");
			values.put("Tabiva2","");
			values.put("Tabiva3","");
			values.put("Tabiva4","");
			values.put("Tabiva5","");
			values.put("Tabiva6","");
			values.put("ObservaExt",ObserExt);
			values.put("Observa",ObserInt);
			values.put("Cambio",MainMod.config_ParamGeral.CambioDef);
			values.put("ValCambio",1.0);
			values.put("Utilizador",MainMod.config_ExportVendedores.UtilAssoc);  
			values.put("DataSys",Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss"));
			values.put("Desconto",Desconto);
			values.put("Carga",CargaNome);
			values.put("Descarga",DescargaNome);
			values.put("Portes",0.0);
			values.put("DataVencComb","");
			values.put("ObsVencComb","");
			values.put("Matricula",MatrVeic);
			values.put("IncidIRS",0);
			values.put("ValorIRS",0);
			values.put("Caixa",MainMod.config_UtilConfGeral.Caixa);
			values.put("IvaIntra1",0);
			values.put("IvaIntra2",0);
			values.put("IvaIntra3",0);
			values.put("IvaIntra4",0);
			values.put("IvaIntra5",0);
			values.put("IvaIntra6",0);
			values.put("CodigoMorada","000");
			values.put("Expedicao",Expedicao); 
			values.put("Pais",cli.Pais);
			//
			values.put("DescontoPP", 0);
			
			values.put("DescontoFinanceiroPerc",0.0);
			values.put("DescontoFinanceiro",0.0);
			
			values.put("Hash", mh);
			values.put("HashControl", 1);
			values.put("NotaCertificacao", m_nc);
			values.put("VersaoApp", MainMod.config_Actualiza.Versao);
			values.put("Hash_Elsif", mh_Elsif);
			
			values.put("ValorVencComb", 0.0);
			values.put("NumeroRecuperado","");
			values.put("CustomerID",(String)null);
			values.put("SerieRecuperado","");
			
			values.put("Exportou", 0);
			values.put("TabIva1MotivoIse",TabIva1MotivoIse);
			values.put("TabIva2MotivoIse","");
			values.put("TabIva3MotivoIse","");
			values.put("TabIva4MotivoIse","");
			values.put("TabIva5MotivoIse","");
			values.put("TabIva6MotivoIse","");
			values.put("EnviouAT",0);
			values.put("RetornoAT",0);
			values.put("SujeitoPassivo", cli.SujeitoPassivo);
			values.put("Atribuicoes", "");
			values.put("AT_Enviou",0);
			values.put("AT_RetError",0);
			values.put("AT_RetMsg","");
			values.put("FormCaption", "AVVendedor - Emissao de Recibos"); 
			values.put("TipoRetencao", "");
			values.put("MotivoRetencao", "");
			values.put("ATDocCodeID", "");
			values.put("CAE", MainMod.CAEPrinc);
			values.put("ModeloFact","");
			values.put("ModeloFactDocID", "");
			values.put("Saft_IvaIseRegiao", MainMod.config_ParamGeral.Saft_IvaIseRegiao);
			values.put("IVACaixa_DataVenc", "");
			values.put("CtrlTFS", 0);
			
			values.put("Estado", "N") ;
			values.put("Estado_DataSys", Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss"));
			values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);  
			values.put("Estado_Motivo", "");

			// Multibanco reference built from the number, the total and the year taken from the
			// date.
			values.put("ReferenciaMB", FuncoesVerba.GetReferenciaMultibanco(Mov_ProxNumero, TotalGeral, data.substring(0, 4)));
			
			// The AT document number and ATCUD are derived from type, number and date and stored
			// with the row.
			String NumDocAT = FuncoesVerba.GetNumDocAT(TipoMov.TipoMovClassifica, TipoMov.Codigo, Mov_ProxNumero, data.substring(0, 4));
			String ATCUD = FuncoesVerba.GetATCUD(dbe, TipoMov.Codigo, Mov_ProxNumero, data);
			values.put("NumDocAt", NumDocAT);
			values.put("ATCUD", ATCUD);
			
			values.put("QRCode", "");
			
			//
			if (TipoMov.Recibo==1){
				values.put("DataPrint",data);
				values.put("TotalDocPrint", TotalGeral);
			} else {
				values.put("DataPrint","");
				values.put("TotalDocPrint",0.0);
			}
			if (TipoMov.Recibo==1){
				if (data.compareTo("2018-01-01")<0){
					values.put("TipoMovClassifica", TipoMov.RecClassificaAnt2018);
				} else {
					values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
				}
			} else {
				values.put("TipoMovClassifica", TipoMov.TipoMovClassifica);
			}
			
			values.put("SAFT_MovementComments", "");
			
			dbe.Database().insertOrThrow("MovCliente", null, values);
			
			// pagamento MB WAY: associa a transação ao documento gerado
			if (MBWAY_TransactionID.trim().length()>0){
				// Points the stored MB WAY transaction at the new document and then calls the web
				// service to finalize the payment, while the transaction is still open.
				values= new ContentValues();
				values.put("Tipo", TipoMov.Codigo);
				values.put("Numero", Mov_ProxNumero);
				values.put("Ano", ano);
				dbe.Database().update("ECU4_EPagamentos_Transactions", values, " TransactionID=?", new String[]{MBWAY_TransactionID});
				//
				ServiceConnect soapcon = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
				soapcon.Final_Pagamento_MBWAY(TipoMov.Codigo,Mov_ProxNumero,ano,MBWAY_TransactionID);
			}
			return Mov_ProxNumero;
			
		}
		
	/**
	 * Writes one Atribui row linking a settling document (fields ending in 0) to the settled
	 * document (fields ending in 1) with the amount Avalor. The same routine serves
	 * receipt-to-document, discount-to-document and document-to-document pairings.
	 */
	private void SaveLinhaAtribui(DB_Empresa dbe,String TipoRec,String AnoRec,String NumRec,String DataRec,String NumDocAT_Rec,double TotalDoc_Rec,double SaldoDoc_Rec,
			String Tipo,String Ano,String Numero,String Data,String NumDocAT,double TotalDoc,double SaldoDoc,double AAtribuir,String Terceiro,GregorianCalendar gc) throws Exception{
		ContentValues values = new ContentValues();
		
		// Settling side: the receipt, the discount document, or the D-/C-/C+ document consumed in
		// a pairing.
		values.put("Tipo0", TipoRec);
		values.put("Ano0", AnoRec);
		values.put("Num0", NumRec);
		values.put("Data0", DataRec);
		values.put("NumDocAT0", NumDocAT_Rec);
		
		values.put("TotalDoc0", TotalDoc_Rec);
		values.put("SaldoDoc0", SaldoDoc_Rec);
		values.put("DataFor0", "");
		values.put("NumeroFor0", "");
		
		values.put("Tipo1", Tipo);
		values.put("Ano1", Ano);
		values.put("Num1", Numero);
		values.put("Data1", Data);
		values.put("NumDocAT1", NumDocAT);
		
		values.put("TotalDoc1", TotalDoc);
		values.put("SaldoDoc1", SaldoDoc);
		values.put("DataFor1", "");
		values.put("NumeroFor1", "");
		
		// Amount settled between the two documents; CliFor "C" marks the row as a customer
		// assignment.
		values.put("Avalor", AAtribuir);
		values.put("CliFor", "C");
		values.put("Terceiro", Terceiro);
		values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		values.put("DataSys", Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss"));
		values.put("DocManual", 0);
		values.put("Identifica", "");
		
		values.put("Estado", "N");
		values.put("Estado_DataSys", Funcoes.string_getCalendarDate(gc, "yyyy-MM-dd HH:mm:ss"));
		values.put("Estado_Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
		
		dbe.Database().insertOrThrow("Atribui", null, values);
	}

	/**
	 * Records that a prompt-payment discount from the discount document applies to the document
	 * Tipo/Num/Ano within the given receipt.
	 */
	private void SaveLinhaAtribuiPP(DB_Empresa dbe,String Rec_Tipo,String Rec_Num,String Rec_Ano,String Des_Tipo,String Des_Num,String Des_Ano,String Tipo,String Num,String Ano,double AtribuiPP) throws Exception{
		ContentValues values = new ContentValues();
		
		values.put("Rec_Tipo", Rec_Tipo);
		values.put("Rec_Num", Rec_Num);
		values.put("Rec_Ano", Rec_Ano);
		values.put("Des_Tipo", Des_Tipo);
		values.put("Des_Num", Des_Num);
		values.put("Des_Ano", Des_Ano);
		values.put("Tipo", Tipo);
		values.put("Num", Num);
		values.put("Ano", Ano);
		values.put("DescontoPP", AtribuiPP);
		
		dbe.Database().insertOrThrow("AtribuiPP", null, values);
	
	}
		
	/**
	 * Writes the DadosTransporte row for one document from dadosTransp. With clienteDifFornecedor
	 * true, load and unload are swapped and SAFT_Afecta becomes "D" instead of "C". The Policia
	 * values are cut with Funcoes.Mid(…, 0, 10) before storing.
	 */
	private void SaveDadosTransporte(DB_Empresa dbe,CTabTipoMov TipoMov, String Numero,String Terceiro, boolean clienteDifFornecedor){
		publishProgress("Gravando Dados de Transporte!");
		//
		ContentValues values = new ContentValues();
		
		values.put("Tipo",TipoMov.Codigo);
		values.put("Numero",Numero);
		values.put("Ano",ano);
		values.put("Terceiro", Terceiro); 
		values.put("CliFor","C"); 
		values.put("Data_Inicio", dadosTransp.Data_Inicio);
		values.put("Hora_Inicio", dadosTransp.Hora_Inicio);
		values.put("Data_Fim", dadosTransp.Data_Fim); 
		values.put("Hora_Fim", dadosTransp.Hora_Fim);
		values.put("Data_Recepcao", dadosTransp.Data_Recepcao);
		values.put("Data_Entrega", dadosTransp.Data_Entrega);
		//
		if (clienteDifFornecedor==false){
			// Load and unload stored as entered, marked SAFT_Afecta "C".
			values.put("Carga_EntregaID",dadosTransp.Carga_EntregaID);
			values.put("Carga_ArmazemDescricao",dadosTransp.Carga_ArmazemDescricao);
			values.put("Carga_Localizacao",dadosTransp.Carga_Localizacao);
			values.put("Carga_CodPostal",dadosTransp.Carga_CodPostal);
			values.put("Carga_Rua",dadosTransp.Carga_Rua);
			values.put("Carga_Policia",Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
			values.put("Carga_Morada",dadosTransp.Carga_Morada);
			values.put("Carga_Localidade",dadosTransp.Carga_Localidade);
			values.put("Carga_Distrito",dadosTransp.Carga_Distrito);
			values.put("Carga_Pais",dadosTransp.Carga_Pais);
			//
			values.put("Descarga_EntregaID",dadosTransp.Descarga_EntregaID);
			values.put("Descarga_ArmazemDescricao",dadosTransp.Descarga_ArmazemDescricao);
			values.put("Descarga_Localizacao",dadosTransp.Descarga_Localizacao);
			values.put("Descarga_CodPostal",dadosTransp.Descarga_CodPostal);
			values.put("Descarga_Rua",dadosTransp.Descarga_Rua);
			values.put("Descarga_Policia",Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
			values.put("Descarga_Morada",dadosTransp.Descarga_Morada);
			values.put("Descarga_Localidade",dadosTransp.Descarga_Localidade);
			values.put("Descarga_Distrito",dadosTransp.Descarga_Distrito);
			values.put("Descarga_Pais",dadosTransp.Descarga_Pais);
			values.put("SAFT_Afecta","C");
		} else {
			// carga e descarga trocadas
			values.put("Carga_EntregaID",dadosTransp.Descarga_EntregaID);
			// Each load field takes the unload value and each unload field the load value; used
			// for discount documents classified NC, GD or CC.
			values.put("Carga_ArmazemDescricao",dadosTransp.Descarga_ArmazemDescricao);
			values.put("Carga_Localizacao",dadosTransp.Descarga_Localizacao);
			values.put("Carga_CodPostal",dadosTransp.Descarga_CodPostal);
			values.put("Carga_Rua",dadosTransp.Descarga_Rua);
			values.put("Carga_Policia",Funcoes.Mid(dadosTransp.Descarga_Policia, 0, 10));
			values.put("Carga_Morada",dadosTransp.Descarga_Morada);
			values.put("Carga_Localidade",dadosTransp.Descarga_Localidade);
			values.put("Carga_Distrito",dadosTransp.Descarga_Distrito);
			values.put("Carga_Pais",dadosTransp.Descarga_Pais);
			//
			values.put("Descarga_EntregaID",dadosTransp.Carga_EntregaID);
			values.put("Descarga_ArmazemDescricao",dadosTransp.Carga_ArmazemDescricao);
			values.put("Descarga_Localizacao",dadosTransp.Carga_Localizacao);
			values.put("Descarga_CodPostal",dadosTransp.Carga_CodPostal);
			values.put("Descarga_Rua",dadosTransp.Carga_Rua);
			values.put("Descarga_Policia",Funcoes.Mid(dadosTransp.Carga_Policia, 0, 10));
			values.put("Descarga_Morada",dadosTransp.Carga_Morada);
			values.put("Descarga_Localidade",dadosTransp.Carga_Localidade);
			values.put("Descarga_Distrito",dadosTransp.Carga_Distrito);
			values.put("Descarga_Pais",dadosTransp.Carga_Pais);
			values.put("SAFT_Afecta","D");
		}
		//
		dbe.Database().insertOrThrow("DadosTransporte", null, values);
		
	}
	
	/**
	 * Checks the date rules for the type and totals the checked rows by effect, then opens one
	 * transaction. In it the receipt is written, then the lines, the optional discount document,
	 * the pairings D- with D+, C- with C+ and C+ with D+, and finally the remainder against the
	 * receipt. Any exception skips the commit.
	 */
	@Override
	protected Boolean doInBackground(Void... arg0) {
		
		// Reloads the chosen type for the document date; SaveMovCli then reads its Mov_ProxNumero,
		// Mov_UltHash and classification fields.
		CTabTipoMov AuxTipoMov = ctabTipoMov._getConteudo();
		CTabTipoMov TipoMov_Descontos = new CTabTipoMov();
		String dataAMD = edatData._getDataAMD();
		// The year is the first four characters of the year-month-day date; every row of this save
		// uses it.
		ano = dataAMD.substring(0,4);
		
		
		AuxTipoMov.LoadDBForMov(m_dbe, AuxTipoMov.Codigo,dataAMD);
		
		// For dates up to 2017-01-01 the classifications CM, FO, NE, OU, OR and PF are refused,
		// and after 2017-06-30 DC is refused. Example: 2016-12-31 with FO stops the save before
		// the transaction begins.
		if (dataAMD.compareTo("2017-01-01")<=0){
			if (AuxTipoMov.TipoMovClassifica.equals("CM") ||
				AuxTipoMov.TipoMovClassifica.equals("FO") ||
				AuxTipoMov.TipoMovClassifica.equals("NE") ||
				AuxTipoMov.TipoMovClassifica.equals("OU") ||
				AuxTipoMov.TipoMovClassifica.equals("OR") ||
				AuxTipoMov.TipoMovClassifica.equals("PF")){
				LastErrorMsg = "O Tipo de movimento selecionado só pode ser movimentado até 31/12/2016!";
				return false;
			}
		} else if (dataAMD.compareTo("2017-06-30")>0){
			if (AuxTipoMov.TipoMovClassifica.equals("DC")){
				LastErrorMsg = "Os documentos indicados como documentos de conferência só podem ser movimentados até 30/06/2017!";
				return false;
			}
		}
		
		// Customer whose documents are settled; its code is the Terceiro on every line and
		// assignment.
		CTabClientes AuxCli = ctabCliente._getConteudo();
		DB_Empresa dbe = m_dbe;
		try {
			
			publishProgress("Gravando Documento!");
			
			// Load name is the load address followed by " - " and the start date and hour; the
			// unload name adds the end date and hour only when an end date exists.
			String CargaNome = dadosTransp.Carga_Morada+" - "+ dadosTransp.Data_Inicio+" "+ dadosTransp.Hora_Inicio;
			String DescargaNome = dadosTransp.Descarga_Morada;
			
			if (dadosTransp.Data_Fim.trim().length() != 0){
				DescargaNome += " - "+ dadosTransp.Data_Fim+" "+ dadosTransp.Hora_Fim;
			}
			
			//
			// CALCULA VALORES 
			//
			GregorianCalendar dataAtual = Funcoes.gregoriancalendar_GetCalendarFromDataAMD(dataAMD);
			// Due date is the document date plus the customer's CondPag in days. Example: CondPag
			// 30 gives a date thirty days after the receipt date.
			String DataVenc = Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", (int)ctabCliente._getConteudo().CondPag, dataAtual));
			//
			double PorPagar = FuncoesVerba.ArredondaValores_Cli(ctabCliente._getConteudo(),evalTotalRecibo._getValor(),10,false);
			// S+ and S- types keep a document total of 0; every other type's total is the rounded
			// receipt amount.
			double TotalDoc = 0;
			
			if (AuxTipoMov.AfectaCli.equals("S+") || AuxTipoMov.AfectaCli.equals("S-"))
				TotalDoc = 0;
			else
				TotalDoc = PorPagar;
			
			//
			GregorianCalendar dtAux = new GregorianCalendar();
			String AtribuicoesRec = "";
			String AtribuicoesDesc = "";
			
			// totais das linhas selecionadas por tipo de afetação
			double TotalPP = 0;
			// Totals over checked rows only: TotalPP sums the discounts, and the four D/C totals
			// sum AAtribuir by effect (descpp holds AAtribuir here).
			double TotalD_MAIS = 0;
			double TotalD_MENOS = 0;
			double TotalC_MAIS = 0;
			double TotalC_MENOS = 0;
			double descpp = 0;
			for (int i=0;i<lvwLista._getRecordCount();i++){
				if (lvwLista._getItemChecked(i)){
					descpp = lvwLista._getDoubleColumnValue(i, "AAtribuir");
					//
					String af = lvwLista._getStringColumnValue(i, "Afecta");
					TotalPP = TotalPP + lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
					if (af.equals("D+"))
						TotalD_MAIS += descpp;
					else
					if (af.equals("D-"))
						TotalD_MENOS += descpp;
					else
					if (af.equals("C+"))
						TotalC_MAIS += descpp;
					else
					if (af.equals("C-"))
						TotalC_MENOS += descpp;
				}
			}
			// Open balance of the receipt is its total minus the net assigned (D+ − D-) − (C+ −
			// C-). Example: receipt 230 with net 200 assigned leaves 30 open; a zero total keeps a
			// balance of 0.
			double SaldoDoc = TotalDoc;
			if (TotalDoc!=0){
				double TPP = TotalD_MAIS-TotalD_MENOS-(TotalC_MAIS-TotalC_MENOS);
				SaldoDoc = TotalDoc - TPP;
			}
			
			String NumDocRec;
			String NumDocDesc = "";
			
			// Everything from here until setTransactionSuccessful commits together. The receipt is
			// saved with Valor = paid + discount, Desconto = discount and TotalDoc = paid;
			// example: 196 paid with a 4 discount gives Valor 200.
			dbe.Database().beginTransaction();
			//
			NumDocRec = SaveMovCli(dbe,AuxTipoMov,AuxCli,dataAMD,dtAux,PorPagar+TotalPP,TotalPP,PorPagar,SaldoDoc,DataVenc,"",CargaNome,DescargaNome,"","",
					mObserva, mObsExt, mTransactionID);
			// AT number of the receipt, used later as the settling side of its assignments.
			String NumDocAT_Rec = FuncoesVerba.GetNumDocAT(AuxTipoMov.TipoMovClassifica, AuxTipoMov.Codigo, NumDocRec, dataAMD.substring(0,4));
			// Cash rows are written only for types whose AfectaCaixa is not "NA".
			if (AuxTipoMov.AfectaCaixa.equals("NA")==false){
				SaveMovCaixa(dbe,dataAMD,NumDocRec,AuxCli,AuxTipoMov,dtAux,ctabFormaPag,null);
			}
			SaveDadosTransporte(dbe, AuxTipoMov, NumDocRec, AuxCli.Codigo, false);
			//
			CTabTipoMov.ActualizaUltMov(dbe, AuxTipoMov.Codigo, ano, mLastHash, dataAMD, NumDocRec);
			
			// Progress text changes only when there are rows to process.
			if (lvwLista._getCheckedCount()>0){
				publishProgress("Gravando Atribuições!");
			}
			
			// linhas do recibo
			for (int i=0;i<lvwLista._getRecordCount();i++){
				// One LinRec row per checked document: Valor is the amount assigned now and
				// DescontoPP the discount amount. SaldoDoc is the balance left after both.
				// Example: 200 − 196 − 4 = 0.
				if (lvwLista._getItemChecked(i)){
					ContentValues values = new ContentValues();
					
					descpp = lvwLista._getDoubleColumnValue(i, "AAtribuir");
					//
					String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
					String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
					String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
					String DataDoc = lvwLista._getStringColumnValue(i, "Data");
					String Afecta = lvwLista._getStringColumnValue(i, "Afecta");
					double descDoc = lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
					
					double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
					double vfr_total = lvwLista._getDoubleColumnValue(i, "TotalDoc");
					String DataVencDoc = lvwLista._getStringColumnValue(i, "DataVenc");
					String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
					
					values.put("TipoRec", AuxTipoMov.Codigo);
					values.put("NumRec", NumDocRec);
					values.put("AnoRec", ano);
					values.put("DataRec", dataAMD);
					values.put("Tipo", TipoDoc);
					values.put("Num", NumeroDoc);
					values.put("Ano", AnoDoc);
					values.put("Data", DataDoc);
					values.put("DataVenc", DataVencDoc);
					values.put("Afecta", Afecta);
					//
					values.put("Valor", descpp);
					values.put("CliFor", "C");
					values.put("Terceiro", AuxCli.Codigo);
					values.put("Processado", "S");
					values.put("Cambio", MainMod.config_ParamGeral.CambioDef);
					values.put("Vendedor", MainMod.config_ExportVendedores.Vendedor);
					// Lines also record only the first selected payment form.
					values.put("PagaComo", ((CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(0)).getCodigo());
					values.put("DataFor", "");
					values.put("NumeroFor", "");
					values.put("Utilizador", MainMod.config_ExportVendedores.UtilAssoc);
					values.put("ObsExtrato", "");
					values.put("ObsGerais", "");
					values.put("DataSys", Funcoes.string_getCalendarDate(dtAux, "yyyy-MM-dd HH:mm:ss"));
					values.put("Deferencia", AuxCli.Deferencia);
					values.put("NomeTerceiro", AuxCli.Descricao);
					values.put("Morada", AuxCli.Morada);
					values.put("Local", AuxCli.Local);
					values.put("CodPostal", AuxCli.CodPost);
					values.put("CodigoMorada", "000");
					values.put("Cobrador", "");
					values.put("DescontoPP", descDoc);
					values.put("NumDocAT", NumDefAT);
					values.put("SaldoDoc", vfr_orig-descpp-descDoc);
					values.put("TotalDoc", vfr_total);
					
					dbe.Database().insertOrThrow("LinRec", null, values);
				}
			}
			
			//
			// documento de descontos de pronto pagamento
			//
			if (MainMod.config_ExportVendedores.DescPP.trim().length()>0){
				// A discount document is written only when a discount type is configured and the
				// checked rows carry a positive discount total.
				if (TotalPP>0){
					TipoMov_Descontos = new CTabTipoMov();
					TipoMov_Descontos.LoadDBForMov(dbe, MainMod.config_ExportVendedores.DescPP,dataAMD);
					//
					dtAux =  new GregorianCalendar();
					boolean dif = false;
					// NC, GD and CC classifications make SaveDadosTransporte store swapped load
					// and unload for the discount document.
					if (TipoMov_Descontos.TipoMovClassifica.equals("NC") || TipoMov_Descontos.TipoMovClassifica.equals("GD") || TipoMov_Descontos.TipoMovClassifica.equals("CC"))
						dif = true;
					
					// The discount document has gross and net equal to the discount total and an
					// open balance of 0. Load and unload names are passed in swapped order. Its
					// external observation names the receipt type and number, and the chosen
					// exemption reason goes to TabIva1MotivoIse.
					NumDocDesc = SaveMovCli(dbe,TipoMov_Descontos,AuxCli,dataAMD,dtAux,TotalPP,0,TotalPP,0,DataVenc,"",DescargaNome,CargaNome,"",mMotivoIseDescPP,"","Ref. doc. "+AuxTipoMov.Codigo+" Nº"+NumDocRec,"");
					String NumDocAT_Desc = FuncoesVerba.GetNumDocAT(TipoMov_Descontos.TipoMovClassifica, TipoMov_Descontos.Codigo, NumDocDesc, dataAMD.substring(0,4));
					if (TipoMov_Descontos.AfectaCaixa.equals("NA")==false){
						// A single cash row in the first selected payment form carries the whole
						// discount total.
						SaveMovCaixa(dbe,dataAMD,NumDocDesc,AuxCli,TipoMov_Descontos,dtAux,null,new CTabFormasPagSelRec(((CTabFormasPagSelRec) ctabFormaPag._getSelecionados().get(0)).getCodigo(), TotalPP));
					}
					
					SaveDadosTransporte(dbe, TipoMov_Descontos, NumDocDesc, AuxCli.Codigo, dif);
					//
					CTabTipoMov.ActualizaUltMov(dbe, TipoMov_Descontos.Codigo, ano, mLastHash, dataAMD, NumDocDesc);
					
					for (int i = 0; i < lvwLista._getRecordCount(); i++) {
						if (lvwLista._getItemChecked(i)) {
							double vfr_pp = lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
							// Each discounted row gets an Atribui from the discount document and
							// an AtribuiPP record, and its SaldoDoc drops by the discount. Its AT
							// number is appended to the discount document's semicolon-separated
							// Atribuicoes.
							if (vfr_pp!=0){
								String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
								String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
								String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
								String DataDoc = lvwLista._getStringColumnValue(i, "Data");
								double vfr_total = lvwLista._getDoubleColumnValue(i, "TotalDoc");
								double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
								String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
								//
								SaveLinhaAtribui(dbe, TipoMov_Descontos.Codigo, ano, NumDocDesc, dataAMD, NumDocAT_Desc, TotalPP, 0,
										TipoDoc, AnoDoc, NumeroDoc, DataDoc, NumDefAT,vfr_total, vfr_orig, vfr_pp, AuxCli.Codigo,dtAux);
								
								if (AtribuicoesDesc.length()>0)
									AtribuicoesDesc += (";");
								AtribuicoesDesc+=NumDefAT;
								//
								SaveLinhaAtribuiPP(dbe, AuxTipoMov.Codigo,NumDocRec,ano, TipoMov_Descontos.Codigo,NumDocDesc,ano, TipoDoc, NumeroDoc, AnoDoc, vfr_pp);
								// atualiza SaldoDoc
								dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
										vfr_pp,
										TipoDoc,
										NumeroDoc,
										AnoDoc
								});
							}
						}
					}
				}
			}
			//
			// ---------------------------------------------------------------- Atribui D- a D+
			//
			for (int i = 0; i < lvwLista._getRecordCount(); i++) {
				// Pairs each D- row with D+ rows in list order: the D- amount is used up greedily,
				// both rows' AAtribuir shrink by the matched amount, an Atribui row links them,
				// and both balances drop. Example: D- 50 against D+ 30 and 40 matches 30, then 20,
				// leaving 20 on the second D+.
				if (lvwLista._getItemChecked(i)) {
					String Afecta = lvwLista._getStringColumnValue(i, "Afecta");
					double vfr_total = lvwLista._getDoubleColumnValue(i, "AAtribuir");

					if (Afecta.equals("D-")) {
						// D- rows with nothing to assign take no part in the pairing.
						if (vfr_total<=0)continue;
						// ------------------------------------------------
						String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
						String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
						String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
						String DataDoc = lvwLista._getStringColumnValue(i, "Data");
						double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
						double vfr_total_ = lvwLista._getDoubleColumnValue(i, "TotalDoc");
						String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
						// ---------------------------------------------
						for (int i_ = 0; i_ < lvwLista._getRecordCount(); i_++) {
							if (lvwLista._getItemChecked(i_)) {
								String Afecta_ = lvwLista._getStringColumnValue(i_, "Afecta");
								double vfr_ = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
								if (Afecta_.equals("D+")) {
									// D+ rows already fully matched, or a D- already used up, are
									// skipped.
									if (vfr_ == 0 || vfr_total == 0)
										continue;
									
									String TipoDoc_ = lvwLista._getStringColumnValue(i_, "Tipo");
									String NumeroDoc_ = lvwLista._getStringColumnValue(i_, "Numero");
									String AnoDoc_ = lvwLista._getStringColumnValue(i_, "Ano");
									String DataDoc_ = lvwLista._getStringColumnValue(i_, "Data");
									
									double vfr_orig_ = lvwLista._getDoubleColumnValue(i_, "PorAtribuir");
									double vfr_total_1 = lvwLista._getDoubleColumnValue(i_, "TotalDoc");
									String NumDefAT_ = lvwLista._getStringColumnValue(i_, "NumDocAT");
									
									// ------------------------------------------- //

									double vfr;
									// When the D- has more left than this D+ needs, the D+ is
									// matched in full; otherwise the D- remainder is matched and
									// set to 0.
									if (vfr_total > vfr_) {
										vfr_total -= vfr_;
										vfr = vfr_;
									} else
									if (vfr_total <= vfr_){
										vfr = vfr_total;
										vfr_total = 0;
									} else {
										vfr = 0;
									}
									
									// Read again from the list because earlier matches in this
									// loop have already lowered these values; the remainders are
									// what the last step settles against the receipt.
									double vfra = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
									double vfrd = lvwLista._getDoubleColumnValue(i, "AAtribuir");
									lvwLista._setColumnValue(i_,"AAtribuir",vfra-vfr,false);
									lvwLista._setColumnValue(i,"AAtribuir",vfrd-vfr,false);
									
									// The D- document is the settling side and the D+ document the
									// settled side.
									SaveLinhaAtribui(dbe, TipoDoc, AnoDoc, NumeroDoc, DataDoc, NumDefAT, vfr_total_, vfr_orig, TipoDoc_, AnoDoc_, NumeroDoc_, DataDoc_, NumDefAT_,vfr_total_1, vfr_orig_, vfr, AuxCli.Codigo, dtAux);
									
									// Both balances drop by the matched amount, rounded to four
									// decimals in SQL.
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc,
											NumeroDoc,
											AnoDoc
									});
									
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc_,
											NumeroDoc_,
											AnoDoc_
									});
									
								}
							}
						}
					}
				}
			}
			//
			// ---------------------------------------------------------------- Atribui C- a C+
			//
			for (int i = 0; i < lvwLista._getRecordCount(); i++) {
				// Same greedy pairing as above, with C- rows using up C+ rows in list order.
				if (lvwLista._getItemChecked(i)) {
					String Afecta = lvwLista._getStringColumnValue(i, "Afecta");
					double vfr_total = lvwLista._getDoubleColumnValue(i, "AAtribuir");

					if (Afecta.equals("C-")) {
						if (vfr_total<=0)continue;
						// ------------------------------------------------
						String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
						String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
						String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
						String DataDoc = lvwLista._getStringColumnValue(i, "Data");
						double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
						double vfr_total_ = lvwLista._getDoubleColumnValue(i, "TotalDoc");
						String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
						// ---------------------------------------------
						for (int i_ = 0; i_ < lvwLista._getRecordCount(); i_++) {
							if (lvwLista._getItemChecked(i_)) {
								String Afecta_ = lvwLista._getStringColumnValue(i_, "Afecta");
								double vfr_ = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
								if (Afecta_.equals("C+")) {
									if (vfr_ == 0 || vfr_total == 0)
										continue;
									
									String TipoDoc_ = lvwLista._getStringColumnValue(i_, "Tipo");
									String NumeroDoc_ = lvwLista._getStringColumnValue(i_, "Numero");
									String AnoDoc_ = lvwLista._getStringColumnValue(i_, "Ano");
									String DataDoc_ = lvwLista._getStringColumnValue(i_, "Data");
									
									double vfr_orig_ = lvwLista._getDoubleColumnValue(i_, "PorAtribuir");
									double vfr_total_1 = lvwLista._getDoubleColumnValue(i_, "TotalDoc");
									String NumDefAT_ = lvwLista._getStringColumnValue(i_, "NumDocAT");
									
									// ------------------------------------------- //

									double vfr;
									// Whole C+ when the C- remainder is larger, otherwise the C-
									// remainder.
									if (vfr_total > vfr_) {
										vfr_total -= vfr_;
										vfr = vfr_;
									} else
									if (vfr_total <= vfr_){
										vfr = vfr_total;
										vfr_total = 0;
									} else {
										vfr = 0;
									}
									
									double vfra = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
									double vfrd = lvwLista._getDoubleColumnValue(i, "AAtribuir");
									lvwLista._setColumnValue(i_,"AAtribuir",vfra-vfr,false);
									lvwLista._setColumnValue(i,"AAtribuir",vfrd-vfr,false);
									
									SaveLinhaAtribui(dbe, TipoDoc, AnoDoc, NumeroDoc, DataDoc, NumDefAT, vfr_total_, vfr_orig, TipoDoc_, AnoDoc_, NumeroDoc_, DataDoc_, NumDefAT_,vfr_total_1, vfr_orig_, vfr, AuxCli.Codigo, dtAux);
									
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc,
											NumeroDoc,
											AnoDoc
									});
									
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc_,
											NumeroDoc_,
											AnoDoc_
									});
									
								}
							}
						}
					}
				}
			}
			//
			// ---------------------------------------------------------------- Atribui C+ a D+
			//
			for (int i = 0; i < lvwLista._getRecordCount(); i++) {
				// Same greedy pairing with C+ rows using up D+ rows; it runs after the D- and C-
				// steps, so D+ amounts are already reduced by those matches.
				if (lvwLista._getItemChecked(i)) {
					String Afecta = lvwLista._getStringColumnValue(i, "Afecta");
					double vfr_total = lvwLista._getDoubleColumnValue(i, "AAtribuir");

					if (Afecta.equals("C+")) {
						if (vfr_total<=0)continue;
						// ------------------------------------------------
						String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
						String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
						String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
						String DataDoc = lvwLista._getStringColumnValue(i, "Data");
						double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
						double vfr_total_ = lvwLista._getDoubleColumnValue(i, "TotalDoc");
						String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
						// ---------------------------------------------
						for (int i_ = 0; i_ < lvwLista._getRecordCount(); i_++) {
							if (lvwLista._getItemChecked(i_)) {
								String Afecta_ = lvwLista._getStringColumnValue(i_, "Afecta");
								double vfr_ = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
								if (Afecta_.equals("D+")) {
									if (vfr_ == 0 || vfr_total == 0)
										continue;
									
									String TipoDoc_ = lvwLista._getStringColumnValue(i_, "Tipo");
									String NumeroDoc_ = lvwLista._getStringColumnValue(i_, "Numero");
									String AnoDoc_ = lvwLista._getStringColumnValue(i_, "Ano");
									String DataDoc_ = lvwLista._getStringColumnValue(i_, "Data");
									
									double vfr_orig_ = lvwLista._getDoubleColumnValue(i_, "PorAtribuir");
									double vfr_total_1 = lvwLista._getDoubleColumnValue(i_, "TotalDoc");
									String NumDefAT_ = lvwLista._getStringColumnValue(i_, "NumDocAT");
									
									// ------------------------------------------- //

									double vfr;
									// Whole D+ when the C+ remainder is larger, otherwise the C+
									// remainder.
									if (vfr_total > vfr_) {
										vfr_total -= vfr_;
										vfr = vfr_;
									} else
									if (vfr_total <= vfr_){
										vfr = vfr_total;
										vfr_total = 0;
									} else {
										vfr = 0;
									}
									
									double vfra = lvwLista._getDoubleColumnValue(i_, "AAtribuir");
									double vfrd = lvwLista._getDoubleColumnValue(i, "AAtribuir");
									lvwLista._setColumnValue(i_,"AAtribuir",vfra-vfr,false);
									lvwLista._setColumnValue(i,"AAtribuir",vfrd-vfr,false);
									
									SaveLinhaAtribui(dbe, TipoDoc, AnoDoc, NumeroDoc, DataDoc, NumDefAT, vfr_total_, vfr_orig, TipoDoc_, AnoDoc_, NumeroDoc_, DataDoc_, NumDefAT_,vfr_total_1, vfr_orig_, vfr, AuxCli.Codigo, dtAux);
									
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc,
											NumeroDoc,
											AnoDoc
									});
									
									dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
											vfr,
											TipoDoc_,
											NumeroDoc_,
											AnoDoc_
									});
									
								}
							}
						}
					}
				}
			}
			//
			// ---------------------------------------------------------------- Atribui os valores restantes ao recibo
			//
			for (int i = 0; i < lvwLista._getRecordCount(); i++) {
				if (lvwLista._getItemChecked(i)) {
					// Whatever AAtribuir is left after the pairings, on any checked row, is
					// settled against the receipt itself; fully matched rows are skipped.
					double vfr = lvwLista._getDoubleColumnValue(i, "AAtribuir");
					//
					if (vfr==0)continue;
					//
					String TipoDoc = lvwLista._getStringColumnValue(i, "Tipo");
					String NumeroDoc = lvwLista._getStringColumnValue(i, "Numero");
					String AnoDoc = lvwLista._getStringColumnValue(i, "Ano");
					String DataDoc = lvwLista._getStringColumnValue(i, "Data");
					double vfr_orig = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
					double vfr_total = lvwLista._getDoubleColumnValue(i, "TotalDoc");
					String NumDefAT = lvwLista._getStringColumnValue(i, "NumDocAT");
					
					// The receipt is the settling side, with its amount paid as total and 0 as
					// balance.
					SaveLinhaAtribui(dbe, AuxTipoMov.Codigo, ano, NumDocRec, dataAMD, NumDocAT_Rec, PorPagar, 0, 
							TipoDoc, AnoDoc, NumeroDoc, DataDoc, NumDefAT,vfr_total, vfr_orig, vfr, AuxCli.Codigo,dtAux);

					dbe.Database().execSQL("Update MovCliente Set SaldoDoc=Round(SaldoDoc-Round(?,4),4) Where Tipo=? and Numero=? and Ano=?",new Object[]{
							vfr,
							TipoDoc,
							NumeroDoc,
							AnoDoc
					});
					// Builds the receipt's semicolon-separated list of the AT numbers it settles.
					if (AtribuicoesRec.length()>0)
						AtribuicoesRec += (";");
					AtribuicoesRec+=NumDefAT;
				}
			}
			
			// Records the generated type and number for printing and stores the Atribuicoes list
			// on the receipt row.
			if (NumDocRec.trim().length()>0){
				tipoRecGerado = AuxTipoMov.Codigo;
				numRecGerado = NumDocRec;
				
				ContentValues cv = new ContentValues();
				cv.put("Atribuicoes", AtribuicoesRec);
				dbe.Database().update("MovCliente", cv, " Tipo=? and Numero=? and Ano=?", new String[]{AuxTipoMov.Codigo,numRecGerado,ano});
			}
			
			// Only when a discount document was written is its list stored and its identifiers
			// kept.
			if (NumDocDesc.trim().length()>0){
				tipoDescGerado = TipoMov_Descontos.Codigo;
				numDescGerado = NumDocDesc;
				
				ContentValues cv = new ContentValues();
				cv.put("Atribuicoes", AtribuicoesDesc);
				dbe.Database().update("MovCliente", cv, " Tipo=? and Numero=? and Ano=?", new String[]{TipoMov_Descontos.Codigo,numDescGerado,ano});
			}
			
			// Writes the consent value chosen in the RGPD dialog to the customer inside the same
			// transaction.
			if (mCliUpdateRGPD==true){
				ContentValues cv = new ContentValues();
				cv.put("RGPD", mClienteRGPD);
				dbe.Database().update("Clientes", cv, " Codigo=?", new String[]{AuxCli.Codigo});
			}
			
			// Commit point: any throw before here leaves the transaction to the finally block,
			// which ends it without committing.
			dbe.Database().setTransactionSuccessful();
			dbe.Database().endTransaction();
			
		} catch (SQLException e){
			// Errors are recorded only in LastErrorMsg; onPostExecute shows it and re-enables
			// saving.
			LastErrorMsg = e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			LastErrorMsg = e.getMessage();
			e.printStackTrace();
		} finally {
			// A transaction left open by an error is ended here without commit.
			try {
				if (dbe.Database().inTransaction())
					dbe.Database().endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The return value is not inspected; onPostExecute decides by LastErrorMsg.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On error it shows the message and allows a new save. With config_ImpRecibo 1 it prints;
		// otherwise it closes the database and finishes.
		super.onPostExecute(result);
		
		// The check uses the message only; a date-rule refusal and a database failure are shown
		// the same way.
		if (LastErrorMsg.trim().length()>0){
			m_pgdialog.dismiss();
			Alert alert = new Alert(m_ctx);
			VibraSounds.Play_Fail(m_ctx);
			alert.ShowInfoAlert("Atenção", LastErrorMsg, "OK");
			mGravandoRecibo = false;
		} else
		if (MainMod.config_ImpRecibo==1) {
			
			// The progress dialog stays visible while printing starts.
			m_pgdialog.setMessage("Iniciando Impressão!");
			
			// For the PDF model, printing is left to the caller: type, number and year go back in
			// the result intent with RESULT_OK.
			if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument ){
				m_pgdialog.dismiss();
				Intent it = new Intent();
				Bundle b = new Bundle();
				//
				b.putString("NumGerado",numRecGerado);
				b.putString("TipoGerado", tipoRecGerado);
				b.putString("AnoGerado", ano);
				//
				it.putExtras(b);
				//
				FuncoesDB.DbEmp_Close(m_dbe);
				setResult(Activity.RESULT_OK,it);
				finish();
			} else {
				// Bluetooth printing finishes the activity from the print listener. When Bluetooth
				// is off, the progress dialog goes to TostaBluetooth and the activity stays open.
				if (Funcoes.CheckBluetoothEnabled((Activity)m_ctx)==true){
					// Prints the receipt just generated; the discount document is not printed
					// here.
					ImprimeDocs imp = new ImprimeDocs(m_ctx,m_pgdialog,false);
					imp.setDBEmpresa(m_dbe);
					imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
						public void onImprimiu(String printername) {
							FuncoesDB.DbEmp_Close(m_dbe);
							m_pgdialog.dismiss();
							finish();
						} 
					});	
					imp.ImprimeRecibo(tipoRecGerado, numRecGerado, ano,1);
				} else {
					Funcoes.TostaBluetooth(m_ctx, m_pgdialog);
				}
			}

		} else {
			FuncoesDB.DbEmp_Close(m_dbe);
			m_pgdialog.dismiss();
			finish();
		}
		
	}
		
	}
	
	/**
	 * Loads the customer's open documents into lvwLista. Only the first parameter, the customer
	 * code, is read. Rows arrive unchecked with AAtribuir and the applied discount at 0, so every
	 * reload discards earlier assignments.
	 */
	private class LoadDocs extends AsyncTask<String, Void, Void> {
		/**
		 * Error message of the query, shown as a toast after loading.
		 */
		private String mErro = "";
		
		@Override
		protected void onPreExecute() {
			//
			lvwLista._InitAdapter();
			// Clears before the query runs, so the list is empty while the background query runs.
			lvwLista._clearRecords();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			DB_Empresa dbe = m_dbe;
			try {
				// Open documents: effect D+, D-, C+ or C-, positive balance rounded to four
				// decimals, state not "A". Cash-VAT and receipt types are excluded, and documents
				// without a matching type row count as neither through Ifnull. Ordered by due
				// date, type, number.
				String codigo = params[0];
				ArrayList<String> args = new ArrayList<String>();
				
				args.add(codigo);
				//
				Cursor c = dbe.Database().rawQuery("Select MovCliente.NumRegisto,MovCliente.Tipo,MovCliente.Numero,MovCliente.Ano, " +
						" MovCliente.DataVenc, MovCliente.TotalDoc,MovCliente.SaldoDoc, MovCliente.Data, " +
						" MovCliente.DescontoPP, " +
						" MovCliente.Afecta,  " +
						" MovCliente.TipoMovClassifica as TipoMovClassifica, " +
						" MovCliente.NumDocAT as NumDocAT " +
						" from MovCliente  " +
						" Left Outer Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
						" Where MovCliente.Codigo=?  " +
						" and (MovCliente.Afecta='D+' or MovCliente.Afecta='D-' or MovCliente.Afecta='C+' or MovCliente.Afecta='C-') " +
						" and Ifnull(TabTipoMov.IvaCaixa,0)=0 and Ifnull(TabTipoMov.Recibo,0)=0  " +
						" and Round(MovCliente.SaldoDoc,4)>0 and MovCliente.Afecta<>'NA' " +
						" and MovCliente.Estado<>'A'" +
						" Order by MovCliente.DataVenc, MovCliente.Tipo, MovCliente.Numero ",Funcoes.stringarray_ArrayList2Array(args));
				// A null cursor leaves the list empty without an error.
				if (c!=null){
					while (c.moveToNext()){
						//
						int i = lvwLista._addItem(false);
						// The document's open balance SaldoDoc goes into PorAtribuir; the amount
						// to assign and the applied discount start at 0.
						lvwLista._setColumnValue(i, "NumRegisto", FuncoesDB.ci(c, "NumRegisto"),false);
						lvwLista._setColumnValue(i, "Tipo", FuncoesDB.cs(c, "Tipo"),false);
						lvwLista._setColumnValue(i, "Numero", FuncoesDB.cs(c, "Numero"),false);
						lvwLista._setColumnValue(i, "Ano", FuncoesDB.cs(c, "Ano"),false);
						lvwLista._setColumnValue(i, "Data", FuncoesDB.cs(c, "Data"),false);
						lvwLista._setColumnValue(i, "DataVenc", FuncoesDB.cs(c, "DataVenc"),false);
						
						lvwLista._setColumnValue(i, "TotalDoc", FuncoesDB.cd(c, "TotalDoc"),false);
						lvwLista._setColumnValue(i, "PorAtribuir", FuncoesDB.cd(c, "SaldoDoc"),false); 
						lvwLista._setColumnValue(i, "AAtribuir", 0,false);
						lvwLista._setColumnValue(i, "TipoMovClassifica", FuncoesDB.cs(c, "TipoMovClassifica"),false);
						lvwLista._setColumnValue(i, "NumDocAT", FuncoesDB.cs(c, "NumDocAT"),false);
						// The document's own discount percentage is kept so the bulk button and
						// the dialog can compute amounts.
						lvwLista._setColumnValue(i, "DescontoPP", FuncoesDB.cd(c, "DescontoPP"),false);
						lvwLista._setColumnValue(i, "DescontoPPAplicado", 0,false);
						
						lvwLista._setColumnValue(i, "Afecta", FuncoesDB.cs(c, "Afecta"),false);
						
						// Documents other than D+ are shown in red.
						if (FuncoesDB.cs(c, "Afecta").equals("D+")==false){
							lvwLista._setItemForeColor(Color.RED, i);
						}
					}
					c.close();
				}
				
			} catch (Exception e){
				// A failing query leaves any rows read so far and reports the message in
				// onPostExecute.
				mErro = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Rows were added without refreshing, so the adapter is refreshed once here.
			lvwLista._notifyAdapter();
			
			if (bigscr==false)
				lvwLista._setHeightBasedOnNumRecords();
			
			// Errors are shown as a long toast after the list has been refreshed.
			if (mErro.trim().length()>0){
				Toast.makeText(m_ctx, mErro, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	/**
	 * Toggles the row. A newly checked row gets its open balance minus its applied discount; an
	 * unchecked row goes to 0. The total is then recomputed. Example: balance 200 with discount 4
	 * gives 196.
	 */
	private void listCheck(int pos){
		boolean checked = lvwLista._getItemChecked(pos);
		
		// The state is read before toggling, so checked false means the row is being checked now.
		lvwLista._setItemChecked(pos,!checked);
		
		if (checked==false){
			lvwLista._setColumnValue(pos, "AAtribuir", lvwLista._getDoubleColumnValue(pos, "PorAtribuir")-lvwLista._getDoubleColumnValue(pos, "DescontoPPAplicado"),true);
		} else 
			lvwLista._setColumnValue(pos, "AAtribuir", 0.0,true);
		//
		new CalculaTotalRec(false,false).execute();
		
	}
	
	private void SetPagaComo(){
		// A type that does not affect cash (AfectaCaixa "NA") allows a single payment form; any
		// other type allows several.
		if (ctabTipoMov._getConteudo().AfectaCaixa.equals("NA")){
			ctabFormaPag._setSelVarias(false);
		} else {
			ctabFormaPag._setSelVarias(true);
		}
	}
	
	/**
	 * Recomputes the receipt total from the list on a background thread and, on the UI thread,
	 * sets the total, the payment-form value and the D/C check flag. With paraGravar true it then
	 * continues saving.
	 */
	private class CalculaTotalRec extends AsyncTask<Void,Void,Double> {
		/**
		 * Per-effect sums of the rounded AAtribuir values, read by the checks in onPostExecute.
		 */
		private double debMais = 0;
		private double debMenos = 0;
		private double creMais = 0;
		private double creMenos = 0;
		
		/**
		 * mShowMsg shows the reasons the D/C checks fail; mParaGravar continues into
		 * ContinuarGravarFinal whatever the checks found.
		 */
		private boolean mShowMsg = false;
		private boolean mParaGravar = false;
		
		public CalculaTotalRec(boolean mostraMsg,boolean paraGravar){
			mShowMsg = mostraMsg;
			mParaGravar = paraGravar;
		}
		
		@Override
		protected Double doInBackground(Void... arg0) {
			// Reset here because it is a field of the activity summed afresh on each run.
			mLastTotalDescontoPP = 0;
			//
			double paraRec = 0;
			for (int i=0;i<lvwLista._getRecordCount();i++){
				String afecta = lvwLista._getStringColumnValue(i, "Afecta");
				// Every row is summed, checked or not; unchecked rows normally carry 0 after
				// listCheck.
				paraRec = FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,lvwLista._getDoubleColumnValue(i, "AAtribuir"),10,false);
				//
				if (afecta.equals("D+"))
					debMais += paraRec;
				else
				if (afecta.equals("D-"))
					debMenos += paraRec;
				else 
				if (afecta.equals("C+"))
					creMais += paraRec;
				else 
				if (afecta.equals("C-"))
					creMenos += paraRec;
				
				// Discounts of all rows are summed, unlike GravaRecibo, which sums checked rows
				// only.
				mLastTotalDescontoPP += lvwLista._getDoubleColumnValue(i, "DescontoPPAplicado");
				
			}
			// Same net formula as TotalAtribuido. Example: D+ 280, C+ 30 gives 250.
			double total = debMais - debMenos - (creMais - creMenos);
			return FuncoesVerba.ArredondaValores_Cli(ctabCliente.m_Selecionado,total,10,false);
		}
		
		@Override
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
			//
			evalTotalRecibo._setValor(result);
			// The total and the payment-form value are set together, so the equality check in
			// ContinuarGravarFinal holds after each recomputation.
			ctabFormaPag._setValor(result);
			
			// The checks run in order, and only the first failing one is reported: D+ below D-,
			// then C+ below C-, then net debit below net credit.
			mControloDCMaisMenos = true;
			if (debMais<debMenos){
				mControloDCMaisMenos = false;
				if (mShowMsg)
					new Alert(m_ctx).ShowInfoAlert("Atenção:", "Por normal interna do programa, só é possível atribuid D- a D+ nos casos em que o(s) D+ são superior(es) ao(s) D-.", "Ok");
			} else
			if (creMais<creMenos){
				// Credit-side rule: C+ must be at least C-.
				mControloDCMaisMenos = false;
				if (mShowMsg)
					new Alert(m_ctx).ShowInfoAlert("Atenção:", "Por normal interna do programa, só é possível atribuid C- a C+ nos casos em que o(s) C+ são superior(es) ao(s) C-.", "Ok");
			} else
			if ((debMais-debMenos) < (creMais-creMenos)){
				// Net debit (D+ − D-) must be at least net credit (C+ − C-).
				mControloDCMaisMenos = false;
				if (mShowMsg)
					new Alert(m_ctx).ShowInfoAlert("Atenção:", "Por normal interna do programa, só é possível atribuid C+ a C- nos casos em que o(s) D+ são superior(es) ao(s) C+.", "Ok");
			}
			//
			if (mParaGravar){
				// Continues saving after the total is up to date; ContinuarGravar starts this
				// path.
				ContinuarGravarFinal();
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
	/**
	 * Spreads a receipt amount over the list in order. D+ and C- rows take from the amount, while
	 * C+ and D- rows are taken whole and add their balance to it. The loop stops once the amount
	 * is used up.
	 */
	private class AtribAuto extends AsyncTask<Double, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The total is read before unchecking all rows and written back afterwards.
			double ValTotalRecibo = evalTotalRecibo._getValor();
			
			//
			lvwLista._checkTodos(false);
			//
			evalTotalRecibo._setValor(ValTotalRecibo); // repõe o valor do recibo
			//
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Double... params) {
			
			// Amount still to spread, passed in from the total field.
			double vfr = params[0];
			// Leftover after the current row.
			double a = 0;
			for (int i=0;i<lvwLista._getRecordCount();i++){
				// Every row starts from zero so earlier assignments do not add to the new ones.
				lvwLista._setColumnValue(i, "AAtribuir", 0.0,false);
			}
			for (int i=0;i<lvwLista._getRecordCount();i++){
				if (vfr<=0)break;
				//
				String afecta = lvwLista._getStringColumnValue(i, "Afecta");
				double saldoDoc = lvwLista._getDoubleColumnValue(i, "PorAtribuir");
				//
				if (afecta.equals("D+")==true || afecta.equals("C-")==true){
					// If the balance fits, the row takes its whole balance and the rest carries
					// on; otherwise the row takes everything left and 0 carries on. Example: 250
					// over D+ 100, C+ 30, D+ 200 gives 100, 30 and 180.
					a=0;
					if (saldoDoc<=vfr){
						a = vfr-saldoDoc;
						vfr = saldoDoc;
					} else {
						a = 0;
					}
					// Every D+ and C- row reached is checked, even when the amount assigned is
					// only part of its balance.
					lvwLista._setColumnValue(i, "AAtribuir", vfr);
					lvwLista._setItemChecked(i, true, false);
					vfr = a;
				} else
				if (afecta.equals("C+")==true || afecta.equals("D-")==true){
					// C+ and D- rows are assigned their whole balance and raise the amount
					// available for later debit rows.
					lvwLista._setColumnValue(i, "AAtribuir", saldoDoc);
					lvwLista._setItemChecked(i, true, false);
					vfr += saldoDoc;
				}
				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The recomputed total equals the amount spread when it is fully used. Example: 100 +
			// 180 − 30 = 250.
			lvwLista._notifyAdapter();
			//
			new CalculaTotalRec(false,false).execute();			
			//
		}
		
	}
	
	/**
	 * Builds default transport data for the selected customer and type from configuration and the
	 * customer's address, replacing dadosTransp on each customer selection.
	 */
	private class LoadDadosTransporte extends AsyncTask<Context, Void, Void> {

		@Override
		protected void onPreExecute() {
			
			// Guarantees a date before the background work reads it.
			if (edatData._getDataAMD().trim().length()==0)
				edatData._setDataNow();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Context... params) {
			// Full customer record, needed for its street, door number and district.
			CTabClientes c = new CTabClientes();
			c.LoadDB(m_dbe, ctabCliente._getConteudo().Codigo);
			
			// A fresh object, so no value survives from the previous customer.
			dadosTransp = new CDadosTransporte();
			
			// Carga_DH "D" starts transport on the document date and "H" on today. The start hour
			// is the current HH:MM when the document is dated today, otherwise the configured
			// hour.
			boolean paraCargas_D = MainMod.config_UtilConfGeral.Carga_DH.equals("D");
			boolean paraCargas_H = MainMod.config_UtilConfGeral.Carga_DH.equals("H");
			// Hours added to the start to get the end when no default unload hour is set.
			int paraCargas_DH_AddHoras = MainMod.config_UtilConfGeral.Carga_DH_AddHora;
			
			// Carga_LD "F" reassigns the unload fields from the customer.
			boolean paraCargas_LD_F = MainMod.config_UtilConfGeral.Carga_LD.equals("F");
			
			// Minutes added to the start for transport documents, together with the DesvioHorario
			// shift.
			int addMinutos_TransportePalavra = MainMod.config_UtilConfGeral.Carga_IniTransp_AddMinutos;
			String autoDescargaHora = MainMod.config_UtilConfGeral.Descarga_HoraDefault;
			String autoTranspHoraDifActual = MainMod.config_UtilConfGeral.Carga_DataDifHoraIniTransp;
			
			// 
			dadosTransp.CliFor = "C";
			// -------------------------------------------------------------------------------------
			boolean faturaGuia = false;
			// NC and GD types put the customer on the load side and the company on the unload
			// side.
			if (ctabTipoMov._getConteudo().TipoMovClassifica.equals("NC") || ctabTipoMov._getConteudo().TipoMovClassifica.equals("GD"))
				faturaGuia = true;
			//
			boolean docSemData = !(Funcoes.string_getCurrentDateAMD().equals(edatData._getDataAMD()));
			//
			if (paraCargas_D==true){
				// End date and hour start equal to the start.
				dadosTransp.Data_Inicio = edatData._getDataAMD();
				if (docSemData==false)
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0,5);
				else 
					dadosTransp.Hora_Inicio = autoTranspHoraDifActual;
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}
			// With Carga_DH set to "H" the start date is today whatever the document date is.
			if (paraCargas_H==true){
				dadosTransp.Data_Inicio = Funcoes.string_getCurrentDateAMD();
				if (docSemData==false)
					dadosTransp.Hora_Inicio = Funcoes.string_getCurrentTime().substring(0,5);
				else 
					dadosTransp.Hora_Inicio = autoTranspHoraDifActual;
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}
			if (FuncoesVerba.IsDocTransporte(ctabTipoMov._getConteudo().TipoMovClassifica)==true){
				// For transport documents dated today, the minutes are added and DesvioHorario
				// hours subtracted. The start and end are then rewritten from the calendar, so a
				// shift past midnight moves the date too.
				if (addMinutos_TransportePalavra>0 || MainMod.config_UtilConfGeral.DesvioHorario!=0){
					GregorianCalendar gc = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio+" "+dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					if (docSemData==false){
						gc.add(Calendar.MINUTE, addMinutos_TransportePalavra);
						gc.add(Calendar.HOUR, MainMod.config_UtilConfGeral.DesvioHorario * (-1));
					}
					dadosTransp.Data_Inicio = Funcoes.string_GetAMDFromCalendar(gc);
					dadosTransp.Hora_Inicio = Funcoes.string_getCalendarDate(gc, "HH:mm");
					dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
				}
			}
			
			// Without a default unload hour, the end is start plus Carga_DH_AddHora hours when
			// both apply. Example: start 10:00 plus 2 gives 12:00.
			if (autoDescargaHora.equals("")){
				if (dadosTransp.Hora_Fim.equals("")==false && paraCargas_DH_AddHoras>0){
					GregorianCalendar gc = Funcoes.gregoriancalendar_getDateFromDateTime(dadosTransp.Data_Inicio+" "+dadosTransp.Hora_Inicio, "yyyy-MM-dd HH:mm");
					gc.add(Calendar.HOUR, paraCargas_DH_AddHoras);
					dadosTransp.Data_Fim = Funcoes.string_GetAMDFromCalendar(gc);
					dadosTransp.Hora_Fim = Funcoes.string_getCalendarDate(gc, "HH:mm");
				}
			} else {
				// With a default unload hour the end is on the start date at that hour, raised to
				// the start hour when earlier. Example: default 09:00 with start 10:30 gives
				// 10:30.
				dadosTransp.Data_Fim = dadosTransp.Data_Inicio;
				dadosTransp.Hora_Fim = autoDescargaHora;
				if (dadosTransp.Hora_Fim.compareTo(dadosTransp.Hora_Inicio)<0)
					dadosTransp.Hora_Fim = dadosTransp.Hora_Inicio;
			}
			// ----------------------------------------------------------------------------------------------------------------------------------------
			//
			String Carga_ArmazemDescricao;
			String Carga_Localizacao;
			String Carga_CodPostal;
			String Carga_Morada;
			String Carga_Localidade;
			String Carga_Distrito;
			String Carga_Pais;
			String Carga_Rua;
			String Carga_Policia;
			String Descarga_CodPostal;
			String Descarga_Morada;
			String Descarga_Localidade;
			String Descarga_Distrito;
			String Descarga_Pais;
			String Descarga_Rua;
			String Descarga_Policia;

			// Load side defaults to the company's configured address and warehouse data; the
			// unload side defaults to the customer's address.
			Carga_ArmazemDescricao = MainMod.config_ParamGeral.Carga_ArmazemDescricao;
			Carga_Localizacao = MainMod.config_ParamGeral.Carga_Localizacao;
			Carga_CodPostal = MainMod.config_ParamGeral.CodPostEmpresa;
			Carga_Morada = MainMod.config_ParamGeral.MoradaEmpresa;
			Carga_Rua = MainMod.config_ParamGeral.RuaEmpresa;
			Carga_Policia = MainMod.config_ParamGeral.PoliciaEmpresa; 
			Carga_Localidade = MainMod.config_ParamGeral.LocalidadeEmpresa;
			Carga_Distrito = MainMod.config_ParamGeral.DistritoEmpresa;
			Carga_Pais = MainMod.config_ParamGeral.PaisEmpresa;

			Descarga_CodPostal = c.CodPost;
			Descarga_Morada = c.Morada;
			Descarga_Localidade = c.Local;
			Descarga_Distrito = c.Distrito;
			Descarga_Rua = c.Rua;
			Descarga_Policia = c.Policia;
			Descarga_Pais = c.Pais;

			if (paraCargas_LD_F==true){
				Descarga_CodPostal = c.CodPost;
				Descarga_Rua = c.Rua;
				Descarga_Policia = c.Policia;
				Descarga_Morada = c.Morada;
				Descarga_Localidade = c.Local;
				Descarga_Distrito = c.Distrito;
				Descarga_Pais = c.Pais;
			}

			// Normal types load at the company and unload at the customer, whose warehouse
			// description and location are set to "Desconhecido".
			if (faturaGuia==false){
				dadosTransp.Carga_ArmazemDescricao = Carga_ArmazemDescricao;
				dadosTransp.Carga_Localizacao = Carga_Localizacao;
				dadosTransp.Carga_CodPostal = Carga_CodPostal;
				dadosTransp.Carga_Rua = Carga_Rua;
				dadosTransp.Carga_Policia = Carga_Policia;
				dadosTransp.Carga_Morada = Carga_Morada;
				dadosTransp.Carga_Localidade = Carga_Localidade;
				dadosTransp.Carga_Distrito = Carga_Distrito;
				dadosTransp.Carga_Pais = Carga_Pais;
				//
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
				 
				// Swapped case: the customer's side, marked "Desconhecido", becomes the load and
				// the company's data the unload.
				dadosTransp.Carga_ArmazemDescricao = "Desconhecido";
				dadosTransp.Carga_Localizacao = "Desconhecido";
				dadosTransp.Carga_CodPostal = Descarga_CodPostal;
				dadosTransp.Carga_Rua = Descarga_Rua;
				dadosTransp.Carga_Policia = Descarga_Policia;
				dadosTransp.Carga_Morada = Descarga_Morada;
				dadosTransp.Carga_Localidade = Descarga_Localidade;
				dadosTransp.Carga_Distrito = Descarga_Distrito;
				dadosTransp.Carga_Pais = Descarga_Pais;
				//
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
		}
		
	}
	
}
