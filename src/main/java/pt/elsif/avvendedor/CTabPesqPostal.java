/*
 * A compound view for picking a postal code row from the TabPostal table. A title button shows the
 * current choice and opens a selection dialog, and an eraser button clears it. _Init must run
 * before any other method, because it creates butTitulo and butClear and sets thisInstance, and
 * every other path dereferences them. Inside the dialog, the AsyncTask subclasses switch between a
 * full list, a first-letter grid, a three-letter prefix grid and a filter form. They share the
 * filter strings and m_show, which records the last list or letter mode. Choosing, clearing,
 * closing and adding a code all report to the onClicou listener.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class CTabPesqPostal extends RelativeLayout {
	// INTERFACES
	public interface onClicouListener {
		/**
		 * Receives the chosen CTabPostal, or a freshly built empty CTabPostal when the choice is
		 * cleared or the dialog is closed without a pick.
		 */
		public void onClicou(CTabPostal e);
	}
	/**
	 * Controls of the add-code dialog, looked up again each time that dialog is built;
	 * PesquisaCodigoPost writes into txtDescricao.
	 */
	ETextBox txtCodigo,txtDescricao,txtRua,txtDistrito;	
	ImageButton butAdicionar;
	
	
	/**
	 * Stays 0 until _Init picks the tablet or phone layout; the ids below name views inside that
	 * layout, which PrepareDialog looks up.
	 */
	int layout_res_base = 0;
	int layout_listview=R.id.ctab_lvwtabela;
	int layout_butBack =R.id.ctab_back;
	int layout_butAZ = R.id.ctab_az;
	int layout_butFiltros = R.id.ctab_filtros;
	int layout_butAdicionar = R.id.ctab_adicionar;
	int layout_butClose =R.id.ctab_close;
	int layout_Pagina=R.id.ctab_lo_pagina;
	
	
	//CONSTANTES/RECURSOS/TEXTOS
	String m_initialText="Codigos Postais - Clique para selecionar";
	String m_Titulo = "Sele\u00e7\u00e3o de C\u00f3digo Postal";
	/**
	 * Ends in an open WHERE clause, so the extra SQL and the filters can be appended as " and ..."
	 * fragments; rows with NumRegisto of zero or less never appear.
	 */
	String m_SQL_ShowLista = 
			"Select NumRegisto, Codigo, Descricao, Rua from TabPostal Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by Codigo";
	String m_SQL_ShowAZ = 
			"Select distinct upper(substr(descricao,1,1)) as letra from TabPostal Where NumRegisto>0 ";
	String m_SQL_ShowAAZZ = 
			"Select distinct upper(substr(descricao,1,3)) as letra from TabPostal Where Upper(descricao) like ?";
	/**
	 * Appended verbatim right after each base WHERE, so a non-empty value must begin with its own
	 * "and".
	 */
	String m_aditionalAndSQL="";
	String m_filtroCodigo="";
	String m_filtroDescricao="";
	String m_filtroRua="";
	
	/**
	 * Read by TemFiltros, ShowAZ and ShowAAZZ and compared with "=", while ShowLista never applies
	 * them.
	 */
	String m_filtroGru="";
	String m_filtroFam="";
	String m_filtroSub="";
	
	/**
	 * Holds "AZ", "LISTA" or "AAZZ" as set by the matching task; the filter form's back and search
	 * buttons reopen AZ or LISTA from it and do nothing for any other value.
	 */
	String m_show="";
	/**
	 * Height in density units, converted by MainMod.Medidas_Densi for both the title and the clear
	 * button.
	 */
	int m_height=50;
	boolean m_bigscr= true;
	/**
	 * Set by _Init; decides whether opening the dialog starts on the letter grid or on the full
	 * list.
	 */
	private boolean m_inicialletras=false ;
	
	//CONTROLOS
	EButton butTitulo;
	ImageButton butBack;
	ImageButton butAZ;
	EButton butClear;
	ImageButton butFiltros;
	ImageButton butClose;
	
	
	LinearLayout m_layout_cabpagina;
	LinearLayout m_layout_pagina;
	ListViewManager m_listview;
	
	//VARIAVEIS
	CTabPesqPostal thisInstance;
	/**
	 * Recreated on every open; the tasks that follow all fill this same instance through
	 * PrepareDialog.
	 */
	Dialog m_dialog;
	Dialog m_dialogAdicionar;
	private ProgressDialog m_progress_dialog;
	private Context m_ctx; // usado depois para casting (Activity)
	/**
	 * Optional shared connection; when it is null, each query opens its own DB_Empresa and closes
	 * it afterwards.
	 */
	private DB_Empresa mDbe=null;
	private onClicouListener onClicou=null;
	
	//GET/SET
	CTabPostal m_Selecionado;
	
	
	/**
	 * Only stores the context; the visible controls are created later by _Init.
	 */
	public CTabPesqPostal(Context ctx) {
		super(ctx);
		m_ctx = ctx;
		
		DesignView();
	}
	public CTabPesqPostal(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		m_ctx = ctx;
		
		DesignView();
	}
	public void _setDBEmpresa(DB_Empresa dbe){
		mDbe=dbe;
	}
	public DB_Empresa _getDBEmpresa(){
		return mDbe;
	}
	
	public void setOnClicouListener(onClicouListener listener){
		onClicou=listener;
	}
	/**
	 * In the layout editor, shows a placeholder button labelled with the id and tag; at runtime it
	 * adds nothing.
	 */
	private void DesignView() {
		if (isInEditMode()) {
			Button b = new Button(m_ctx);
			b.setText("CTabPesqPostal " + getId() + " " + getTag());
			RelativeLayout.LayoutParams lparamb = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			addView(b, lparamb);
		}
	}

	/********** INICIO AS FUNCOES DE INTERFACE ***************/
	public void _setInicialText(String value){
		// Goes through _Clear, so the listener fires and _Init must already have run.
		m_initialText=value;
		_Clear();
	}
	/**
	 * Drops the selection, restores the initial text and disables the eraser, then tells the
	 * listener with an empty CTabPostal.
	 */
	public void _Clear(){
		m_Selecionado=null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		if (thisInstance.onClicou!=null)
			thisInstance.onClicou.onClicou(new CTabPostal());
	}
	/**
	 * Enabling turns on the eraser only when a selection exists, while disabling always turns it
	 * off; for example, setEnabled(true) with nothing chosen leaves the eraser disabled.
	 */
	public void setEnabled(boolean isEnabled){
		if (isEnabled){
			if (m_Selecionado!=null)
				butClear.setEnabled(isEnabled);
		} else {
			butClear.setEnabled(isEnabled);
		}
		butTitulo.setEnabled(isEnabled);
		super.setEnabled(isEnabled);
	}
	/**
	 * True when the code of the current content is blank after trimming, which includes the empty
	 * object returned when nothing is chosen.
	 */
	public boolean _isVazio(){
		boolean isRetorno=false;
		CTabPostal aux=_getConteudo(); 
		isRetorno=aux.Codigo.trim().length()==0;
		return isRetorno;
	}
	
	/**
	 * Never returns null, so callers can read fields without a null check.
	 */
	public CTabPostal _getConteudo(){
		CTabPostal isRetorno=null;
		if (m_Selecionado==null)
			isRetorno=new CTabPostal(); 
		else 
			isRetorno=m_Selecionado;
		
		return isRetorno;
	}
	/**
	 * Re-reads the chosen code from the database. A blank code, a missing row or no selection all
	 * end in _Clear, and the listener fires. A found row replaces m_Selecionado and refreshes the
	 * title without notifying the listener.
	 */
	public void _performValidate(){
		if (m_Selecionado!=null){
			if (m_Selecionado.Codigo.trim().length()==0)
				_Clear();
			else {
				CTabPostal picar =new CTabPostal();
				if (!picar.LoadDB(m_ctx, m_Selecionado.Codigo)){
					_Clear();
				}else {
					ShowSelecionado(picar);
					m_Selecionado=picar;
					butClear.setEnabled(true);
				}
			}
		} else 
			_Clear();
	}
	/**
	 * Loads a code through dbe, or through a connection it opens itself and closes after LoadDB
	 * when dbe is null; the listener is never notified here.
	 */
	public void _setConteudo(DB_Empresa dbe,String codigo){
		
		DB_Empresa dbCall=null;
		
		if (dbe==null){
			dbCall=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			try {
				dbCall.Database().isOpen();
			} catch (Exception ignore){
			}
		} else {
			dbCall=dbe;
		}
		
		// A blank code returns early and leaves the current selection and title as they were.
		if (codigo.trim().length()==0)
			return;
		boolean gpar=false;
		CTabPostal picar=new CTabPostal();
		gpar=picar.LoadDB(dbCall, codigo);
		if (dbe==null)
			dbCall.close();
		
		// When the code is not found, the title shows the message but m_Selecionado keeps its
		// previous value.
		if (!gpar){
			butClear.setEnabled(false);
			butTitulo.setText("O C\u00f3digo ("+ codigo + ") n\u00e3o foi encontrado!");
		} else {
			ShowSelecionado(picar);
			m_Selecionado=picar;
			// The eraser follows the title's enabled state, so a disabled control stays fully
			// disabled after loading.
			butClear.setEnabled(butTitulo.isEnabled());
		}
		
		
	}
	public void _setAdditionalAndSQL(String value){
		// Padded with spaces so it cannot merge with the base SQL before it or the filter clause
		// after it; "and Zona=1" becomes " and Zona=1 ".
		m_aditionalAndSQL=" "+value+" ";
	}
	/**
	 * Does the same as a tap on the title button; only ShowAZ and ShowAAZZ actually show the
	 * progress dialog created here.
	 */
	public void _ShowPesquisa(){
		m_dialog= new Dialog(m_ctx);
		WriteTitulo();
		m_progress_dialog=new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras)
			new ShowAZ().execute();
		else
			new ShowLista().execute();
	}
	
	/********** FIM AS FUNCOES DE INTERFACE ***************/
	public void _Init(Context ctx,boolean inicialletras){
		
		m_inicialletras=inicialletras;
		m_ctx= ctx;
		// Several listeners notify through thisInstance, so it must be set before any event can
		// fire.
		thisInstance=this;
		
		// Large displays get the tablet dialog layout, title text of size 22 instead of 14, and
		// the 128-pixel icon variants used later.
		m_bigscr=Funcoes.boolean_IsBigDisplay();
		if (m_bigscr){
			layout_res_base = R.layout.ctab_tab;
		}else {
			layout_res_base = R.layout.ctab;
		}
		
		//------------
		layout_listview=R.id.ctab_lvwtabela;
		layout_butBack =R.id.ctab_back;
		layout_butAZ = R.id.ctab_az;
		layout_butFiltros = R.id.ctab_filtros;
		layout_butClose =R.id.ctab_close;
		layout_Pagina=R.id.ctab_lo_pagina;
	
		setGravity(Gravity.CENTER_VERTICAL);
		ViewID vid = new ViewID();
		butTitulo = new EButton(m_ctx);
		
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
		
		if (m_bigscr)
			butTitulo.setTextSize(22);
		else 
			butTitulo.setTextSize(14);
		butTitulo.setId(vid.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butTitulo,lparam);
		
		
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0,0);
		
		butClear.setHeight(MainMod.Medidas_Densi(m_height));
		butClear.setId(vid.getUniqueId());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(butClear,lparams);
		butClear.setEnabled(false);
		
		// LEFT_OF needs butClear's id, so these parameters can only be built once butClear has its
		// unique id; they replace lparam, making the title fill the space left of the eraser.
		RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lparam2.addRule(RelativeLayout.LEFT_OF,  butClear.getId());
		lparam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		butTitulo.setLayoutParams(lparam2);
		
		
		//----------- EVENTOS
		
		butTitulo.setOnClickListener(new OnClickListener() {
			// Starts a new dialog and the first mode chosen by m_inicialletras, the same steps as
			// _ShowPesquisa.
			public void onClick(View v) {
				m_dialog= new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog=new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras)
					new ShowAZ().execute();
				else
					new ShowLista().execute();
			}
		});
		butClear.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				_Clear();
			}
		});
		
	}
	
	private void WriteTitulo(){
		String titulo=m_Titulo;
		m_dialog.setTitle(titulo);
	}
	private void ShowSelecionado(CTabPostal value){

		butTitulo.setText(value.Codigo + " - " + value.Descricao);
	}
	/**
	 * Sets the content view again, so each call rebuilds every dialog control and rebinds all
	 * fields and listeners. The window is sized from the activity's decor rectangle: 70% of its
	 * height and 90% of its width on large screens, 95% and 100% otherwise. A 1000×1600 rectangle
	 * on a large screen gives 700 by 1440. m_ctx must be an Activity for the cast to work.
	 */
	private void PrepareDialog(){
		m_dialog.setContentView(layout_res_base);
		Activity a = (Activity) m_ctx;
		
		final TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
		if (title!=null){
			title.setGravity(Gravity.CENTER);
			title.setTextSize(25);
		}
		final Rect r = new Rect();
		a.getWindow().getDecorView().getDrawingRect(r);
		final WindowManager.LayoutParams pars = m_dialog.getWindow().getAttributes();
		if (m_bigscr){
			pars.height = (int) (r.height() * 0.7f);
			pars.width = (int) (r.width() * 0.9f);
		} else {
			pars.height = (int) (r.height() * (float)0.95f);
			pars.width = (int) (r.width() * (float)1.0f);
		}
		m_dialog.getWindow().setAttributes(pars);
		
		
		m_layout_pagina=(LinearLayout)m_dialog.findViewById(layout_Pagina);
		
		butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
		// Hidden by default; each mode task that needs it shows it and attaches its own action.
		butBack.setVisibility(View.GONE);
			
			
		
		// The list gets the Codigo, Descricao and Rua columns (140, 500 and 600 wide) and uses
		// NumRegisto as the record id. The base SQL set here is replaced by ShowLista with the
		// filtered statement.
		m_listview =(ListViewManager)m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		
		ListViewColumn col = new ListViewColumn("Codigo","Código",140,0,0,"",0);
		col.paddingLeft=10;
		m_listview._addColumn(col);
		col = new ListViewColumn("Descricao","Descrição",500,0,0,"",0);
		m_listview._addColumn(col);
		col = new ListViewColumn("Rua","Rua",600,0,0,"",0);
		col.paddingRight=10;
		m_listview._addColumn(col);
		
		m_listview._setDbName(MainMod.DB_EmpresaName);
		m_listview._setDBEmpresa(mDbe);
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Codigo");
		m_listview._setFieldForRecordID("NumRegisto");
		
		
		butClose = (ImageButton)m_dialog.findViewById(layout_butClose);
		
		
		butAZ = (ImageButton)m_dialog.findViewById(layout_butAZ);
		
		
		butFiltros = (ImageButton)m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		butAdicionar = (ImageButton)m_dialog.findViewById(layout_butAdicionar);
		butAdicionar.setVisibility(View.VISIBLE);
		// The funnel with preferences icon signals that at least one filter is active.
		if (m_bigscr){
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			else
				butFiltros.setImageResource(R.drawable.funnel_128);
				
		}else {
			if (TemFiltros())
				butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			else
				butFiltros.setImageResource(R.drawable.funnel_64);
		}
		butFiltros.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				new ShowFiltros().execute();
			}
		});

		// ADICIONAR/SELECIONAR - SET DE EVENTOS
		butClose.setOnClickListener(new OnClickListener(){

			
			// Closing notifies the listener with an empty object but leaves m_Selecionado and the
			// title untouched.
			public void onClick(View arg0) {
				if (thisInstance.onClicou!=null)
					thisInstance.onClicou.onClicou(new CTabPostal());
				m_dialog.dismiss();
			}});

		butAdicionar.setOnClickListener(new OnClickListener() {

			
			// The add dialog and its text fields are rebuilt on every tap, so earlier typed values
			// are not kept.
			public void onClick(View v) {
				m_dialogAdicionar  = new Dialog(m_ctx);
				//SETTITLE 
				m_dialogAdicionar.setTitle("Adicionar C\u00f3digo Postal");
				final TextView title = (TextView) m_dialogAdicionar.findViewById(android.R.id.title);
				if (title!=null){
					title.setGravity(Gravity.CENTER);
					title.setTextSize(25);
				}
				//SET CONTENT
				if (m_bigscr)
					m_dialogAdicionar.setContentView(R.layout.ctab_codpost_add_tab);
				else 
					m_dialogAdicionar.setContentView(R.layout.ctab_codpost_add);
				EButton butGravar = (EButton)m_dialogAdicionar.findViewById(R.id.ctabPostal_butGravar);
				butGravar._setAutoResizeImgs(false);
				EButton butCancelar = (EButton)m_dialogAdicionar.findViewById(R.id.ctabPostal_butCancelar);
				butCancelar._setAutoResizeImgs(false);
				txtCodigo=(ETextBox)m_dialogAdicionar.findViewById(R.id.ctabPostal_txtCodigo);
				txtCodigo.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					
					// Fires both when focus is gained and when it is lost; a non-blank code starts
					// a lookup of an existing description for that exact code.
					public void onFocusChange(View v, boolean hasFocus) {
						if (txtCodigo.getText().toString().trim().length()>0){
							PesquisaCodigoPost picar=new PesquisaCodigoPost();
							picar.execute(txtCodigo.getText().toString());
						} 
						
					}
				});
				txtDescricao=(ETextBox)m_dialogAdicionar.findViewById(R.id.ctabPostal_txtDescricao);
				txtRua=(ETextBox)m_dialogAdicionar.findViewById(R.id.ctabPostal_txtRua);
				txtDistrito=(ETextBox)m_dialogAdicionar.findViewById(R.id.ctabPostal_txtDistrito);
				//BUTTON EVENTS
				butGravar.setOnClickListener(new OnClickListener() {
					
					
					// Code and description are required, while street and district may be blank. A
					// valid form asks for confirmation, and only a return code of 1 inserts the
					// row.
					public void onClick(View v) {
						final String codigo=txtCodigo.getText().toString();
						final String descricao=txtDescricao.getText().toString();
						final String rua=txtRua.getText().toString();
						final String distrito=txtDistrito.getText().toString();
						Alert ala= new Alert(m_ctx);
						//VALIDACAO
						if (codigo.trim().length()==0){
							VibraSounds.Play_Fail(m_ctx);
							ala.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que preencher o c\u00f3digo!", "OK");
							return;
						}
						
						if (descricao.trim().length()==0){
							VibraSounds.Play_Fail(m_ctx);
							ala.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que preencher a descri\u00e7\u00e3o!", "OK");
							return;
						}
						
						
						
						Alert alb = new Alert(m_ctx);
						alb.Show2ButtonAlert("Gravar", "Confirma a cria\u00e7\u00e3o do c\u00f3digo postal?", "Sim", "N\u00e3o");
						alb.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int codigo_retorno,
									String title, String messagem, String rotulo) {
								if (codigo_retorno==1){
									// The row is stamped with the current time as yyyy-MM-dd
									// HH:mm:ss and with the configured associated user.
									String auxdate=Funcoes.string_getCalendarDate(new GregorianCalendar(),"yyyy-MM-dd HH:mm:ss");
									String auxuser=MainMod.config_ExportVendedores.UtilAssoc;
									ContentValues cv = new ContentValues();
									cv.put("Codigo",codigo);
									cv.put("Descricao",descricao);
									cv.put("Rua",rua);
									cv.put("Distrito",distrito);
									cv.put("Utilizador",auxuser);
									cv.put("DataSys",auxdate);
									DB_Empresa dbSql=null;
									//SE MDBE=NULL => abrir a base de dados
									if (mDbe==null){
										dbSql=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
										dbSql.open();
									}else 
										dbSql=mDbe;
									// If the insert throws, its message is shown in an alert, both
									// dialogs stay open and the selection does not change.
									try {
										dbSql.Database().insertOrThrow("TabPostal",null,cv);
										//SET CURRENT In all...
										m_Selecionado=new CTabPostal();
										m_Selecionado.Codigo=codigo;
										m_Selecionado.Descricao=descricao;
										m_Selecionado.Rua=rua;
										m_Selecionado.Distrito=distrito;
										m_Selecionado.DataSys=auxdate;
										m_Selecionado.Utilizador=auxuser;
										//ShowSelecionado
										ShowSelecionado(m_Selecionado);
										butClear.setEnabled(true);
										//GERAR EVENTO...
										if (thisInstance.onClicou!=null)
											thisInstance.onClicou.onClicou(m_Selecionado);
										
										// Both dialogs close, the add form and then the selection
										// dialog, because a successful insert also counts as the
										// choice.
										m_dialogAdicionar.dismiss();
										m_dialog.dismiss();
										

										
									} catch(Exception ex) {
										Alert ala= new Alert(m_ctx);
										VibraSounds.Play_Fail(m_ctx);
										ala.ShowInfoAlert("Aten\u00e7\u00e3o",ex.getMessage(), "OK");
									} finally {
										// Closes only a connection opened here; a shared mDbe
										// stays open.
										if (mDbe==null)
											if (dbSql.Database().isOpen())
												dbSql.close();
									}
									
									
								}
								
							}
						});
						
						
					}
				});
				
				
				butCancelar.setOnClickListener(new OnClickListener() {
					
					
					public void onClick(View v) {
						m_dialogAdicionar.dismiss();
					}
				});
				m_dialogAdicionar.show();
			}
		});
		
	}
	
	/**
	 * True when any of the six filter strings is non-blank after trimming; a street filter of "  "
	 * counts as empty.
	 */
	private boolean TemFiltros(){
		String buf="";
		buf+=m_filtroCodigo.trim();
		buf+=m_filtroDescricao.trim();
		buf+=m_filtroRua.trim();
		buf+=m_filtroGru.trim();
		buf+=m_filtroFam.trim();
		buf+=m_filtroSub.trim();
		return buf.length()>0;
	}
	
	private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String> >{

		@Override
		protected void onPreExecute() {
			// The progress dialog covers the query and is dismissed in onPostExecute once the
			// buttons exist.
			m_progress_dialog.show();
			
			m_show="AZ";
			PrepareDialog(); 
			// The letter grid hides its own A-Z button and turns the back button into a list icon
			// that switches to the full list.
			butAZ.setVisibility(View.GONE);
			
			butBack = (ImageButton)m_dialog.findViewById(layout_butBack);
			if (m_bigscr)
				butBack.setImageResource(R.drawable.list_128);
			else 
				butBack.setImageResource(R.drawable.list_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
						
					new ShowLista().execute();
					
				}
			});
			// Clears the page area so the grid built in onPostExecute replaces the previous
			// content.
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... arg0) {
			ArrayList<String> isRetorno = new ArrayList<String>();
			DB_Empresa mdbSql=null;
			
			if (mDbe==null){
				mdbSql=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mdbSql.open();
			} else {
				mdbSql=mDbe;
			}
			
			StringBuilder stm = new StringBuilder();
			stm.append(m_SQL_ShowAZ);
			stm.append(m_aditionalAndSQL);
			ArrayList<String> parms = new ArrayList<String>();
			// Each active filter appends a clause and its argument in the same order, keeping the
			// ? placeholders and the values aligned; text filters match anywhere, so code "12"
			// binds "%12%".
			if (m_filtroCodigo.trim().length()>0){
				stm.append(" and Codigo like ? ");
				parms.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0){
				stm.append(" and Descricao like ? ");
				parms.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_filtroRua.trim().length()>0){
				stm.append(" and Rua like ? ");
				parms.add("%"+m_filtroRua.trim()+"%");
			}
			if (m_filtroGru.trim().length()>0){
				stm.append(" and Grupo=? ");
				parms.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length()>0){
				stm.append(" and Familia=? ");
				parms.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				stm.append(" and SubFamilia=? ");
				parms.add(m_filtroSub);
			}
			
			stm.append(" Order by Descricao ");
			
			// Runs on the worker thread; the letters are read by the column alias letra set in
			// m_SQL_ShowAZ.
			Cursor cursor = mdbSql.Database().rawQuery(stm.toString(),Funcoes.stringarray_ArrayList2Array(parms));
			if (cursor!=null){
				while (cursor.moveToNext()){
					isRetorno.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			
			if (mDbe==null)
				mdbSql.close();
			return isRetorno;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Each letter becomes a button in a flow layout inside a vertical scroll; a tap passes
			// its letter to ShowAAZZ.
			EFlowLayout lo = new EFlowLayout(m_ctx);
			VerticalScrollView vsc = new VerticalScrollView(m_ctx);
			
			vsc.addView(lo);
			
			m_layout_pagina.addView(vsc);
			
			for (String s : result) {
				Button newbt = new Button(m_ctx);
				if (m_bigscr) {
					newbt.setHeight(MainMod.BAZ_HeightBig);
					newbt.setWidth(MainMod.BAZ_WidthBig);
					newbt.setText(s);
					newbt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					newbt.setHeight(MainMod.BAZ_Height);
					newbt.setWidth(MainMod.BAZ_Width);
					newbt.setText(s);
				}
				
				newbt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						Button bt=(Button)arg0;
						new ShowAAZZ().execute(bt.getText().toString());
					}
				});
				lo.addView(newbt);
			}

			// The dialog is shown only after the grid is complete, and the progress dialog is
			// dismissed after that.
			m_dialog.show();
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
		
		
	}
	
	/**
	 * The optional argument is a description prefix; execute() without one leaves it empty and
	 * lists every row that passes the filters.
	 */
	private class ShowLista extends AsyncTask<String,String,String > {

		@Override
		protected void onPreExecute() {
			m_show="LISTA";
			PrepareDialog();
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
				
				// Loads the full row for the tapped code through the shared or a temporary
				// connection, then makes it the selection, notifies the listener and closes the
				// dialog.
				public void onListClick(int position, long id) {
					
					String codigo=m_listview._getStringColumnValue(position, "Codigo");
					//pesquisar tabpostal...
					CTabPostal picar=new CTabPostal();
					if (mDbe==null)
						picar.LoadDB(m_ctx, codigo);
					else 
						picar.LoadDB(mDbe, codigo);
					//SET LAST SEL
					m_Selecionado=picar;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					if (thisInstance.onClicou!=null)
						thisInstance.onClicou.onClicou(m_Selecionado);
					m_dialog.dismiss();
				}
			});
			// The A-Z button switches the same dialog to the letter grid.
			butAZ.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					new ShowAZ().execute();
				}
			});
		
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String isRetorno = m_SQL_ShowLista;
			// gerar sql
			ArrayList<String> sparms= new ArrayList<String>();
			String wrpar="";
			try {
				// Reading params[0] with no argument throws, and the catch leaves wrpar as an
				// empty string.
				wrpar=params[0];
			} catch (Exception ignora){
				
			}
			StringBuilder stm = new StringBuilder();
			stm.append(m_SQL_ShowLista);
			stm.append(m_aditionalAndSQL);
			if (m_filtroCodigo.trim().length()>0){
				stm.append(" and Codigo like ? ");
				sparms.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				stm.append(" and Descricao like ? ");
				sparms.add("%" + m_filtroDescricao.trim() + "%");
			}
			if (m_filtroRua.trim().length()>0){
				stm.append(" and Rua like ? ");
				sparms.add("%" + m_filtroRua.trim() + "%");
			}
			if (wrpar.trim().length()>0){
				// Compares an uppercased leading substring as long as the prefix; "LIS" gives
				// upper(substr(descricao,1,3))=? bound to "LIS". The grid buttons come from
				// uppercased values, so the match ignores case.
				stm.append(" and upper(substr(descricao,1," + wrpar.length() + "))=?");
				sparms.add(wrpar);
			}
			// The order clause and a row limit taken from MainMod.config_MaxRegGrelhas follow
			// every condition.
			stm.append(" " + m_Order_ShowLista + " Limit " + String.valueOf(MainMod.config_MaxRegGrelhas));
			
			if (sparms.size()>0){
				// The arguments are handed to the list separately from the SQL; null is passed
				// when there are no placeholders.
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(sparms));
			}else {
				m_listview._setSQLWherePars(null);
			}
            isRetorno=stm.toString();
			return isRetorno;
		}

		@Override
		protected void onPostExecute(String result) {
			 // The list runs the built statement; the dialog appears and the title is rewritten in
			 // the load-finished callback.
			 m_listview._setSQLStatement(result);
	         
	         m_listview._Load();	       
	         
	         m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				
				
				public void onLoadFinished(int numrows) {
					m_dialog.show();
					WriteTitulo();
				}
			});
			super.onPostExecute(result);
		}

	
	}
	
	/**
	 * All of its work happens in onPreExecute on the UI thread, and doInBackground does nothing;
	 * it turns the page area into a form filled with the current filters.
	 */
	private class ShowFiltros extends AsyncTask<Void,Void,Void >{
		ETextBox txtCodigo,txtDescricao,txtRua;
		@Override
		protected void onPreExecute() {
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			// Label text size, 20 on large screens and 15 otherwise.
			int x;
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				x=20;
			} else {
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
				x=15;
			}
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				// Back returns to the mode saved in m_show without applying anything typed in the
				// form.
				public void onClick(View arg0) {
					if (m_show.equals("AZ"))
						new ShowAZ().execute();
					else if (m_show.equals("LISTA"))
						new ShowLista().execute();
					
				}
			});
			
			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_VERTICAL);
			lo.setLayoutParams(new RelativeLayout.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			ScrollView sv =new ScrollView(m_ctx);
			sv.setLayoutParams(new RelativeLayout.LayoutParams ( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			
			
			m_layout_pagina.removeAllViews();
			TextView label = new TextView(m_ctx);
			label.setText("C\u00f3digo :");
			label.setTextSize(x);
			lo.addView(label);
			txtCodigo= new ETextBox(m_ctx);
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lo.addView(txtCodigo);
			
			TextView labelA = new TextView(m_ctx);
			labelA.setText("Descri\u00e7\u00e3o :");
			labelA.setTextSize(x);
			lo.addView(labelA);
			txtDescricao= new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo.addView(txtDescricao);
			
			TextView labelB = new TextView(m_ctx);
			labelB.setText("Rua :");
			labelB.setTextSize(x);
			lo.addView(labelB);
			txtRua= new ETextBox(m_ctx);
			txtRua.setText(m_filtroRua);
			txtRua.setSingleLine(true);
			lo.addView(txtRua);
			TextView labelD = new TextView(m_ctx);
			labelD.setText(" ");
			labelD.setTextSize(x);
			lo.addView(labelD);
			ImageButton ibt = new ImageButton(m_ctx);
			if (m_bigscr)
				ibt.setImageResource(R.drawable.lupa_128);
			else
				ibt.setImageResource(R.drawable.lupa_64);
			
			lo.addView(ibt);
			sv.addView(lo);
			m_layout_pagina.addView(sv);
			
			ibt.setOnClickListener(new OnClickListener() {
				
				// Stores the typed values untrimmed (the queries trim them) and reruns the last
				// mode with them applied.
				public void onClick(View arg0) {
					m_filtroCodigo=txtCodigo.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					m_filtroRua=txtRua.getText().toString();
					//Tipo de Filtro e executar
					if (m_show.equals("AZ"))
						new ShowAZ().execute();
					else if (m_show.equals("LISTA"))
						new ShowLista().execute();
				}
			});
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
	}
	
	/**
	 * Works inside the dialog already on screen: PrepareDialog is not called and the dialog is not
	 * shown again.
	 */
	private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			m_progress_dialog.show();
			m_show="AAZZ";
			
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			
			if (m_bigscr)
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			else
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			butBack.setVisibility(View.VISIBLE);
			butBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					
					new ShowAZ().execute();
				}
			});
			
			m_layout_pagina.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> isRetorno = new ArrayList<String>();
			DB_Empresa mdbSql=null;
			if (mDbe==null){
				mdbSql=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mdbSql.open();
			}else {
				mdbSql=mDbe;
			}
			StringBuilder stm = new StringBuilder();
			stm.append(m_SQL_ShowAAZZ);
			stm.append(m_aditionalAndSQL);
			//GERAR PARMS
			ArrayList<String> parms = new ArrayList<String>();
			// The letter followed by % binds the base query's only placeholder, so it must be
			// added before any filter argument.
			parms.add(params[0] + "%");
			if (m_filtroCodigo.trim().length()>0){
				stm.append(" and Codigo like ? ");
				parms.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0){
				stm.append(" and Descricao like ? ");
				parms.add("%"+m_filtroDescricao.trim()+"%");
			}

			if (m_filtroRua.trim().length()>0){
				stm.append(" and Rua like ? ");
				parms.add("%"+m_filtroRua.trim()+"%");
			}
			if (m_filtroGru.trim().length()>0){
				stm.append(" and Grupo=? ");
				parms.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length()>0){
				stm.append(" and Familia=? ");
				parms.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				stm.append(" and SubFamilia=? ");
				parms.add(m_filtroSub);
			}
			
			
			stm.append(" Order by Descricao ");
			
			// The letter itself goes first, so the first button lists every description starting
			// with it; "L" leads to ShowLista("L"), which tests upper(substr(descricao,1,1))='L'.
			isRetorno.add(params[0]);
			
			Cursor cursor = mdbSql.Database().rawQuery(stm.toString(),Funcoes.stringarray_ArrayList2Array(parms));
			if (cursor!=null){
				while (cursor.moveToNext()){
					isRetorno.add(cursor.getString(cursor.getColumnIndex("letra")));
				}
				cursor.close();
			}
			if (mDbe==null)
				mdbSql.close();
			return isRetorno;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			ScrollView sv = new ScrollView(m_ctx);
			sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			m_layout_pagina.addView(sv);
			
			EFlowLayout lo = new EFlowLayout(m_ctx);
			lo.setVerticalScrollBarEnabled(true);
			sv.addView(lo);
			
			for (String s : result) {
				Button newbt = new Button(m_ctx);
				if (m_bigscr) {
					newbt.setHeight(MainMod.BAZ_HeightBig);
					// Prefix buttons are 1.3 times wider than letter buttons to fit three
					// characters.
					newbt.setWidth((int)(1.3*MainMod.BAZ_WidthBig) );
					newbt.setText(s);
					newbt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				} else {
					newbt.setHeight(MainMod.BAZ_Height);
					newbt.setWidth((int)(1.3*MainMod.BAZ_Width) );
					newbt.setText(s);
				}
				
				newbt.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						Button bt=(Button)arg0;
						new ShowLista().execute(bt.getText().toString());
						
					}
				});
				lo.addView(newbt);
			}
			
			m_progress_dialog.dismiss();
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Looks up the description of an exact code; any error is swallowed and yields an empty
	 * string.
	 */
	private class PesquisaCodigoPost extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			String isRetorno = "";
			DB_Empresa mdbSql=null;
			if (mDbe==null){
				mdbSql=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mdbSql.open();
			}else {
				mdbSql=mDbe;
			}
			try {
				ArrayList<String> parms = new ArrayList<String>();
				parms.add(params[0]);
			
			
				Cursor cursor = mdbSql.Database().rawQuery("Select Descricao from TabPostal Where Codigo=? Limit 1 ",
					Funcoes.stringarray_ArrayList2Array(parms));
				if (cursor!=null){
					if (cursor.moveToFirst()){
						isRetorno=FuncoesDB.cs(cursor,"Descricao");
					}
					
					cursor.close();
				}
			} catch(Exception ex){
				
			} finally {
				if (mDbe==null)
					if (mdbSql.Database().isOpen())
						mdbSql.close();
			}
			return isRetorno;
		}

		@Override
		protected void onPostExecute(String result) {
			// Fills the description only when the field is empty, so typed text is never
			// overwritten; it then focuses the field and selects its content so it can be replaced
			// at once.
			if (txtDescricao.getText().toString().trim().length()==0){
				txtDescricao.setText(result);
				txtDescricao.requestFocus();
				txtDescricao.selectAll();
			}
			super.onPostExecute(result);
		}
	}
}
