/*
 * Shows and edits one customer billing document. onCreate loads the customer, the movement type
 * and a Doc built from them, sets up the line list, and calls LoadDoc. LoadDoc has the Doc load
 * its lines, then the LoadList task copies them into the list. Line edits, imports and document
 * closing run in other activities started for a result. onActivityResult then reloads the document
 * or passes the generated document number back to the caller and finishes. Doc listeners drive the
 * rest: value changes refresh the totals panel, deletions reload or finish, and close progress
 * updates the wait dialog. The DB_Empresa connection m_dbe is shared with the Doc through
 * setDBEmpresa.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class frmFacturaCli1 extends Activity {	
	/**
	 * True from the start of LoadDoc until LoadList's onPostExecute ends; while it is set,
	 * clicaLista ignores check events so rows being rebuilt do not write back to the lines.
	 */
	private boolean mLoadingDoc = false;
	Dialog m_dialog_impProf, m_dialog_desclin, dlg_trataDoc;
	TextView lblDescontos1, lblDescontos2, lblDescontos3, lblDescontos4, lblDescontos5, lblDescontos6;
	TextView lblIncidencias1, lblIncidencias2, lblIncidencias3, lblIncidencias4, lblIncidencias5, lblIncidencias6;
	TextView lblTaxa1, lblTaxa2, lblTaxa3, lblTaxa4, lblTaxa5, lblTaxa6;
	TextView lblIva1, lblIva2, lblIva3, lblIva4, lblIva5, lblIva6;
	TextView lblMontantes1, lblMontantes2, lblMontantes3, lblMontantes4, lblMontantes5, lblMontantes6;
	TextView lblTotalIRS, lblTotalDesc, lblTotalIva, lblValorTotal, lblTotalIncide, lblTotalImpostos;
	Context m_ctx;
	DB_Empresa m_dbe;
	/**
	 * m_data has no initializer, so it stays null when the "Data" extra is absent, while the other
	 * two default to empty strings.
	 */
	String m_scliente = "", m_stipomov = "", m_data;	
	CTabClientes m_Cliente;
	CTabTipoMov m_TipoMov;
	/**
	 * The document being edited; its lines are the source for every list row and every total
	 * label, and list rows refer back to lines through NumRegisto.
	 */
	Doc m_documento;
	ListViewManager lvwLista;
	EButton butAltProdutos, butAdicionarProdutos, butEliminarProd, butEliminarTudo, butImpProf, butTratamentoDoc;
	TextView txtTipoMovimento, txtCliente, txtTipoRetencao;
	ProgressDialog m_dlg_aguarde;
	VerticalScrollView vsv_IP_Main;
	//Botoes - Dialog Imprimir Profor
	EButton	but_IP_Pesquisar;
	EButton but_IP_Fechar, but_IP_AltQuant, but_IP_Processar;
	Edata edat_IP_DataIni, edat_IP_DataFim, edatDataMov;
	CTabPesqTipoMov ctab_IP_TipoMov;
	ListViewManager lvw_IP_Linhas;
	TextView lbl_IP_CodigoCliente, lbl_IP_NomeCliente;
	ETextBox txt_IP_NumeroIni, txt_IP_NumeroFim;
	//Desconto Documento
	EButton butDescValor;
	EValor evalDesc1, evalDesc2, evalDesc3;	
	/**
	 * m_inasyncprocess is true only while DescontosLinProcessar runs, so that the values-changed
	 * listener skips LoadTotais. elidocsai is set only by the cancel-document path, and makes
	 * onDelete finish the activity instead of reloading the list.
	 */
	boolean m_inasyncprocess = false, elidocsai = false;
	/**
	 * Set once in onCreate; it picks the list header, text and row sizes, the discount dialog size
	 * and the shorter or longer title of the document dialog.
	 */
	boolean bigscr;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume and onActivityResult, which call m_dbe.open() again before the
		// activity uses the connection.
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_dbe.open();
	}
	
	@Override
	public void onBackPressed() {
		// With DocAberto other than "1", leaving an open document is not allowed, so Back goes
		// through the document-treatment button: it finishes at once on an empty list or asks how
		// to handle the document.
		if(!MainMod.config_UtilConfGeral.DocAberto.equals("1")){
			butTratamentoDoc.performClick();
		}else{
			FuncoesDB.DbEmp_Close(m_dbe);					
			super.onBackPressed();
		}		
	}
		
	/**
	 * Packs the customer code, movement type code and date under the keys "Cliente", "Tipo" and
	 * "Data", which onCreate reads back; a null argument is stored as is.
	 */
	public static Intent GetBaseIntent(Context ctx, String cliente, String tipomov, String data){
		Intent intent = new Intent(ctx, frmFacturaCli1.class);
		Bundle b = new Bundle();
		b.putString("Cliente", cliente);
		b.putString("Tipo", tipomov);
		b.putString("Data", data);
		intent.putExtras(b);
		return intent;	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_ctx = this;
		// The connection opened here is closed in onPause and before each finish(), and reopened
		// in onActivityResult and onResume.
		m_dbe = new DB_Empresa(this, MainMod.DB_EmpresaName);
		m_dbe.open();
		setTitle("Faturação de Clientes");
		// Read before the layout is built because the list sizing below and the dialogs opened
		// later depend on it.
		bigscr = (Funcoes.boolean_IsBigDisplay());
		
		setContentView(R.layout.frmfacturacli1_tab);
		Bundle extras = getIntent().getExtras();
		// Each extra is optional; a missing key keeps the field default, so LoadDB below receives
		// an empty code or Doc receives a null date.
		if (extras != null) {
			if(extras.containsKey("Cliente")){
				m_scliente = extras.getString("Cliente");
			}						
			if(extras.containsKey("Tipo")){
				m_stipomov = extras.getString("Tipo");
			}
			if(extras.containsKey("Data")){
				m_data = extras.getString("Data");
			}
		}
		//instancia controlos
		txtTipoRetencao = (TextView) findViewById (R.id.frmFacturaCli1_txtTipoRetencao);
		lblTotalIncide = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalIncide);
		lblTotalDesc = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalDesc);
		lblTotalIva = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalIva);
		lblTotalImpostos = (TextView) findViewById(R.id.frmFacturaCli1_lblTotalImpostos);
		lblValorTotal = (TextView) findViewById(R.id.frmFacturaCli1_lblValorTotal);		
		lblIva1 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva1);
		lblTaxa1 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa1);
		lblDescontos1 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos1);
		lblIncidencias1 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias1);
		lblMontantes1 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes1);
		lblIva2 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva2);
		lblTaxa2 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa2);
		lblDescontos2 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos2);
		lblIncidencias2 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias2);
		lblMontantes2 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes2);
		lblIva3 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva3);
		lblTaxa3 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa3);
		lblDescontos3 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos3);
		lblIncidencias3 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias3);
		lblMontantes3 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes3);
		lblIva4 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva4);
		lblTaxa4 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa4);
		lblDescontos4 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos4);
		lblIncidencias4 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias4);
		lblMontantes4 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes4);
		lblIva5 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva5);
		lblTaxa5 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa5);
		lblDescontos5 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos5);
		lblIncidencias5 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias5);
		lblMontantes5 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes5);
		lblIva6 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIva6);
		lblTaxa6 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblTaxa6);
		lblDescontos6 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblDescontos6);
		lblIncidencias6 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblIncidencias6);
		lblMontantes6 = (TextView) findViewById (R.id.frmFacturaCli1_incidencias_lblMontantes6);
		lblTotalIRS = (TextView) findViewById(R.id.frmFacturaCli1_incidencias_lblTotalIRS);
		
		txtCliente = (TextView) findViewById (R.id.frmFacturaCli1_txtCliente);
		txtTipoMovimento = (TextView) findViewById (R.id.frmFacturaCli1_txtTipoMovimento);
		lvwLista = (ListViewManager) findViewById (R.id.frmFacturaCli1_lvwLista);
		// Header height, text size and row height are 50, 20 and 50 on a big display, and 30, 16
		// and 30 otherwise.
		if(bigscr){
			lvwLista._setCabHeight(50);
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		}else {
			lvwLista._setCabHeight(30);
			lvwLista._setTextSize(16);
			lvwLista._setRowHeight(30);
		}
		//definir colunas da lista
		ListViewColumn col;
		// NumRegisto is the record key: _setFieldForRecordID uses it, and the edit, delete and
		// check handlers read it to find the matching document line.
		col = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwLista._addColumn(col);	
		col = new ListViewColumn("Produto", "Produto", 170, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Descricao", "Descrição", 250, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("QuantNormal", "Qty", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Preco", "Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(col);
		col = new ListViewColumn("PercIva", "Iva%", 100, 1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc1", "Desc.1", 100, 1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc2", "Desc.2", 100, 1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Desc3", "Desc.3", 100, 1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DescGeral", "Desc.Geral", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("IvaTab", "Iva Tab.", 90, 2, 0, "", 0);col.paddingLeft=10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("PrecoVP", "Preço V.P.", 100, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorDesc", "Valor Desc.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorIva", "Valor Iva", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorLinha", "Valor Linha", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("Vendedor", "Vend.", 80, 2, 0, "", 0);col.paddingLeft=10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("Unidade", "Unid.", 80, 2, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ObsLinha", "Obs.Linha", 200, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorDescGeral", "V.Desc.Geral", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("PrecoAplicado", "Prç.Aplic", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(col);
		col = new ListViewColumn("TipoGuia", "Tp.Guia", 100, 0, 0, "", 0);col.paddingLeft=10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("NumeroGuia", "Nº.Guia", 100, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DataGuia", "Dt.Guia", 100, 0, 1, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValorIliquido", "V.Ilíquido", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("TaxaRet", "Tx.Ret.", 120, 1, 2, "", 2);
		lvwLista._addColumn(col);
		col = new ListViewColumn("IncRet", "Inc.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ValRet", "Val.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("OutrosImpSujIva", "O.Imp.Suj.Iva", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("IvaOutrosImp", "Iva O.Imp.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		col = new ListViewColumn("OutrosImpNaoSujIva", "O.I.n/Suj.Iva", 140, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(col);
		// The headers of the Ref0 and Ref1 columns come from configuration, not from fixed text.
		col = new ListViewColumn("Ref0", MainMod.config_ParamGeral.DescRef0, 180, 0, 0, "", 0);col.paddingLeft=10;
		lvwLista._addColumn(col);
		col = new ListViewColumn("Ref1", MainMod.config_ParamGeral.DescRef1, 180, 0, 0, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("RefDtValidade", "Dt.Validade", 120, 0, 1, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("DataDisposicao", "Dt.Disp.", 120, 0, 1, "", 0);
		lvwLista._addColumn(col);
		col = new ListViewColumn("ChaveDevolucao", "Chave Devol.", 220, 0, 0, "", 0);
		lvwLista._addColumn(col);
		lvwLista._setPermanentSelector(true);
		lvwLista._setFieldForRecordID("NumRegisto");
		lvwLista._setSorted(false);
		// The list is not sorted; rows keep the order in which LoadList adds them, which is the
		// order of m_documento.getLinhas().
		lvwLista._setSortkey("NumRegisto");
		
		// Each check box marks a line for closing; the listener hands the event to clicaLista,
		// which stores the state on the line and recalculates the document.
		lvwLista._setCheckBoxes(true);
		lvwLista.setOnCheckListener(new ListViewManager.onListCheckListener() {			
			@Override
			public void onListCheck(int position, long id, boolean isChecked) {
				clicaLista(position, isChecked);				
			}
		});
	
		butAdicionarProdutos = (EButton) findViewById (R.id.frmFacturaCli1_butAdicionarProdutos);butAdicionarProdutos._setAutoResizeImgs(false);
		butAltProdutos = (EButton) findViewById (R.id.frmFacturaCli1_butAltProdutos);butAltProdutos._setAutoResizeImgs(false);
		butEliminarProd = (EButton) findViewById (R.id.frmFacturaCli1_butEliminarProd);butEliminarProd._setAutoResizeImgs(false);
		butEliminarTudo = (EButton) findViewById (R.id.frmFacturaCli1_butEliminarTudo);butEliminarTudo._setAutoResizeImgs(false);
		butImpProf = (EButton) findViewById (R.id.frmFacturaCli1_butImpProf);butImpProf._setAutoResizeImgs(false);
		butDescValor = (EButton) findViewById (R.id.frmFacturaCli1_butDescValor);butDescValor._setAutoResizeImgs(false);
		butDescValor.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// This check also guards getLinhas().get(0) below, since LoadList builds one row
				// per document line.
				if(lvwLista._getRecordCount() <= 0){
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", "Não tem linhas lançadas no documento!", "OK");
				}else{
					m_dialog_desclin = new Dialog(m_ctx);
					m_dialog_desclin.setTitle("Descontos a Clientes");
		    		TextView title = (TextView) m_dialog_desclin.findViewById(android.R.id.title);
		    		if (title != null) {
		    			title.setGravity(Gravity.CENTER);
		    			title.setTextSize(25);
		    		}
					m_dialog_desclin.setContentView(R.layout.frmfacturacli1_ins_desclin);				
					if(bigscr){
						// The dialog takes 50% by 60% of the screen on a big display and 95% by
						// 100% otherwise.
						Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_desclin, 0.5f, 0.6f);
					}else{
						Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog_desclin, 0.95f, 1.0f);
					}				
					final TextView lblDesconto1 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto1); 
					evalDesc1 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto1);
					evalDesc1._setEditOnAlert(true);				
					evalDesc1.setFocusable(false);
					evalDesc1._setTituloDialogEdit("% Desconto 1");
					final TextView lblDesconto2 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto2); 
					evalDesc2 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto2);
					evalDesc2._setEditOnAlert(true);				
					evalDesc2.setFocusable(false);
					evalDesc2._setTituloDialogEdit("% Desconto 2");
					final TextView lblDesconto3 = (TextView) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_lblDesconto3); 
					evalDesc3 = (EValor) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_evalDesconto3);
					evalDesc3._setEditOnAlert(true);				
					evalDesc3.setFocusable(false);
					evalDesc3._setTituloDialogEdit("% Desconto 3");
					//Tratamento descontos
					double desc1 = m_documento.getLinhas().get(0).getDescPer1();
					double desc2 = m_documento.getLinhas().get(0).getDescPer2();
					double desc3 = m_documento.getLinhas().get(0).getDescPer3();
					
					evalDesc1._setValor(desc1);
					evalDesc2._setValor(desc2);
					evalDesc3._setValor(desc3);
					//correr todas as linhas do documento
					for(int i=0 ; i < m_documento.getLinhas().size() ; i++){
						// Once a field is disabled the check for it is skipped, so it is reset and
						// disabled at most once however many lines differ.
						if(evalDesc1.isEnabled()){
							if(desc1 != m_documento.getLinhas().get(i).getDescPer1()){
								evalDesc1._setValor(0);
								evalDesc1.setEnabled(false);
								lblDesconto1.setVisibility(View.VISIBLE);
							}
						}
						if(evalDesc2.isEnabled()){
							if(desc2 != m_documento.getLinhas().get(i).getDescPer2()){
								evalDesc2._setValor(0);
								evalDesc2.setEnabled(false);
								lblDesconto2.setVisibility(View.VISIBLE);
							}
						}
						if(evalDesc3.isEnabled()){
							if(desc3 != m_documento.getLinhas().get(i).getDescPer3()){
								evalDesc3._setValor(0);
								evalDesc3.setEnabled(false);
								lblDesconto3.setVisibility(View.VISIBLE);
							}
						}
					}
					// A field stays enabled only when the lines agree on it and the ParaDesc1..3
					// setting allows it, so a differing discount goes to Process as -1.
					evalDesc1.setEnabled(evalDesc1.isEnabled() && MainMod.config_UtilConfGeral.ParaDesc1.equals("1"));
					evalDesc2.setEnabled(evalDesc2.isEnabled() && MainMod.config_UtilConfGeral.ParaDesc2.equals("1"));
					evalDesc3.setEnabled(evalDesc3.isEnabled() && MainMod.config_UtilConfGeral.ParaDesc3.equals("1"));
					//Bt Processar
					EButton butProcessar = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butProcessar);
					butProcessar._setAutoResizeImgs(false);
					butProcessar.setOnClickListener(new android.view.View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// Validation uses the values in the fields, including disabled ones,
							// before they are replaced by -1; the range is 0 to 100 inclusive, so
							// 100 passes and 100.5 or -1 stops with an alert.
							double desc1 = evalDesc1._getValor();
							double desc2 = evalDesc2._getValor();
							double desc3 = evalDesc3._getValor();
							if(desc1 < 0 || desc1 > 100){								
								VibraSounds.Play_Fail(m_ctx);
								Alert msg = new Alert(m_ctx);
								msg.ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100", "Ok").show();
								evalDesc1.requestFocus();
								return;
							}
							if(desc2 < 0 || desc2 > 100){								
								VibraSounds.Play_Fail(m_ctx);
								Alert msg = new Alert(m_ctx);
								msg.ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100", "Ok").show();
								evalDesc2.requestFocus();
								return;
							}
							if(desc3 < 0 || desc3 > 100){								
								VibraSounds.Play_Fail(m_ctx);
								Alert msg = new Alert(m_ctx);
								msg.ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100", "Ok").show();
								evalDesc3.requestFocus();
								return;
							}							
							//descontos inativos seguem como -1 para não serem alterados
							if(evalDesc1.isEnabled() == false){
								desc1 = -1;
							}
							if(evalDesc2.isEnabled() == false){
								desc2 = -1;
							}
							if(evalDesc3.isEnabled() == false){
								desc3 = -1;
							}							
							//corre thread para processar os descontos
							DescontosLinProcessar thredDescontosLinhas = new DescontosLinProcessar();							
							thredDescontosLinhas.execute(desc1, desc2, desc3);
						}
					});					
					//Bt Recalcular
					EButton butRecalcular = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butRecalcular);
					butRecalcular._setAutoResizeImgs(false);
					// The Recalcular button is visible only when the Descontos setting is "Z".
					if(MainMod.config_UtilConfGeral.Descontos.equals("Z")){
						butRecalcular.setVisibility(View.VISIBLE);
					}else{
						butRecalcular.setVisibility(View.GONE);
					}
					butRecalcular.setOnClickListener(new android.view.View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							
						}
					});					
					//Bt Cancelar					
					EButton butCancelar = (EButton) m_dialog_desclin.findViewById(R.id.frmFacturaCli1_Ins_DescLin_butCancelar);
					butCancelar._setAutoResizeImgs(false);
					butCancelar.setOnClickListener(new android.view.View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							m_dialog_desclin.dismiss();
						}
					});
					m_dialog_desclin.show();
				}
			}
		});
		//butTrataDoc
		butTratamentoDoc = (EButton) findViewById (R.id.frmFacturaCli1_butTrataDoc);butTratamentoDoc._setAutoResizeImgs(false);
		butTratamentoDoc.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty list means there is nothing to keep, so the activity closes the
				// connection and finishes without asking anything.
				if(lvwLista._getRecordCount()<=0){
					FuncoesDB.DbEmp_Close(m_dbe);					
					finish();
				}else{
					// With PedeConfirmaDoc equal to 1 the user chooses among cancel, close, cancel
					// document and keep open; any other value goes straight to the close checks in
					// the else branch.
					if(MainMod.config_UtilConfGeral.PedeConfirmaDoc == 1){
						//separador tratamento de documento
						dlg_trataDoc = new Dialog(m_ctx);
						if(bigscr){
							dlg_trataDoc.setTitle("Tratamento do Documento");
						}else{
							dlg_trataDoc.setTitle("Tratamento do Doc.");
						}
			    		TextView title = (TextView) dlg_trataDoc.findViewById(android.R.id.title);
			    		if (title != null) {
			    			title.setGravity(Gravity.CENTER);
			    			title.setTextSize(25);
			    		}
						dlg_trataDoc.setContentView(R.layout.frmtratadoc);		
						//eventos dos botões
						Button butCancelar = ((Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_Cancelar));
						butCancelar.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								dlg_trataDoc.dismiss();								
							}
						});
						Button butFechaDoc = ((Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_FechaDoc));
						butFechaDoc.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// Closing needs at least one checked line, because the checks set
								// SelecFecha on the lines.
								if(lvwLista._getCheckedCount() == 0){
									VibraSounds.Play_Fail(m_ctx);
									Alert msg = new Alert(m_ctx);
									msg.ShowInfoAlert("Atenção", "Não selecionou nenhuma linha para fechar!", "OK");
									return;
								}
								// LimiteDebito_Cliente_bln returns a message instead of a boolean:
								// any non-blank text blocks the close and is shown to the user,
								// and blank text lets it go on.
								String strMsgAlert = FuncoesVerba.LimiteDebito_Cliente_bln(m_dbe, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, m_documento.getTotDoc());
								if(strMsgAlert.trim().length() > 0){
									VibraSounds.Play_Fail(m_ctx);
									Alert msg = new Alert(m_ctx);
									msg.ShowInfoAlert("Atenção", strMsgAlert, "OK");								
								}else{
									dlg_trataDoc.dismiss();
									Intent intent;			
									// The close activity gets the customer, movement type, date
									// and the document, net and discount totals; its result comes
									// back to onActivityResult under FRMFACTURACLI1_INS_FECHA.
									intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, "", m_documento.getData(), m_documento.getTotDoc(), m_documento.getTotIliq(), m_documento.getTotDesc());
									startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
								}
							}
						});
						Button butAnulaDoc = ((Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_AnulaDoc));
						butAnulaDoc.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								Alert alert = new Alert(m_ctx);
								alert.Show2ButtonAlert("Atenção", "Confirma a eliminação dos produtos lançados?", "Sim", "Não");
								alert.setOnRetAlertListener(new Alert.RetAlertListener() {									
									@Override
									public void RetAlert(Context context, int resultCode, String Title,	String msg, String viewTitle) {
										// Only resultCode 1 runs the deletion; any other answer
										// leaves the dialog open and the lines untouched.
										switch(resultCode){
										case 1:
											dlg_trataDoc.dismiss();
											// Set before Delete so that onDelete, once it reports
											// every product removed, closes the connection and
											// finishes instead of reloading an empty list.
											elidocsai = true;
											m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);
											// Passing 0 as the record number is the same call the
											// delete-all button uses, as opposed to a line's
											// NumRegisto for deleting one line.
											m_documento.Delete(m_ctx, 0, "F");
											break;
										}										
									}
								});								
							}
						});
						Button butDocAberto = ((Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_DocAberto));
						// Keeping the document open is allowed only when DocAberto is "1";
						// otherwise the button stays disabled.
						butDocAberto.setEnabled(MainMod.config_UtilConfGeral.DocAberto.equals("1"));
						butDocAberto.setOnClickListener(new android.view.View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								dlg_trataDoc.dismiss();								
								FuncoesDB.DbEmp_Close(m_dbe);								
								finish();
							}
						});					
						dlg_trataDoc.show();
					}else{
						// Same checks as the dialog's close button, run directly when no
						// confirmation dialog is configured.
						if(lvwLista._getCheckedCount() == 0){
							VibraSounds.Play_Fail(m_ctx);
							Alert msg = new Alert(m_ctx);
							msg.ShowInfoAlert("Atenção", "Não selecionou nenhuma linha para fechar!", "OK");
							return;
						}
						String strMsgAlert = FuncoesVerba.LimiteDebito_Cliente_bln(m_dbe, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, m_documento.getTotDoc());
						if(strMsgAlert.trim().length() > 0){
							VibraSounds.Play_Fail(m_ctx);
							Alert msg = new Alert(m_ctx);
							msg.ShowInfoAlert("Atenção", strMsgAlert, "OK");								
						}else{
							Intent intent = frmFacturaCli1_Ins_Fecha.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, "", m_documento.getData(), m_documento.getTotDoc(), m_documento.getTotIliq(), m_documento.getTotDesc());
							startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_FECHA);
						}
					}
				
				}
			}
		});
		butAdicionarProdutos.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Mode "N" with record 0 opens the insert activity for a new line; on return
				// onActivityResult calls LoadDoc so the new line appears.
				Intent intent = frmFacturaCli1_Ins.GetBaseIntent(m_ctx, "N", m_Cliente.Codigo, m_TipoMov.Codigo, m_data, 0);
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS);
			}
		});
		butAltProdutos.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(lvwLista._getSelectedRecordIndex() < 0){
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", "Não selecionou nenhum produto para alterar!", "OK");
					return;
				}
				// Mode "A" with the selected row's NumRegisto opens that line for editing in the
				// same insert activity.
				int linhanumreg = lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto");
				Intent intent = frmFacturaCli1_Ins.GetBaseIntent(m_ctx, "A", m_Cliente.Codigo, m_TipoMov.Codigo, m_data, linhanumreg);
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS);
			}
		});		
		butEliminarProd.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(lvwLista._getSelectedRecordIndex() < 0){
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", "Não selecionou nenhum produto para eliminar!", "OK");
					return;
				}
				Alert alert = new Alert(m_ctx);				
				alert.Show2ButtonAlert("Eliminação de linha de produto", "Tem a certeza que quer eliminar a linha selecionada?", "Sim", "Não");
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int resultCode, String Title, String msg, String viewTitle) {
						switch(resultCode){
						case 1:
							// The wait dialog stays up until Doc's onDelete callback dismisses it;
							// the line is found by the NumRegisto of the selected row.
							m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando produto", true);																					
							m_documento.Delete(m_ctx, lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto"), "F");
							break;
						}							
					}
				});
				
			}
		});
		butEliminarTudo.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(lvwLista._getRecordCount() <= 0){
					VibraSounds.Play_Fail(m_ctx);
					Alert msg = new Alert(m_ctx);
					msg.ShowInfoAlert("Atenção", "Não linhas de produtos para eliminar!", "OK");	
					return;
				}
				Alert alert = new Alert(m_ctx);
				alert.Show2ButtonAlert("Eliminar todas as linhas de produtos", "Tem a certeza que quer eliminar todas as linhas de produtos?", "Sim", "Não");
				alert.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int resultCode, String Title, String msg, String viewTitle) {
						switch(resultCode){
						case 1:
							m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);					
							// Record number 0 is used for removing every line, as in the
							// cancel-document path, but elidocsai is not set, so onDelete reloads
							// the list and the activity stays open.
							m_documento.Delete(m_ctx, 0, "F");
							break;
						}						
					}
				});				
			}
		});
		butImpProf.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// After the import activity returns, onActivityResult reloads the document so the
				// imported lines show.
				Intent intent = frmFacturaCli1_Ins_ImpProf.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, m_documento.getData());
				startActivityForResult(intent, MainMod.FRMFACTURACLI1_INS_IMPPROF);
			}
		});		
		//instancia as acções 
		m_TipoMov = new CTabTipoMov();
		// The movement type and customer are loaded by code before the Doc is built from them; the
		// retention label is filled only when the customer load returns true.
		m_TipoMov.LoadDB(m_dbe, m_stipomov);
		m_Cliente = new CTabClientes();
		if(m_Cliente.LoadDB(m_dbe, m_scliente)){
			txtTipoRetencao.setText("Total " + m_Cliente.TipoRetencao);
		}				
		m_documento = new Doc(m_TipoMov, m_data, m_Cliente);
		// The Doc shares this activity's connection, so its queries depend on m_dbe being open,
		// which the lifecycle methods keep true while the activity is in front.
		m_documento.setDBEmpresa(m_dbe);
		LoadDoc();		
		//event observer		
		m_documento.setOnValoresActListener(new Doc.onValoresActListener() {			
			@Override
			public void onValoresAct() {
				// Skipped while DescontosLinProcessar runs, since LoadTotais writes to views; its
				// onPostExecute recalculates the document and reloads when the task is done.
				if(!m_inasyncprocess){
					LoadTotais();
				}
			}
		});
		m_documento.setOnDeleteListener(new Doc.onDeleteListener() {			
			@Override
			public void onDelete(boolean mostra_aguarde, boolean total_prod_eliminados, long rec_id) {
				// mostra_aguarde tells whether a wait dialog was shown before the delete, so it is
				// dismissed only in that case.
				if(mostra_aguarde){					
					m_dlg_aguarde.dismiss();			
				}
				// After a delete with a wait dialog and every product removed, either the activity
				// ends (the cancel-document path set elidocsai) or the list is rebuilt from the
				// document.
				if(mostra_aguarde && total_prod_eliminados){
					if(elidocsai){
						FuncoesDB.DbEmp_Close(m_dbe);					
						finish();
					}else{
						new LoadList().execute();
					}
				}
			}
		});
		m_documento.setOnDocCloseListener(new Doc.onDocCloseListener() {			
			@Override
			public void onDocClose(boolean processfinished, boolean doc_closed, String doc_number, String string_progress) {
				// Before the process finishes, each call only updates the wait dialog text; once
				// finished, the dialog is dismissed, and a failure shows Doc's LastErrorMsg.
				if(processfinished){							
					m_dlg_aguarde.dismiss();
					if(!doc_closed){							
						Alert alert = new Alert(m_ctx);
						alert.ShowInfoAlert("Encerramento do documento", "Falha ao encerrar documento\n" + m_documento.LastErrorMsg, "Ok");									
					}						
				}else{
					m_dlg_aguarde.setMessage(string_progress);									
				}
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Marks the load as running and shows a wait dialog before asking the Doc to load its "F"
	 * lines. When onLoadDoc reports success, LoadList fills the list and dismisses the dialog, and
	 * checkIvaCaixa runs for the customer and movement type. Called from onCreate, after insert or
	 * import results, and after the line discounts are applied.
	 */
	private void LoadDoc(){
		mLoadingDoc = true;
		m_dlg_aguarde = new ProgressDialog(m_ctx);
		m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Carregando Documento", true);
		m_documento.LoadDoc(m_ctx, "F");
		m_documento.setOnLoadDocListener(new Doc.onLoadDocListener() {			
			@Override
			public void onLoadDoc(boolean bLoaded) {
				if(bLoaded){
					//executa thread para carregar a lista
					new LoadList().execute();
					MainMod.checkIvaCaixa(m_ctx, m_documento.getCliente(), m_documento.getTipoMov());
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Controlo as chamadas do formulário de inserção de artigos
		m_dbe.open();		
		if(requestCode == MainMod.FRMFACTURACLI1_INS_FECHA){			
			if(data != null){
				Bundle b = data.getExtras();
				if(b.containsKey("NumGerado") == true){
					String strNumGerado = b.getString("NumGerado");
					String strTipoGerado = b.getString("TipoGerado");
					String strAnoGerado = b.getString("AnoGerado");
					String strNumGeradoRECFS = b.getString("NumGeradoRECFS");
					String strTipoGeradoRECFS = b.getString("TipoGeradoRECFS");
					String strAnoGeradoRECFS = b.getString("AnoGeradoRECFS");
					// A blank NumGerado means no document was produced, so the activity stays on
					// the current document; otherwise the generated number, type and year, plus
					// the three RECFS values, go back to the caller with RESULT_OK.
					if(strNumGerado.trim().length() > 0){
						Intent intent = new Intent();
						Bundle bd = new Bundle();
						bd.putString("NumGerado", strNumGerado);
						bd.putString("TipoGerado", strTipoGerado);
						bd.putString("AnoGerado", strAnoGerado);
						bd.putString("NumGeradoRECFS", strNumGeradoRECFS);
						bd.putString("TipoGeradoRECFS", strTipoGeradoRECFS);
						bd.putString("AnoGeradoRECFS", strAnoGeradoRECFS);
						intent.putExtras(bd);			
						FuncoesDB.DbEmp_Close(m_dbe);
						setResult(Activity.RESULT_OK, intent);
						finish();						
					}
				}
			}		
		}
		//recarrega o documento após inserção de produtos ou importação
		if((requestCode==MainMod.FRMFACTURACLI1_INS)||(requestCode==MainMod.FRMFACTURACLI1_INS_IMPPROF)){
			LoadDoc();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	/**
	 * Rebuilds the list from m_documento's lines: onPreExecute saves the selected index and clears
	 * the adapter, doInBackground adds one row per line with its values and check state, and
	 * onPostExecute refreshes the adapter, totals and header texts. It then dismisses the wait
	 * dialog, restores the selection and clears mLoadingDoc.
	 */
	private class LoadList extends AsyncTask<Void, Void, Void>{
		int selindex=0;
		@Override
		protected void onPreExecute() {
			// The index is saved before clearing so onPostExecute can select the same position
			// again once the rows are rebuilt.
			selindex = lvwLista._getSelectedRecordIndex();
			lvwLista._InitAdapter();
			lvwLista._clearRecords();			
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... unused) {
			for(DocLinha linha : m_documento.getLinhas()){
				// Values are set with the notify flag false; the adapter is refreshed once in
				// onPostExecute instead of after each cell.
				int itemindex = lvwLista._addItem(0, -1, false);
				lvwLista._setColumnValue(itemindex, "NumRegisto", Integer.valueOf(linha.getNumRegisto()), false);
				lvwLista._setColumnValue(itemindex, "Produto", linha.getProduto().Codigo, false);
				lvwLista._setColumnValue(itemindex, "Descricao", linha.getProduto().Descricao, false);
				lvwLista._setColumnValue(itemindex, "QuantNormal", Double.valueOf(linha.getQuantNormal()), false);
				lvwLista._setColumnValue(itemindex, "Preco", Double.valueOf(linha.getPreco()), false);
				lvwLista._setColumnValue(itemindex, "PercIva", Double.valueOf(linha.getIvaTaxa()), false);
				lvwLista._setColumnValue(itemindex, "Desc1", Double.valueOf(linha.getDescPer1()), false);
				lvwLista._setColumnValue(itemindex, "Desc2", Double.valueOf(linha.getDescPer2()), false);
				lvwLista._setColumnValue(itemindex, "Desc3", Double.valueOf(linha.getDescPer3()), false);
				lvwLista._setColumnValue(itemindex, "DescGeral", Double.valueOf(linha.getDescPerGeral()), false);
				lvwLista._setColumnValue(itemindex, "IvaTab", linha.getIvaTab(), false);
				lvwLista._setColumnValue(itemindex, "PrecoVP", linha.getPVPAplicado(), false);
				lvwLista._setColumnValue(itemindex, "ValorDesc", Double.valueOf(linha.getDescTotal()), false);
				lvwLista._setColumnValue(itemindex, "ValorIva", Double.valueOf(linha.getIvaVal()), false);
				lvwLista._setColumnValue(itemindex, "ValorLinha", Double.valueOf(linha.getTotalLinha()), false);
				lvwLista._setColumnValue(itemindex, "Vendedor", linha.getVendedor(), false);
				lvwLista._setColumnValue(itemindex, "Unidade", linha.getUnidade(), false);
				lvwLista._setColumnValue(itemindex, "ObsLinha", linha.getObsLinha(), false);
				lvwLista._setColumnValue(itemindex, "ValorDescGeral", Double.valueOf(linha.getDescValGeral()), false);
				lvwLista._setColumnValue(itemindex, "PrecoAplicado", Double.valueOf(linha.getPrecoAplicado()), false);
				lvwLista._setColumnValue(itemindex, "TipoGuia", linha.getTipoGuia(), false);
				lvwLista._setColumnValue(itemindex, "NumeroGuia", linha.getNumGuia(), false);
				lvwLista._setColumnValue(itemindex, "DataGuia", linha.getDataGuia(), false);
				lvwLista._setColumnValue(itemindex, "ValorIliquido", Double.valueOf(linha.getValorIliq()), false);
				lvwLista._setColumnValue(itemindex, "TaxaRet", Double.valueOf(linha.getIRSTaxa()), false);
				lvwLista._setColumnValue(itemindex, "IncRet", Double.valueOf(linha.getIRSIncid()), false);
				lvwLista._setColumnValue(itemindex, "ValRet", Double.valueOf(linha.getIRSVal()), false);
				lvwLista._setColumnValue(itemindex, "OutrosImpSujIva", Double.valueOf(linha.getTotalImpostos_ImpostosSujIva()), false);
				lvwLista._setColumnValue(itemindex, "IvaOutrosImp", Double.valueOf(linha.getTotalImpostos_ImpostosSujIvaValIva()), false);
				lvwLista._setColumnValue(itemindex, "OutrosImpNaoSujIva", Double.valueOf(linha.getTotalImpostos_ImpostosNSujIva()), false);
				lvwLista._setColumnValue(itemindex, "Ref0", linha.getRef0(), false);
				lvwLista._setColumnValue(itemindex, "Ref1", linha.getRef1(), false);
				lvwLista._setColumnValue(itemindex, "RefDtValidade", linha.getRefDtValidade(), false);
				lvwLista._setColumnValue(itemindex, "DataDisposicao", linha.getDataDisposicao(), false);
				lvwLista._setColumnValue(itemindex, "ChaveDevolucao", linha.getChaveDevolucao(), false);
				// A row starts checked when the line's SelecFecha is "1", so the check state on
				// screen matches the stored state of each line.
				lvwLista._setItemChecked(itemindex, linha.getSelecFecha().equals("1"));
			}											
			return null;
		}
		@Override
		protected void onPostExecute(Void unused) {
			lvwLista._notifyAdapter();
			LoadTotais();
			txtCliente.setText("(" + m_Cliente.Codigo + ") " + m_Cliente.Descricao);
			txtTipoMovimento.setText("(" + m_TipoMov.Codigo + ") " + m_TipoMov.Descricao);	
			m_dlg_aguarde.dismiss();
			// The row is selected again by position, not by NumRegisto, so after a delete or
			// insert the same index may point to a different line.
			lvwLista._setSelectedItemIndex(selindex);
			super.onPostExecute(unused);
			mLoadingDoc = false;
		}	
	}
	
	/**
	 * Fills the document totals and a six-row VAT summary from m_documento.getResIva(). Index 0 to
	 * 5 go into rows 1 to 6; an index that does not exist throws and is caught, and that row is
	 * cleared to an empty code and zeros. Entries past the sixth are not shown.
	 */
	private void LoadTotais(){		
		lblTotalIncide.setText(Funcoes.string_FDNum(m_documento.getTotIliq(), MainMod.config_ParamGeral.CasaDec));
		lblTotalDesc.setText(Funcoes.string_FDNum(m_documento.getTotDesc(), MainMod.config_ParamGeral.CasaDec));
		lblTotalIva.setText(Funcoes.string_FDNum(m_documento.getTotIva(), MainMod.config_ParamGeral.CasaDec));
		lblTotalImpostos.setText(Funcoes.string_FDNum(m_documento.getTotImpostosSIva(), MainMod.config_ParamGeral.CasaDec));
		lblValorTotal.setText(Funcoes.string_FDNum(m_documento.getTotDoc(), MainMod.config_ParamGeral.CasaDec));
		lblTotalIRS.setText(Funcoes.string_FDNum(m_documento.getTotIRS(), MainMod.config_ParamGeral.CasaDec));
		DocIva docIva=null;
		try {
			docIva = m_documento.getResIva().get(0);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva1.setText(docIva.Codigo);
			lblTaxa1.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			// The incidence shown is the VAT base less its discount, for example Incidencia 100
			// and Desconto 10 display as 90, while Descontos shows the 10 on its own.
			lblIncidencias1.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva1.setText("");
			lblTaxa1.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));			
		}
		docIva=null;
		try {
			docIva = m_documento.getResIva().get(1);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva2.setText(docIva.Codigo);
			lblTaxa2.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos2.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva2.setText("");
			lblTaxa2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblDescontos2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}
		docIva=null;
		try {
			docIva = m_documento.getResIva().get(2);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva3.setText(docIva.Codigo);
			lblTaxa3.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva3.setText("");
			lblTaxa3.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}		
		docIva=null;
		try {
			docIva = m_documento.getResIva().get(3);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva4.setText(docIva.Codigo);
			lblTaxa4.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva4.setText("");
			lblTaxa4.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}		
		docIva=null;
		try {
			docIva = m_documento.getResIva().get(4);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva5.setText(docIva.Codigo);
			lblTaxa5.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva5.setText("");
			lblTaxa5.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}		
		docIva=null;
		try {
			docIva = m_documento.getResIva().get(5);
		} catch (Exception e) {
			docIva = null;
		}
		if(docIva != null){
			lblIva6.setText(docIva.Codigo);
			lblTaxa6.setText(Funcoes.string_FDNum(docIva.Taxa, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(docIva.Incidencia - docIva.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));
		}else{
			lblIva6.setText("");
			lblTaxa6.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}				
	}
	
	/**
	 * Stores a line's close selection when its check box changes. The stored state is the opposite
	 * of isChecked; the row is set to that state with false as the third argument, and SelecFecha
	 * on the line matching the row's NumRegisto becomes "1" or "0". CalcValoresDoc then
	 * recalculates the document, whose listener refreshes the totals.
	 */
	private void clicaLista(int position, boolean isChecked){
		// During a load the rows are being rebuilt from the stored states, so nothing is written
		// back to the lines.
		if(mLoadingDoc){
			return;
		}
		boolean newstate = (!isChecked);
		DocLinha docLinha;				
		// The line is found by NumRegisto rather than by position, since the row position and the
		// index in getLinhas() are not used interchangeably here.
		docLinha = m_documento.getLinhaByNumReg(lvwLista._getIntColumnValue(position, "NumRegisto"));
		
		lvwLista._setItemChecked(position, newstate, false);
		if(newstate){
			docLinha.setSelecFecha(m_ctx, "1");
		}else{
			docLinha.setSelecFecha(m_ctx, "0");				
		}
		m_documento.CalcValoresDoc();
	}
	
	/**
	 * Applies the three discounts from the dialog to every line in the background, then closes the
	 * dialog and reloads the document on the UI thread.
	 */
	private class DescontosLinProcessar extends AsyncTask<Double, Void, Void>{
		@Override
		protected void onPreExecute() {
			m_inasyncprocess = true;
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Double... param) {
			double desc1=param[0];
			double desc2=param[1];
			double desc3=param[2];
			DB_Empresa dbe_thread;			
			// The task opens its own DB_Empresa for LoadConfigImpostos instead of using m_dbe, and
			// closes it in finally if it is still open.
			dbe_thread = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				dbe_thread.open();
				DocLinha linha=null;				
			    // Lines are handled from last to first; each gets its discounts, has its tax setup
			    // loaded, and has its values recalculated before being passed to AddLinhaToDoc
			    // with "F".
			    for(int i=m_documento.getLinhas().size()-1 ; i>=0 ; i--){				    
			    	linha = m_documento.getLinhas().get(i);
			    	// A value below 0 is the -1 sent for a disabled field, which leaves that
			    	// discount on the line as it was.
			    	if(desc1>=0){
			    		linha.setDescPer1(desc1, false);
			    	}
			    	if(desc2>=0){
			    		linha.setDescPer2(desc2, false);
			    	}
			    	if(desc3>=0){
			    		linha.setDescPer3(desc3, false);
			    	}
			    	linha.LoadConfigImpostos(dbe_thread);
			    	linha.ActValoresLinha();
			    	m_documento.AddLinhaToDoc("F", linha);
				}
			}catch(Exception e){
				// An exception stops the loop at the current line; lines already handled keep
				// their new discounts, and onPostExecute still runs and reloads.
				e.printStackTrace();
			}finally{
				if(dbe_thread.Database().isOpen()){
					dbe_thread.close();
				}
			}
			return null;
    	}
		@Override
		protected void onPostExecute(Void unused) {			
			// The flag is cleared before CalcValoresDoc, so its values-changed event reaches
			// LoadTotais again; LoadDoc then rebuilds the list from the updated lines.
			m_inasyncprocess = false;						
			m_dialog_desclin.dismiss();					
			m_documento.CalcValoresDoc();
			LoadDoc();
			super.onPostExecute(unused);
		}	
	}
}
