/*
 * A horizontally scrolling strip of payment-method buttons built from the PagaComo table. It
 * supports one selected method, or a "Várias Formas" mode whose dialog splits the document total
 * m_valor across several methods. _Init clears the view, creates m_lo_Main and starts LoadBotoes.
 * LoadBotoes reads the rows in the background and, in onPostExecute, replaces m_registos and
 * creates the buttons. Clicks, ShowDialogVarias and the getters all share the sel flags and
 * per-entry valor in m_registos, plus m_variasselected. That flag decides whether _getSelecionados
 * reports the selected method with m_valor or every method holding a positive amount.
 */
package pt.elsif.avvendedor;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CTabFormasPagSel extends HorizontalScrollView {
    /**
     * Set by the Várias Formas button. It is cleared by a single-method click or by _LimpaValores,
     * and it switches both getters to per-entry amounts.
     */
    private boolean m_variasselected = false;
    /**
     * Controls whether the Várias Formas button is visible; onPostExecute applies the value
     * current when loading ends.
     */
    private boolean m_selVarias;
    private Dialog m_dialog;
    EButton m_butVarias;
    private boolean m_bigscr;

    private LinearLayout m_lo_Main;

    /**
     * Optional connection supplied by the caller and never closed here; when it is null,
     * LoadBotoes opens and closes a connection of its own.
     */
    private DB_Empresa mDbe = null;

    /**
     * These defaults matter only in edit mode; at runtime DesignView replaces the selected color
     * with R.color.orange.
     */
    private int m_colorSelected = 0xFFFFFF00, m_colorUnselected = 0xFFCCCCCC;

    private Context m_ctx;
    /**
     * The document total: the amount reported for the single selected method, and the target the
     * multi-method split must reach exactly.
     */
    private double m_valor;
    /**
     * Replaced in LoadBotoes.onPostExecute, once every entry has its button. Until then it holds
     * the entries of the last load, none at first.
     */
    private ArrayList<Registo> m_registos = new ArrayList<Registo>();
    /** The code last given to SelFP; onPostExecute selects it on the new buttons. */
    private String m_codSel = null;

    /**
     * One PagaComo row together with its strip button and its dialog field. eval stays null until
     * ShowDialogVarias has run. valor is the amount assigned in multi-method mode.
     */
    private class Registo {
        String Codigo = "";
        String Descricao = "";
        byte[] Pic = null;
        boolean sel = false;
        EButton but;
        EValor eval;
        double valor = 0;

    }

    // CONSTRUTORES
    public CTabFormasPagSel(Context ctx) {
        super(ctx);
        m_ctx = ctx;
        DesignView();
    }

    public CTabFormasPagSel(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        m_ctx = ctx;
        DesignView();
    }

    public CTabFormasPagSel(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        m_ctx = ctx;
        DesignView();
    }

    /**
     * Must be set before _Init for LoadBotoes to use it, because doInBackground checks this field
     * when it starts.
     */
    public void _setDBEmpresa(DB_Empresa db){
        mDbe = db;
    }
    public DB_Empresa _getDBEmpresa(){
        return mDbe;
    }
    /**
     * Desenho enquanto Design, utiliza um botão apenas, para ocupar espaço.
     */
    private void DesignView() {
        // In the layout editor only a placeholder button is added, so no database access or
        // resource lookup happens there.
        if (isInEditMode()) {
            Button b = new Button(m_ctx);
            b.setText("CTabFormasPagSel " + this.getId() + " " + this.getTag());
            this.addView(b, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            m_colorSelected = getResources().getColor(R.color.orange);
            m_colorUnselected = 0xFFCCCCCC;
        }

    }

    /**
     * Zeroes the total. Per-entry amounts are cleared only in multi-method mode, and the single
     * selection's sel flags stay as they are. The dialog's EValor fields are not touched here; the
     * next ShowDialogVarias builds new ones from r.valor.
     */
    public void _LimpaValores() {
        m_valor = 0;
        if (m_variasselected) {
            for (Registo r : m_registos) {
                if (r.valor > 0) {
                    r.valor = 0;
                }
            }
        }
        if (m_selVarias && m_butVarias != null) {
            m_variasselected = false;
            m_butVarias.setBackgroundColor(m_colorUnselected);
        }
    }

    /**
     * In single mode, returns the first entry with sel set, paired with m_valor, or an empty list
     * if none is selected. In multi-method mode, returns every entry with a positive amount: for a
     * total of 100 split as cash 60 and card 40, that is two records.
     */
    public ArrayList<CTabFormasPagSelRec> _getSelecionados() {
        ArrayList<CTabFormasPagSelRec> list = new ArrayList<>();
        if (!m_variasselected) {
            for (Registo r : m_registos) {
                if (r.sel) {
                    list.add(new CTabFormasPagSelRec(r.Codigo, m_valor));
                    break;
                }
            }
        } else {
            for (Registo r : m_registos) {
                if (r.valor > 0) {
                    list.add(new CTabFormasPagSelRec(r.Codigo, r.valor));
                }
            }
        }

        return list;
    }

    /**
     * In multi-method mode, sums the positive amounts; otherwise returns m_valor. Either way the
     * result passes through Funcoes.double_Arredonda with 4.
     */
    public double _getValorSelecionados() {
        double val = 0;
        if (m_variasselected) {
            for (Registo r : m_registos) {
                if (r.valor > 0) {
                    val += r.valor;
                }
            }
        } else {
            val = m_valor;
        }

        return Funcoes.double_Arredonda(val, 4);
    }

    /**
     * Seleciona a forma de pagamento através do código
     *
     * @param codigo código da forma de pagamento
     */
    public void _setSelected(String codigo) {
        // Unlike a button click, this leaves m_variasselected and the Várias Formas button
        // unchanged. The code is remembered, so it is also applied to buttons created by a later
        // load.
        SelFP(codigo);
    }

    /**
     * Atribui uma cor diferente para quando o botão está selecionado
     *
     * @param color Cor
     */
    public void _setColorSelected(int color) {
        // Only buttons painted after this call use the new color; current backgrounds stay as they
        // are.
        m_colorSelected = color;
    }

    /**
     * Atribui uma cor diferente para quando o botão não está selecionado
     *
     * @param color Cor
     */
    public void _setColorUnSelected(int color) {
        m_colorUnselected = color;
    }

    /**
     * Permite selecionar várias formas de pagamento simultaneamente.
     *
     * @param selVarias true / false
     */
    public void _setSelVarias(boolean selVarias) {
        m_selVarias = selVarias;
        // Before the first load finishes m_butVarias is null, so the exception is caught here;
        // onPostExecute later applies m_selVarias anyway.
        try {
            if (m_selVarias) {
                m_butVarias.setVisibility(View.VISIBLE);
            } else {
                m_butVarias.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void _setValor(double val) {
        m_valor = val;
    }

    /**
     * Inicialização
     *
     * @param selecionaVari true / false
     * @param valor         valor a ser pago
     */
    public void _Init(Context ctx, boolean selecionaVari, double valor) {
        // Each call rebuilds the strip and starts a new load. m_registos keeps the old entries
        // until onPostExecute, and m_codSel survives, so the previous selection reappears if its
        // code still exists.
        m_ctx = ctx;
        m_valor = valor;
        m_selVarias = selecionaVari;
        m_bigscr = Funcoes.boolean_IsBigDisplay();
        this.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        m_lo_Main = new LinearLayout(m_ctx);
        m_lo_Main.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(m_lo_Main, layoutParams);
        new LoadBotoes().execute();
    }


    /**
     * Relies on each entry having a button, which holds for lists installed by onPostExecute.
     */
    private void unselAll() {
        for (Registo r : m_registos) {
            r.sel = false;
            r.but.setBackgroundColor(m_colorUnselected);
        }
    }

    /**
     * Every entry whose code equals the given one is marked, so an unknown code deselects all.
     * With duplicate codes several entries get marked, but _getSelecionados takes only the first.
     */
    private void SelFP(String codigo) {
        m_codSel = codigo;
        for (Registo r : m_registos) {
            r.sel = r.Codigo.equals(codigo);
            if (r.sel) {
                r.but.setBackgroundColor(m_colorSelected);
            } else {
                r.but.setBackgroundColor(m_colorUnselected);
            }
        }

    }


    private void ShowDialogVarias() {
        m_dialog = new Dialog(m_ctx);
        m_dialog.setContentView(R.layout.frmformapagselvarias);
        m_dialog.setTitle("Definição de várias formas de pagamento");
        TextView txtTitle = (TextView) m_dialog.findViewById(android.R.id.title);
        if (txtTitle != null) {
            txtTitle.setGravity(Gravity.CENTER);
            txtTitle.setTextSize(20);
        }

        TextView lblTotalDoc = (TextView) m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblTotalDocumento);
        lblTotalDoc.setText(Funcoes.string_FDNum(m_valor, MainMod.config_ParamGeral.CasaDec));

        final TextView lblPorAtribuirDoc = (TextView) m_dialog.findViewById(R.id.frmFormaPagSelVarias_lblPorAtribuir);
        // The remaining amount is m_valor minus SomaAtribuido; every handler below refreshes it
        // after changing an amount.
        lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(), MainMod.config_ParamGeral.CasaDec));

        final EButton butContinuar = (EButton) m_dialog.findViewById(R.id.frmFormaPagSelVarias_butContinuar);
        butContinuar._setAutoResizeImgs(false);
        butContinuar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The comparison is exact. With a total of 100 and 99.99 assigned, the alert shows
                // and the dialog stays open; only this button or a quick-fill button closes it.
                boolean blnDif = SomaAtribuido() != m_valor;
                if (blnDif) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert alert = new Alert(m_ctx);
                    alert.ShowInfoAlert("Atenção!", "Não atribuiu o total do documento!", "OK");

                } else {
                    m_dialog.dismiss();
                }
            }
        });
        if (m_bigscr) {
            // The dialog takes 60% of the screen on big displays and 95% otherwise.
            Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog, 0.6f, 0.6f);
        } else {
            Funcoes.void_SizeDialog_Perc(m_ctx, m_dialog, 0.95f, 0.95f);
        }
        LinearLayout lo = (LinearLayout) m_dialog.findViewById(R.id.frmFormaPagSelVarias_loValores);
        ViewID vID = new ViewID();
        for (Registo r : m_registos) {
            LinearLayout llo = new LinearLayout(m_ctx);
            llo.setOrientation(LinearLayout.HORIZONTAL);
            llo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            EButton but = new EButton(m_ctx);
            but.setText(r.Descricao);
            but.setId(vID.getUniqueId());
            but.setWidth(200);
            but.setHeight(80);
            but.setTag(r);
            but.setTextSize(20);
            but.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            but.setCompoundDrawables(null, null, Funcoes.drawable_bytearray2Drawable(m_ctx, r.Pic), null);

            llo.addView(but, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.7f));

            // definição do botão liquidar total
            but.setOnClickListener(new OnClickListener() {

                // Gives this method whatever brings the sum to the total, then closes the dialog.
                // If nothing is assigned yet, all amounts are zeroed and this method gets the
                // whole total. Otherwise the others are kept: with a total of 100, cash 30 and
                // card 50, clicking card sets dif = 80 - 50 = 30, so card becomes 70.
                @Override
                public void onClick(View v) {
                    double somaatrib = SomaAtribuido();
                    if (somaatrib == 0) {
                        for (Registo rTudo : m_registos) {
                            rTudo.valor = 0;
                            rTudo.eval._setValor(0);
                        }
                        Registo r = (Registo) v.getTag();
                        r.valor = m_valor;
                        r.eval._setValor(m_valor);
                    } else {

                        Registo r = (Registo) v.getTag();
                        double altval = r.valor;
                        double dif = somaatrib - altval;
                        r.valor = m_valor - dif;
                        r.eval._setValor(m_valor - dif);
                    }

                    lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(),
                            MainMod.config_ParamGeral.CasaDec));
                    m_dialog.dismiss();
                }
            });

            // Edits happen through the EValor alert, not by focus. The tag carries the entry, so
            // the shared listener knows which amount to change.
            EValor eval = new EValor(m_ctx);
            eval._setEditOnAlert(true);
            eval._setNumDec(MainMod.config_ParamGeral.CasaDec);
            eval._setValor(r.valor);
            eval.setWidth(150);
            eval._setTituloDialogEdit(r.Descricao + " :");
            eval.setTag(r);
            eval.setFocusable(false);
            r.eval = eval;
            llo.addView(eval, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    0.3f));
            eval.setOnValorAlertWithTagListener(new EValor.onValorAlertWithTagListener() {
                @Override
                public void onValorAlertWithTag(double val, Object tag) {
                    // não pode ser menor do que zero;
                    Registo r = (Registo) tag;
                    // A negative entry resets this amount to 0 and shows an alert; the other
                    // amounts are kept.
                    if (val < 0) {
                        r.valor = 0;
                        r.eval._setValor(r.valor);
                        lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(),
                                MainMod.config_ParamGeral.CasaDec));
                        VibraSounds.Play_Fail(m_ctx);
                        Alert alert = new Alert(m_ctx);
                        alert.ShowInfoAlert("Atenção!", "O valor não pode ser negativo!", "OK");

                    } else {
                        double sum = SomaAtribuido();
                        // Caps the entry at what remains. With a total of 100, a sum of 80 and
                        // this entry at 20, entering 50 gives 80 + 50 - 20 = 110, so the amount
                        // becomes 100 - (80 - 20) = 40 and the field shows 40.
                        if ((sum + val - r.valor) > m_valor) {
                            double altval = r.valor;
                            r.valor = m_valor - (sum - altval);
                            r.eval._setValor(r.valor);
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - SomaAtribuido(),
                                    MainMod.config_ParamGeral.CasaDec));
                        } else {
                            // Within the total, the value is kept as entered; the field already
                            // shows it, so only the label is refreshed.
                            r.valor = val;
                            double sum1 = SomaAtribuido();
                            lblPorAtribuirDoc.setText(Funcoes.string_FDNum(m_valor - sum1,
                                    MainMod.config_ParamGeral.CasaDec));
                        }
                    }
                }
            });
            lo.addView(llo);

        }

        m_dialog.show();
    }

    /**
     * Sums every entry, with no sign filter, and passes the result through
     * Funcoes.double_Arredonda with 4. This rounded value is what the dialog compares with
     * m_valor.
     */
    private double SomaAtribuido() {
        double somaatrib = 0;
        for (Registo r : m_registos) {
            somaatrib += r.valor;
        }
        somaatrib = Funcoes.double_Arredonda(somaatrib, 4);
        return somaatrib;
    }

    /**
     * doInBackground reads the rows off the UI thread; onPostExecute runs on the UI thread, which
     * is where the views are built.
     */
    class LoadBotoes extends AsyncTask<Void, Void, Void> {
        // Filled here, so Registo objects from an earlier _Init and their buttons are dropped
        // only when this one replaces m_registos.
        ArrayList<Registo> lista = new ArrayList<Registo>();

        @Override
        protected Void doInBackground(Void... voids) {
            String SQL;
            Cursor mCursor;

            DB_Empresa mDbe_local = null;
            if (CTabFormasPagSel.this.mDbe == null) {
                mDbe_local = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                mDbe_local.open();
            } else {
                mDbe_local = CTabFormasPagSel.this.mDbe;
            }
            // Any exception while reading is swallowed, so lista keeps the rows read before it and
            // onPostExecute still builds buttons for those.
            try {
                // Buttons follow the Descricao order; Codigo, Descricao and the Foto blob are read
                // for each row.
                SQL = "Select * from PagaComo Order by Descricao";
                mCursor = mDbe_local.Database().rawQuery(SQL, null);
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        Registo r = new Registo();
                        r.Codigo = mCursor.getString(mCursor.getColumnIndex("Codigo"));
                        r.Descricao = mCursor.getString(mCursor.getColumnIndex("Descricao"));
                        r.Pic = mCursor.getBlob(mCursor.getColumnIndex("Foto"));
                        lista.add(r);
                    }
                    mCursor.close();
                }

            } catch (Exception e) {
                // erros de leitura são ignorados
            } finally {
                try {
                    // só fecha a base de dados se foi aberta aqui
                    if (CTabFormasPagSel.this.mDbe == null) {
                        if (mDbe_local.Database().isOpen()) {
                            mDbe_local.close();
                        }
                    }
                } catch (Exception e) {
                    // erros ao fechar são ignorados
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is swapped in one step on the UI thread, so the getters see either the old
            // complete list or the new one.
            m_registos = lista;
            ViewID vID = new ViewID();
            // primeiro vai o botão de varias formas
            m_butVarias = new EButton(m_ctx);
            m_butVarias.setText("Várias Formas");
            m_butVarias.setId(vID.getUniqueId());
            m_butVarias.setTextSize(18);
            m_butVarias.setBackgroundColor(m_colorUnselected);
            m_butVarias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inverte_64, 0, 0, 0);
            LinearLayout.LayoutParams plo = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            m_lo_Main.addView(m_butVarias, plo);
            m_butVarias.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the single selection and opens the dialog; amounts assigned earlier
                    // stay in r.valor and are shown again.
                    unselAll();
                    EButton but = (EButton) v;
                    but.setBackgroundColor(m_colorSelected);
                    m_variasselected = true;
                    // Selecionar várias
                    ShowDialogVarias();

                }
            });

            if (m_selVarias) {
                m_butVarias.setVisibility(View.VISIBLE);
            } else {
                m_butVarias.setVisibility(View.GONE);
            }

            // agora as formas de pagamento
            for (Registo r : m_registos) {
                EButton but = new EButton(m_ctx);
                but.setText(r.Descricao);
                but.setCompoundDrawables(Funcoes.drawable_bytearray2Drawable(m_ctx, r.Pic), null, null, null);
                but.setId(vID.getUniqueId());
                but.setMinWidth(120);
                but.setTextSize(18);
                but.setTag(r);
                but.setBackgroundColor(m_colorUnselected);
                r.but = but;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                p.setMargins(10, 0, 0, 0);
                m_lo_Main.addView(but, p);

                but.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Selecionar, só uma de cada vez
                        if (m_selVarias) {
                            // Going back to single mode keeps the per-entry amounts, but the
                            // getters ignore them until Várias Formas is chosen again.
                            m_variasselected = false;
                            m_butVarias.setBackgroundColor(m_colorUnselected);
                        }
                        Registo r = (Registo) ((EButton) v).getTag();
                        SelFP(r.Codigo);
                    }
                });

            }
            // Reapplies the code last passed to SelFP, so a selection made before or during
            // loading is shown on the new buttons.
            if (m_codSel != null) {
                SelFP(m_codSel);
            }

            super.onPostExecute(aVoid);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state to the strip, the Várias Formas button and each method button. Buttons
        // created by a later onPostExecute are not affected by this call.
        if (m_lo_Main != null) {
            m_lo_Main.setEnabled(enabled);
        }

        if (m_butVarias != null) {
            m_butVarias.setEnabled(enabled);
        }

        for (Registo r : m_registos) {
            if (r.but != null) {
                r.but.setEnabled(enabled);
            }

        }
        super.setEnabled(enabled);
    }
}
