/*
 * A lookup field widget: a title button shows the chosen record's code and description, and an
 * eraser button clears it. _Init must run first, because it builds both buttons, the SQL templates
 * for the table and the click handling. Tapping the title opens a dialog driven by AsyncTask
 * subclasses that swap its page between a first-letter grid (ShowAZ), a two-letter grid
 * (ShowAAZZ), a filter form (ShowFiltros) and a record list (ShowLista); these share m_show, the
 * filter strings and the dialog views. Picking a row reloads the record by code through _LoadDB,
 * stores it in m_Selecionado and reports it to the onClicouListener, while clearing or closing
 * reports an empty CTabDefault instead. Database access uses mDbe when it is set, otherwise each
 * call opens and closes its own DB_Empresa connection.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabPesqDefault extends RelativeLayout {

    /**
     * butTitulo and butClear are created only in _Init, so every method that touches them needs
     * _Init to have run first.
     */
    EButton butTitulo;
    EButton butClear;
    String m_TableName = "";
    String m_TableDescription = "";
    String m_initialText = "";
    String m_Titulo = ""; // Texto na primeira linha
    String m_SQL_ShowLista = ""; // SQL a mostrar
    String m_Order_ShowLista = "Order by Descricao"; // Order do SQL
    String m_SQL_ShowAZ = ""; // SQL de A-ZZ
    String m_SQL_ShowAAZZ = ""; // SQL de AA..ZZ
    String m_aditionalAndSQL = ""; // String para aderir aos SQL_Show atrás
    ListViewManager m_listview;
    LinearLayout m_layout_pagina;
    /**
     * The record currently chosen, or null when nothing is chosen; _getConteudo substitutes a
     * fresh CTabDefault for null.
     */
    CTabDefault m_Selecionado;
    ImageButton butBack, butClose, butAZ, butFiltros;
    Dialog m_dialog;
    /**
     * Layout resource and view ids chosen in _Init by screen size, used by PrepareDialog to
     * inflate the dialog and find its parts.
     */
    int layout_res_base = 0;
    int layout_listview = 0;
    int layout_butBack = 0;
    int layout_butAZ = 0;
    int layout_butFiltros = 0;
    int layout_butClose = 0;
    int layout_Pagina = 0;
    /**
     * Filter texts typed in the filter form; each one that is non-blank after trimming adds a LIKE
     * condition, matching anywhere in the field, to the AZ, AAZZ and list queries.
     */
    String m_filtroCodigo = "";
    String m_filtroDescricao = "";
    /**
     * Name of the page the dialog shows: "AZ", "AAZZ" or "LISTA"; ShowFiltros reads it to know
     * which page to return to.
     */
    String m_show = "";
    private onClicouListener onClicou = null;
    /**
     * Set to this in _Init; _Clear and the dialog handlers reach the listener through it.
     */
    CTabPesqDefault thisInstance;
    private Context m_ctx;
    /**
     * Button height before scaling by MainMod.Medidas_Densi.
     */
    int m_height = 50;
    boolean m_bigscr = true;
    /**
     * Shared connection set by _setDBEmpresa; when null, each query opens and closes its own
     * DB_Empresa on MainMod.DB_EmpresaName.
     */
    private DB_Empresa mDbe = null;
    /**
     * When true, the search opens on the first-letter grid instead of the full list.
     */
    private boolean m_inicialletras = false;
    private ProgressDialog m_progress_dialog;

    public CTabPesqDefault(Context context) {
        super(context);
        m_ctx = context;
        // Only draws a preview placeholder; the real child views are built later by _Init.
        DesignView();
    }

    public CTabPesqDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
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
     * Looks up one row by exact code in the given table, appending m_aditionalAndSQL to the WHERE
     * clause, so a code excluded by that extra clause counts as not found. Returns a CTabDefault
     * filled with Codigo and Descricao from the first matching row, or null when there is none or
     * the cursor is null. Uses mDbe if set, otherwise opens its own connection.
     */
    public CTabDefault _LoadDB(String tablename, String Codigo) {
        CTabDefault rlt = new CTabDefault();
        boolean found = false;
        DB_Empresa dbe;
        if (mDbe == null) {
            dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbe.open();
        } else {
            dbe = mDbe;
        }
        Cursor cs = dbe
                .Database()
                .rawQuery(
                        "Select NumRegisto, Codigo, Descricao from "
                                + tablename + " Where Codigo=? "
                                + m_aditionalAndSQL, new String[]{Codigo});
        if (cs != null) {
            if (cs.moveToFirst()) {
                found = true;
                rlt.Codigo = cs.getString(cs.getColumnIndex("Codigo"));
                rlt.Descricao = cs.getString(cs.getColumnIndex("Descricao"));
            }
            cs.close();
        }
        // Only the connection opened here is closed; the shared mDbe stays open for its owner.
        if (mDbe == null) {
            dbe.close();
        }
        if (found) {
            return rlt;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the two-argument version, but on a caller-supplied connection that it neither
     * opens nor closes.
     */
    public CTabDefault _LoadDB(DB_Empresa dbe, String tablename, String Codigo) {
        CTabDefault rlt = new CTabDefault();
        boolean found = false;
        Cursor cs = dbe
                .Database()
                .rawQuery(
                        "Select NumRegisto, Codigo, Descricao from "
                                + tablename + " Where Codigo=? "
                                + m_aditionalAndSQL, new String[]{Codigo});
        if (cs != null) {
            if (cs.moveToFirst()) {
                found = true;
                rlt.Codigo = cs.getString(cs.getColumnIndex("Codigo"));
                rlt.Descricao = cs.getString(cs.getColumnIndex("Descricao"));
            }
            cs.close();
        }
        if (found) {
            return rlt;
        } else {
            return null;
        }
    }

    public void setOnClicouListener(onClicouListener listener) {
        onClicou = listener;
    }

    /**
     * In the layout editor this adds a full-size button labelled with the view id and tag as a
     * preview; at run time it adds nothing.
     */
    private void DesignView() {
        if (isInEditMode()) {
            // Apenas para desenhar em MODO DESIGN (Preview)
            Button test = new Button(m_ctx);
            test.setText("CTabPesqDefault " + getId() + " " + getTag());
            LayoutParams param = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(test, param);
        }
    }

    /**
     * Drops the selection, restores the placeholder text, disables the eraser and passes a fresh
     * CTabDefault to the listener, so listeners see a clear as an empty selection.
     */
    public void _Clear() {
        m_Selecionado = null;
        butTitulo.setText(m_initialText);
        butClear.setEnabled(false);
        if (thisInstance.onClicou != null) {
            thisInstance.onClicou.onClicou(new CTabDefault());
        }
    }

    /**
     * Enabling re-enables the eraser only when something is selected, so a blank field never
     * offers a clear; disabling always turns it off.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (m_Selecionado != null) {
                butClear.setEnabled(enabled);
            }
        } else {
            butClear.setEnabled(enabled);
        }
        butTitulo.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * True when the selected code, or that of a fresh CTabDefault when nothing is selected, is
     * blank after trimming.
     */
    public boolean _isVazio() {
        return _getConteudo().Codigo.trim().length() == 0;
    }

    public CTabDefault _getConteudo() {
        if (m_Selecionado == null) {
            return new CTabDefault();
        } else {
            return m_Selecionado;
        }
    }

    /**
     * Re-reads the current selection from the table by its code and refreshes the shown
     * description. A missing selection, a blank code, or a code no longer found (including one now
     * excluded by m_aditionalAndSQL) clears the field and notifies the listener.
     */
    public void _performValidate() {
        if (m_Selecionado == null || m_Selecionado.Codigo.trim().length() == 0) {
            _Clear();
            return;
        }
        CTabDefault ctd;
        if (mDbe == null) {
            ctd = _LoadDB(m_TableName, m_Selecionado.Codigo);
        } else {
            ctd = _LoadDB(mDbe, m_TableName, m_Selecionado.Codigo);
        }
        if (ctd == null) {
            _Clear();
        } else {
            ShowSelecionado(ctd);
            m_Selecionado = ctd;
            butClear.setEnabled(true);
        }
    }

    /**
     * Selects a record by code on the given connection. A blank code returns with nothing changed.
     * An unknown code puts an error message in the title and disables the eraser, but keeps the
     * previous m_Selecionado. A found code is shown, and the eraser follows the title button's
     * enabled state, so a disabled field gets no active eraser. No listener is called on this
     * path.
     */
    public void _setConteudo(DB_Empresa db, String Codigo) {
        if (Codigo.trim().length() == 0) {
            return;
        }
        CTabDefault ctd = _LoadDB(db, m_TableName, Codigo);
        if (ctd == null) {
            butClear.setEnabled(false);
            butTitulo.setText("O C\u00f3digo (" + Codigo + ") n\u00e3o foi encontrado!");
        } else {
            ShowSelecionado(ctd);
            m_Selecionado = ctd;
            butClear.setEnabled(butTitulo.isEnabled());
        }
    }

    /**
     * Picks the connection the same way _LoadDB does, and closes it afterwards only if it was
     * opened here.
     */
    public void _setConteudo(String Codigo) {
        DB_Empresa db;
        if (mDbe == null) {
            db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            db.open();
        } else {
            db = mDbe;
        }
        _setConteudo(db, Codigo);
        if (mDbe == null) {
            db.close();
        }
    }

    /**
     * Replaces the placeholder and then clears, so the new text shows at once and the listener
     * receives an empty selection.
     */
    public void _setInicialText(String Text) {
        m_initialText = Text;
        _Clear();
    }

    /**
     * Opens the search dialog from code, doing the same as a tap on the title; each call builds a
     * new Dialog and ProgressDialog.
     */
    public void _ShowPesquisa() {
        m_dialog = new Dialog(m_ctx);
        WriteTitulo();
        m_progress_dialog = new ProgressDialog(m_ctx);
        m_progress_dialog.setMessage("Aguarde por favor!");
        if (m_inicialletras) {
            new ShowAZ().execute();
        } else {
            new ShowLista().execute(new String[] {});
        }
    }

    public interface onClicouListener {
        void onClicou(CTabDefault ctd);
    }

    /**
     * Stores the table name and label, derives the SQL templates, picks layout ids by screen size
     * and creates the two buttons. For a table T, the list SQL becomes "Select * from T Where
     * NumRegisto>0 ", and the two-letter SQL filters with "Upper(descricao) like ?", which
     * ShowAAZZ binds to the picked letter plus "%".
     */
    public void _Init(Context ctx, String tabela, String descricao,
            boolean InicialLetras) {
        m_inicialletras = InicialLetras;
        m_ctx = ctx;
        thisInstance = this;
        m_TableName = tabela;
        m_TableDescription = descricao;
        m_initialText = m_TableDescription + " - Clique para selecionar";
        m_Titulo = "Sele\u00e7\u00e3o " + m_TableDescription; // Texto na primeira linha
        // The trailing space in the templates lets m_aditionalAndSQL and the filter conditions be
        // appended directly.
        m_SQL_ShowLista = "Select * from " + m_TableName + " Where NumRegisto>0 "; // SQL a mostrar
        m_SQL_ShowAZ = "Select distinct upper(substr(descricao,1,1)) as letra from "
                + m_TableName + " Where NumRegisto>0 "; // SQL de A-ZZ
        m_SQL_ShowAAZZ = "Select distinct upper(substr(descricao,1,2)) as letra from "
                + m_TableName + " Where Upper(descricao) like ?"; // SQL de AA..ZZ
        m_bigscr = Funcoes.boolean_IsBigDisplay();
        // Both branches use the same view ids; only the inflated layout differs.
        if (m_bigscr) {
            layout_res_base = R.layout.ctab_tab;
            layout_listview = R.id.ctab_lvwtabela;
            layout_butBack = R.id.ctab_back;
            layout_butAZ = R.id.ctab_az;
            layout_butFiltros = R.id.ctab_filtros;
            layout_butClose = R.id.ctab_close;
            layout_Pagina = R.id.ctab_lo_pagina;
        } else {
            layout_res_base = R.layout.ctab;
            layout_listview = R.id.ctab_lvwtabela;
            layout_butBack = R.id.ctab_back;
            layout_butAZ = R.id.ctab_az;
            layout_butFiltros = R.id.ctab_filtros;
            layout_butClose = R.id.ctab_close;
            layout_Pagina = R.id.ctab_lo_pagina;
        }
        this.setGravity(Gravity.CENTER_VERTICAL);
        ViewID m_ViewID = new ViewID();
        butTitulo = new EButton(m_ctx);
        butTitulo.setHeight(MainMod.Medidas_Densi(m_height));
        if (m_bigscr) {
            butTitulo.setTextSize(22);
        } else {
            butTitulo.setTextSize(14);
        }
        butTitulo.setId(m_ViewID.getUniqueId());
        butTitulo.setGravity(Gravity.CENTER_VERTICAL);
        butTitulo.setText(m_initialText);
        LayoutParams lpTitulo = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpTitulo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(butTitulo, lpTitulo);
        butClear = new EButton(m_ctx);
        butClear._setAutoResizeImgs(false);
        butClear.setCompoundDrawablesWithIntrinsicBounds(
                pt.elsif.avvendedor.R.drawable.borracha_64, 0, 0, 0);
        butClear.setHeight(MainMod.Medidas_Densi(m_height));
        butClear.setId(m_ViewID.getUniqueId());
        LayoutParams lpClear = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpClear.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(butClear, lpClear);
        butClear.setEnabled(false);
        // The LEFT_OF rule needs butClear's id, so it is added after butClear gets one, and the
        // params are then applied again.
        lpTitulo.addRule(RelativeLayout.LEFT_OF, butClear.getId());
        butTitulo.setLayoutParams(lpTitulo);
        // Same steps as _ShowPesquisa: a fresh Dialog and ProgressDialog for each tap, then the
        // first page chosen by m_inicialletras.
        butTitulo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                butTitulo.setFocusable(true);
                butTitulo.requestFocusFromTouch();
                m_dialog = new Dialog(m_ctx);
                WriteTitulo();
                m_progress_dialog = new ProgressDialog(m_ctx);
                m_progress_dialog.setMessage("Aguarde por favor!");
                if (m_inicialletras) {
                    new ShowAZ().execute();
                } else {
                    new ShowLista().execute(new String[]{});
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
        String texto = m_Titulo;
        m_dialog.setTitle(texto);
    }

    private void ShowSelecionado(CTabDefault ctd) {
        butTitulo.setText(ctd.Codigo + " - " + ctd.Descricao);
    }

    /**
     * The fragment is appended right after an existing WHERE condition in every query, including
     * _LoadDB, so it must read as a continuation such as an "and ..." clause; the added spaces
     * keep it apart from its neighbours.
     */
    public void _setAdditionalAndSQL(String andSQL) {
        m_aditionalAndSQL = " " + andSQL + " ";
    }

    /**
     * Resets the dialog content to the inflated layout, discarding any previous page, and rebinds
     * every dialog view and button handler. Pages must run it before touching m_layout_pagina,
     * m_listview or the buttons of a new dialog.
     */
    private void PrepareDialog() {
        m_dialog.setContentView(layout_res_base);
        // m_ctx must be an Activity, because its window supplies the size of the dialog.
        Activity act = (Activity) m_ctx;
        // Reorganiza o Titulo
        TextView tx = (TextView) m_dialog.findViewById(android.R.id.title);
        if (tx != null) {
            tx.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            tx.setTextSize(25);
        }
        // The size is taken from the activity's decor view. On a big screen, a 1000×800 area gives
        // a 900-wide, 560-high dialog; small screens use the full width and 95% of the height.
        Rect displayRectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getDrawingRect(displayRectangle);
        WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
        if (m_bigscr) {
            lp.height = (int) (displayRectangle.height() * 0.7f);
            lp.width = (int) (displayRectangle.width() * 0.9f);
        } else {
            lp.height = (int) (displayRectangle.height() * 0.95f);
            lp.width = (int) (displayRectangle.width() * 1f);
        }
        m_dialog.getWindow().setAttributes(lp);
        m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
        butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
        // Back is hidden here; each page that needs it makes it visible with its own target.
        butBack.setVisibility(View.GONE);
        m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
        m_listview._setTextSize(20);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);
        {
            ListViewColumn cod = new ListViewColumn("Codigo",
                    "C\u00f3digo", 130, 0, 0, "", 0);
            cod.paddingLeft = 10;
            m_listview._addColumn(cod);
            m_listview._addColumn(new ListViewColumn("Descricao",
                    "Descri\u00e7\u00e3o", 450, 0, 0, "", 0, false, true));
        }
        m_listview._setDbName(MainMod.DB_EmpresaName);
        m_listview._setDBEmpresa(mDbe);
        m_listview._setSQLStatement(m_SQL_ShowLista);
        m_listview._setSorted(true);
        m_listview._setSortkey("Codigo");
        m_listview._setFieldForRecordID("NumRegisto");
        butClose = (ImageButton) m_dialog.findViewById(layout_butClose);
        butAZ = (ImageButton) m_dialog.findViewById(layout_butAZ);
        butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
        butFiltros.setVisibility(View.VISIBLE);
        // The funnel icon shows whether a filter is active, in the size that matches the screen.
        if (m_bigscr) {
            if (TemFiltros()) {
                butFiltros
                        .setImageResource(pt.elsif.avvendedor.R.drawable.funnel_preferences_128);
            } else {
                butFiltros
                        .setImageResource(pt.elsif.avvendedor.R.drawable.funnel_128);
            }
        } else {
            if (TemFiltros()) {
                butFiltros
                        .setImageResource(pt.elsif.avvendedor.R.drawable.funnel_preferences_64);
            } else {
                butFiltros
                        .setImageResource(pt.elsif.avvendedor.R.drawable.funnel_64);
            }
        }
        butFiltros.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShowFiltros().execute();
            }
        });
        // Closing without choosing still notifies the listener with an empty CTabDefault, but
        // leaves m_Selecionado and the title as they were.
        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisInstance.onClicou != null) {
                    thisInstance.onClicou.onClicou(new CTabDefault());
                }
                m_dialog.dismiss();
            }
        });
    }

    /**
     * True when either filter has any non-blank text; for example " " and "" give 0 + 0 = 0, so
     * false.
     */
    private boolean TemFiltros() {
        return (m_filtroCodigo.trim().length() + m_filtroDescricao.trim()
                .length()) > 0;
    }

    /**
     * First-letter page: lists the distinct uppercased first letters of descricao as buttons.
     * Tapping one opens ShowAAZZ for that letter, and Back, with the list icon, goes to the full
     * list.
     */
    private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            // The progress dialog shows before PrepareDialog rebuilds the content, and is
            // dismissed in onPostExecute after the search dialog is shown.
            m_progress_dialog.show();
            m_show = "AZ";
            PrepareDialog();
            butAZ.setVisibility(View.GONE);
            butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.list_128);
            } else {
                butBack.setImageResource(R.drawable.list_64);
            }
            butBack.setVisibility(View.VISIBLE);
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShowLista().execute(new String[]{});
                }
            });
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> rlt = new ArrayList<String>();
            DB_Empresa dbe;
            if (mDbe == null) {
                dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbe.open();
            } else {
                dbe = mDbe;
            }
            // Each non-blank filter adds one clause and one bound argument in the same order; for
            // example, a code filter " 12 " adds " and Codigo like ? " with the argument "%12%".
            StringBuilder sqlb = new StringBuilder();
            sqlb.append(m_SQL_ShowAZ);
            sqlb.append(m_aditionalAndSQL);
            ArrayList<String> where_Conditions = new ArrayList<String>();
            if (m_filtroCodigo.trim().length() > 0) {
                sqlb.append(" and Codigo like ? ");
                where_Conditions.add("%" + m_filtroCodigo.trim() + "%");
            }
            if (m_filtroDescricao.trim().length() > 0) {
                sqlb.append(" and Descricao like ? ");
                where_Conditions.add("%" + m_filtroDescricao.trim() + "%");
            }
            sqlb.append(" Order by Descricao ");
            Cursor cs = dbe.Database().rawQuery(sqlb.toString(),
                    Funcoes.stringarray_ArrayList2Array(where_Conditions));
            if (cs != null) {
                while (cs.moveToNext()) {
                    rlt.add(cs.getString(cs.getColumnIndex("letra")));
                }
                cs.close();
            }
            if (mDbe == null) {
                dbe.close();
            }
            return rlt;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Buttons go into a flow layout inside a vertical scroller, so many letters wrap into
            // rows and can scroll.
            EFlowLayout f = new EFlowLayout(m_ctx);
            VerticalScrollView vsc = new VerticalScrollView(m_ctx);
            vsc.addView(f);
            m_layout_pagina.addView(vsc);
            for (String s : result) {
                Button but = new Button(m_ctx);
                if (m_bigscr) {
                    but.setHeight(MainMod.BAZ_HeightBig);
                    but.setWidth(MainMod.BAZ_WidthBig);
                    but.setText(s);
                    but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                } else {
                    but.setHeight(MainMod.BAZ_Height);
                    but.setWidth(MainMod.BAZ_Width);
                    but.setText(s);
                }
                but.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button b = (Button) v;
                        new ShowAAZZ().execute(new String[]{b.getText().toString()});
                    }
                });
                f.addView(but);
            }
            m_dialog.show();
            m_progress_dialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Two-letter page built on the dialog already shown: it does not call PrepareDialog, so it
     * reuses the current views and only swaps the page content. Tapping any button opens the list
     * filtered on that button's prefix.
     */
    private class ShowAAZZ extends
            AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            m_progress_dialog.show();
            m_show = "AAZZ";
            butAZ.setVisibility(View.GONE);
            // Filters are hidden here, so ShowFiltros can only be reached from the AZ or LISTA
            // pages.
            butFiltros.setVisibility(View.GONE);
            if (m_bigscr) {
                butBack.setImageResource(R.drawable.arrow_left_blue_128);
            } else {
                butBack.setImageResource(R.drawable.arrow_left_blue_64);
            }
            butBack.setVisibility(View.VISIBLE);
            // Back rebuilds the first-letter page.
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShowAZ().execute();
                }
            });
            m_layout_pagina.removeAllViews();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> rlt = new ArrayList<String>();
            DB_Empresa dbe;
            if (mDbe == null) {
                dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbe.open();
            } else {
                dbe = mDbe;
            }
            StringBuilder sqlb = new StringBuilder();
            sqlb.append(m_SQL_ShowAAZZ);
            sqlb.append(m_aditionalAndSQL);
            ArrayList<String> where_Conditions = new ArrayList<String>();
            // The picked letter plus "%" binds to the template's "like ?", so it must be the first
            // argument; for "B", the prefixes of every descricao starting with B are listed.
            where_Conditions.add(params[0] + "%");
            if (m_filtroCodigo.trim().length() > 0) {
                sqlb.append(" and Codigo like ? ");
                where_Conditions.add("%" + m_filtroCodigo.trim() + "%");
            }
            if (m_filtroDescricao.trim().length() > 0) {
                sqlb.append(" and Descricao like ? ");
                where_Conditions.add("%" + m_filtroDescricao.trim() + "%");
            }
            sqlb.append(" Order by Descricao ");
            // Added before the query rows, so the single letter is the first button; picking it
            // lists every record whose description starts with that letter.
            rlt.add(params[0]);
            Cursor cs = dbe.Database().rawQuery(sqlb.toString(),
                    Funcoes.stringarray_ArrayList2Array(where_Conditions));
            if (cs != null) {
                while (cs.moveToNext()) {
                    rlt.add(cs.getString(cs.getColumnIndex("letra")));
                }
                cs.close();
            }
            if (mDbe == null) {
                dbe.close();
            }
            return rlt;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            EFlowLayout f = new EFlowLayout(m_ctx);
            VerticalScrollView vsc = new VerticalScrollView(m_ctx);
            vsc.addView(f);
            m_layout_pagina.addView(vsc);
            for (String s : result) {
                Button but = new Button(m_ctx);
                if (m_bigscr) {
                    but.setHeight(MainMod.BAZ_HeightBig);
                    but.setWidth(MainMod.BAZ_WidthBig);
                    but.setText(s);
                    but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                } else {
                    but.setHeight(MainMod.BAZ_Height);
                    but.setWidth(MainMod.BAZ_Width);
                    but.setText(s);
                }
                but.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button b = (Button) v;
                        new ShowLista().execute(new String[]{b.getText().toString()});
                    }
                });
                f.addView(but);
            }
            m_progress_dialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Full-list page: builds the list SQL in the background, hands it to the ListViewManager, and
     * shows the dialog once loading finishes.
     */
    private class ShowLista extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            m_show = "LISTA";
            PrepareDialog();
            // A row tap reloads the record by its Codigo through _LoadDB, shows it, enables the
            // eraser, notifies the listener and closes the dialog.
            m_listview.setOnListClickListener(new ListViewManager.onListClickListener(){
                @Override
                public void onListClick(int position, long id) {
                    String Codigo = m_listview._getStringColumnValue(position, "Codigo");
                    if (mDbe == null) {
                        m_Selecionado = _LoadDB(m_TableName, Codigo);
                    } else {
                        m_Selecionado = _LoadDB(mDbe, m_TableName, Codigo);
                    }
                    ShowSelecionado(m_Selecionado);
                    butClear.setEnabled(true);
                    if (thisInstance.onClicou != null) {
                        thisInstance.onClicou.onClicou(m_Selecionado);
                    }
                    m_dialog.dismiss();
                }
            });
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
            String SQL;
            String letra = "";
            // Callers passing new String[]{} have no element, so the caught exception leaves letra
            // empty and no prefix condition is added.
            try {
                letra = params[0];
            } catch (Exception e) {
            }
            ArrayList<String> where_Conditions = new ArrayList<String>();
            StringBuilder sqlb = new StringBuilder();
            sqlb.append(m_SQL_ShowLista);
            sqlb.append(m_aditionalAndSQL);
            if (m_filtroCodigo.trim().length() > 0) {
                sqlb.append(" and Codigo like ? ");
                where_Conditions.add("%" + m_filtroCodigo.trim() + "%");
            }
            if (m_filtroDescricao.trim().length() > 0) {
                sqlb.append(" and Descricao like ? ");
                where_Conditions.add("%" + m_filtroDescricao.trim() + "%");
            }
            // A prefix of any length is matched exactly; for "AB" this adds
            // upper(substr(descricao,1,2))=? with the argument "AB".
            if (letra.trim().length() > 0) {
                sqlb.append(" and upper(substr(descricao,1," + letra.length()
                        + "))=?");
                where_Conditions.add(letra);
            }
            // The ordering and the row cap always come after every WHERE condition; the list holds
            // at most MainMod.config_MaxRegGrelhas rows.
            sqlb.append(" ").append(m_Order_ShowLista).append(" Limit " + MainMod.config_MaxRegGrelhas);
            SQL = sqlb.toString();
            // The bound arguments are set on the list here, in the same order as the placeholders;
            // null is passed when there are no conditions.
            if (where_Conditions.size() > 0) {
                m_listview
                        ._setSQLWherePars(Funcoes
                                .stringarray_ArrayList2Array(where_Conditions));
            } else {
                m_listview._setSQLWherePars(null);
            }
            return SQL;
        }

        @Override
        protected void onPostExecute(String SQL) {
            m_listview._setSQLStatement(SQL);
            m_listview._Load();
            // The dialog is shown and its title rewritten when the list reports that it has
            // finished loading.
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int TotalLinhas) {
                    m_dialog.show();
                    WriteTitulo();
                }
            });
            super.onPostExecute(SQL);
        }
    }

    /**
     * Filter page: all the work happens in onPreExecute, and doInBackground does nothing.
     */
    private class ShowFiltros extends AsyncTask<Void, Void, Void> {
        ETextBox txtCodigo;
        ETextBox txtDescricao;

        @Override
        protected void onPreExecute() {
            m_layout_pagina.removeAllViews();
            PrepareDialog();
            int textsize;
            butAZ.setVisibility(View.GONE);
            butFiltros.setVisibility(View.GONE);
            if (m_bigscr) {
                butBack.setImageResource(pt.elsif.avvendedor.R.drawable.arrow_left_blue_128);
                textsize = 20;
            } else {
                butBack.setImageResource(pt.elsif.avvendedor.R.drawable.arrow_left_blue_64);
                textsize = 15;
            }
            butBack.setVisibility(View.VISIBLE);
            // m_show still names the page the form was opened from (AZ or LISTA), and Back returns
            // there without changing the filters.
            butBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_show.equals("AZ")) {
                        new ShowAZ().execute();
                    } else if (m_show.equals("LISTA")) {
                        new ShowLista().execute(new String[]{});
                    }
                }
            });
            LinearLayout l = new LinearLayout(m_ctx);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER_VERTICAL);
            l.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ScrollView vs = new ScrollView(m_ctx);
            vs.setLayoutParams(new LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.MATCH_PARENT));
            m_layout_pagina.removeAllViews();
            TextView txtCod = new TextView(m_ctx);
            txtCod.setText("C\u00f3digo :");
            txtCod.setTextSize(textsize);
            l.addView(txtCod);
            // The fields start with the current filters so they can be edited.
            txtCodigo = new ETextBox(m_ctx);
            txtCodigo.setText(m_filtroCodigo);
            txtCodigo.setSingleLine(true);
            l.addView(txtCodigo);
            TextView txtDes = new TextView(m_ctx);
            txtDes.setText("Descri\u00e7\u00e3o :");
            txtDes.setTextSize(textsize);
            l.addView(txtDes);
            txtDescricao = new ETextBox(m_ctx);
            txtDescricao.setText(m_filtroDescricao);
            txtDescricao.setSingleLine(true);
            l.addView(txtDescricao);
            TextView txtNL = new TextView(m_ctx);
            txtNL.setText(" ");
            txtNL.setTextSize(textsize);
            l.addView(txtNL);
            ImageButton but = new ImageButton(m_ctx);
            if (m_bigscr) {
                but.setImageResource(R.drawable.lupa_128);
            } else {
                but.setImageResource(R.drawable.lupa_64);
            }
            l.addView(but);
            vs.addView(l);
            m_layout_pagina.addView(vs);
            // The lupa button stores both texts, untrimmed, as the filters and reruns the page
            // named by m_show, whose queries trim them.
            but.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_filtroCodigo = txtCodigo.getText().toString();
                    m_filtroDescricao = txtDescricao.getText().toString();
                    if (m_show.equals("AZ")) {
                        new ShowAZ().execute();
                    } else if (m_show.equals("LISTA")) {
                        new ShowLista().execute(new String[]{});
                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

}
