/*
 * Shows a customer account statement for a date range in a table, and lets the user print it or
 * export it as a PDF. GetBaseIntent packs the user, client code, seller code, dates, an extra SQL
 * filter and a period-balance flag into extras. onCreate reads these back, loads the client and
 * seller records, builds the table columns and starts LoadExtrato. LoadExtrato fills the table
 * from the opening balance plus each movement in date order. A long press on a document row opens
 * a dialog listing its product lines, filled by LoadListaProdutos.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpExtratoClientePreview extends Activity {

	TextView m_txtCodigo, m_txtNome, m_txtDataIni,m_txtDataFim;
	
	/**
	 * Loaded in onCreate only when the "cliente" extra is present, but onCreate and LoadExtrato
	 * read its Codigo and Descricao without a check, so callers are expected to supply that extra.
	 */
	CTabClientes m_cliente;
	CTabUtilizador m_utilizador;
	/**
	 * A non-blank Codigo restricts the queried movements to that seller, and the same code is
	 * passed to both printing paths.
	 */
	CTabVendedor m_vendedor;
	
	EButton butFechar,butImprimir;
	
	Context m_ctx;
	
	ListViewManager m_lvwTabela;
	
	/**
	 * Set once in onCreate; it adds column weights to the main table and sizes the detail dialog
	 * at 70% by 90% of the window instead of 95% by 100%.
	 */
	private boolean bigscr=false;
	String m_dataini="",m_datafim="";
	/**
	 * SQL text appended as-is after the fixed WHERE conditions, and also passed to CalcSaldoAnt
	 * and the printers. It must therefore read correctly after "=0 ", and it must not contain '?'
	 * placeholders, because no parameter is added for it.
	 */
	String m_sqlvendaspronto="";
	/**
	 * When true, LoadExtrato appends a "Saldo do Período" row after the final balance, and the
	 * flag is also passed to the printers.
	 */
	boolean m_impsaldoperiodo=false;
	/**
	 * Shown before printing starts and shared with the print listeners, which dismiss it when
	 * onImprimiu reports back. It is also handed to the printer helpers and to TostaBluetooth.
	 */
	ProgressDialog m_dialog;
	
	/**
	 * The extra keys written here are the same keys onCreate checks with containsKey, so renaming
	 * one side alone silently leaves the matching field at its default.
	 */
	public static Intent GetBaseIntent(Context ctx, CTabUtilizador tabutiliz,
			String codcliente, String codvendedor, String dataini, String datafim,String vendaspronto,boolean impsaldoperiodo) {
		Intent intent = new Intent(ctx,frmImpExtratoClientePreview.class); 
        Bundle it = new Bundle();
        it.putSerializable("utilizador", tabutiliz);
        it.putString("cliente", codcliente);
        it.putString("vendedor", codvendedor);
        it.putString("dataini", dataini);
        it.putString("datafim", datafim);
        it.putString("vendaspronto",vendaspronto);
        it.putBoolean("impsaldoperiodo", impsaldoperiodo);
        intent.putExtras(it);
		return intent;
	}
	 	    
	   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx=this;
		setTitle("Extrato de Conta");
		
		bigscr=Funcoes.boolean_IsBigDisplay();
		  
		// The same layout is used on either branch; bigscr matters further down, for column
		// weights and dialog size.
		if (bigscr)
			setContentView(R.layout.frm_imp_extratocli_preview_tab);
	    else
	    	setContentView(R.layout.frm_imp_extratocli_preview_tab);
		
		// With no extras, the dates and filter stay empty, the flag stays false and m_cliente
		// stays null.
		Bundle extras = this.getIntent().getExtras(); 
		if (extras!=null) {			
			// This database instance is only used to load the two records and is closed before the
			// UI is built. LoadExtrato and LoadListaProdutos open their own instances.
			DB_Empresa empresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
	        empresa.open(); 
 
	        if (extras.containsKey("utilizador")) {        	
	       	    m_utilizador= (CTabUtilizador) extras.getSerializable("utilizador");
	       	}
	        	        	        
	        if (extras.containsKey("cliente")) {
	        	m_cliente=new CTabClientes();
	        	m_cliente.LoadDB(empresa, extras.getString("cliente"));
	        }                
	        
	        if (extras.containsKey("vendedor")) {
	        	m_vendedor=new CTabVendedor();
	        	m_vendedor.LoadDB(empresa, extras.getString("vendedor"));
	        }
	        
	        if (extras.containsKey("dataini")) {
	        	m_dataini=extras.getString("dataini");
	        }
	        
	        if (extras.containsKey("datafim")) {
	        	m_datafim=extras.getString("datafim");
	        }
	        
	        
	        if (extras.containsKey("vendaspronto")) {
	        	m_sqlvendaspronto=extras.getString("vendaspronto");
	        }
	        
	        if (extras.containsKey("impsaldoperiodo")) {
	        	m_impsaldoperiodo=extras.getBoolean("impsaldoperiodo");
	        }
	        
	        
	        // The instance is closed only if its underlying database is still open.
	        if (empresa.Database().isOpen())
	        	empresa.close();        	        
		}                      
		
		m_txtDataIni=(TextView) findViewById(R.id.frmExtratoCli_Preview_txtDataIni);
		m_txtDataIni.setText(Funcoes.string_gData(m_dataini));
		m_txtDataFim=(TextView) findViewById(R.id.frmExtratoCli_Preview_txtDataFim);
		m_txtDataFim.setText(Funcoes.string_gData(m_datafim));
		m_txtCodigo=(TextView) findViewById(R.id.frmExtratoCli_Preview_txtCodigo);
		m_txtCodigo.setText(m_cliente.Codigo);
		m_txtNome=(TextView) findViewById(R.id.frmExtratoCli_Preview_txtNome);
		m_txtNome.setText(m_cliente.Descricao);
						
		butImprimir=(EButton) findViewById(R.id.frmImpExtratoclipreview_butImprimir);
		butImprimir._setAutoResizeImgs(false);
		butImprimir.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {		
								
				// Shown before the branch, so that whichever printing path runs has a dialog to
				// dismiss.
				m_dialog=ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor",true);																					

				// The configured printer model chooses between building a PDF and printing over
				// Bluetooth, which first requires Bluetooth to be enabled.
				if (MainMod.config_PrinterModel==BluetoothPrinter.modPDFDocument) {
					ImprimePDF ImprPdf=new ImprimePDF(m_ctx,m_dialog);
					ImprPdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
						
						@Override
						public void onImprimiu(String mess, String pdfpath) {
							m_dialog.dismiss();
							// A message that is empty after trimming means success, and the PDF
							// path is then handed to an external app. Any other text is an error,
							// reported with a failure sound and an alert.
							if (mess.trim().length()>0) {
								VibraSounds.Play_Fail(m_ctx);
								Alert alert=new Alert(m_ctx);
								alert.ShowInfoAlert("Atenção", mess, "OK");
							} else
								Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", pdfpath);
						}
					});
					ImprPdf.ImprimeExtrato(m_cliente.Codigo, m_vendedor.Codigo, m_dataini, m_datafim, m_impsaldoperiodo, m_sqlvendaspronto);
				} else
					if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {						
						ImprimeDocs ImprDocs=new ImprimeDocs(m_ctx,m_dialog,false);
						ImprDocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
							
							@Override
							public void onImprimiu(String mess) {
								m_dialog.dismiss();
								if (mess.trim().length()>0) {
									VibraSounds.Play_Fail(m_ctx);
									Alert alert=new Alert(m_ctx);
									alert.ShowInfoAlert("Atenção", mess, "OK");
								}								
							}
						});
						ImprDocs.ImprimeExtrato(m_cliente.Codigo, m_vendedor.Codigo, m_dataini, m_datafim, m_impsaldoperiodo, m_sqlvendaspronto);
					}
				else
					Funcoes.TostaBluetooth(m_ctx,m_dialog);
			}
		});
		
		butFechar=(EButton) findViewById(R.id.frmImpExtratoclipreview_butCancelar);
		butFechar._setAutoResizeImgs(false);
		butFechar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				finish();
			}
		});
		
		// The column keys defined here ("Data", "Tipo", "Numero", "Debito", "Credito", "Saldo",
		// "Observacoes") are the names LoadExtrato writes and the long-click handler reads. A
		// renamed key must change in all three places.
		m_lvwTabela=(ListViewManager) findViewById(R.id.frmExtratoCli_Preview_lvwTabela);
		m_lvwTabela._setTextSize(16);
		m_lvwTabela._setRowHeight(50);
	    m_lvwTabela._setCabHeight(50);
	    m_lvwTabela._setPermanentSelector(false);
		
	    // Weights are set only on big screens; otherwise the fixed widths passed to the
	    // constructor apply.
	    ListViewColumn fld1=new ListViewColumn("Data","Data",130,0,0,"",0);
	    if (bigscr) fld1.fieldWeigth=1.2f;
	    fld1.paddingLeft=10;
	    m_lvwTabela._addColumn(fld1);      
	    ListViewColumn fld2=new ListViewColumn("Tipo","Tipo Doc.",120,0,0,"",0);
	    if (bigscr) fld2.fieldWeigth=1.3f;
	    m_lvwTabela._addColumn(fld2);        
	    ListViewColumn fld3=new ListViewColumn("Numero","Número",100,0,0,"",0);
	    if (bigscr) fld3.fieldWeigth=1.0f;
	    m_lvwTabela._addColumn(fld3);
	    ListViewColumn fld4=new ListViewColumn("Observacoes","Observações",150,0,0,"",0);
	    if (bigscr) fld4.fieldWeigth=1.5f;
	    m_lvwTabela._addColumn(fld4);
	    ListViewColumn fld5=new ListViewColumn("Debito","Débito",110,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    if (bigscr) fld5.fieldWeigth=1.5f;
	    m_lvwTabela._addColumn(fld5);
	    ListViewColumn fld6=new ListViewColumn("Credito","Crédito",110,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    if (bigscr) fld6.fieldWeigth=1.5f;
	    m_lvwTabela._addColumn(fld6);
	    ListViewColumn fld7=new ListViewColumn("Saldo","Saldo",110,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    if (bigscr) fld7.fieldWeigth=1.5f;
	    fld7.paddingRight=10;
	    m_lvwTabela._addColumn(fld7);
			
	    m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
	    // The running Saldo only makes sense in the order LoadExtrato adds rows: opening balance,
	    // movements by date, then the totals.
	    m_lvwTabela._setSorted(false);
	    m_lvwTabela._setSortkey("Data");
	    m_lvwTabela._setFieldForRecordID("NumRegisto");
        m_lvwTabela.setOnLongListClickListener(new ListViewManager.onListLongClickListener() {			
			@Override
			public void onListLongClick(int index, long recordID) {
				String tipo=m_lvwTabela._getStringColumnValue(index, "Tipo");
				String numero=m_lvwTabela._getStringColumnValue(index,"Numero");
				String tipnumano=m_lvwTabela._getStringColumnValue(index,"Data");
				double debito=m_lvwTabela._getDoubleColumnValue(index,"Debito");
				double credito=m_lvwTabela._getDoubleColumnValue(index,"Credito");
				String valor="";
				// The amount shown is the debit when it is non-zero, otherwise the credit. For an
				// "S" movement both columns hold the same value.
				if (debito!=0)
				  valor=Funcoes.string_FDNum(debito,MainMod.config_ParamGeral.CasaDec);
				else
				  valor=Funcoes.string_FDNum(credito,MainMod.config_ParamGeral.CasaDec);		
				
				
				// The summary rows set only Observacoes and the amounts, so requiring non-blank
				// Tipo, Numero and Data limits the dialog to document rows.
				boolean isfacturacao=tipo.trim().length()>0 & numero.trim().length()>0 & tipnumano.trim().length()>0;
				if (isfacturacao) {
					final Dialog discriminado = new Dialog(m_ctx);
					discriminado.setTitle("Documento Discriminado");
				    discriminado.setContentView(R.layout.frm_imp_extratocli_preview_discriminado);
				    // The platform title view may not exist, depending on the dialog theme, hence
				    // the null check before styling it.
				    TextView titledialog=(TextView) discriminado.findViewById(android.R.id.title);
				    if (titledialog!=null) {
						titledialog.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
						titledialog.setTextSize(20);
					}
				    
				    TextView txtTipNumAno=(TextView) discriminado.findViewById(R.id.frmImpExtratoCliDiscriminado_txtTipNumAno);
				    // The Tipo cell holds the code followed by the description. A row with Tipo
				    // "FAC Fatura", Numero "12" and valor "150.00" therefore reads "FAC Fatura
				    // Nº:12 de <date> com o valor de 150.00€".
				    txtTipNumAno.setText(tipo+" Nº:"+numero+" de "+Funcoes.string_gData(tipnumano)+" com o valor de "+valor+"€");
				    txtTipNumAno.setTextSize(17);
				                    
					Activity a = (Activity) m_ctx;
					// The dialog is sized from the activity's visible drawing rect. For a 1280x800
					// rect, a big screen gives 1152x560, and otherwise 1280x760.
					Rect r = new Rect(); 
					a.getWindow().getDecorView().getDrawingRect(r);
					WindowManager.LayoutParams params = discriminado.getWindow().getAttributes();
					if (bigscr) {
						params.height=(int) (r.height()*0.7f);
						params.width=(int) (r.width()*0.9f);	    	
					} else {
						params.height=(int) (r.height()*0.95f);
						params.width=(int) (r.width()*1.0f);
					}
					discriminado.getWindow().setAttributes(params);
							
					ListViewManager lvwdiscriminado=(ListViewManager) discriminado.findViewById(R.id.frmImpExtratoCliDiscriminado_lvwTabela);
					// Runs synchronously on the UI thread, so the adapter is notified right after
					// it returns, before the dialog is shown.
					LoadListaProdutos(m_ctx,tipo,numero,tipnumano,lvwdiscriminado);
					lvwdiscriminado._notifyAdapter();
					
					EButton butFechar= (EButton) discriminado.findViewById(R.id.frmImpExtratoCliDiscriminado_butFechar);
					butFechar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2_64, 0, 0, 0);
					butFechar.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View arg0) {
							discriminado.dismiss();
						}
					});
									
				    discriminado.show();
				}
			}
		});
		
		// Started only after the columns are defined, because doInBackground writes rows by column
		// key.
		LoadExtrato loadextrato=new LoadExtrato();
		loadextrato.execute();
		
		super.onCreate(savedInstanceState);
	}
	
	
	
	/**
	 * Builds the statement rows off the UI thread, between a progress dialog opened in
	 * onPreExecute and dismissed in onPostExecute.
	 */
	private class LoadExtrato extends AsyncTask<Void,Void,Void> {
		
		ProgressDialog dlg;
		
		@Override
		protected void onPreExecute() {
			dlg=new ProgressDialog(m_ctx);
			dlg.setMessage("Aguarde por Favor!");
			dlg.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The opening balance supplies the starting Saldo, credit (CA) and debit (DA) totals,
			// so each running value continues from before dataini.
			SaldoAnt saldoant=FuncoesVerba.CalcSaldoAnt(m_ctx, m_cliente.Codigo, m_dataini, m_datafim,m_sqlvendaspronto);
			
			StringBuilder sbquery= new StringBuilder("");
			sbquery.append("Select ").append(
					"MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, "
					 + "TabTipoMov.Descricao as TipoDesc ");
			sbquery.append(" from MovCliente ");
			sbquery.append(" Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo ");
			// Movements whose Afecta is 'NA' are excluded. A null SoParaAtrib counts as 0 and is
			// kept.
			sbquery.append(" Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ");
			sbquery.append(m_sqlvendaspronto);
		    
		    ArrayList<String> params = new ArrayList<String>();
		    params.add(m_cliente.Codigo);
		    params.add(m_dataini);
		    params.add(m_datafim);
		    			    		    	
	    	// Placeholders bind in list order: client code, start date, end date, then the seller,
	    	// whose clause is appended last to match.
	    	if (m_vendedor.Codigo.trim().length()>0) {
	    		sbquery.append(" and MovCliente.Vendedor=?");
	    		params.add(m_vendedor.Codigo);
	    	}
	    	// DataSys breaks ties within a day, so same-day movements always accumulate into Saldo
	    	// in the same order.
	    	sbquery.append(" Order By MovCliente.Data, MovCliente.DataSys");
	    			    	
		    DB_Empresa empresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		    empresa.open();
		    
		    // Rows are added to m_lvwTabela from this background thread, and the view only
		    // refreshes when onPostExecute calls _notifyAdapter.
		    Cursor c=empresa.Database().rawQuery(sbquery.toString(), Funcoes.stringarray_ArrayList2Array(params));
		    if (c!=null) {
		    	int curr;
		    	double TotalDoc=0;
		    	double saldo=saldoant.Saldo,saldocre=saldoant.CA,saldodeb=saldoant.DA;
		    				    	
		    	// The first row carries the opening totals from CalcSaldoAnt.
		    	curr=m_lvwTabela._addItem(0, -1, false);
				m_lvwTabela._setColumnValue(curr, "Observacoes", "Saldo Anterior", false);
				m_lvwTabela._setColumnValue(curr, "Debito", saldodeb, false);
				m_lvwTabela._setColumnValue(curr, "Credito", saldocre, false);
				m_lvwTabela._setColumnValue(curr, "Saldo", saldo, false);
			    	    		    	    	
		    	while (c.moveToNext()) {	        	
		    		curr=m_lvwTabela._addItem(0, -1, false);
		    		
		    		m_lvwTabela._setColumnValue(curr, "Data",Funcoes.string_gData(c.getString(c.getColumnIndex("Data"))),false);
		    		String stipo=c.getString(c.getColumnIndex("Tipo"))+" "+c.getString(c.getColumnIndex("TipoDesc"));
		    		m_lvwTabela._setColumnValue(curr, "Tipo",stipo,false);
		    		m_lvwTabela._setColumnValue(curr, "Numero",c.getString(c.getColumnIndex("Numero")),false);
		    		m_lvwTabela._setColumnValue(curr, "Observacoes",c.getString(c.getColumnIndex("ObservaExt")),false);
		    		
		    		
		    		// A movement with Estado "A" is still listed, but with a zero amount, so it
		    		// leaves every total unchanged.
		    		TotalDoc=c.getDouble(c.getColumnIndex("TotalDoc"));
		    		if (FuncoesDB.cs(c,"Estado").equals("A"))
		    			TotalDoc=0;

		    		// The sign comes from the last character of Afecta; any other ending gives 0
		    		// and zeroes the amount. For example, "D+" with 100 adds 100 to the debit
		    		// column and the balance, "D-" with 20 puts -20 in both, and "C+" with 40 adds
		    		// 40 to credit and subtracts it from the balance.
		    		String strafecta=c.getString(c.getColumnIndex("Afecta"));
		    		int sinal=0;
		    		if (strafecta.endsWith("+")) sinal=1; else 
		    			if (strafecta.endsWith("-")) sinal=-1;
		    		TotalDoc=TotalDoc*sinal;
		    					    		
		    		if (strafecta.startsWith("D")) {
			    		saldodeb=saldodeb+TotalDoc;
	    				saldo=saldo+TotalDoc;
	    				m_lvwTabela._setColumnValue(curr, "Debito", TotalDoc,false);
	    			} 
	    			else 
		    			if (strafecta.startsWith("C")) {
			    			saldocre=saldocre+TotalDoc;
			    			saldo=saldo-TotalDoc;
	    					m_lvwTabela._setColumnValue(curr, "Credito", TotalDoc,false);
		    			}
	    				else 
		    				if (strafecta.startsWith("S")) {
		    					saldodeb=saldodeb+TotalDoc;
				    			saldocre=saldocre+TotalDoc;	
		    					m_lvwTabela._setColumnValue(curr, "Debito", TotalDoc,false);
			    				m_lvwTabela._setColumnValue(curr, "Credito", TotalDoc,false);
		    				} 
		    		
	    			// Every movement row shows the running balance, including rows that changed
	    			// nothing.
	    			m_lvwTabela._setColumnValue(curr, "Saldo", saldo,false);
		    	}
		    	
		    	// The closing row holds the cumulative totals, so it includes the opening amounts.
		    	curr=m_lvwTabela._addItem(0, -1, false);
				m_lvwTabela._setColumnValue(curr, "Observacoes", "Saldo Final", false);
				m_lvwTabela._setColumnValue(curr, "Debito", saldodeb, false);
				m_lvwTabela._setColumnValue(curr, "Credito", saldocre, false);
				m_lvwTabela._setColumnValue(curr, "Saldo", saldo, false);
				
				
				// Period figures subtract the opening totals. With DA 500, CA 300, final debit 700
				// and final credit 350, the row shows debit 200, credit 50 and Saldo 150.
				if (m_impsaldoperiodo) {
					curr=m_lvwTabela._addItem(0, -1, false);
					m_lvwTabela._setColumnValue(curr, "Observacoes","Saldo do Período" , false);
					m_lvwTabela._setColumnValue(curr, "Debito", saldodeb-saldoant.DA, false);
					m_lvwTabela._setColumnValue(curr, "Credito", saldocre-saldoant.CA, false);
					m_lvwTabela._setColumnValue(curr, "Saldo",(saldodeb-saldoant.DA)-(saldocre-saldoant.CA), false);
				}
			    																															
				c.close();
		    }
		    // The database is closed whether or not the query returned a cursor.
		    empresa.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Back on the UI thread, this makes all rows added in doInBackground appear at once.
			m_lvwTabela._notifyAdapter();
			dlg.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Sets up the detail list columns and fills them with the MovProduto lines of one document.
	 * tipodoc and ano are the raw Tipo and Data texts of the long-pressed row.
	 */
	private void LoadListaProdutos(Context ctx,String tipodoc,String numero,String ano,ListViewManager lvwtabdetalhe) {
		lvwtabdetalhe._setTextSize(12);
	    lvwtabdetalhe._setRowHeight(30);
	    lvwtabdetalhe._setCabHeight(30);
	    lvwtabdetalhe._setPermanentSelector(false);
						
	    ListViewColumn fld1a=new ListViewColumn("Codigo","Código",0,0,0,"",0);
	    fld1a.paddingLeft=10;
	    fld1a.fieldWeigth=2.0f;
	    lvwtabdetalhe._addColumn(fld1a);      
	    ListViewColumn fld2a=new ListViewColumn("Descricao","Descrição",0,0,0,"",0);
	    fld2a.fieldWeigth=3.0f;
	    lvwtabdetalhe._addColumn(fld2a);        
	    ListViewColumn fld3a=new ListViewColumn("QuantNormal","Qty",0,1,2,"",MainMod.config_ParamGeral.CasaDecQuant);
	    fld3a.fieldWeigth=1.0f;
	    lvwtabdetalhe._addColumn(fld3a);
	    ListViewColumn fld4a=new ListViewColumn("Preco","Preço",0,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    fld4a.fieldWeigth=1.0f;
	    lvwtabdetalhe._addColumn(fld4a);
	    ListViewColumn fld7=new ListViewColumn("TotalDesconto","Desconto",0,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    fld7.fieldWeigth=1.0f;
	    lvwtabdetalhe._addColumn(fld7);
	    ListViewColumn fld8=new ListViewColumn("ValorIva","IVA",0,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    fld8.fieldWeigth=1.0f;
	    lvwtabdetalhe._addColumn(fld8);
	    ListViewColumn fld9=new ListViewColumn("Total","Total",0,1,2,"",MainMod.config_ParamGeral.CasaDec);
	    fld9.fillToEnd=false;
	    fld9.fieldWeigth=1.0f;
	    fld9.paddingRight=10;
	    lvwtabdetalhe._addColumn(fld9);		
		
		DB_Empresa dbempresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		dbempresa.open();
		
		// The type code is taken as the first three characters of the "code description" text, so
		// a Tipo shorter than three characters throws StringIndexOutOfBoundsException. Likewise,
		// the first four characters of the row's Data text are matched against Ano.
		String tipo=tipodoc.substring(0,3);
		String numeroTmp=numero;
		String anoTmp=ano.substring(0,4);
		
		String[] paramX=new String[3];
		paramX[0]=tipo;
		paramX[1]=numeroTmp;
		paramX[2]=anoTmp;
					
		Cursor qry3=dbempresa.Database().rawQuery("Select Codigo,Descricao,QuantNormal,Preco,TotalDesconto,ValorIva,ValorIliq from MovProduto Where Tipo=? and Numero=? and Ano=? order by DataSys", paramX);
		
		if (qry3!=null) {
			int cur;
			double Total;
			while (qry3.moveToNext()) {
				// The line total is the net value minus discount plus VAT. For example, 100 - 10 +
				// 20.7 gives 110.7.
				Total=qry3.getDouble(qry3.getColumnIndex("ValorIliq"))-
						qry3.getDouble(qry3.getColumnIndex("TotalDesconto"))+
						qry3.getDouble(qry3.getColumnIndex("ValorIva"));

				cur=lvwtabdetalhe._addItem(0, -1, false);
				lvwtabdetalhe._setColumnValue(cur, "Codigo", qry3.getString(qry3.getColumnIndex("Codigo")),false);
				lvwtabdetalhe._setColumnValue(cur, "Descricao", qry3.getString(qry3.getColumnIndex("Descricao")),false);
				lvwtabdetalhe._setColumnValue(cur, "QuantNormal", qry3.getDouble(qry3.getColumnIndex("QuantNormal")),false);
				lvwtabdetalhe._setColumnValue(cur, "Preco", qry3.getDouble(qry3.getColumnIndex("Preco")),false);
				lvwtabdetalhe._setColumnValue(cur, "TotalDesconto", qry3.getDouble(qry3.getColumnIndex("TotalDesconto")),false);
				lvwtabdetalhe._setColumnValue(cur, "ValorIva", qry3.getDouble(qry3.getColumnIndex("ValorIva")),false);	
				lvwtabdetalhe._setColumnValue(cur, "Total", Total,false);
			}
			qry3.close();
		}
					
		dbempresa.close();
	}
	
}
