/*
 * Shows a stock-on-hand preview for the filters passed in the launch Intent, and lets the user
 * print it. GetBaseIntent packs the user, end date, product, group, family and subfamily codes,
 * seller, sort clause and the portes/servicos flags into extras. onCreate unpacks them into
 * fields, fills the header labels, defines five list columns and starts a LoadMapa background
 * task. LoadMapa builds a parameterised query from the non-blank filters and adds one row per
 * product that has stock or outgoing quantity. The print button passes the same fields to
 * ImprimePDF or ImprimeDocs, depending on the configured printer model.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaExisteStkPreview extends Activity {
    Context m_ctx;
    CTabUtilizador m_utilizador;
    DB_Empresa m_dbe;
    CTabClientes m_cliente;
    ListViewManager m_lvwTabela;
    EButton butImprimir;
    EButton butFechar;
    TextView m_txtDataFim;
    TextView m_txtProduto, m_txtGrupo, m_txtFamilia, m_txtSubFamilia;
    ProgressDialog m_dialog;
    /**
     * Set once in onCreate from Funcoes.boolean_IsBigDisplay. It picks the tablet layout, enables
     * the four filter header labels and gives every column a weight.
     */
    private boolean bigscr = false;

    /**
     * Empty defaults stand for "no filter" when a key is absent from the extras. m_ordenacao is
     * appended as-is after Order by, so the caller has to supply a valid ordering expression.
     */
    String m_datafim = "",
            m_produto = "",
            m_grupo = "",
            m_familia = "",
            m_subfamilia = "",
            m_vendedor = "",
            m_ordenacao = "";
    /**
     * A value of 0 excludes products flagged as portes or as a service from the query. Any other
     * value keeps them.
     */
    int m_portes, m_servicos;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // m_dbe is handed to FuncoesDB.DbEmp_Close here, on back press and from the close button,
        // so the connection opened in onCreate is released on every exit path shown.
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Calls open on m_dbe again when an activity started from here returns, so the list and
        // printing can keep using the same DB_Empresa object.
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    /**
     * The extra keys written here must match the keys onCreate checks with containsKey. A
     * mismatched key leaves the field at its default.
     */
    public static Intent GetBaseIntent(
            Context pContext, CTabUtilizador pUtilizador, String pDataFim, String pProduto,
            String pGrupo, String pFamilia, String pSubFamilia, String pVendedor, String pOrdenacao,
            int pPortes, int pServicos) {
        Intent m_intent;
        Bundle mBundle;
        m_intent = new Intent(pContext, frmImpMapaExisteStkPreview.class);
        mBundle = new Bundle();
        mBundle.putSerializable("utilizador", pUtilizador);
        mBundle.putString("datafim", pDataFim);
        mBundle.putString("produto", pProduto);
        mBundle.putString("grupo", pGrupo);
        mBundle.putString("familia", pFamilia);
        mBundle.putString("subfamilia", pSubFamilia);
        mBundle.putString("vendedor", pVendedor);
        mBundle.putString("ordenacao", pOrdenacao);
        mBundle.putInt("portes", pPortes);
        mBundle.putInt("servicos", pServicos);
        m_intent.putExtras(mBundle);
        return m_intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_ctx = this;
        // The database is opened before the layout is set, because the header lookups, the list
        // and LoadMapa all read through m_dbe.
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        m_dbe.open();
        setTitle("Existências em Stock");
        bigscr = Funcoes.boolean_IsBigDisplay();
        if (bigscr) {
            setContentView(R.layout.frm_imp_mapaexistestk_preview_tab);
        } else {
            setContentView(R.layout.frm_imp_mapaexistestk_preview);
        }
        // Each field is overwritten only when its key is present, so an Intent built elsewhere
        // with fewer extras still works with the defaults.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("utilizador"))
                m_utilizador = (CTabUtilizador) args.getSerializable("utilizador");
            if (args.containsKey("datafim"))
                m_datafim = args.getString("datafim");
            if (args.containsKey("produto"))
                m_produto = args.getString("produto");
            if (args.containsKey("grupo"))
                m_grupo = args.getString("grupo");
            if (args.containsKey("familia"))
                m_familia = args.getString("familia");
            if (args.containsKey("subfamilia"))
                m_subfamilia = args.getString("subfamilia");
            if (args.containsKey("vendedor"))
                m_vendedor = args.getString("vendedor");
            if (args.containsKey("ordenacao"))
                m_ordenacao = args.getString("ordenacao");
            if (args.containsKey("portes"))
                m_portes = args.getInt("portes");
            if (args.containsKey("servicos"))
                m_servicos = args.getInt("servicos");
        }
        m_txtDataFim = (TextView) findViewById(R.id.frmImpMapaExisteStkPreview_txtDataFim);
        // The end date is shown in both layouts. The remaining filter labels exist only in the
        // big-screen layout.
        m_txtDataFim.setText(Funcoes.string_gData(m_datafim));
        if (bigscr) {
            m_txtProduto = (TextView) findViewById(R.id.frmImpMapaExisteStkPreview_txtProduto);
            // A non-blank code is resolved to "code description" through the matching table. A
            // blank code shows the "all" wording instead.
            if (m_produto.trim().length() > 0) {
                CTabProdutos m_tabprodutos = new CTabProdutos();
                m_tabprodutos.LoadDB(m_dbe, m_produto);
                m_txtProduto.setText(m_tabprodutos.Codigo + " " + m_tabprodutos.Descricao);
            } else m_txtProduto.setText("Todos os Produtos");
            m_txtGrupo = (TextView) findViewById(R.id.frmImpMapaExisteStkPreview_txtGrupo);
            if (m_grupo.trim().length() > 0) {
                CTabDefault m_default = new CTabDefault();
                // The same CTabDefault loader serves group, family and subfamily, differing only
                // in the table name passed.
                m_default._LoadDB(m_dbe, "TabGrupoPro", m_grupo);
                m_txtGrupo.setText(m_default.Codigo + " " + m_default.Descricao);
            } else m_txtGrupo.setText("Todos os Grupos");
            m_txtFamilia = (TextView) findViewById(R.id.frmImpMapaExisteStkPreview_txtFamilia);
            if (m_familia.trim().length() > 0) {
                CTabDefault m_default = new CTabDefault();
                m_default._LoadDB(m_dbe, "TabFamPro", m_familia);
                m_txtFamilia.setText(m_default.Codigo + " " + m_default.Descricao);
            } else m_txtFamilia.setText("Todos as Famílias");
            m_txtSubFamilia = (TextView) findViewById(R.id.frmImpMapaExisteStkPreview_txtSubFamilia);
            if (m_subfamilia.trim().length() > 0) {
                CTabDefault m_default = new CTabDefault();
                m_default._LoadDB(m_dbe, "TabSubFamPro", m_subfamilia);
                m_txtSubFamilia.setText(m_default.Codigo + " " + m_default.Descricao);
            } else m_txtSubFamilia.setText("Todos as Subfamílias");
        }
        butImprimir = (EButton) findViewById(R.id.frmImpMapaExisteStkPreview_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown before either printing path. Each listener
                // dismisses it, and when Bluetooth is off it is handed to TostaBluetooth.
                m_dialog = ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);
                // The PDF route is taken only when the configured printer model equals
                // BluetoothPrinter.modPDFDocument. Every other model goes through the Bluetooth
                // branch.
                if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
                    ImprimePDF ImprimPDF = new ImprimePDF(m_ctx, m_dialog);
                    ImprimPDF.setDBEmpresa(m_dbe);
                    ImprimPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String pError, String pPDFNomeNoInternalFolder) {
                            m_dialog.dismiss();
                            // An empty error string means success, and the generated PDF from the
                            // internal folder is then sent to the named external app. Otherwise a
                            // failure sound plays and an alert shows the error.
                            if (pError.trim().length() > 0) {
                                VibraSounds.Play_Fail(m_ctx);
                                new Alert(m_ctx).ShowInfoAlert("Atenção", pError, "OK");
                            } else {
                                Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", pPDFNomeNoInternalFolder);
                            }
                        }
                    });
                    ImprimPDF.ImprimeExistencias(
                            m_datafim, m_produto, m_grupo, m_familia, m_subfamilia, m_vendedor, m_ordenacao, m_portes, m_servicos);
                } else {
                    // ImprimeDocs is only built when CheckBluetoothEnabled returns true, so no
                    // printing is attempted with Bluetooth off.
                    if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
                        ImprimeDocs ImprimDocs = new ImprimeDocs(m_ctx, m_dialog, false);
                        ImprimDocs.setDBEmpresa(m_dbe);
                        ImprimDocs.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                            @Override
                            public void onImprimiu(String pError) {
                                m_dialog.dismiss();
                            }
                        });
                        ImprimDocs.ImprimeExistencias(
                                m_datafim, m_produto, m_grupo, m_familia, m_subfamilia, m_vendedor, m_ordenacao, m_portes, m_servicos);
                    } else Funcoes.TostaBluetooth(m_ctx, m_dialog);
                }
            }
        });
        butFechar = (EButton) findViewById(R.id.frmImpMapaExisteStkPreview_butCancelar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the connection before finish, matching the back-press path.
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });
        // ListView
        m_lvwTabela = (ListViewManager) findViewById(R.id.frmImpMapaExisteStkPreview_lvwTabela);
        // Row and header sizes are fixed in these units regardless of screen size. Only the column
        // weights change for big screens.
        m_lvwTabela._setTextSize(16);
        m_lvwTabela._setRowHeight(80);
        m_lvwTabela._setCabHeight(50);
        m_lvwTabela._setPermanentSelector(false);
        // Column keys such as "Codigo" must match the names used in _setColumnValue inside
        // LoadMapa, or the values have no column to land in.
        ListViewColumn _column = new ListViewColumn("Codigo", "Código", 150, 0, 0, "", 0);
        if (bigscr) _column.fieldWeigth = 1.4f;
        _column.paddingLeft = 10;
        m_lvwTabela._addColumn(_column);
        _column = new ListViewColumn("Descricao", "Descrição", 320, 0, 0, "", 0);
        if (bigscr) _column.fieldWeigth = 2.3f;
        m_lvwTabela._addColumn(_column);
        // The three quantity columns format with CasaDecQuant decimal places from the general
        // parameters.
        _column = new ListViewColumn("Entradas", "Entradas", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        if (bigscr) _column.fieldWeigth = 1.2f;
        m_lvwTabela._addColumn(_column);
        _column = new ListViewColumn("Saidas", "Saídas", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        if (bigscr) _column.fieldWeigth = 1.2f;
        m_lvwTabela._addColumn(_column);
        _column = new ListViewColumn("Existencia", "Exist.", 120, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
        if (bigscr) _column.fieldWeigth = 1.2f;
        _column.paddingRight = 10;
        m_lvwTabela._addColumn(_column);
        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        m_lvwTabela._setDBEmpresa(m_dbe);
        m_lvwTabela._setSorted(false);
        m_lvwTabela._setSortkey("Codigo");
        // Rows are added with record id 0 in LoadMapa, so NumRegisto is only named here as the id
        // field.
        m_lvwTabela._setFieldForRecordID("NumRegisto");
        // Rows are filled off the UI thread by LoadMapa, and the adapter is only notified in
        // onPostExecute once every row is in.
        LoadMapa m_loadmapa = new LoadMapa();
        m_loadmapa.execute();
        super.onCreate(savedInstanceState);
    }

    private class LoadMapa extends AsyncTask<Void, Void, Void> {
        ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            // This dialog is separate from m_dialog and covers only the loading phase.
            // onPostExecute dismisses it.
            dlg = new ProgressDialog(m_ctx);
            dlg.setMessage("Aguarde por Favor!");
            dlg.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DB_Empresa m_dbeMain = m_dbe;
            Cursor qry = null;
            ArrayList<String> auxArray = new ArrayList<String>();
            // The join supplies Produtos.Descricao and the Produtos filter columns. NumRegisto>0
            // is always present, so each later clause can start with "and".
            StringBuilder SQL = new StringBuilder(" Select ProdutosExistencias.*, Produtos.Descricao from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo Where ProdutosExistencias.NumRegisto>0 ");
            // Each non-blank filter appends both its placeholder and its value in the same order,
            // keeping auxArray aligned with the ? marks. For example, group G1 and family F2 give
            // "and Produtos.Grupo=? and Produtos.Familia=?" with arguments [G1, F2].
            if (m_produto.trim().length() > 0) {
                auxArray.add(m_produto);
                SQL.append(" and ProdutosExistencias.Codigo=? ");
            }
            if (m_grupo.trim().length() > 0) {
                auxArray.add(m_grupo);
                SQL.append(" and Produtos.Grupo=? ");
            }
            if (m_familia.trim().length() > 0) {
                auxArray.add(m_familia);
                SQL.append(" and Produtos.Familia=? ");
            }
            if (m_subfamilia.trim().length() > 0) {
                auxArray.add(m_subfamilia);
                SQL.append(" and Produtos.SubFamilia=? ");
            }
            // ifnull treats a missing flag as '0', so with m_portes 0 only products whose Portes
            // is null or '0' remain.
            if (m_portes == 0) {
                SQL.append(" and ifnull(Produtos.Portes,'0')='0' ");
            }
            if (m_servicos == 0) {
                SQL.append(" and ifnull(Produtos.Servico,'0')='0' ");
            }
            // The ordering clause is concatenated rather than bound, since placeholders cannot
            // stand for column names.
            SQL.append(" Order by " + m_ordenacao);
            qry = m_dbeMain.Database().rawQuery(SQL.toString(), Funcoes.stringarray_ArrayList2Array(auxArray));
            if (qry != null) {
                while (qry.moveToNext()) {
                    String m_desc = "";
                    // Reference-controlled products get the two configured reference labels with
                    // their values on a second line. A third line with the formatted validity date
                    // is added when one is stored.
                    if (FuncoesDB.ci(qry, "ControloRef") == 1) {
                        m_desc = FuncoesDB.cs(qry, "Descricao");
                        m_desc += "\n" + MainMod.config_ParamGeral.DescRef0 + ": " + FuncoesDB.cs(qry, "Ref0") + ", " +
                                MainMod.config_ParamGeral.DescRef1 + ": " + FuncoesDB.cs(qry, "Ref1");
                        if (FuncoesDB.cs(qry, "RefDtValidade").trim().length() > 0)
                            m_desc += "\nDt. Validade:" + Funcoes.string_gData(FuncoesDB.cs(qry, "RefDtValidade"));
                    } else m_desc = FuncoesDB.cs(qry, "Descricao");
                    String codigo = qry.getString(qry.getColumnIndex("Codigo"));
                    // Outgoing quantity is computed per row, up to m_datafim, for that row's Ref0,
                    // Ref1 and validity date. Each reference combination of a product is therefore
                    // counted separately.
                    double saidas = FuncoesVerba.CalcSaidasAteData(m_dbeMain, codigo, m_datafim,
                            FuncoesDB.cs(qry, "Ref0"), FuncoesDB.cs(qry, "Ref1"), FuncoesDB.cs(qry, "RefDtValidade"));
                    // Skip products with no stock and no outgoing movements up to the end date
                    if ((FuncoesDB.cd(qry, "QuantExiste") != 0) || (saidas != 0)) {
                        // _addItem returns the new row index, which the following _setColumnValue
                        // calls address.
                        int row = m_lvwTabela._addItem(0L, -1, false);
                        m_lvwTabela._setColumnValue(row, "Codigo", codigo, false);
                        m_lvwTabela._setColumnValue(row, "Descricao", m_desc, false);
                        m_lvwTabela._setColumnValue(row, "Entradas", qry.getDouble(qry.getColumnIndex("QuantIni")), false);
                        m_lvwTabela._setColumnValue(row, "Saidas", saidas, false);
                        // Existencia is derived from QuantIni rather than from QuantExiste. For
                        // example, QuantIni 10 and saidas 3 give Entradas 10, Saidas 3 and
                        // Existencia 7.
                        double quantexiste = qry.getDouble(qry.getColumnIndex("QuantIni")) - saidas;
                        m_lvwTabela._setColumnValue(row, "Existencia", quantexiste, false);
                    }
                }
                // The cursor is closed only after every row has been read, since all column reads
                // go through it.
                qry.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Notifying once after the loop refreshes the list with all rows added in
            // doInBackground, and only then is the loading dialog removed.
            m_lvwTabela._notifyAdapter();
            dlg.dismiss();
            super.onPostExecute(result);
        }
    }
}
