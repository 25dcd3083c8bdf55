/*
 * Shows the chosen customer on a title button with a clear button beside it, and on a tap opens a
 * dialog to search the Clientes table, either as a flat list or by first letter, then two-letter
 * prefix, then list, with optional filters. _Init builds the two buttons and sets thisInstance, so
 * it must run before _Clear, _setConteudo, _performValidate or setEnabled. Each dialog view is an
 * AsyncTask: onPreExecute rebuilds the dialog content on the UI thread, doInBackground builds SQL
 * or reads the database, and onPostExecute fills the page. They share m_dialog, m_show, the filter
 * fields and m_Selecionado. The registered onClicouListener receives the picked record, or an
 * empty CTabClientes on clear or close.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabPesqClientes extends RelativeLayout implements Serializable{

    private static final long serialVersionUID = -1921939334489694244L;



    /**
     * Assigned only in _Init; the anonymous listeners and _Clear reach onClicou through it, so it
     * is null until _Init runs.
     */
    CTabPesqClientes thisInstance;

    EButton butTitulo;
    ImageButton butBack;
    ImageButton butAZ;
    ImageButton butFiltros;
    ImageButton butClose;
    EButton butClear;

    ListViewManager m_listview;
    LinearLayout m_layout_cabpagina;
    LinearLayout m_layout_pagina;


    /**
     * Null means nothing is chosen; _getConteudo then hands out a fresh empty CTabClientes instead
     * of null.
     */
    CTabClientes m_Selecionado;

    private Context m_ctx;

    private ProgressDialog m_progress_dialog;

    Dialog m_dialog;

    /**
     * When null, each background query opens its own DB_Empresa on MainMod.DB_EmpresaName and
     * closes it afterwards. When set, that connection is used as is and never closed here.
     */
    private DB_Empresa mDbe =null;

    /**
     * When true, every search query also requires TabSituacao.Movimenta = 1.
     */
    boolean mFiltraBloq = false;

    /**
     * Resource ids filled by _Init and read by PrepareDialog; they stay 0 until _Init runs.
     */
    int layout_res_base = 0;
    int layout_listview = 0;
    int layout_butBack = 0;
    int layout_butAZ = 0;
    int layout_butFiltros = 0;
    int layout_butClose = 0;
    int layout_Pagina = 0;

    String m_initialText = "Clientes - Clique para selecionar";
    String m_Titulo ="Seleção de Clientes";
    /**
     * Base list query. It already ends in a WHERE condition, so each later clause, including
     * m_aditionalAndSQL, must start with a connective such as and.
     */
    String m_SQL_ShowLista_ = "Select Clientes.NumRegisto, Clientes.Codigo, Clientes.Descricao, Clientes.Contribuinte, Clientes.Telefone, Clientes.Telemovel, Clientes.Fax, Clientes.Email from Clientes  Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Clientes.NumRegisto>0 ";
    String m_Order_ShowLista_ = " Order by Clientes.Descricao";
    /**
     * Yields one row per distinct upper-cased first character of the description; ShowAZ turns
     * each row into a letter button.
     */
    String m_SQL_ShowAZ_ ="Select distinct upper(substr(Clientes.descricao,1,1)) as letra from Clientes Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Clientes.NumRegisto>0 ";
    /**
     * Distinct two-character prefixes. Its single ? is bound to the chosen letter followed by %,
     * so letter M keeps only descriptions whose upper-cased form starts with M.
     */
    String m_SQL_ShowAAZZ_ ="Select distinct upper(substr(Clientes.descricao,1,2)) as letra from Clientes Inner Join TabSituacao on TabSituacao.Codigo = Clientes.Situacao Where Upper(Clientes.descricao) like ?";
    String m_aditionalAndSQL = "";

    /**
     * Search filters. An empty or blank value adds no clause; they are set only by the Filtrar
     * button in ShowFiltros and persist across dialog openings.
     */
    String m_filtroCodigo = "";
    String m_filtroDescricao = "";
    String m_filtroContribuinte = "";
    String m_filtroGru = "";
    String m_filtroFam = "";
    String m_filtroSub = "";

    /**
     * The view last opened: "LISTA", "AZ" or "AAZZ". The back and Filtrar buttons in ShowFiltros
     * use it to return, and "AAZZ" matches neither branch there.
     */
    String m_show ="";
    /**
     * Height in density units, converted by MainMod.Medidas_Densi for both buttons.
     */
    int m_height = 50;
    boolean m_bigscr = true;
    /**
     * Cached group, family and subfamily choice lists, filled once by CriaListasEselFiltros;
     * Loaded guards against reloading.
     */
    ListaGruFamSub m_listaGruFamSub = new ListaGruFamSub();
    private boolean m_inicialletras = false;

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setOnClicouListener(onClicouListener onclicou) {
        onClicou =onclicou;
    }
    public interface onClicouListener {
        public void onClicou(CTabClientes ctabclientes);
    }

    private onClicouListener onClicou = null;

    /**
     * Surrounded by spaces because it is concatenated straight onto the other SQL fragments; the
     * text has to begin with a connective like and.
     */
    public void _setAdditionalAndSQL(String SQLAnd) {
        m_aditionalAndSQL = " " + SQLAnd + " ";
    }

    /**
     * Builds nothing but the editor preview; the real buttons come from _Init.
     */
    public CTabPesqClientes(Context context) {
        super(context);
        m_ctx = context;
        DesignView();
    }

    public CTabPesqClientes(Context context, AttributeSet atts) {
        super(context,atts);
        m_ctx = context;
        DesignView();
    }

    public void _setDBEmpresa(DB_Empresa dbe) {
        mDbe = dbe;
    }
    public DB_Empresa _getDBEmpresa() {
        return mDbe;
    }

    /**
     * Gives callers an empty record of the type this control stores.
     */
    public CTabClientes _new() {
        return new CTabClientes();
    }

    /**
     * Only in the layout editor's preview a placeholder button showing id and tag is added; at run
     * time nothing is added here.
     */
    private void DesignView() {
        if (this.isInEditMode()) {
            Button butTmp = new Button(m_ctx);
            butTmp.setText("CTabPesqClientes " + this.getId()+ " " + this.getTag());
            addView(butTmp,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        }

    }

    /**
     * Changing the text also clears the selection and notifies the listener, because the new text
     * is only displayed through _Clear.
     */
    public void _SetInicialText(String texto) {
        m_initialText=texto;
        _Clear();
    }
    /**
     * Resets the selection and always fires the listener with an empty CTabClientes, so listeners
     * see a blank Codigo after a clear.
     */
    public void _Clear() {
        m_Selecionado = null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);

        if (thisInstance.onClicou!=null) {
            thisInstance.onClicou.onClicou(new CTabClientes());
        }
    }
    /**
     * The clear button is enabled only if something is selected as well; disabling turns it off
     * unconditionally.
     */
    @Override
    public void setEnabled(boolean enabled) {

        if (enabled){
            if (m_Selecionado==null){
                //does nothing - clear is already disabled
            }else{
                butClear.setEnabled(enabled);
            }
        }else{
            butClear.setEnabled(enabled);
        }
        butTitulo.setEnabled(enabled);
        super.setEnabled(enabled);
    }


    /**
     * True with no selection or with a code that is blank after trimming.
     */
    public boolean _isVazio() {
        return (_getConteudo().Codigo.trim().length()==0);
    }


    public CTabClientes _getConteudo() {
        if (m_Selecionado==null)
            return (new CTabClientes());
        else
            return m_Selecionado;
    }

    /**
     * Reloads the selected code from the database; if the record no longer loads the selection is
     * cleared, otherwise the fresher copy replaces it and the title is redrawn. The listener is
     * called only in the clearing case.
     */
    public void _performValidate(){
        if ((m_Selecionado==null) || (m_Selecionado.Codigo.trim().length()==0)) {
            _Clear();
        }else {
            //validate record again - on the case it was deleted lately
            CTabClientes Temp_Selecionado = new CTabClientes();

            // Without a shared DB_Empresa the record loads through the context, otherwise through
            // mDbe; both branches behave the same.
            if (mDbe == null) {
                if (!Temp_Selecionado.LoadDB(m_ctx, m_Selecionado.Codigo)) {
                    _Clear();
                } else {
                    ShowSelecionado(Temp_Selecionado);
                    m_Selecionado = Temp_Selecionado;
                    butClear.setEnabled(true);
                }
            } else {
                if (!Temp_Selecionado.LoadDB(mDbe, m_Selecionado.Codigo)) {
                    _Clear();
                } else {
                    ShowSelecionado(Temp_Selecionado);
                    m_Selecionado = Temp_Selecionado;
                    butClear.setEnabled(true);
                }
            }
        }
    }


    /**
     * A blank code is ignored. If the code is not found, only the title shows a message and clear
     * is disabled; m_Selecionado keeps its earlier value. No listener is called either way.
     */
    public void _setConteudo(String Codigo) {
        if (Codigo.trim().length()==0) return;
        CTabClientes Temp_Selecionado = new CTabClientes();

        if (mDbe==null) {
            if (!Temp_Selecionado.LoadDB(m_ctx, Codigo)) {
                butClear.setEnabled(false);
                butTitulo.setText("O Código ("+ Codigo + ") não foi encontrado!");
            }else{
                ShowSelecionado(Temp_Selecionado);
                m_Selecionado = Temp_Selecionado;
                // Clear follows the title's enabled state, so a control disabled through
                // setEnabled stays fully disabled.
                butClear.setEnabled(butTitulo.isEnabled());
            }
        }else{
            if (!Temp_Selecionado.LoadDB(mDbe, Codigo)) {
                butClear.setEnabled(false);
                butTitulo.setText("O Código ("+ Codigo + ") não foi encontrado!");
            }else{
                ShowSelecionado(Temp_Selecionado);
                m_Selecionado = Temp_Selecionado;
                butClear.setEnabled(butTitulo.isEnabled());
            }

        }



    }


    /**
     * Does the same as tapping the title: a new dialog, a progress dialog, the filter lists if not
     * yet loaded, then either the letter view or the full list.
     */
    public void _ShowPesquisa() {
        m_dialog = new  Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog = new ProgressDialog(m_ctx);
        m_progress_dialog.setMessage("Aguarde por favor!");

        // Runs at the same time as the view task; Loaded becomes true only in its onPostExecute.
        if (!m_listaGruFamSub.Loaded) new  CriaListasEselFiltros().execute();

        if (m_inicialletras) {
            new ShowAZ().execute();
        } else {
            new ShowLista().execute("");
        }
    }

    /**
     * Sets the context, the letter-first mode and the blocked-client filter, picks tablet or phone
     * layouts, and builds the title and clear buttons.
     */
    public void _Init(final Context ctx, boolean InicialLetras,boolean FiltraBloq) {
        m_inicialletras =InicialLetras;
        m_ctx = ctx;
        thisInstance = this;
        mFiltraBloq = FiltraBloq;

        // Big displays get the ctab_tab layout, larger text and bigger icons throughout.
        m_bigscr=Funcoes.boolean_IsBigDisplay();
        if (m_bigscr) {
            layout_res_base = R.layout.ctab_tab;
        }else{
            layout_res_base = R.layout.ctab;
        }

        layout_listview = R.id.ctab_lvwtabela;
        layout_butBack = R.id.ctab_back;
        layout_butAZ = R.id.ctab_az;
        layout_butFiltros = R.id.ctab_filtros;
        layout_butClose = R.id.ctab_close;
        layout_Pagina = R.id.ctab_lo_pagina;


        setGravity(Gravity.CENTER_VERTICAL); //CENTER_VERTICAL
        ViewID mVID = new ViewID();

        // Title text size is 22 on big displays and 14 otherwise.
        butTitulo =new EButton(ctx);
        butTitulo.setText(m_initialText);
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        if (m_bigscr) {
            butTitulo.setTextSize(22);
        }else{
            butTitulo.setTextSize(14);
        }
        // Unique ids are needed so the LEFT_OF rule below can point at the clear button.
        butTitulo.setId(mVID.getUniqueId());
        butTitulo.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(butTitulo,lp1);

        butClear =new EButton(ctx);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butClear.setId(mVID.getUniqueId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(butClear,lp);
        // Starts disabled because nothing is selected yet.
        butClear.setEnabled(false);



        // The title's params are replaced now that the clear button has an id, so the title fills
        // the width left of the clear button.
        lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.LEFT_OF,butClear.getId());
        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        butTitulo.setLayoutParams(lp1);

        // Same steps as _ShowPesquisa; each tap makes a fresh Dialog and ProgressDialog.
        butTitulo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                m_dialog = new  Dialog(m_ctx);
                WriteTitulo();
                m_progress_dialog = new ProgressDialog(m_ctx);
                m_progress_dialog.setMessage("Aguarde por favor!");
                if (!m_listaGruFamSub.Loaded) new  CriaListasEselFiltros().execute();
                if (m_inicialletras) {
                    new ShowAZ().execute();
                } else {
                    new ShowLista().execute("");
                }

            }
        });

        butClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _Clear();
            }
        });
    }


    private void WriteTitulo() {
        m_dialog.setTitle(m_Titulo);
    }

    private void ShowSelecionado(CTabClientes ClienteSel) {
        butTitulo.setText(ClienteSel.Codigo + " - " + ClienteSel.Descricao);
    }

    /**
     * Replaces the dialog content with the inflated layout, so every button and the list view are
     * looked up again and their listeners reattached. m_ctx is cast to Activity, so _Init must
     * receive an Activity context.
     */
    private void PrepareDialog() {

        m_dialog.setContentView(layout_res_base);

        final Activity aa = (Activity) m_ctx;

        // The title view may not exist in every dialog theme, hence the null check.
        TextView titleView = (TextView) m_dialog.findViewById(android.R.id.title);
        if(titleView != null) {
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(25);
        }


        // The dialog is sized from the activity's decor view. For a 1000x800 view on a big display
        // it is 900 wide and 560 tall; on a phone it is 1000 by 760.
        android.graphics.Rect rectgle= new Rect();
        Window window = aa.getWindow();
        window.getDecorView().getDrawingRect(rectgle);

        android.view.WindowManager.LayoutParams fs = m_dialog.getWindow().getAttributes();
        if (m_bigscr) {
            fs.height = (int) (rectgle.height() * 0.70f);
            fs.width = (int) (rectgle.width() * 0.90f);
        }else{
            fs.height = (int) (rectgle.height() * 0.95f);
            fs.width = (int) (rectgle.width() * 1f);
        }

        m_dialog.getWindow().setAttributes(fs);

        m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);

            // Back is hidden by default; ShowAZ, ShowAAZZ and ShowFiltros make it visible with
            // their own icon and target.
            butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
            butBack.setVisibility(View.GONE);

            m_listview = ((ListViewManager) m_dialog.findViewById(layout_listview));
            if (m_bigscr) {
                m_listview._setTextSize(20);
            }else{
                m_listview._setTextSize(16);
            }
            m_listview._setRowHeight(50);
            m_listview._setCabHeight(50);

            m_listview._setPermanentSelector(false);

            // Column keys must match the column names selected by m_SQL_ShowLista_; the
            // onListClick handler reads "Codigo" by that key.
            ListViewColumn col1 = new ListViewColumn("Codigo", "Código", 125, 0, 0, "", 0);
            col1.paddingLeft = 10;
            m_listview._addColumn(col1);
            m_listview._addColumn(new ListViewColumn("Descricao", "Descrição", 500, 0, 0, "", 0));
            m_listview._addColumn(new ListViewColumn("Contribuinte", "Contribuinte", 170, 0, 0, "", 0));
            m_listview._addColumn(new ListViewColumn("Telefone", "Telefone", 150, 0, 0, "", 0));
            m_listview._addColumn(new ListViewColumn("Telemovel", "Telemóvel", 150, 0, 0, "", 0));
            m_listview._addColumn(new ListViewColumn("Fax", "Fax", 150, 0, 0, "", 0));
            m_listview._addColumn(new ListViewColumn("Email", "Email", 150, 0, 0, "", 0));

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setDBEmpresa(mDbe);
            // Placeholder statement; ShowLista's onPostExecute replaces it with the filtered query
            // before loading.
            m_listview._setSQLStatement(m_SQL_ShowLista_);
            m_listview._setSorted(true);
            m_listview._setSortkey("Codigo");
            // NumRegisto becomes the row ID passed to the list click callback.
            m_listview._setFieldForRecordID("NumRegisto");

        butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
        butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);

        butFiltros =  (ImageButton) m_dialog.findViewById(layout_butFiltros);
        // On big displays the icons are the 128 versions, otherwise the 64 versions; the
        // funnel_preferences icon marks that at least one filter is active.
        butFiltros.setVisibility(View.VISIBLE);
        if (m_bigscr) {
            if (TemFiltros()) {
                butFiltros.setImageResource(R.drawable.funnel_preferences_128);
            } else {
                butFiltros.setImageResource(R.drawable.funnel_128);
            }
        }else{
            if (TemFiltros()) {
                butFiltros.setImageResource(R.drawable.funnel_preferences_64);
            } else {
                butFiltros.setImageResource(R.drawable.funnel_64);
            }
        }

        butFiltros.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowFiltros().execute();
            }
        });

        // Closing sends the listener an empty record, but m_Selecionado and the title keep their
        // previous values.
        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisInstance.onClicou!=null) {
                    thisInstance.onClicou.onClicou(new CTabClientes());
                }
                m_dialog.dismiss();
            }
        });

    }

    /**
     * True when any filter is non-blank after trimming; for example only m_filtroFam = "03" gives
     * 2 > 0.
     */
    private boolean TemFiltros() {
        return (m_filtroCodigo.trim().length()+m_filtroDescricao.trim().length()+
        m_filtroContribuinte.trim().length()+m_filtroGru.trim().length()+
                m_filtroFam.trim().length()+m_filtroSub.trim().length() >0);
    }

    /**
     * Full list view. The argument is an optional upper-case description prefix; "" lists
     * everything that passes the filters.
     */
    private class ShowLista extends  AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            m_show = "LISTA";
            PrepareDialog();





            // Loads the clicked row's code again as a full record; the LoadDB result is not
            // checked, so a record that fails to load is still stored, in whatever state
            // CTabClientes was left.
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
                @Override
                public void onListClick(int Posicao, long ID) {
                    String Codigo = m_listview._getStringColumnValue(Posicao,"Codigo");

                    CTabClientes TempCliente = new CTabClientes();

                    if (mDbe==null) {
                        TempCliente.LoadDB(m_ctx, Codigo);
                    }else{
                        TempCliente.LoadDB(mDbe, Codigo);
                    }

                    m_Selecionado=TempCliente;

                    ShowSelecionado(m_Selecionado);

                    butClear.setEnabled(true);
                    if (thisInstance.onClicou!=null) {
                        thisInstance.onClicou.onClicou(m_Selecionado);
                    }
                    m_dialog.dismiss();
                }
            });
            // The A-Z button switches to the letter view inside the same dialog.
            butAZ.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShowAZ().execute();
                }
            });
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Without an argument params[0] throws, and the catch leaves Param empty.
            String Param = "";
            try{
                Param = params[0];
            }catch (Exception e){


            }
            ArrayList<String> pars = new ArrayList<String>();

            StringBuilder SQLSelect = new StringBuilder();

            SQLSelect.append(m_SQL_ShowLista_);
            SQLSelect.append(m_aditionalAndSQL);


            // Clauses and parameters are appended in the same order because the ? placeholders
            // bind by position.
            if (m_filtroCodigo.trim().length()>0){
                SQLSelect.append(" and Clientes.Codigo like ? ");
                pars.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0){
                SQLSelect.append(" and Clientes.Descricao like ? ");
                pars.add("%" + m_filtroDescricao.trim() + "%");
            }

            if (m_filtroContribuinte.trim().length()>0){
                SQLSelect.append(" and Clientes.Contribuinte like ? ");
                pars.add("%" + m_filtroContribuinte.trim() + "%");
            }

            // Group, family and subfamily match exactly, unlike the like %text% filters above.
            if (m_filtroGru.trim().length()>0){
                SQLSelect.append(" and Clientes.Grupo=? ");
                pars.add(m_filtroGru);
            }

            if (m_filtroFam.trim().length()>0){
                SQLSelect.append(" and Clientes.Familia=? ");
                pars.add(m_filtroFam);
            }

            if (m_filtroSub.trim().length()>0){
                SQLSelect.append(" and Clientes.SubFamilia=? ");
                pars.add(m_filtroSub);
            }


            // A prefix such as "MA" adds upper(substr(Clientes.descricao,1,2))=? bound to "MA".
            // The value is not upper-cased here; the prefix buttons supply upper-case text from
            // the SQL.
            if (!(Param.trim().length()==0)){


                SQLSelect.append(" and upper(substr(Clientes.descricao,1," + Param.length() + "))=?");
                pars.add(Param);
            }

            if (mFiltraBloq) {
                SQLSelect.append(" and TabSituacao.Movimenta= 1 ");
            }

            // Rows are sorted by description and capped at MainMod.config_MaxRegGrelhas.
            SQLSelect.append(" " + m_Order_ShowLista_ + " Limit " + MainMod.config_MaxRegGrelhas);
            // Null is passed when no placeholder was added, so the statement runs without
            // parameters.
            if (pars.size()>0) {
                m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(pars));
            }else{
                m_listview._setSQLWherePars(null);
            }
            return SQLSelect.toString();
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread; the dialog is shown only from the load-finished callback,
            // after the list has data.
            m_listview._setSQLStatement(result);
            m_listview._Load();

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
					public void onLoadFinished(int Counted) {
		            //Open Dialog
		            m_dialog.show();
		            WriteTitulo();
                }
});

            super.onPostExecute(result);
        }
    }

 	/**
 	 * Letter view: one button per distinct first letter of the filtered descriptions. The progress
 	 * dialog stays up until onPostExecute.
 	 */
 	private class ShowAZ extends  AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            m_progress_dialog.show();
            m_show = "AZ";
            PrepareDialog();

            butAZ.setVisibility(View.GONE);

            // Back here shows the list icon and leads to the full list rather than a previous
            // page.
            butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.list_128);
            }else{
                butBack.setImageResource(R.drawable.list_64);
            }
            butBack.setVisibility(View.VISIBLE);

            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShowLista().execute("");
                }
            });

            // Clears the page area of the freshly inflated layout so only the letter buttons
            // appear.
            m_layout_pagina.removeAllViews();


            super.onPreExecute();
        }


        @Override
        protected ArrayList<String> doInBackground( Void... Param){
            ArrayList<String> ItemsBotoes = new ArrayList<String>();


            DB_Empresa db;
            if (mDbe==null) {
                db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db.open();
            }else{
                db = mDbe;
            }

            StringBuilder SQLSelect = new StringBuilder();
            SQLSelect.append(m_SQL_ShowAZ_);
            if (mFiltraBloq) {
                SQLSelect.append(" and TabSituacao.Movimenta=1 ");
            }
            SQLSelect.append( m_aditionalAndSQL);

            ArrayList<String> pars = new ArrayList<String>();

            if (m_filtroCodigo.trim().length()>0){
                SQLSelect.append(" and Clientes.Codigo like ? ");
                pars.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0){
                SQLSelect.append(" and Clientes.Descricao like ? ");
                pars.add("%" + m_filtroDescricao.trim() + "%");
            }

            if (m_filtroContribuinte.trim().length()>0){
                SQLSelect.append(" and Clientes.Contribuinte like ? ");
                pars.add("%" + m_filtroContribuinte.trim() + "%");
            }

            if (m_filtroGru.trim().length()>0){
                SQLSelect.append(" and Clientes.Grupo=? ");
                pars.add(m_filtroGru);
            }

            if (m_filtroFam.trim().length()>0){
                SQLSelect.append(" and Clientes.Familia=? ");
                pars.add(m_filtroFam);
            }

            if (m_filtroSub.trim().length()>0){
                SQLSelect.append(" and Clientes.SubFamilia=? ");
                pars.add(m_filtroSub);
            }

            SQLSelect.append(" Order by Clientes.Descricao ");

            // Placeholders are bound in the order the pars list was filled, which matches the
            // clause order.
            final Cursor PreAZListCraft = db.Database().rawQuery(SQLSelect.toString(),Funcoes.stringarray_ArrayList2Array(pars));
            if (PreAZListCraft != null) {
                while (PreAZListCraft.moveToNext()) {


                    ItemsBotoes.add( PreAZListCraft.getString(PreAZListCraft.getColumnIndex("letra")));
                }
                PreAZListCraft.close();
            }
            // Only a connection opened here is closed; a shared mDbe stays open.
            if (mDbe == null)
                db.close();

            return ItemsBotoes;

        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
                // Buttons are laid out in a flow layout inside a vertical scroll view so many
                // letters wrap and scroll.
                EFlowLayout Flow;
                Flow = new EFlowLayout(m_ctx);

                VerticalScrollView mScrollView = new  VerticalScrollView(m_ctx);
                mScrollView.addView(Flow);

                m_layout_pagina.addView(mScrollView);
                for (final String Result : result) {
                    // Big displays use the larger MainMod sizes and text size; phones keep the
                    // default text size.
                    final Button butLetra = new Button(m_ctx);
                    if (m_bigscr) {
                        butLetra.setHeight(MainMod.BAZ_HeightBig);
                        butLetra.setWidth(MainMod.BAZ_WidthBig);
                        butLetra.setText(Result);
                        butLetra.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                    }else{
                        butLetra.setHeight(MainMod.BAZ_Height);
                        butLetra.setWidth(MainMod.BAZ_Width);
                        butLetra.setText(Result);
                    }

                    // The button's own text becomes the letter passed to ShowAAZZ.
                    butLetra.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Button butClk = (Button) v;
                            new ShowAAZZ().execute(butClk.getText().toString());
                        }
                    });
                    Flow.addView(butLetra);
                }

            //Open Dialog
            m_dialog.show();
            // The dialog opens here only after the buttons exist; the progress dialog is then
            // dismissed.
            m_progress_dialog.dismiss();

            super.onPostExecute(result);
        }

    }

	/**
	 * Prefix view for one letter. It reuses the current dialog content instead of calling
	 * PrepareDialog, so it is only reached from the letter view.
	 */
	private class ShowAAZZ extends  AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            m_progress_dialog.show();
            m_show = "AAZZ";

            // Both A-Z and filters are hidden; back returns to the letter view.
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);

            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
            }else{
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
            }
            butBack.setVisibility(View.VISIBLE);

            butBack.setOnClickListener(new OnClickListener() {
                @Override
					public void onClick(View v) {
                    new ShowAZ().execute();
                }
            });

            // Removes the letter buttons before the prefix buttons are added.
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }


        @Override
        protected ArrayList<String> doInBackground( String... Param){
            ArrayList<String> ItemsBotoes = new ArrayList<String>();

            DB_Empresa db;
            if (mDbe==null) {
                db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db.open();
            }else{
                db = mDbe;
            }

            StringBuilder SQLSelect = new StringBuilder();
            SQLSelect.append(m_SQL_ShowAAZZ_);

            if (mFiltraBloq) {
                SQLSelect.append(" and TabSituacao.Movimenta = 1 ");
            }
            SQLSelect.append(m_aditionalAndSQL);

            ArrayList<String> pars = new ArrayList<String>();

            //LIKE PARA FILTRAR AS LETRAS!!!
            pars.add(Param[0] + "%");

            // The letter pattern is bound first because the like ? in m_SQL_ShowAAZZ_ precedes
            // every filter placeholder; letter M binds "M%".
            if (m_filtroCodigo.trim().length()>0){
                SQLSelect.append(" and Clientes.Codigo like ? ");
                pars.add("%" + m_filtroCodigo.trim() + "%");
            }

            if (m_filtroDescricao.trim().length()>0){
                SQLSelect.append(" and Clientes.Descricao like ? ");
                pars.add("%" + m_filtroDescricao.trim() + "%");
            }

            if (m_filtroContribuinte.trim().length()>0){
                SQLSelect.append(" and Clientes.Contribuinte like ? ");
                pars.add("%" + m_filtroContribuinte.trim() + "%");
            }

            if (m_filtroGru.trim().length()>0){
                SQLSelect.append(" and Clientes.Grupo=? ");
                pars.add(m_filtroGru);
            }

            if (m_filtroFam.trim().length()>0){
                SQLSelect.append(" and Clientes.Familia=? ");
                pars.add(m_filtroFam);
            }

            if (m_filtroSub.trim().length()>0){
                SQLSelect.append(" and Clientes.SubFamilia=? ");
                pars.add(m_filtroSub);
            }

            SQLSelect.append(" Order by Clientes.Descricao ");


            final Cursor PreAZListCraft = db.Database().rawQuery(SQLSelect.toString(),Funcoes.stringarray_ArrayList2Array(pars));
            // The letter itself is the first button, so for M the buttons read M, then prefixes
            // such as MA and ME; picking M lists every description starting with M.
            ItemsBotoes.add(Param[0]);
            if (PreAZListCraft != null) {

                while (PreAZListCraft.moveToNext()) {




                    // Each prefix is distinct and upper-cased by the query, ordered by the first
                    // description that carries it.
                    ItemsBotoes.add(PreAZListCraft.getString(PreAZListCraft.getColumnIndex("letra")));


                }

                PreAZListCraft.close();
            }


            if (mDbe == null)
                db.close();

            return ItemsBotoes;

        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            EFlowLayout Flow;
            Flow = new EFlowLayout(m_ctx);

            VerticalScrollView mScrollView = new  VerticalScrollView(m_ctx);
            mScrollView.addView(Flow);

            m_layout_pagina.addView(mScrollView);
            for (final String Result : result) {

                Button ButAAZZ;
                ButAAZZ = new Button(m_ctx);
                if (m_bigscr) {
                    ButAAZZ.setHeight(MainMod.BAZ_HeightBig);
                    ButAAZZ.setWidth(MainMod.BAZ_WidthBig);
                    ButAAZZ.setText(Result);
                    ButAAZZ.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                }else{
                    ButAAZZ.setHeight(MainMod.BAZ_Height);
                    ButAAZZ.setWidth(MainMod.BAZ_Width);
                    ButAAZZ.setText(Result);
                }


                ButAAZZ.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button butClk = (Button) v;
                        // The button text is the prefix for ShowLista; its length sets the substr
                        // length there, 1 for M and 2 for MA.
                        new ShowLista().execute(butClk.getText().toString());
                    }
                });
                Flow.addView(ButAAZZ);
            }

            // The dialog is already visible from the letter view, so only the progress dialog is
            // dismissed.
            m_progress_dialog.dismiss();

            super.onPostExecute(result);
        }

    }



    /**
     * Filter form. All work happens on the UI thread in onPreExecute; doInBackground does nothing.
     */
    private class ShowFiltros extends  AsyncTask<Void, Void, Void> {

        Esel eselGrupo;
        Esel eselFamilia;
        Esel eselSubfamilia;
        ETextBox txtCodigo;
        ETextBox txtDescricao;
        ETextBox txtContribuinte;

        @Override
        protected void onPreExecute() {

            int TamLetra =20;

            // Clears the old page before PrepareDialog inflates new content; the removal below
            // then clears the new page.
            m_layout_pagina.removeAllViews();

            PrepareDialog();

            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);


            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
                TamLetra = 20;
            }else{
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
                TamLetra = 15;
            }
            butBack.setVisibility(View.VISIBLE);

            butBack.setOnClickListener(new OnClickListener() {
                @Override
					public void onClick(View v) {
                    // Back returns to whichever view m_show names; from the prefix view m_show is
                    // "AAZZ" and neither branch runs.
                    if (m_show.equals("AZ")) {
                        new ShowAZ().execute();
                    }
                    if (m_show.equals("LISTA")) {
                        new ShowLista().execute("");
                    }
}
            });

        // The labels and inputs stack vertically inside a scroll view so the form fits small
        // screens.
        LinearLayout myview = new LinearLayout(m_ctx);
        myview.setOrientation(LinearLayout.VERTICAL);
            myview.setGravity(Gravity.CENTER_VERTICAL);
        myview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        ScrollView SV = new ScrollView(m_ctx);
        SV.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));


        m_layout_pagina.removeAllViews();



        TextView txttmp = new TextView(m_ctx);
        txttmp.setText("Código :");
        txttmp.setTextSize(TamLetra);    //size of the text
        myview.addView(txttmp);

            // Each text box starts with the current filter value so the form shows what is active.
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
        myview.addView(txtCodigo);

        txttmp = new TextView(m_ctx);
        txttmp.setText("Descrição :");
        txttmp.setTextSize(TamLetra);
        myview.addView(txttmp);

            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);

        myview.addView(txtDescricao);

        txttmp = new TextView(m_ctx);
        txttmp.setText("Contribuinte :");
        txttmp.setTextSize(TamLetra);
        myview.addView(txttmp);

            txtContribuinte = new ETextBox(m_ctx);
            txtContribuinte.setText(m_filtroContribuinte);
            txtContribuinte.setSingleLine(true);
        myview.addView(txtContribuinte);

            txttmp = new TextView(m_ctx);
            txttmp.setText("Grupo :");
            txttmp.setTextSize(TamLetra);    //size of the text
            myview.addView(txttmp);

            // The choice lists come from m_listaGruFamSub; if CriaListasEselFiltros has not
            // finished, they are still empty strings.
            eselGrupo = new Esel(m_ctx,null);
            eselGrupo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            eselGrupo._setLista(m_listaGruFamSub.ListaGrupo, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            // A saved key is preselected only when it is not blank.
            if (m_filtroGru.trim().length()>0) eselGrupo._setChave(m_filtroGru);
            myview.addView(eselGrupo);


            txttmp = new TextView(m_ctx);
            txttmp.setText("Família :");
            txttmp.setTextSize(TamLetra);    //size of the text
            myview.addView(txttmp);

            eselFamilia = new Esel(m_ctx,null);
            eselFamilia.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            eselFamilia._setLista(m_listaGruFamSub.ListaFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (m_filtroFam.trim().length()>0) eselFamilia._setChave(m_filtroFam);
            myview.addView(eselFamilia);


            txttmp = new TextView(m_ctx);
            txttmp.setText("Subfamília :");
            txttmp.setTextSize(TamLetra);    //size of the text
            myview.addView(txttmp);

            eselSubfamilia = new Esel(m_ctx,null);
            eselSubfamilia.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            eselSubfamilia._setLista(m_listaGruFamSub.ListaSubFam, MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (m_filtroSub.trim().length()>0) eselSubfamilia._setChave(m_filtroSub);
            myview.addView(eselSubfamilia);

        txttmp = new TextView(m_ctx);
        txttmp.setText(" ");
        txttmp.setTextSize(TamLetra);
        myview.addView(txttmp);

        ImageButton butFiltrar = new ImageButton (m_ctx);
            if (m_bigscr) {
                butFiltrar.setImageResource(R.drawable.lupa_128);
            }else{
                butFiltrar.setImageResource(R.drawable.lupa_64);
            }
        myview.addView(butFiltrar);


        SV.addView(myview);
        m_layout_pagina.addView(SV);


        // Copies every input into the filter fields, then rebuilds the letter view or the list so
        // the new filters apply at once.
        butFiltrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                m_filtroCodigo = txtCodigo.getText().toString();
                m_filtroDescricao = txtDescricao.getText().toString();
                m_filtroContribuinte = txtContribuinte.getText().toString();
                m_filtroGru = eselGrupo._getChave();
                m_filtroFam = eselFamilia._getChave();
                m_filtroSub = eselSubfamilia._getChave();

                if (m_show.equals("AZ")) {
                    new ShowAZ().execute();
                }
                if (m_show.equals("LISTA")) {
                    new ShowLista().execute("");
                }
            }
        });



            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... Param) {

            return null;
        }
        @Override
        protected void onPostExecute(Void Param) {
        super.onPostExecute(Param);
        }
    }


    /**
     * Holds the three choice lists as strings in the MainMod.Esel_SepField and Esel_SepReg format
     * that Esel._setLista takes.
     */
    private class  ListaGruFamSub {
        String ListaGrupo ="";
        String ListaFam ="";
        String ListaSubFam ="";
        boolean Loaded = false;
    }

    /**
     * Builds the group, family and subfamily choice lists from their tables in the background and
     * stores them in m_listaGruFamSub.
     */
    private class  CriaListasEselFiltros extends AsyncTask<Void, Void, ListaGruFamSub > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ListaGruFamSub doInBackground(Void... Param) {


            ListaGruFamSub tempo = new ListaGruFamSub();


            DB_Empresa db;
            if (mDbe==null) {
                db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db.open();
            }else{
                db = mDbe;
            }


            StringBuilder ListaGrupo = new StringBuilder("");
            Cursor myCursor1 = db.Database().rawQuery("Select Codigo,Descricao from TabGrupoCli order by Descricao", null);
            // The first entry has an empty code followed by the all-groups label. Each row then
            // becomes code, field separator, "[code] description", record separator; code 01 with
            // description Norte gives 01, separator, "[01] Norte".
            ListaGrupo.append(MainMod.Esel_SepField); ListaGrupo.append("Todos os Grupos"); ListaGrupo.append(MainMod.Esel_SepReg);
            while (myCursor1.moveToNext()) {
                ListaGrupo.append(myCursor1.getString(myCursor1.getColumnIndex("Codigo")));
                ListaGrupo.append(MainMod.Esel_SepField); ListaGrupo.append("[");
                ListaGrupo.append(myCursor1.getString(myCursor1.getColumnIndex("Codigo"))); ListaGrupo.append("] " );
                ListaGrupo.append(myCursor1.getString(myCursor1.getColumnIndex("Descricao")));
                ListaGrupo.append(MainMod.Esel_SepReg);
            }
            myCursor1.close();
            tempo.ListaGrupo = ListaGrupo.toString();

            //Familia
            StringBuilder ListaFam = new StringBuilder("");
            // Same entry format as the group list, taken from TabFamCli.
            Cursor myCursor2 = db.Database().rawQuery("Select Codigo,Descricao from TabFamCli order by Descricao", null);
            ListaFam.append(MainMod.Esel_SepField); ListaFam.append("Todas as Famílias"); ListaFam.append(MainMod.Esel_SepReg);
            while (myCursor2.moveToNext()) {
                ListaFam.append(myCursor2.getString(myCursor2.getColumnIndex("Codigo")));
                ListaFam.append(MainMod.Esel_SepField); ListaFam.append("[");
                ListaFam.append(myCursor2.getString(myCursor2.getColumnIndex("Codigo"))); ListaFam.append("] " );
                ListaFam.append(myCursor2.getString(myCursor2.getColumnIndex("Descricao")));
                ListaFam.append(MainMod.Esel_SepReg);
            }
            myCursor2.close();
            tempo.ListaFam = ListaFam.toString();

            //Subfamilia
            StringBuilder ListaSubFam = new StringBuilder("");
            // Same entry format again, taken from TabSubFamCli.
            Cursor myCursor3 = db.Database().rawQuery("Select Codigo,Descricao from TabSubFamCli order by Descricao", null);
            ListaSubFam.append(MainMod.Esel_SepField); ListaSubFam.append("Todas as Subfamílias"); ListaSubFam.append(MainMod.Esel_SepReg);
            while (myCursor3.moveToNext()) {
                ListaSubFam.append(myCursor3.getString(myCursor3.getColumnIndex("Codigo")));
                ListaSubFam.append(MainMod.Esel_SepField); ListaSubFam.append("[");
                ListaSubFam.append(myCursor3.getString(myCursor3.getColumnIndex("Codigo"))); ListaSubFam.append("] " );
                ListaSubFam.append(myCursor3.getString(myCursor3.getColumnIndex("Descricao")));
                ListaSubFam.append(MainMod.Esel_SepReg);
            }
            myCursor3.close();
            tempo.ListaSubFam = ListaSubFam.toString();

            // A shared mDbe is left open; only the connection opened above is closed.
            if (mDbe==null) {
                db.close();
            }


            return tempo;
        }
        @Override
        protected void onPostExecute(ListaGruFamSub Param) {

            // Copied into the existing m_listaGruFamSub on the UI thread and marked Loaded, so
            // later searches skip this task.
            m_listaGruFamSub.ListaFam = Param.ListaFam;
            m_listaGruFamSub.ListaGrupo = Param.ListaGrupo;
            m_listaGruFamSub.ListaSubFam = Param.ListaSubFam;
            m_listaGruFamSub.Loaded = true;

            super.onPostExecute(Param);
        }

}


}
