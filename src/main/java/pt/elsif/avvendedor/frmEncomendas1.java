/*
 * Shows and edits one customer order document in an Android screen. The customer code, movement
 * type, date and hour arrive as intent extras built by GetBaseIntent. onCreate loads the movement
 * type and customer from the company database, builds a Doc from them and asks it to load. The
 * document reports back through listeners: a successful load, delete or total change refreshes the
 * line list (LoadList) and the totals panel (LoadTotais). Add and alter open frmEncomendas1_Ins,
 * and closing opens frmEncomendas1_Ins_Fecha; both results come back in onActivityResult.
 * m_dlg_aguarde is one progress dialog reference that each operation replaces before it starts and
 * its callback dismisses, and the database is reopened on every return to the foreground.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import pt.elsif.avvendedor.Alert.RetAlertListener;
import pt.elsif.avvendedor.Doc.onDeleteListener;
import pt.elsif.avvendedor.Doc.onDocCloseListener;
import pt.elsif.avvendedor.Doc.onLoadDocListener;
import pt.elsif.avvendedor.Doc.onValoresActListener;

public class frmEncomendas1 extends Activity 
{
	/**
	 * Neither dialog is created or read anywhere in the code shown here.
	 */
	Dialog m_dialog_desclin,m_dialog_impProf;
	/**
	 * Set once in onCreate from Funcoes.boolean_IsBigDisplay. It picks the list header, row and
	 * text sizes and whether the treatment dialog gets its long or short title.
	 */
	boolean bigscr;
	/**
	 * Set to true only by the "cancel document" action in the treatment dialog, just before the
	 * whole-document delete. The onDelete listener reads it to choose between finishing the screen
	 * and reloading the list.
	 */
	boolean elidocsai=false;
	/**
	 * Set to this at the start of onCreate. Listeners, alerts, progress dialogs and intents use it
	 * as their context.
	 */
	Context m_ctx;
	/**
	 * Shared by the list, the Doc and the table loaders. Every exit path closes it through
	 * FuncoesDB.DbEmp_Close, and every return path reopens it.
	 */
	DB_Empresa m_dbe;
	/**
	 * Loaded from m_stipomov in onCreate. Its Codigo is passed to the product screen and its
	 * Codigo and Descricao fill the movement header.
	 */
	CTabTipoMov m_TipoMov;
	/**
	 * Loaded from m_scliente in onCreate. Its Codigo goes to the product screen, and its
	 * TipoRetencao labels the retention total.
	 */
	CTabClientes m_Cliente;
	/**
	 * Owns the lines and totals shown here. Every load, delete and close runs through it, and the
	 * results come back through the listeners set in onCreate.
	 */
	Doc m_documento;
	/**
	 * These default to empty strings and stay empty when the extras lack "Cliente" or "Tipo". The
	 * empty values are then passed as they are to LoadDB.
	 */
	String m_scliente = "", m_stipomov = "";
	/**
	 * These stay null when the matching extras are missing. m_data is used as the document date,
	 * as the delivery date and as the date sent to the product screen.
	 */
	String m_data,m_hora;
	/**
	 * The six total labels are written only by LoadTotais, and all except txtTipoRetencao are
	 * formatted with CasaDec.
	 */
	TextView txtTipoRetencao, lblTotalIncide, lblTotalDesc, lblTotalIva, lblTotalImpostos, lblValorTotal, lblTotalIRS;
	/**
	 * Each numbered group of five labels is one row of the VAT summary. Group n shows entry n-1 of
	 * the document's getResIva list, or zeros when that entry does not exist.
	 */
	TextView lblIva1, lblTaxa1, lblDescontos1, lblIncidencias1, lblMontantes1;
	TextView lblIva2, lblTaxa2, lblDescontos2, lblIncidencias2, lblMontantes2;
	TextView lblIva3, lblTaxa3, lblDescontos3, lblIncidencias3, lblMontantes3;
	TextView lblIva4, lblTaxa4, lblDescontos4, lblIncidencias4, lblMontantes4;
	TextView lblIva5, lblTaxa5, lblDescontos5, lblIncidencias5, lblMontantes5;
	TextView lblIva6, lblTaxa6, lblDescontos6, lblIncidencias6, lblMontantes6;
	TextView txtCliente, txtTipoMovimento;
	/**
	 * Displays one row per document line, keyed and sorted by NumRegisto. The buttons map the
	 * selected row back to a document line through that key.
	 */
	ListViewManager lvwLista;
	EButton butAdicionarProdutos,butAltProdutos,butEliminarProd,butEliminarTudo,butTratamentoDoc;
	/**
	 * Only one progress dialog is tracked at a time. Each new operation overwrites the reference,
	 * so a callback dismisses whichever dialog was shown last.
	 */
	ProgressDialog m_dlg_aguarde;
	/**
	 * Rebuilt on every tap of the treatment button, so its button listeners always capture the
	 * current m_documento values.
	 */
	Dialog dlg_trataDoc;
	
	/**
	 * The company database is closed whenever the screen leaves the foreground. Every path that
	 * comes back, such as onActivityResult or onResume, reopens it before use.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		FuncoesDB.DbEmp_Close(m_dbe);
	}
	
	/**
	 * The company database is also opened in onCreate before onResume runs, so on first start open
	 * is reached from both places.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		m_dbe.open();
	}
	
	/**
	 * super.onBackPressed finishes the activity, and the database is then closed here as well as
	 * in onPause.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		FuncoesDB.DbEmp_Close(m_dbe);
	}	
	/**
	 * Packs the four values under the keys "Cliente", "Tipo", "Data" and "Hora" that onCreate
	 * reads back. A renamed key on either side would leave that field at its default.
	 */
	public static Intent GetBaseIntent(Context ctx, String scliente, String stipo, String data, String hora)
	{
		Intent inte = new Intent(ctx,frmEncomendas1.class);
		Bundle mBundle=new Bundle();
		mBundle.putString("Cliente", scliente);
		mBundle.putString("Tipo", stipo);
		mBundle.putString("Data", data);
		mBundle.putString("Hora", hora);
		inte.putExtras(mBundle);
		return inte;
	}
	VerticalScrollView vsv_IP_Main;
	TextView lbl_IP_CodigoCliente,lbl_IP_NomeCliente;
	CTabPesqTipoMov ctab_IP_TipoMov;
	Edata edatDataMov;
	Edata edat_IP_DataIni,edat_IP_DataFim;
	ETextBox txt_IP_NumeroIni,txt_IP_NumeroFim;
	EButton but_IP_Pesquisar,but_IP_AltQuant,but_IP_Fechar,but_IP_Processar;
	ListViewManager lvw_IP_Linhas;
	/**
	 * Builds the whole screen: it reads the extras, binds the views, declares the list columns,
	 * wires the buttons and loads the data. It then attaches the document listeners and calls
	 * super.onCreate only at the very end, after all of this setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		m_ctx=this;
		// Init BD
		m_dbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		this.setTitle("Encomendas de Clientes");
		bigscr = Funcoes.boolean_IsBigDisplay();
		setContentView(R.layout.frmencomendas1);
		
		// Each extra is optional, and a missing key keeps the field's default: "" for the customer
		// and movement type, null for the date and hour.
		Bundle mBundle = (Bundle) this.getIntent().getExtras();			
		if (mBundle !=null)
		{
			if(mBundle.containsKey("Cliente"))
			{
				m_scliente = mBundle.getString("Cliente");				
			}
			if(mBundle.containsKey("Tipo"))
			{
				m_stipomov = mBundle.getString("Tipo");				
			}
			if(mBundle.containsKey("Data"))
			{
				m_data= mBundle.getString("Data");				
			}
			if(mBundle.containsKey("Hora"))
			{
				m_hora= mBundle.getString("Hora");				
			}
		}
		
		
		txtTipoRetencao = (TextView) findViewById(R.id.frmEncomendas1_txtTipoRetencao);
		lblTotalIncide = (TextView) findViewById(R.id.frmEncomendas1_lblTotalIncide);
		lblTotalDesc = (TextView) findViewById(R.id.frmEncomendas1_lblTotalDesc);
		lblTotalIva = (TextView) findViewById(R.id.frmEncomendas1_lblTotalIva);
		lblTotalImpostos = (TextView) findViewById(R.id.frmEncomendas1_lblTotalImpostos);
		lblValorTotal = (TextView) findViewById(R.id.frmEncomendas1_lblValorTotal);

		// The VAT summary table has a fixed six rows, and LoadTotais fills them by index 0 to 5.
		lblIva1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva1);
        lblTaxa1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa1);
        lblDescontos1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos1);
        lblIncidencias1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias1);
        lblMontantes1 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes1);

        lblIva2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva2);
        lblTaxa2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa2);
        lblDescontos2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos2);
        lblIncidencias2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias2);
        lblMontantes2 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes2);

        lblIva3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva3);
        lblTaxa3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa3);
        lblDescontos3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos3);
        lblIncidencias3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias3);
        lblMontantes3 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes3);

        lblIva4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva4);
        lblTaxa4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa4);
        lblDescontos4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos4);
        lblIncidencias4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias4);
        lblMontantes4 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes4);

        lblIva5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva5);
        lblTaxa5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa5);
        lblDescontos5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos5);
        lblIncidencias5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias5);
        lblMontantes5 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes5);

        lblIva6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIva6);
        lblTaxa6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTaxa6);
        lblDescontos6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblDescontos6);
        lblIncidencias6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblIncidencias6);
        lblMontantes6 = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblMontantes6);

        lblTotalIRS = (TextView) findViewById(R.id.frmEncomendas1_incidencias_lblTotalIRS);

		txtCliente = (TextView) findViewById(R.id.frmEncomendas1_txtCliente);
		txtTipoMovimento = (TextView) findViewById(R.id.frmEncomendas1_txtTipoMovimento);
		lvwLista = (ListViewManager) findViewById(R.id.frmEncomendas1_lvwLista);
		
		// Layout Lista			
		if(bigscr)
		{
			// On large displays the header and rows are 50 high with text size 20. Otherwise they
			// are 30 high with text size 16.
			lvwLista._setCabHeight(50);
			lvwLista._setTextSize(20);
			lvwLista._setRowHeight(50);
		}
		else
		{
			lvwLista._setCabHeight(30);
			lvwLista._setTextSize(16);
			lvwLista._setRowHeight(30);
		}
		
		ListViewColumn lwCol = null;
		
		// NumRegisto is the document line's record number. It is set as the record id field and
		// the sort key below, and it is the value read back by the alter and delete buttons.
		lwCol = new ListViewColumn("NumRegisto", "NR", 0, 0, 4, "", 0);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("Produto","Produto", 170,0,0,"",0);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Descricao","Descrição", 250, 0, 0, "", 0);
		lvwLista._addColumn(lwCol);
		
		// Quantity, price and amount columns take their decimal places from the general
		// configuration (CasaDecQuant, CasaDecPreco, CasaDec). The percentage columns use a fixed
		// 2.
		lwCol = new ListViewColumn("QuantNormal","Qty", 100, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Preco","Preço", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("PercIva","Iva%", 100, 1, 2, "", 2);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Desc1","Desc.1", 100, 1, 2, "", 2);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Desc2","Desc.2", 100, 1, 2, "", 2);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Desc3","Desc.3", 100, 1, 2, "", 2);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("DescGeral","Desc.Geral", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("IvaTab","Iva Tab.", 90, 2, 0, "", 0);
		lwCol.paddingLeft = 10;
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("PrecoVP","Preço V.P.", 100, 0, 0, "", 0);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("ValorDesc","Valor Desc.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("ValorIva","Valor Iva", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("ValorLinha","Valor Linha", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Vendedor","Vend.", 80, 2, 0, "", 0);
		lwCol.paddingLeft = 10;
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Unidade","Unid.", 80, 2, 0, "", 0);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("ObsLinha","Obs.Linha", 200, 0, 0, "", 0);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("ValorDescGeral","V.Desc.Geral", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("PrecoAplicado","Prç.Aplic", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecPreco);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("ValorIliquido","V.Ilíquido", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("TaxaRet","Tx.Ret.", 120, 1, 2, "", 2);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("IncRet","Inc.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("ValRet","Val.Ret.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("OutrosImpSujIva","O.Imp.Suj.Iva", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("IvaOutrosImp","Iva O.Imp.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);

		lwCol = new ListViewColumn("OutrosImpNaoSujIva","O.I.n/Suj.Iva", 140, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
		lvwLista._addColumn(lwCol);
		
		// The header text of the two reference columns comes from the configured descriptions, not
		// from fixed labels.
		lwCol = new ListViewColumn("Ref0",MainMod.config_ParamGeral.DescRef0,180, 0, 0, "", 0);
		lwCol.paddingLeft = 10;
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("Ref1",MainMod.config_ParamGeral.DescRef1,180, 0, 0, "", 0);
		lvwLista._addColumn(lwCol);
		
		lwCol = new ListViewColumn("RefDtValidade","Dt.Validade", 120, 0, 1, "", 0);
		lvwLista._addColumn(lwCol);
		
		// The list keeps its selection so the alter and delete buttons can read it later. Rows are
		// identified by NumRegisto and sorted by it, so they stay in line-number order.
		lvwLista._setPermanentSelector(true);
		lvwLista._setFieldForRecordID("NumRegisto");
		
		lvwLista._setSorted(true);
		lvwLista._setSortkey("NumRegisto");
		lvwLista._setCheckBoxes(false);
		
		// Hands the open company database to the list control.
		lvwLista._setDBEmpresa(m_dbe);
		butAdicionarProdutos = (EButton)findViewById(R.id.frmEncomendas1_butAdicionarProdutos);
		butAdicionarProdutos._setAutoResizeImgs(false);
		butAltProdutos = (EButton)findViewById(R.id.frmEncomendas1_butAltProdutos);
		butAltProdutos._setAutoResizeImgs(false);
		butEliminarProd = (EButton)findViewById(R.id.frmEncomendas1_butEliminarProd);
		butEliminarProd._setAutoResizeImgs(false);
		butEliminarTudo = (EButton)findViewById(R.id.frmEncomendas1_butEliminarTudo);
		butEliminarTudo._setAutoResizeImgs(false);
		butTratamentoDoc = (EButton)findViewById(R.id.frmEncomendas1_butTrataDoc);
		butTratamentoDoc._setAutoResizeImgs(false);

		// With no lines there is nothing to treat, so the screen just closes the database and
		// finishes without setting a result. Otherwise a four-action dialog is built: cancel,
		// close the document, delete the document, and leave it open.
		butTratamentoDoc.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(lvwLista._getRecordCount()<=0)
				{
					FuncoesDB.DbEmp_Close(m_dbe);
					finish();
				}
				else
				{					
					dlg_trataDoc = new Dialog(m_ctx);
					if(bigscr)
						dlg_trataDoc.setTitle("Tratamento do Documento");
					else
						dlg_trataDoc.setTitle("Tratamento do Doc.");					
					
					// The title view is looked up by the platform title id and only styled when it
					// exists. When the dialog has no such view, the title keeps its default look.
					TextView txtTitle = (TextView) dlg_trataDoc.findViewById(android.R.id.title);
					if(txtTitle!=null)
					{
						txtTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						txtTitle.setTextSize(25);
					}
					dlg_trataDoc.setContentView(R.layout.frmtratadoc);
					Button butCancelar = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_Cancelar);
					butCancelar.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{				
							dlg_trataDoc.dismiss();							
						}
					});
					Button butFechaDoc = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_FechaDoc);
					butFechaDoc.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							dlg_trataDoc.dismiss();
							// Passes the codes, an empty string, the date, the delivery hour and
							// the current document, net and discount totals. The closing screen's
							// answer comes back through onActivityResult under
							// FRMENCOMENDAS1_INS_FECHA.
							Intent inte = frmEncomendas1_Ins_Fecha.GetBaseIntent(m_ctx, m_documento.getCliente().Codigo, m_documento.getTipoMov().Codigo, "", m_documento.getData(),m_documento.getEnc_HoraEntrega(),m_documento.getTotDoc(),m_documento.getTotIliq(),m_documento.getTotDesc());
							startActivityForResult(inte,MainMod.FRMENCOMENDAS1_INS_FECHA);
						}
					});
					Button butAnulaDoc = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_AnulaDoc);
					butAnulaDoc.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// Only a result of 1 from the confirmation goes ahead.
							Alert ala = new Alert(m_ctx);
							ala.Show2ButtonAlert("Atenção", "Confirma a eliminação dos produtos lançados?", "Sim", "Não");
							ala.setOnRetAlertListener(new RetAlertListener()
							{
								@Override
								public void RetAlert(Context ctx, int res, String flg1, String flg2, String flg3) 
								{
									if (res==1)
									{
										dlg_trataDoc.dismiss();
										// This flag must be set before Delete starts, so that the
										// onDelete callback finishes the screen instead of
										// reloading an empty list.
										elidocsai=true;
										m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);
										// This is the same call the delete-all button makes, with
										// record number 0.
										m_documento.Delete(m_ctx, 0, "E");
									}												
								}
							});
						}
					});
					
					// Leaves the document as it is and closes the screen without a result, so the
					// caller gets no generated number.
					Button butDocAberto = (Button) dlg_trataDoc.findViewById(R.id.frmtrataDoc_DocAberto);
					butDocAberto.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							dlg_trataDoc.dismiss();
							FuncoesDB.DbEmp_Close(m_dbe);
							finish();
						}
					});
					dlg_trataDoc.show();					
				}
			}
		});
		
		// Opens the product screen in mode "N" with line id 0. A result code of 1 from it makes
		// onActivityResult reload the document.
		butAdicionarProdutos.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				Intent inte = frmEncomendas1_Ins.GetBaseIntent(m_ctx,"N",m_Cliente.Codigo,m_TipoMov.Codigo,m_data,0);
				startActivityForResult(inte,MainMod.FRMENCOMENDAS1_INS);
			}
		});
		
		// Needs a selected row, otherwise the user gets a fail sound and an info alert. The
		// selected row's NumRegisto is sent with mode "A" so the product screen edits that line.
		butAltProdutos.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				if(lvwLista._getSelectedRecordIndex()<0)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert ala1 = new Alert(m_ctx);
					ala1.ShowInfoAlert("Atenção", "Não selecionou nenhum produto para alterar!", "OK");
				}
				else
				{
					int idlin = lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto");
					Intent inte = frmEncomendas1_Ins.GetBaseIntent(m_ctx,"A",m_Cliente.Codigo,m_TipoMov.Codigo,m_data,idlin);
					startActivityForResult(inte,MainMod.FRMENCOMENDAS1_INS);					
				}
			}
		});
		
		// Deletes one line after confirmation. elidocsai is not touched here, so a successful
		// delete reloads the list instead of closing the screen.
		butEliminarProd.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				if(lvwLista._getSelectedRecordIndex()<0)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert ala1 = new Alert(m_ctx);
					ala1.ShowInfoAlert("Atenção", "Não selecionou nenhum produto para eliminar!", "OK");
				}
				else
				{
					Alert ala = new Alert(m_ctx);
					ala.Show2ButtonAlert("Eliminação de linha de produto", "Tem a certeza que quer eliminar a linha selecionada?", "Sim", "Não");
					ala.setOnRetAlertListener(new RetAlertListener()
					{
						@Override
						public void RetAlert(Context ctx, int res, String flg1, String flg2, String flg3) 
						{
							if (res==1)
							{
								m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando produto", true);						
								// The selected index is read again when the user confirms, not
								// when the button was pressed. Its NumRegisto is widened to long
								// for Delete.
								m_documento.Delete(m_ctx, (long) lvwLista._getIntColumnValue(lvwLista._getSelectedRecordIndex(), "NumRegisto"), "E");
							}
												
						}
					});
				}
			}
		});
		
		// Only an empty list is refused here. A confirmed delete passes record number 0, which is
		// the same call used to cancel the document.
		butEliminarTudo.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(lvwLista._getRecordCount()<=0)
				{
					VibraSounds.Play_Fail(m_ctx);
					Alert ala1 = new Alert(m_ctx);
					ala1.ShowInfoAlert("Atenção", "Não tem produtos para eliminar!", "OK");
				}
				else
				{					
					Alert ala = new Alert(m_ctx);
					ala.Show2ButtonAlert("Eliminar todas as linhas de produtos", "Tem a certeza que quer eliminar todas as linhas de produtos?", "Sim", "Não");
					ala.setOnRetAlertListener(new RetAlertListener()
					{
						@Override
						public void RetAlert(Context ctx, int res, String flg1, String flg2, String flg3) 
						{
							if (res==1)
							{
								m_dlg_aguarde = ProgressDialog.show(m_ctx, "Aguarde por favor", "Eliminando Produtos", true);						
								m_documento.Delete(m_ctx, 0, "E");
							}
						}
					});
				}
			}
		});
		// Must run before the loaders below, because LoadDB and the Doc read through m_dbe.
		m_dbe.open();
		// Carregar Tipo de Movimento
		m_TipoMov=new CTabTipoMov();
		m_TipoMov.LoadDB(m_dbe,m_stipomov);
		
		// Carregar Cliente
		m_Cliente=new CTabClientes();
		// The retention label is only set when the customer is found. Otherwise it keeps the text
		// from the layout.
		if (m_Cliente.LoadDB(m_dbe,m_scliente))
		{
			txtTipoRetencao.setText("Total " + m_Cliente.TipoRetencao);
		}
		
		// The same m_data value serves as the document date and, on the next lines, as the
		// delivery date. The delivery hour is m_hora.
		m_documento=new Doc(m_TipoMov,m_data,m_Cliente);
		m_documento.setDBEmpresa(m_dbe);	
		m_documento.setEnc_DataEntrega(m_data);
		m_documento.setEnc_HoraEntrega(m_hora);
		// The document load starts here, before the value, delete and close listeners below are
		// attached.
		LoadDoc();
		
		// Every total change reported by the document redraws the totals panel without rebuilding
		// the list.
		m_documento.setOnValoresActListener(new onValoresActListener()
		{			
			@Override
			public void onValoresAct() 
			{
				LoadTotais();				
			}
		});
		// The progress dialog is dismissed on any finished delete, whether it succeeded or not. On
		// success, elidocsai decides between closing the screen and reloading the list, and a
		// failed delete leaves the list as it was.
		m_documento.setOnDeleteListener(new onDeleteListener()
		{
			@Override
			public void onDelete(boolean finished, boolean success,long numRegistoEliminado) 
			{
				if (finished) 
				{	
					m_dlg_aguarde.dismiss();
				}				
				if(finished && success)
				{			
					if(elidocsai)
					{
						FuncoesDB.DbEmp_Close(m_dbe);
						finish();
					}
					else
					{
						LoadList ll = new LoadList();
						ll.execute();
					}
				}				
			}
		});
		
		
		// Until the close finishes, each prompt_msg replaces the text of the current progress
		// dialog. When it finishes, the dialog is dismissed, and a failure shows LastErrorMsg from
		// the document.
		m_documento.setOnDocCloseListener(new onDocCloseListener()
		{			
			@Override
			public void onDocClose(boolean finished,boolean success, String prompt_status, String prompt_msg) 
			{
				if (finished) 
				{
					m_dlg_aguarde.dismiss();
					if (!success)
					{
						Alert ala = new Alert(m_ctx);
						ala.ShowInfoAlert("Encerramento do documento", "Falha ao encerrar documento\n" + m_documento.LastErrorMsg, "Ok");
					}
				}
				else
				{
					m_dlg_aguarde.setMessage(prompt_msg);
				}				
			}
		});
		
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Shows the loading dialog and asks the document to load with "E", then registers the load
	 * listener. On success, LoadList rebuilds the list, and its onPostExecute dismisses the
	 * dialog.
	 */
	private void LoadDoc()
	{		
		m_dlg_aguarde=new ProgressDialog(m_ctx);
		m_dlg_aguarde= ProgressDialog.show(m_ctx, "Aguarde por Favor!","Carregando Documento",true); 
		m_documento.LoadDoc(m_ctx, "E");				
		m_documento.setOnLoadDocListener(new onLoadDocListener()
		{				
			@Override
			public void onLoadDoc(boolean success)
			{					
				if(success)
				{						
					LoadList ll = new LoadList();
					ll.execute();
				}				
			}
		});		
	}
	
	/**
	 * The database was closed in onPause when the child screen opened, so it is reopened before
	 * anything else here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		m_dbe.open();
		if(requestCode==MainMod.FRMENCOMENDAS1_INS_FECHA && data!=null)
		{
			Bundle rBundle=data.getExtras();
			// A generated number that is non-blank after trimming is forwarded to the caller with
			// RESULT_OK and the screen finishes. For example, NumGerado "  " trims to length 0, so
			// the screen stays open.
			if(rBundle!=null && rBundle.containsKey("NumGerado"))
			{
				String numdoc=rBundle.getString("NumGerado");
				String typdoc=rBundle.getString("TipoGerado");
				String andoc=rBundle.getString("AnoGerado");
				if(numdoc.trim().length()>0)
				{
					Intent inte_res = new Intent();
					Bundle mBundle=new Bundle();
					mBundle.putString("NumGerado", numdoc);
					mBundle.putString("TipoGerado", typdoc);
					mBundle.putString("AnoGerado", andoc);
					inte_res.putExtras(mBundle);
					FuncoesDB.DbEmp_Close(m_dbe);
					setResult(RESULT_OK, inte_res);
					finish();
				}
			}
		}
		// The product screen signals a change with result code 1, and the whole document is then
		// reloaded from the database.
		if(requestCode==MainMod.FRMENCOMENDAS1_INS && resultCode==1)
		{
			LoadDoc();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the document totals first, then the six VAT rows from getResIva entries 0 to 5.
	 * Entries past the sixth are not shown.
	 */
	private void LoadTotais() 
	{
		lblTotalIncide.setText(Funcoes.string_FDNum(m_documento.getTotIliq(), MainMod.config_ParamGeral.CasaDec));
		lblTotalDesc.setText(Funcoes.string_FDNum(m_documento.getTotDesc(), MainMod.config_ParamGeral.CasaDec));

		lblTotalIva.setText(Funcoes.string_FDNum(m_documento.getTotIva(), MainMod.config_ParamGeral.CasaDec));
		lblTotalImpostos.setText(Funcoes.string_FDNum(m_documento.getTotImpostosSIva(), MainMod.config_ParamGeral.CasaDec));
		lblValorTotal.setText(Funcoes.string_FDNum(m_documento.getTotDoc(), MainMod.config_ParamGeral.CasaDec));
		lblTotalIRS.setText(Funcoes.string_FDNum(m_documento.getTotIRS(), MainMod.config_ParamGeral.CasaDec));
		
		DocIva doc = null;
		
		// Any exception, such as too few entries or no list at all, leaves doc null, and that row
		// is shown blank with zero values. For example, with two VAT rates, rows 3 to 6 show
		// zeros.
		try {
	     doc = m_documento.getResIva().get(0);
       } catch (Exception e) {
           doc = null;
       }
       
		if (doc != null)
		{
			lblIva1.setText(doc.Codigo);
			lblTaxa1.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos1.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            // Incidence is shown net of the row's discount. For example, Incidencia 100 and
            // Desconto 10 display as 90.
            lblIncidencias1.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva1.setText("");
			lblTaxa1.setText(Funcoes.string_FDNum(0, 2));
			lblDescontos1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblIncidencias1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes1.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}
		doc = null;

		try {
	     doc = m_documento.getResIva().get(1);
       } catch (Exception e) {
           doc = null;
       }
		
		if (doc != null)
		{
			lblIva2.setText(doc.Codigo);
            lblTaxa2.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos2.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias2.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva2.setText("");
            lblTaxa2.setText(Funcoes.string_FDNum(0, 2));
            lblDescontos2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes2.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}
		doc = null;
		
		try {
	     doc = m_documento.getResIva().get(2);
       } catch (Exception e) {
           doc = null;
       }
		
		if (doc != null)
		{
			lblIva3.setText(doc.Codigo);
            lblTaxa3.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos3.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias3.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva3.setText("");
            lblTaxa3.setText(Funcoes.string_FDNum(0, 2));
            lblDescontos3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes3.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			
		}
		doc = null;
		
		try {
	     doc = m_documento.getResIva().get(3);
       } catch (Exception e) {
           doc = null;
       }
		
		if (doc != null)
		{
			lblIva4.setText(doc.Codigo);
            lblTaxa4.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos4.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias4.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva4.setText("");
            lblTaxa4.setText(Funcoes.string_FDNum(0, 2));
            lblDescontos4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes4.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			
		}
		doc = null;

		try {
	     doc = m_documento.getResIva().get(4);
       } catch (Exception e) {
           doc = null;
       }
		
		if (doc != null)
		{
			lblIva5.setText(doc.Codigo);
            lblTaxa5.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos5.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias5.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva5.setText("");
            lblTaxa5.setText(Funcoes.string_FDNum(0, 2));
            lblDescontos5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes5.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			
		}
		doc = null;

		try {
	     doc = m_documento.getResIva().get(5);
       } catch (Exception e) {
           doc = null;
       }
		
		if (doc != null)
		{
			lblIva6.setText(doc.Codigo);
            lblTaxa6.setText(Funcoes.string_FDNum(doc.Taxa, 2));
            lblDescontos6.setText(Funcoes.string_FDNum(doc.Desconto, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias6.setText(Funcoes.string_FDNum(doc.Incidencia - doc.Desconto, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(doc.ValIva, MainMod.config_ParamGeral.CasaDec));
		}
		else
		{
			lblIva6.setText("");
            lblTaxa6.setText(Funcoes.string_FDNum(0, 2));
            lblDescontos6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
            lblIncidencias6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
			lblMontantes6.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
		}
		doc = null;
	}

	/**
	 * Rebuilds the list from the document's lines. onPreExecute runs on the UI thread, remembers
	 * the selection and empties the list. doInBackground adds one row per line without notifying
	 * the adapter. onPostExecute notifies once, then redraws the totals and headers, dismisses the
	 * progress dialog and restores the selection.
	 */
	private class LoadList extends AsyncTask<Void,Void,Void>
	{
		int selindex=0;

		@Override
		protected void onPreExecute()
		{
			// The selection is restored by position, not by NumRegisto, so after a line is removed
			// the same position can point at a different line.
			selindex=lvwLista._getSelectedRecordIndex();
			lvwLista._InitAdapter();
			lvwLista._clearRecords();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			int il=0;

			for(DocLinha lin : m_documento.getLinhas())
			{
				// Each value is set with the notify flag false, so the adapter is only refreshed
				// once, in onPostExecute.
				il=lvwLista._addItem(0, -1, false);
				lvwLista._setColumnValue(il, "NumRegisto", lin.getNumRegisto(), false);
				lvwLista._setColumnValue(il, "Produto", lin.getProduto().Codigo, false);
				lvwLista._setColumnValue(il, "Descricao", lin.getProduto().Descricao, false);
				lvwLista._setColumnValue(il, "QuantNormal", lin.getQuantNormal(), false);
				lvwLista._setColumnValue(il, "Preco", lin.getPreco(), false);
				lvwLista._setColumnValue(il, "PercIva", lin.getIvaTaxa(), false);
				lvwLista._setColumnValue(il, "Desc1", lin.getDescPer1(), false);
				lvwLista._setColumnValue(il, "Desc2", lin.getDescPer2(), false);
				lvwLista._setColumnValue(il, "Desc3", lin.getDescPer3(), false);
                lvwLista._setColumnValue(il, "DescGeral", lin.getDescPerGeral(), false);
                lvwLista._setColumnValue(il, "IvaTab", lin.getIvaTab(), false);
                lvwLista._setColumnValue(il, "PrecoVP", lin.getPVPAplicado(), false);
                lvwLista._setColumnValue(il, "ValorDesc", lin.getDescTotal(), false);
                lvwLista._setColumnValue(il, "ValorIva", lin.getIvaVal(), false);
				lvwLista._setColumnValue(il, "ValorLinha", lin.getTotalLinha(), false);
                lvwLista._setColumnValue(il, "Vendedor", lin.getVendedor(), false);
                lvwLista._setColumnValue(il, "Unidade", lin.getUnidade(), false);
                lvwLista._setColumnValue(il, "ObsLinha", lin.getObsLinha(), false);
                lvwLista._setColumnValue(il, "ValorDescGeral", lin.getDescValGeral(), false);
                lvwLista._setColumnValue(il, "PrecoAplicado", lin.getPrecoAplicado(), false);
                // TipoGuia, NumeroGuia, DataGuia, TrocaPontos and DtDisposicao are not among the
                // columns declared in onCreate, so what is done with them is up to
                // ListViewManager.
                lvwLista._setColumnValue(il, "TipoGuia", lin.getTipoGuia(), false);
                lvwLista._setColumnValue(il, "NumeroGuia", lin.getNumGuia(), false);
                lvwLista._setColumnValue(il, "DataGuia", lin.getDataGuia(), false);
                lvwLista._setColumnValue(il, "ValorIliquido", lin.getValorIliq(), false);
                lvwLista._setColumnValue(il, "TaxaRet", lin.getIRSTaxa(), false);
                lvwLista._setColumnValue(il, "IncRet", lin.getIRSIncid(), false);
                lvwLista._setColumnValue(il, "ValRet", lin.getIRSVal(), false);
                lvwLista._setColumnValue(il, "OutrosImpSujIva", lin.getTotalImpostos_ImpostosSujIva(), false);
                lvwLista._setColumnValue(il, "IvaOutrosImp", lin.getTotalImpostos_ImpostosSujIvaValIva(), false);
                lvwLista._setColumnValue(il, "OutrosImpNaoSujIva", lin.getTotalImpostos_ImpostosNSujIva(), false);
                lvwLista._setColumnValue(il, "Ref0", lin.getRef0(), false);
                lvwLista._setColumnValue(il, "Ref1", lin.getRef1(), false);
                lvwLista._setColumnValue(il, "RefDtValidade", lin.getRefDtValidade(), false);
                lvwLista._setColumnValue(il, "TrocaPontos", lin.getNumPontosTroca(), false);
                lvwLista._setColumnValue(il, "DtDisposicao", lin.getDataDisposicao(), false);

				// A row is checked only when the line's SelecFecha is "1". Checkboxes are turned
				// off for this list in onCreate.
				lvwLista._setItemChecked(il, lin.getSelecFecha().equals("1"));

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			lvwLista._notifyAdapter();
			LoadTotais();
			// The customer and movement headers are written here, after the load, so they show the
			// loaded codes and descriptions as "(code) description".
			txtCliente.setText("(" + m_Cliente.Codigo + ") " + m_Cliente.Descricao);
			txtTipoMovimento.setText("(" + m_TipoMov.Codigo + ") " + m_TipoMov.Descricao);
			m_dlg_aguarde.dismiss();
			lvwLista._setSelectedItemIndex(selindex);
			super.onPostExecute(result);
		}
}

}
