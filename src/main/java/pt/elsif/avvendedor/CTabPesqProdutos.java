/*
 * A product picker widget. It shows the chosen product on a title button with an eraser button
 * beside it, and opens a dialog for browsing the Produtos table. _Init must run first, because it
 * builds both buttons. Clicking the title, or calling _ShowPesquisa, opens the dialog either at an
 * A–Z screen of first letters or straight at the product list. The letter path narrows through
 * two-letter prefixes, and through three-letter ones when MainMod.PesqProTresNiveis is nonzero,
 * before the list appears. Each screen is an AsyncTask that resets the dialog views on the UI
 * thread and runs any query in doInBackground; all of them share the filter fields,
 * m_aditionalAndSQL, mFiltraBloq and m_show. Picking a row stores the product in m_Selecionado and
 * notifies the onClicou listener, while clearing or closing notifies it with an empty product.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqProdutos extends RelativeLayout {
    /**
     * Dialog content layout, replaced in _Init according to screen size; the ids below are views
     * that PrepareDialog looks up inside that layout.
     */
    int          layout_res_base   = R.layout.ctab;
    int          layout_listview   = R.id.ctab_lvwtabela;
    int          layout_butBack   = R.id.ctab_back;
    int          layout_butAZ        = R.id.ctab_az;
    int          layout_butFiltros = R.id.ctab_filtros;
    int          layout_butClose   = R.id.ctab_close;
    int          layout_Pagina   = R.id.ctab_lo_pagina;
    /**
     * Title text shown while nothing is selected; _Clear writes it back onto butTitulo.
     */
    String       m_initialText     = "Produtos - Clique para selecionar";
    String       m_Titulo          = "Sele\u00e7\u00e3o de Produtos";
    /**
     * Base list query; the inner join keeps only products whose Situacao exists in TabSituacao and
     * makes TabSituacao.Movimenta available to the mFiltraBloq clause; it ends in an open Where so
     * callers can append " and ..." clauses.
     */
    String m_SQL_ShowLista_ = "Select Produtos.NumRegisto, Produtos.Codigo, Produtos.Descricao, Produtos.Situacao, Produtos.DescricaoAgeMar from Produtos Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao Where Produtos.NumRegisto>0 ";
    String m_Order_ShowLista_ = "Order by Produtos.Descricao";
    /**
     * Distinct uppercase first letter under the alias letra, which ShowAZ reads; descriptions
     * "banana" and "Bolo" both give "B".
     */
    String m_SQL_ShowAZ_ = "Select distinct upper(substr(Produtos.descricao,1,1)) as letra from Produtos Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao Where Produtos.NumRegisto>0 ";
    /**
     * Two-letter variant for ShowAAZZ; its single ? takes the prefix pattern, so that pattern must
     * be the first bound parameter.
     */
    String       m_SQL_ShowAAZZ_   = "Select distinct upper(substr(Produtos.descricao,1,2)) as letra from Produtos " +
	    "Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao Where Upper(Produtos.descricao) like ?";
	
	/**
	 * Three-letter variant for ShowAAAZZZ, with the same rule that the prefix pattern binds first.
	 */
	String m_SQL_ShowAAAZZZ_ = "Select distinct upper(substr(Produtos.descricao,1,3)) as letra from Produtos " +
			"Inner Join TabSituacao on TabSituacao.Codigo = Produtos.Situacao Where Upper(Produtos.descricao) like ?";
	
	/**
	 * Prefix that ShowAAZZ was last run with; the back button of ShowAAAZZZ reruns ShowAAZZ with
	 * it.
	 */
	private String lastLetraAAAZZZ;
	
	/**
	 * SQL fragment appended after the Where clause of every screen query; empty by default.
	 */
	String       m_aditionalAndSQL = "";
	/**
	 * Filter values; blank or whitespace-only means no filter. They are set by the search button
	 * of the filter form.
	 */
	String       m_filtroCodigo    = "";
	String       m_filtroDescricao = "";
	String       m_filtroGru       = "";
	String       m_filtroFam       = "";
	String       m_filtroSub       = "";
	/**
	 * Name of the current screen: "AZ", "AAZZ", "AAAZZZ" or "LISTA". The back and search buttons
	 * of the filter form use it to return to the AZ or LISTA screen.
	 */
	String       m_show            = "";
	/**
	 * Base height of the title and clear buttons, passed through MainMod.Medidas_Densi before use.
	 */
	int   m_height          = 50;
	Dialog       m_dialog;
	ListViewManager         m_listview;
	boolean      m_bigscr          = true;
	boolean      m_showfoto        = false;
	private boolean m_inicialletras = false;
	/**
	 * Null means nothing is selected; _getConteudo substitutes a new empty CTabProdutos for it.
	 */
	CTabProdutos m_Selecionado;
	EButton        butTitulo;
	EButton        butClear;
	ImageButton  butBack, butAZ, butFiltros, butClose;
	LinearLayout m_layout_pagina;
	/**
	 * Set to this in _Init; _Clear and the dialog listeners reach the listener through it, so they
	 * need _Init to have run.
	 */
	CTabPesqProdutos  thisInstance;
	
	private ProgressDialog m_progress_dialog;
	
	private Context   m_ctx;
	
	// Controlo de Cliques
	private onClicouListener onClicou = null;
	
	/**
	 * Receives the chosen product, or a new empty CTabProdutos when the selection is cleared or
	 * the dialog is closed with the close button.
	 */
	public interface onClicouListener{
		void onClicou(CTabProdutos Selecionado);
	}
	
	/**
	 * Holds a single listener; a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void setOnClicouListener( onClicouListener onClicou){
		this.onClicou = onClicou; 
	}
	
	/**
	 * Only the edit-mode placeholder is built here; the real buttons come from _Init, which must
	 * precede any method that touches butTitulo or butClear.
	 */
	public CTabPesqProdutos(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}
    
    public CTabPesqProdutos(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        DesignView();
    }


    /*******************************
     * Base de Dados
     */
    private DB_Empresa      mDbe = null;

    /**
     * When set, every lookup and query uses this database and leaves it open; when null, each task
     * opens its own DB_Empresa on MainMod.DB_EmpresaName and closes it, and CTabProdutos.LoadDB
     * gets the Context instead.
     */
    public void     _setDBEmpresa(DB_Empresa value) { mDbe = value; }
    public DB_Empresa _getDBEmpresa( ) { return mDbe; }

    /*******************************
     *  Variáveis para o Tab Principal
     ********************************/

	public void _setAdditionalAndSQL( String cmd){
		// Padded with spaces so it joins the surrounding SQL. It should start with "and": "and
		// Produtos.Grupo='A'" becomes " and Produtos.Grupo='A' ". It is placed in the SQL text as
		// written, so it adds no bound parameters.
		m_aditionalAndSQL = " " + cmd + " ";
	}
    
    /*****************************************
     * Designs dentro do Construtor
     */
    private void DesignView(){
        // In the layout editor _Init never runs, so a plain button showing the id and tag stands
        // in for the widget.
        if (this.isInEditMode()){
            Button but = new Button(m_ctx);
            but.setText("CTabPesqProdutos "+this.getId()+" "+this.getTag());
            addView(but, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    
    // Permitir defenir texto inicial
    public void _setInicialText(String text){
        // Calls _Clear, which drops any current selection and notifies the listener; it needs
        // _Init to have run.
        m_initialText = text;
        _Clear();
    }

    /*******************************
     * Filtrar produtos que não movimentam
     */
    boolean   mFiltraBloq= false;

    /*******************************
     * Limpeza e Habilitação Desabilitação
     */
    public void _Clear(){
        // Returns to the nothing-selected state and disables the eraser; the listener is then
        // given a new empty CTabProdutos, not null.
        m_Selecionado = null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);
        butTitulo.setCompoundDrawables(null,null,null,null);
		if(thisInstance.onClicou != null) thisInstance.onClicou.onClicou(new CTabProdutos());
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Enabling turns the eraser back on only when a product is selected; disabling always
        // turns it off, so the eraser is never enabled with nothing to clear.
        if (enabled) {
            if(m_Selecionado != null) butClear.setEnabled(enabled);
        }else butClear.setEnabled(enabled);
        butTitulo.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /*******************************
     * Validações
     */
    public boolean _isVazio() {
        // True when nothing is selected (the empty object from _getConteudo) or when the selected
        // product's Codigo is blank.
        if (_getConteudo().Codigo.trim().length()==0) return true;
        return false;
    }
    
    public CTabProdutos _getConteudo(){
        if (m_Selecionado == null) return new CTabProdutos();
        else return m_Selecionado;
    }
    
    public void _performValidate(){
        // Reloads the selected product by its Codigo to check it still exists. A null selection, a
        // blank code or a failed load all go through _Clear, which also notifies the listener. On
        // success m_Selecionado is replaced with the freshly loaded copy.
        if (m_Selecionado == null) _Clear();
        else if (m_Selecionado.Codigo.trim().length()==0) _Clear();
        else{
            CTabProdutos temp = new CTabProdutos();
            // The shared database is used when present; otherwise LoadDB gets the Context.
            if (mDbe == null) {
                if (!temp.LoadDB(m_ctx, m_Selecionado.Codigo)) _Clear();
                else{
                    ShowSelecionado(temp);
                    m_Selecionado = temp;
                    butClear.setEnabled(true);
                }
            }else{
                if (!temp.LoadDB(mDbe, m_Selecionado.Codigo)) _Clear();
                else{
                    ShowSelecionado(temp);
                    m_Selecionado = temp;
                    butClear.setEnabled(true);
                }
            }
        }
    }
    
    public void _setConteudo(String numregisto) {
        // Blank input is ignored, leaving the current selection and title as they were.
        if (numregisto.trim().length()==0) return;
        CTabProdutos temp = new CTabProdutos();
        if (mDbe == null) {
            // On a failed load the title shows a not-found message, but m_Selecionado keeps its
            // previous value, so _getConteudo still returns that product.
            if (!temp.LoadDB(m_ctx, numregisto)) {
                butClear.setEnabled(false);
                butTitulo.setText("O Código (" + numregisto + ") não foi encontrado!");
            }else{
                ShowSelecionado(temp);
                m_Selecionado = temp;
                // The eraser follows the enabled state of the title, so loading into a disabled
                // widget keeps the eraser disabled.
                boolean en = butTitulo.isEnabled();
                butClear.setEnabled(en);
            }
        }else{
            if (!temp.LoadDB(mDbe, numregisto)) {
                butClear.setEnabled(false);
                butTitulo.setText("O Código (" + numregisto + ") não foi encontrado!");
            }else{
                ShowSelecionado(temp);
                m_Selecionado = temp;
                butClear.setEnabled(butTitulo.isEnabled());
            }
        }
    }
    
    /********************************
     * Init do Campo
     */
    public void _Init(final Context context, boolean inicialletras, boolean showfoto, boolean filtrabloq){
		// The context passed here replaces the one from the constructor and must be an Activity,
		// because PrepareDialog casts it.
		mFiltraBloq = filtrabloq;
        
        m_showfoto = showfoto;
        m_inicialletras = inicialletras;
        m_ctx = context;
        
        thisInstance = this;
        
        // The tablet-sized layout ctab_tab is chosen for big displays and ctab otherwise; the view
        // ids below are the same for both layouts.
        m_bigscr = Funcoes.boolean_IsBigDisplay();
        if (m_bigscr) {
            layout_res_base   = R.layout.ctab_tab;
        }else{
            layout_res_base   = R.layout.ctab;
        }
        layout_listview   = R.id.ctab_lvwtabela;
        layout_butBack   = R.id.ctab_back;
        layout_butAZ      = R.id.ctab_az;
        layout_butFiltros = R.id.ctab_filtros;
        layout_butClose   = R.id.ctab_close;
        layout_Pagina     = R.id.ctab_lo_pagina;
        
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Supplies generated ids so the LEFT_OF rule below can refer to butClear.
        ViewID vid = new ViewID();
        
        // butTitulo
        butTitulo = new EButton(context);
        butTitulo.setText(m_initialText);
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        if (m_bigscr) {
            butTitulo.setTextSize(22f);
        }else{
            butTitulo.setTextSize(14f);
        }
        butTitulo.setId(vid.getUniqueId());
        butTitulo.setGravity(Gravity.CENTER_VERTICAL);
        // First added across the full width; the params are replaced below once butClear exists.
        RelativeLayout.LayoutParams paramstitulo = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramstitulo.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(butTitulo, paramstitulo);
        
        // butClear
        butClear = new EButton(context);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0,0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butClear.setId(vid.getUniqueId());
        RelativeLayout.LayoutParams paramshist = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramshist.addRule(ALIGN_PARENT_RIGHT);
        paramshist.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(butClear, paramshist);
        butClear.setEnabled(false);
        
        // Re-laid left of the eraser so the two bottom-aligned buttons do not overlap.
        RelativeLayout.LayoutParams paramstitulo2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramstitulo2.addRule(LEFT_OF, butClear.getId());
        paramstitulo2.addRule(ALIGN_PARENT_BOTTOM);
        butTitulo.setLayoutParams(paramstitulo2);
        
        // Listeners
        butTitulo.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // A new dialog is made for each opening, and each screen then calls setContentView
                // on it.
                m_dialog = new Dialog(m_ctx);
                WriteTitulo();
                m_progress_dialog = new ProgressDialog(m_ctx);
                m_progress_dialog.setMessage("Aguarde por favor!");
                // The group, family and subfamily lists are built once per widget; after Loaded is
                // set, later openings reuse them.
                if (!m_listaGruFamSub.Loaded) new CriaListasEselFiltros().execute();
                // m_inicialletras picks the starting screen: the A–Z letters, or the full product
                // list.
                if (m_inicialletras) new ShowAZ().execute();
                else new ShowLista().execute();
            }
        });
        
        butClear.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                _Clear();
            }
        });
        
    }

	/************************
     * Apresentação De Pesquisa Manual
     */

    public void     _ShowPesquisa() {
        // Same flow as a click on the title, for callers that open the search from code; _Init
        // must have run.
        m_dialog = new Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog = new ProgressDialog(m_ctx);
        m_progress_dialog.setMessage("Aguarde por favor!");
        if (!m_listaGruFamSub.Loaded) new CriaListasEselFiltros().execute();
        if (m_inicialletras) new ShowAZ().execute();
        else new ShowLista().execute();
    }

    /**************************************
     * Subprocessos
     */

    private void WriteTitulo() {
        String text = m_Titulo;
        m_dialog.setTitle(text);
    }
    private void ShowSelecionado(final CTabProdutos lin) {
        // Selection text is "Codigo - Descricao", for example "A100 - Parafuso".
        butTitulo.setText(lin.Codigo + " - " + lin.Descricao);
    }
    private void PrepareDialog(){
        // setContentView replaces every view in the dialog, so all the view fields below are
        // fetched again. ShowAZ, ShowLista and ShowFiltros call this; ShowAAZZ and ShowAAAZZZ keep
        // the layout already there and clear only m_layout_pagina.
        m_dialog.setContentView(layout_res_base);
        Activity act = (Activity) m_ctx;
        TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
        if (title != null){
            title.setGravity(Gravity.CENTER);
            title.setTextSize(25f);
        }
        // Dialog size is taken from the activity decor view. For an 1000x800 area a big screen
        // gets 900x560 and a small one 1000x760.
        Rect displayRectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getDrawingRect(displayRectangle);
        WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
        if (m_bigscr) {
            lp.height = (int) (displayRectangle.height() * 0.7f);
            lp.width = (int) (displayRectangle.width() * 0.9f);
        }else{
            lp.height = (int) (displayRectangle.height() * 0.95f);
            lp.width = (int) (displayRectangle.width() * 1f);
        }
        m_dialog.getWindow().setAttributes(lp);
        
        m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
        
        butBack         = (ImageButton) m_dialog.findViewById(layout_butBack);
        // Back is hidden by default; each screen that needs it shows it with its own icon and
        // action.
        butBack.setVisibility(View.GONE);
        
        // Four columns over the base query; ShowLista swaps in the filtered statement before
        // loading, and NumRegisto becomes the record id of each row.
        m_listview             = (ListViewManager) m_dialog.findViewById(layout_listview);
        m_listview._setTextSize(18);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);
        ListViewColumn lvc = new ListViewColumn("Codigo", "Código", 180,0,0,"",0);lvc.paddingLeft = 10;
        m_listview._addColumn(lvc);
        m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 500,0,0,"",0));
        m_listview._addColumn(new ListViewColumn("Situacao", "Situação", 100,0,0,"",0));
        lvc = new ListViewColumn("DescricaoAgeMar", "Descrição Extra", 500,0,0,"",0);lvc.paddingRight = 10;
        m_listview._addColumn(lvc);
        m_listview._setDbName(MainMod.DB_EmpresaName);
        m_listview._setDBEmpresa(mDbe);
        m_listview._setSQLStatement(m_SQL_ShowLista_);
	    m_listview._setSorted(true);
	    m_listview._setSortkey("Codigo");
        m_listview._setFieldForRecordID("NumRegisto");
        
        butClose          = (ImageButton) m_dialog.findViewById(layout_butClose);
        butAZ             = (ImageButton) m_dialog.findViewById(layout_butAZ);
        
        butFiltros             = (ImageButton) m_dialog.findViewById(layout_butFiltros);
        butFiltros.setVisibility(View.VISIBLE);
        // The funnel icon with preferences marks that at least one filter is active, in the size
        // that matches the screen.
        if (m_bigscr) {
            if (TemFiltros()) {
                butFiltros.setImageResource(R.drawable.funnel_preferences_128);
            }else butFiltros.setImageResource(R.drawable.funnel_128);
        }else {
            if (TemFiltros()) {
                butFiltros.setImageResource(R.drawable.funnel_preferences_64);
            }else butFiltros.setImageResource(R.drawable.funnel_64);
        }
        butFiltros.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowFiltros().execute();
            }
        });
        
        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				// Notifies the listener with an empty product, yet m_Selecionado and the title
				// keep their values.
				if(thisInstance.onClicou != null) thisInstance.onClicou.onClicou(new CTabProdutos());
                m_dialog.dismiss();
            }
        });
    }
    private boolean TemFiltros() {
        // Sums the trimmed lengths, so any non-blank filter gives true and whitespace-only values
        // count as none.
        int existente = 0;
        existente += m_filtroCodigo.trim().length();
        existente += m_filtroDescricao.trim().length();
        existente += m_filtroGru.trim().length();
        existente += m_filtroFam.trim().length();
        existente += m_filtroSub.trim().length();
        if (existente > 0) return true;
        else return false;
    }

    // Load das Grupo Famílias e Subfamilias cria Listas de Esel
    private class ListaGruFamSub{
        /**
         * The three lookup lists in the list format Esel takes; Loaded stays false until
         * CriaListasEselFiltros finishes.
         */
        String ListaGrupo;
        String ListaFam;
        String ListaSubFam;
        boolean Loaded;
        ListaGruFamSub(){ListaGrupo = "";ListaFam = "";ListaSubFam = "";Loaded = false;}
    }
    ListaGruFamSub m_listaGruFamSub = new ListaGruFamSub();
    /**
     * Reads TabGrupoPro, TabFamPro and TabSubFamPro in the background and builds one list string
     * from each.
     */
    private class CriaListasEselFiltros extends AsyncTask<Void,Void,ListaGruFamSub> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected ListaGruFamSub doInBackground(Void... voids) {
            // Monta as listas de grupos, famílias e subfamílias para os Esel
            ListaGruFamSub result = new ListaGruFamSub();
            DB_Empresa   mDB;
            Cursor cursor;
            if (mDbe == null) {
                mDB = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
                mDB.open();
            }else mDB = mDbe;
            // grupo
            StringBuilder vals = new StringBuilder("");
            cursor = mDB.Database().rawQuery("Select Codigo,Descricao from TabGrupoPro order by Descricao", null);
            // The list opens with an entry whose code part is empty and whose label is the "all"
            // option, ahead of the rows sorted by Descricao.
            vals.append(MainMod.Esel_SepField+"Todos os Grupos"+MainMod.Esel_SepReg);
            while (cursor.moveToNext()){
                // Each row is code, SepField, "[code] description", SepReg; code "10" with
                // "Bebidas" becomes "10" + SepField + "[10] Bebidas" + SepReg.
                vals.append(cursor.getString(cursor.getColumnIndex("Codigo")) + MainMod.Esel_SepField + "[" + cursor.getString(cursor.getColumnIndex("Codigo")) + "] " + cursor.getString(cursor.getColumnIndex("Descricao")) + MainMod.Esel_SepReg);
            }
            cursor.close();
            result.ListaGrupo = vals.toString();
            // familia
            vals = new StringBuilder("");
            cursor = mDB.Database().rawQuery("Select Codigo,Descricao from TabFamPro order by Descricao", null);
            vals.append(MainMod.Esel_SepField+"Todas as Famílias"+MainMod.Esel_SepReg);
            while (cursor.moveToNext()){
                vals.append(cursor.getString(cursor.getColumnIndex("Codigo")) + MainMod.Esel_SepField + "[" + cursor.getString(cursor.getColumnIndex("Codigo")) + "] " + cursor.getString(cursor.getColumnIndex("Descricao")) + MainMod.Esel_SepReg);
            }
            cursor.close();
            result.ListaFam = vals.toString();
            // subfamilia
            vals = new StringBuilder("");
            cursor = mDB.Database().rawQuery("Select Codigo,Descricao from TabSubFamPro order by Descricao", null);
            vals.append(MainMod.Esel_SepField+"Todas as Subfamílias"+MainMod.Esel_SepReg);
            while (cursor.moveToNext()){
                vals.append(cursor.getString(cursor.getColumnIndex("Codigo")) + MainMod.Esel_SepField + "[" + cursor.getString(cursor.getColumnIndex("Codigo")) + "] " + cursor.getString(cursor.getColumnIndex("Descricao")) + MainMod.Esel_SepReg);
            }
            cursor.close();
            result.ListaSubFam = vals.toString();
            // The database is closed here only if this task opened it; a shared mDbe stays open.
            if (mDbe == null) mDB.close();
            return result;
        }
        
        @Override
        protected void onPostExecute(ListaGruFamSub result) {
            // Copied into the shared instance on the UI thread, and Loaded is set last.
            m_listaGruFamSub.ListaFam = result.ListaFam;
            m_listaGruFamSub.ListaGrupo = result.ListaGrupo;
            m_listaGruFamSub.ListaSubFam = result.ListaSubFam;
            m_listaGruFamSub.Loaded = true;
            super.onPostExecute(result);
        }
    }
    /**
     * All the work runs on the UI thread in onPreExecute, where the form is built; doInBackground
     * does nothing.
     */
    private class ShowFiltros extends AsyncTask<Void,Void,Void>{
        ETextBox txtCodigo;
        ETextBox txtDescricao;
        Esel eselGrupo;
        Esel eselFamilia;
        Esel eselSubfamilia;
        
        @Override
        protected void onPreExecute() {
            m_layout_pagina.removeAllViews();
            // The dialog is rebuilt, then the A–Z and filter buttons are hidden while the form is
            // shown.
            PrepareDialog();
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
            int textsize;
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
                textsize=20;
            }else{
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
                textsize=15;
            }
            butBack.setVisibility(View.VISIBLE);
            // Back returns without changing the filters. The filter button is visible only on the
            // AZ and LISTA screens, so m_show holds one of those two here.
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_show.equals("AZ")) new ShowAZ().execute();
                    else if (m_show.equals("LISTA")) new ShowLista().execute();
                }
            });
            LinearLayout lopagina = new LinearLayout(m_ctx);
            lopagina.setOrientation(LinearLayout.VERTICAL);
            lopagina.setGravity(Gravity.CENTER_VERTICAL);
            lopagina.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            ScrollView sv = new ScrollView(m_ctx);
            sv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            m_layout_pagina.removeAllViews();
            TextView txtv = new TextView(m_ctx);
            txtv.setText("Código :");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
            lopagina.addView(txtCodigo);
            txtv = new TextView(m_ctx);
            txtv.setText("Descrição :");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);
            lopagina.addView(txtDescricao);
            txtv = new TextView(m_ctx);
            txtv.setText("Grupo :");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            // Each selector gets its lookup list and, when that filter is non-blank, is preset to
            // the current key.
            eselGrupo = new Esel(m_ctx,null);
            eselGrupo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            eselGrupo._setLista(m_listaGruFamSub.ListaGrupo, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (m_filtroGru.trim().length()>0) eselGrupo._setChave(m_filtroGru);
            lopagina.addView(eselGrupo);
            txtv = new TextView(m_ctx);
            txtv.setText("Família :");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            eselFamilia = new Esel(m_ctx,null);
            eselFamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            eselFamilia._setLista(m_listaGruFamSub.ListaFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (m_filtroFam.trim().length()>0) eselFamilia._setChave(m_filtroFam);
            lopagina.addView(eselFamilia);
            txtv = new TextView(m_ctx);
            txtv.setText("Subfamília :");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            eselSubfamilia = new Esel(m_ctx,null);
            eselSubfamilia.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            eselSubfamilia._setLista(m_listaGruFamSub.ListaSubFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (m_filtroSub.trim().length()>0) eselSubfamilia._setChave(m_filtroSub);
            lopagina.addView(eselSubfamilia);
            txtv = new TextView(m_ctx);
            txtv.setText(" ");
            txtv.setTextSize(textsize);
            lopagina.addView(txtv);
            ImageButton but = new ImageButton(m_ctx);
            if (m_bigscr) {
                but.setImageResource(R.drawable.lupa_128);
            }else{
                but.setImageResource(R.drawable.lupa_64);
            }
            lopagina.addView(but);
            sv.addView(lopagina);
            m_layout_pagina.addView(sv);
            
            but.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the five fields into the filter state, then reruns the previous
                    // screen; its PrepareDialog sets the funnel icon from the new filters.
                    m_filtroCodigo     = txtCodigo.getText().toString();
                    m_filtroDescricao  = txtDescricao.getText().toString();
                    m_filtroGru        = eselGrupo._getChave();
                    m_filtroFam        = eselFamilia._getChave();
                    m_filtroSub        = eselSubfamilia._getChave();
                    if (m_show.equals("AZ")) new ShowAZ().execute();
                    else if (m_show.equals("LISTA")) new ShowLista().execute();
                }
            });
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
    
    /**
     * First letter screen: lists the distinct initials of the matching product descriptions.
     */
    private class ShowAZ extends AsyncTask<Void,Void,ArrayList<String>>{
        
        @Override
        protected void onPreExecute() {
            // The progress dialog shows before the query runs and is dismissed in onPostExecute,
            // after the dialog itself is shown.
            m_progress_dialog.show();
            m_show = "AZ";
            
            PrepareDialog();
            
            butAZ.setVisibility(View.GONE);
            butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.list_128);
            }else{
                butBack.setImageResource(R.drawable.list_64);
            }
            butBack.setVisibility(View.VISIBLE);
            // On this screen the back button jumps to the full product list instead.
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShowLista().execute();
                }
            });
            
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }
        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            // Devolve as iniciais das descrições dos produtos
            ArrayList<String> ret = new ArrayList<String>();
            DB_Empresa   mDB;
            Cursor c;
            if (mDbe == null) {
                mDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                mDB.open();
            }else mDB = mDbe;
            StringBuilder sqlquery = new StringBuilder();
            sqlquery.append(m_SQL_ShowAZ_);
            // Each added clause with a ? gets its parameter appended in the same order, keeping
            // placeholders and values aligned. Code and description are contains matches: "12"
            // becomes "%12%".
            if (mFiltraBloq) sqlquery.append(" and TabSituacao.Movimenta = 1 ");
            sqlquery.append(m_aditionalAndSQL);
            ArrayList<String> parametro = new ArrayList<String>();
            if (m_filtroCodigo.trim().length()>0) {
                sqlquery.append(" and Produtos.Codigo like ? ");
                parametro.add("%" + m_filtroCodigo.trim() + "%");
            }
            if (m_filtroDescricao.trim().length()>0){
                sqlquery.append(" and Produtos.Descricao like ? ");
                parametro.add("%"+m_filtroDescricao.trim()+"%");
            }
            if (m_filtroGru.trim().length()>0){
                sqlquery.append(" and Produtos.Grupo=? ");
                parametro.add(m_filtroGru);
            }
            if (m_filtroFam.trim().length()>0){
                sqlquery.append(" and Produtos.Familia=? ");
                parametro.add(m_filtroFam);
            }
            if (m_filtroSub.trim().length()>0){
                sqlquery.append(" and Produtos.SubFamilia=? ");
                parametro.add(m_filtroSub);
            }
            sqlquery.append(" Order by Produtos.Descricao ");
            // The parameter list is converted to the array rawQuery takes.
            c = mDB.Database().rawQuery(sqlquery.toString(), Funcoes.stringarray_ArrayList2Array(parametro));
            if (c != null) {
                while (c.moveToNext()) {
                    ret.add(c.getString(c.getColumnIndex("letra")));
                }
                c.close();
            }
            if (mDbe == null) mDB.close();
            return ret;
        }
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            
            EFlowLayout flo = new EFlowLayout(m_ctx);
            VerticalScrollView sv = new  VerticalScrollView(m_ctx);
            sv.addView(flo);
            
            m_layout_pagina.addView(sv);
            // One button per initial in a flow layout; a click opens the two-letter screen with
            // that letter as the prefix.
            for (String letras: result) {
                Button but = new Button(m_ctx);
                if (m_bigscr) {
                    but.setHeight(MainMod.BAZ_HeightBig);
                    but.setWidth(MainMod.BAZ_WidthBig);
                    but.setText(letras);
                    but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }else{
                    but.setHeight(MainMod.BAZ_Height);
                    but.setWidth(MainMod.BAZ_Width);
                    but.setText(letras);
                }
                
                but.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button but = (Button) v;
                        new ShowAAZZ().execute(but.getText().toString());
                    }
                });
                
                flo.addView(but);
            }
            m_dialog.show();
            m_progress_dialog.dismiss();
            
            super.onPostExecute(result);
        }
    }
	
	/**
	 * Third level: the distinct three-letter starts of descriptions that begin with a two-letter
	 * prefix, shown in the current layout.
	 */
	private class ShowAAAZZZ extends AsyncTask<String,Void,ArrayList<String>>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_progress_dialog.show();
			m_show = "AAAZZZ";
			
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			if (m_bigscr) {
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			// Reruns ShowAAZZ with the prefix it was last given, for example "B", rebuilding the
			// two-letter screen.
			butBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new ShowAAZZ().execute(lastLetraAAAZZZ);
				}
			});
			
			m_layout_pagina.removeAllViews();
		}
		
		@Override
		protected ArrayList<String> doInBackground(String... voids) {
			// Devolve as três primeiras letras das descrições começadas pelo prefixo
			ArrayList<String> ret = new ArrayList<String>();
			DB_Empresa   mDB;
			Cursor c;
			if (mDbe == null) {
				mDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				mDB.open();
			}else mDB = mDbe;
			StringBuilder sqlquery = new StringBuilder();
			sqlquery.append(m_SQL_ShowAAAZZZ_);
			if (mFiltraBloq) sqlquery.append(" and TabSituacao.Movimenta = 1 ");
			sqlquery.append(m_aditionalAndSQL);
			ArrayList<String> parametro = new ArrayList<String>();
			// The prefix pattern binds to the ? in m_SQL_ShowAAAZZZ_; "BA" becomes "BA%", and the
			// filter values follow in clause order.
			parametro.add(voids[0]+"%");
			
			if (m_filtroCodigo.trim().length()>0) {
				sqlquery.append(" and Produtos.Codigo like ? ");
				parametro.add("%" + m_filtroCodigo.trim() + "%");
			}
			if (m_filtroDescricao.trim().length()>0){
				sqlquery.append(" and Produtos.Descricao like ? ");
				parametro.add("%"+m_filtroDescricao.trim()+"%");
			}
			if (m_filtroGru.trim().length()>0){
				sqlquery.append(" and Produtos.Grupo=? ");
				parametro.add(m_filtroGru);
			}
			if (m_filtroFam.trim().length()>0){
				sqlquery.append(" and Produtos.Familia=? ");
				parametro.add(m_filtroFam);
			}
			if (m_filtroSub.trim().length()>0){
				sqlquery.append(" and Produtos.SubFamilia=? ");
				parametro.add(m_filtroSub);
			}
			sqlquery.append(" Order by Produtos.Descricao ");
			// The result starts with the prefix itself, so the first button lists everything under
			// it; results look like "BA", "BAC", "BAN".
			ret.add(voids[0]);
			c = mDB.Database().rawQuery(sqlquery.toString(), Funcoes.stringarray_ArrayList2Array(parametro));
			if (c != null) {
				while (c.moveToNext()) {
					ret.add(c.getString(c.getColumnIndex("letra")));
				}
				c.close();
			}
			if (mDbe == null) mDB.close();
			return ret;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			
			EFlowLayout flo = new EFlowLayout(m_ctx);
			VerticalScrollView sv = new  VerticalScrollView(m_ctx);
			sv.addView(flo);
			
			m_layout_pagina.addView(sv);
			for (String letras: result) {
				Button but = new Button(m_ctx);
				if (m_bigscr) {
					but.setHeight(MainMod.BAZ_HeightBig);
					// Buttons are 1.3 times wider to fit three letters; a width of 100 becomes 130
					// after the int cast.
					but.setWidth((int)(MainMod.BAZ_WidthBig*1.3));
					but.setText(letras);
					but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
				}else{
					but.setHeight(MainMod.BAZ_Height);
					but.setWidth((int)(MainMod.BAZ_Width*1.3));
					but.setText(letras);
				}
				
				but.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button but =(Button)v;
						// The button text becomes the description prefix for ShowLista.
						new ShowLista().execute(but.getText().toString());
					}
				});
				
				flo.addView(but);
			}
			m_progress_dialog.dismiss();
			
			super.onPostExecute(result);
		}
	}

	/**
	 * Second level: the distinct two-letter starts of descriptions that begin with the chosen
	 * letter.
	 */
	private class ShowAAZZ extends AsyncTask<String,Void,ArrayList<String>> {
        
        @Override
        protected void onPreExecute() {
	        super.onPreExecute();
	        m_progress_dialog.show();
	        m_show = "AAZZ";
	        
	        butAZ.setVisibility(View.GONE);
	        butFiltros.setVisibility(View.GONE);
	        if (m_bigscr) {
		        butBack.setImageResource(R.drawable.arrow_left_blue_128);
	        }else{
		        butBack.setImageResource(R.drawable.arrow_left_blue_64);
	        }
	        butBack.setVisibility(View.VISIBLE);
	        // Back returns to the A–Z screen.
	        butBack.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        new ShowAZ().execute();
		        }
	        });
	        
	        m_layout_pagina.removeAllViews();
        }
        
        @Override
        protected ArrayList<String> doInBackground(String... voids) {
	        // Devolve as duas primeiras letras das descrições começadas pelo prefixo
	        ArrayList<String> ret = new ArrayList<String>();
	        DB_Empresa   mDB;
	        Cursor c;
	        if (mDbe == null) {
		        mDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		        mDB.open();
	        }else mDB = mDbe;
	        StringBuilder sqlquery = new StringBuilder();
	        sqlquery.append(m_SQL_ShowAAZZ_);
	        if (mFiltraBloq) sqlquery.append(" and TabSituacao.Movimenta = 1 ");
	        sqlquery.append(m_aditionalAndSQL);
	        ArrayList<String> parametro = new ArrayList<String>();
	        // The prefix pattern, "B" becoming "B%", is compared against Upper(descricao);
	        // prefixes coming from these buttons are already uppercase.
	        parametro.add(voids[0]+"%");

	        if (m_filtroCodigo.trim().length()>0) {
		        sqlquery.append(" and Produtos.Codigo like ? ");
		        parametro.add("%" + m_filtroCodigo.trim() + "%");
	        }
	        if (m_filtroDescricao.trim().length()>0){
		        sqlquery.append(" and Produtos.Descricao like ? ");
		        parametro.add("%"+m_filtroDescricao.trim()+"%");
	        }
	        if (m_filtroGru.trim().length()>0){
		        sqlquery.append(" and Produtos.Grupo=? ");
		        parametro.add(m_filtroGru);
	        }
	        if (m_filtroFam.trim().length()>0){
		        sqlquery.append(" and Produtos.Familia=? ");
		        parametro.add(m_filtroFam);
	        }
	        if (m_filtroSub.trim().length()>0){
		        sqlquery.append(" and Produtos.SubFamilia=? ");
		        parametro.add(m_filtroSub);
	        }
            sqlquery.append(" Order by Produtos.Descricao ");
            // The prefix goes first in the results and is kept for the back button of ShowAAAZZZ.
            ret.add(voids[0]);
            lastLetraAAAZZZ = voids[0];
            c = mDB.Database().rawQuery(sqlquery.toString(), Funcoes.stringarray_ArrayList2Array(parametro));
	        if (c != null) {
		        while (c.moveToNext()) {
                    ret.add(c.getString(c.getColumnIndex("letra")));
		        }
		        c.close();
	        }
	        if (mDbe == null) mDB.close();
	        return ret;
        }
        @Override
        protected void onPostExecute(ArrayList<String> result) {

	        EFlowLayout flo = new EFlowLayout(m_ctx);
	        VerticalScrollView sv = new  VerticalScrollView(m_ctx);
	        sv.addView(flo);

	        m_layout_pagina.addView(sv);
	        for (String letras: result) {
		        Button but = new Button(m_ctx);
		        if (m_bigscr) {
			        but.setHeight(MainMod.BAZ_HeightBig);
			        but.setWidth(MainMod.BAZ_WidthBig);
			        but.setText(letras);
			        but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
		        }else{
			        but.setHeight(MainMod.BAZ_Height);
			        but.setWidth(MainMod.BAZ_Width);
			        but.setText(letras);
		        }

		        but.setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View v) {
                        // When MainMod.PesqProTresNiveis is 0 the chosen prefix goes straight to
                        // the list; otherwise the three-letter screen comes in between.
                        if (MainMod.PesqProTresNiveis == 0){
                            Button but =(Button)v;
                            new ShowLista().execute(but.getText().toString());
                        }else{
                            Button but =(Button)v;
                            new ShowAAAZZZ().execute(but.getText().toString());
                        }
			        }
		        });

		        flo.addView(but);
	        }
	        m_progress_dialog.dismiss();

	        super.onPostExecute(result);
        }
    }

    /**
     * Final screen: the product grid, optionally limited to descriptions that start with a prefix
     * given as the first argument.
     */
    private class ShowLista extends AsyncTask<String,String,String>{
        
        @Override
        protected void onPreExecute() {
            m_show = "LISTA";
            // Listeners are attached after PrepareDialog because it has just replaced the list and
            // buttons.
            PrepareDialog();
            
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
                @Override
                public void onListClick(int itempos, long registo) {
                    // Reads the Codigo column of the clicked row and loads the full product by
                    // that code; the registo argument is not used.
                    String cod = m_listview._getStringColumnValue(itempos, "Codigo");
                    CTabProdutos temp = new CTabProdutos();
                    if (mDbe == null) {
                        temp.LoadDB(m_ctx, cod);
                    }else temp.LoadDB(mDbe, cod);
                    m_Selecionado = temp;
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
                    // The listener is notified before the dialog closes.
                    if(thisInstance.onClicou != null) thisInstance.onClicou.onClicou(m_Selecionado);
                    m_dialog.dismiss();
                }
            });
            // The A–Z button leads to the letter screen even when the dialog opened straight at
            // the list.
            butAZ.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ShowAZ().execute();
                }
            });
            super.onPreExecute();
        }

        

        @Override
        protected String doInBackground(String... voids) {
            // With no argument, voids[0] throws, the exception is caught, pesquisa stays "" and no
            // prefix clause is added.
            String pesquisa = "";
            // Sem argumento pesquisa todos os produtos
            try{
                pesquisa = voids[0];
            }catch(Exception e){
            }
            ArrayList<String> parametro = new ArrayList<String>();
		    StringBuilder sb = new StringBuilder();
		    sb.append(m_SQL_ShowLista_);
            sb.append(m_aditionalAndSQL);
            if (m_filtroCodigo.trim().length()>0) {
                sb.append(" and Produtos.Codigo like ? ");
                parametro.add("%" + m_filtroCodigo.trim() + "%");
            }
            if (m_filtroDescricao.trim().length()>0){
                sb.append(" and Produtos.Descricao like ? ");
                parametro.add("%"+m_filtroDescricao.trim()+"%");
            }
            if (m_filtroGru.trim().length()>0){
                sb.append(" and Produtos.Grupo=? ");
                parametro.add(m_filtroGru);
            }
            if (m_filtroFam.trim().length()>0){
                sb.append(" and Produtos.Familia=? ");
                parametro.add(m_filtroFam);
            }
            if (m_filtroSub.trim().length()>0){
                sb.append(" and Produtos.SubFamilia=? ");
                parametro.add(m_filtroSub);
            }
            // The prefix is compared over exactly its own length: "BA" gives
            // upper(substr(Produtos.descricao,1,2))='BA'. The length is taken from the untrimmed
            // string.
            if (pesquisa.trim().length()>0){
                sb.append(" and upper(substr(Produtos.descricao,1," + pesquisa.length() + "))=?");
                parametro.add(pesquisa);
            }
            if (mFiltraBloq) sb.append(" and TabSituacao.Movimenta = 1 ");
            // The Limit of MainMod.config_MaxRegGrelhas caps the number of rows loaded into the
            // grid.
            sb.append(" "+ m_Order_ShowLista_ +" Limit "+MainMod.config_MaxRegGrelhas);
            // The where parameters, or null when there are none, are set on the list here; _Load
            // uses them with the statement in onPostExecute.
            if (parametro.size()>0){
                m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(parametro));
            }else{
                m_listview._setSQLWherePars(null);
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Replaces the base statement that PrepareDialog set.
            m_listview._setSQLStatement(result);
            m_listview._Load();
            // The dialog is shown and retitled when the list reports its load as finished.
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void  onLoadFinished(int Result) {
                    m_dialog.show();
                    WriteTitulo();
                }
            });
            super.onPostExecute(result);
        }
    }

}
