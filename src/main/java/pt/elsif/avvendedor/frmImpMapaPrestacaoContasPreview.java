/*
 * Shows an on-screen preview of the "Prestação de Contas" report for a date range and optional
 * customer group, family and subfamily codes, and lets the user print it. onCreate reads the
 * filters from extras built by GetBaseIntent, fills the header labels, sets up a five-column list
 * and starts a CPrestacaoContas run; its finished callback calls LoadPrestacaoContas, which writes
 * the totals into the list and dismisses the waiting dialog. The print button passes the same
 * filters to a PDF path or a Bluetooth printer path, chosen by the configured printer model. The
 * labels, list, computation and printers all share the database handle m_dbe.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContasPreview extends Activity {

    /**
     * Set once in onCreate and used only to choose between the large-display layout and the normal
     * layout.
     */
    private boolean bigscr = false;

    Context m_ctx;
    DB_Empresa m_dbe;

    /**
     * Filter values start empty and keep that value for any key missing from the extras; the same
     * strings go unchanged to CPrestacaoContas and to both print paths.
     */
    String m_grupo = "";
    String m_fam = "";
    String m_subfam = "";
    String m_dataini = "";
    String m_datafim = "";

    EButton butImprimir, butCancelar;


    CPrestacaoContas m_cpc;
    ListViewManager m_lvwTabela;
    /**
     * Holds whichever progress dialog is current: the loading dialog from onCreate, or the one
     * each print click creates in its place.
     */
    ProgressDialog dlg;

    TextView m_txtDataIni, m_txtDataFim, m_txtGrupo, m_txtFamilia, m_txtSubfamilia;

    public frmImpMapaPrestacaoContasPreview()  {}

    @Override
    protected void onPause() {
        super.onPause();

        // The handle is closed whenever the activity leaves the foreground, so onResume must
        // reopen it before any further database work.
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onResume() {
        super.onResume();

        m_dbe.open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reopens the handle after another activity returns a result, since the pause before it
        // closed the handle.
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {

        // Closes the handle before the default back handling finishes the activity.
        FuncoesDB.DbEmp_Close(m_dbe);

        super.onBackPressed();
    }

    /**
     * The extra keys set here must match the keys onCreate reads; any filter passed as an empty
     * string shows as "all" in the preview.
     */
    public static Intent GetBaseIntent(Context ctx, String dataini, String datafim, String grupo, String fam, String subfam) {
        Intent intent = new Intent(ctx, frmImpMapaPrestacaoContasPreview.class);

        Bundle b;
        b = new Bundle();
        b.putString("dataini", dataini);
        b.putString("datafim", datafim);

        b.putString("grupo", grupo);
        b.putString("fam", fam);
        b.putString("subfam", subfam);

        intent.putExtras(b);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_ctx = this;

        // Opened before the layout is built because the filter labels below read lookup tables
        // through this handle.
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        m_dbe.open();

        setTitle("Prestação de Contas");

        // A big display selects the tablet layout; both layouts must define every view id this
        // method looks up.
        bigscr = Funcoes.boolean_IsBigDisplay();

        if (bigscr) {
            setContentView(R.layout.frm_imp_mapaprestacaocontas_preview_tab);
        } else {
            setContentView(R.layout.frm_imp_mapaprestacaocontas_preview);
        }

        Bundle b = this.getIntent().getExtras();

        if (b != null) {

            if (b.containsKey("grupo")) {
                m_grupo = b.getString("grupo");
            }

            if (b.containsKey("fam")) {
                m_fam = b.getString("fam");
            }

            if (b.containsKey("subfam")) {
                m_subfam = b.getString("subfam");
            }

            if (b.containsKey("dataini")) {
                m_dataini = b.getString("dataini");
            }

            if (b.containsKey("datafim")) {
                m_datafim = b.getString("datafim");
            }
        }

        // This dialog stays up until LoadPrestacaoContas dismisses it after the computation ends.
        dlg = new ProgressDialog(m_ctx);
        dlg.setMessage("Aguarde por Favor!");
        dlg.show();

        m_txtDataIni = findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtDataIni);
        // Only the label shows the formatted date; m_dataini and m_datafim keep their raw form for
        // the computation and printing.
        m_txtDataIni.setText(Funcoes.string_gData(m_dataini));

        m_txtDataFim = findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtDataFim);
        m_txtDataFim.setText(Funcoes.string_gData(m_datafim));

        m_txtGrupo = findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtGrupo);

        if (m_grupo.trim().length() > 0) {

            CTabDefault tab = new CTabDefault();

            if (tab._LoadDB(m_dbe, "TabGrupoCli", m_grupo)) {
                m_txtGrupo.setText(tab.Codigo + " " + tab.Descricao);
            }
        } else {
            m_txtGrupo.setText("Todos os Grupos");
        }

        m_txtFamilia = findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtFamilia);

        if (m_fam.trim().length() > 0) {

            CTabDefault tab = new CTabDefault();

            if (tab._LoadDB(m_dbe, "TabFamCli", m_fam)) {
                m_txtFamilia.setText(tab.Codigo + " " + tab.Descricao);
            }
        } else {
            m_txtFamilia.setText("Todas as Famílias");
        }

        m_txtSubfamilia = findViewById(R.id.frmImpMapaPrestacaoContasPreview_txtSubFamilia);

        if (m_subfam.trim().length() > 0) {

            CTabDefault tab = new CTabDefault();

            if (tab._LoadDB(m_dbe, "TabSubFamCli", m_subfam)) {
                m_txtSubfamilia.setText(tab.Codigo + " " + tab.Descricao);
            }
        } else {
            m_txtSubfamilia.setText("Todas as Subfamílias");
        }

        butImprimir = findViewById(R.id.frmImpMapaPrestacaoContasPreview_butImprimir);
        butImprimir._setAutoResizeImgs(false);

        butImprimir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Replaces dlg with a new dialog, and each printer's completion callback dismisses
                // that new one.
                dlg = ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);

                // With the PDF model configured, no Bluetooth check is made; every other model
                // prints through ImprimeDocs and needs Bluetooth on.
                if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {

                    ImprimePDF impPDF = new ImprimePDF(m_ctx, dlg);
                    impPDF.setDBEmpresa(m_dbe);

                    impPDF.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String error, String filename) {
                            dlg.dismiss();

                            // An empty error string counts as success, and only then is the
                            // generated file sent to the external app whose package name is
                            // passed.
                            if (error.trim().length() > 0) {
                                VibraSounds.Play_Fail(m_ctx);

                                new Alert(m_ctx).ShowInfoAlert("Atenção", error, "OK");
                            } else {
                                Funcoes.void_SendPDF2App((Activity)m_ctx, "com.happy2print.premium", filename);
                            }
                        }
                    });

                    impPDF.ImprimePrestacaoContas(m_dataini, m_datafim, m_grupo, m_fam, m_subfam);

                } else {

                    // If Bluetooth is off, no print object is created, and the current dialog is
                    // handed to Funcoes.TostaBluetooth.
                    if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
                        ImprimeDocs impDoc = new ImprimeDocs(m_ctx, dlg, false);
                        impDoc.setDBEmpresa(m_dbe);
                        impDoc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                            @Override
                            public void onImprimiu(String ErrMsg) {
                                // The error message is ignored here; the callback only dismisses
                                // the dialog.
                                dlg.dismiss();
                            }
                        });

                        impDoc.ImprimePrestacaoContas(m_dataini, m_datafim, m_grupo, m_fam, m_subfam);
                    } else {
                        Funcoes.TostaBluetooth(m_ctx, dlg);
                    }
                }
            }

        });

        butCancelar = findViewById(R.id.frmImpMapaPrestacaoContasPreview_butCancelar);
        butCancelar._setAutoResizeImgs(false);

        butCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes the handle before finish(), just as onBackPressed does.
                FuncoesDB.DbEmp_Close(m_dbe);

                finish();
            }
        });

        // The list's columns are named Col1 to Col5 and hold no fixed meaning: each section of
        // LoadPrestacaoContas writes its own header row.
        m_lvwTabela = findViewById(R.id.frmImpMapaPrestacaoContasPreview_lvwTabela);
        m_lvwTabela._setTextSize(16);
        m_lvwTabela._setRowHeight(50);
        m_lvwTabela._setCabHeight(20);
        m_lvwTabela._setPermanentSelector(false);

        // Col1 is wider than the others (300 against 120) and padded on the left, because it
        // carries the descriptions, while Col2 to Col5 carry numbers or short headings.
        ListViewColumn lvcCol1 = new ListViewColumn("Col1", "", 300, 0, 0, "", 0);
        lvcCol1.paddingLeft = 10;
        m_lvwTabela._addColumn(lvcCol1);

        m_lvwTabela._addColumn(new ListViewColumn("Col2", "", 120, 1, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Col3", "", 120, 1, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Col4", "", 120, 1, 0, "", 0));
        m_lvwTabela._addColumn(new ListViewColumn("Col5", "", 120, 1, 0, "", 0));

        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        m_lvwTabela._setDBEmpresa(m_dbe);
        m_lvwTabela._setSorted(true);
        // Col1 holds the text that identifies each record, and _InitAdapter is called only after
        // all columns and settings are in place.
        m_lvwTabela._setFieldForRecordID("Col1");
        m_lvwTabela._InitAdapter();

        // The computation gets the same raw filter strings that the print paths receive.
        m_cpc = new CPrestacaoContas(m_ctx, m_dataini, m_datafim, m_grupo, m_fam, m_subfam);
        m_cpc._setDBEmpresa(m_dbe);

        m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {
            @Override
            public void onPrestacaoContasFinished(boolean ok) {

                // When ok is false, no rows are added and LoadPrestacaoContas is never called.
                if (ok) {
                    LoadPrestacaoContas();
                }

            }
        });

        // Results are not read here; the report rows are built only in the finished callback
        // above.
        m_cpc.execute();

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds five sections in a fixed order: movement types, client counts, VAT rates with totals,
     * payment methods, and products with their movement types. Each section opens with a header
     * row in the same list, and a bare _addItem call with no values set creates the blank row
     * between sections. _addItem returns the new row's index, which each _setColumnValue call
     * targets.
     */
    private void LoadPrestacaoContas() {
        int i;

        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "TIPOS DE MOVIMENTO");
        m_lvwTabela._setColumnValue(i, "Col2", "do Nr.");
        m_lvwTabela._setColumnValue(i, "Col3", "ao Nr.");
        m_lvwTabela._setColumnValue(i, "Col5", "VALOR");

        for (CPrestacaoContas.CTotTiposMov tm : m_cpc.TotaisTipoMov) {
            i = m_lvwTabela._addItem();
            m_lvwTabela._setColumnValue(i, "Col1", tm.TipoMov + " " + tm.TipoMovDesc);
            m_lvwTabela._setColumnValue(i, "Col2", tm.NumeroIni);
            m_lvwTabela._setColumnValue(i, "Col3", tm.NumeroFim);
            // Money columns use the configured decimal places, CasaDec.
            m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(tm.TotalMov, MainMod.config_ParamGeral.CasaDec));
        }

        // blank separator row
        m_lvwTabela._addItem();

        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "CONTAGENS DE CLIENTES");
        m_lvwTabela._setColumnValue(i, "Col5", "TOTAL");

        for (CPrestacaoContas.CCountClientes cc : m_cpc.TotaisClientes) {
            i = m_lvwTabela._addItem();
            m_lvwTabela._setColumnValue(i, "Col1", cc.ItemDesc);
            // Counts are formatted with zero decimals.
            m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(cc.Count, 0));
        }

        m_lvwTabela._addItem();

        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "TAB.IVA");
        m_lvwTabela._setColumnValue(i, "Col2", "TAXA");
        m_lvwTabela._setColumnValue(i, "Col3", "DESCONTO");
        m_lvwTabela._setColumnValue(i, "Col4", "INCIDÊNCIA");
        m_lvwTabela._setColumnValue(i, "Col5", "MONTANTE");

        // These totals build up only over the VAT rows and go into the TOTAIS row. For example,
        // incidences of 100 and 50 give 150. The rate column has no total.
        double tIncid, tValor, tDesc;
        tIncid = tValor = tDesc = 0;

        for (Map.Entry<?, CPrestacaoContas.CResIva> rv : m_cpc.TotaisIva.entrySet()) {

            i = m_lvwTabela._addItem();
            m_lvwTabela._setColumnValue(i, "Col1", "[" + rv.getValue().Codigo + "] " + rv.getValue().Descricao);
            m_lvwTabela._setColumnValue(i, "Col2", Funcoes.string_FDNum(rv.getValue().Taxa, 2));
            m_lvwTabela._setColumnValue(i, "Col3", Funcoes.string_FDNum(rv.getValue().Desconto, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela._setColumnValue(i, "Col4", Funcoes.string_FDNum(rv.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(rv.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            tIncid += rv.getValue().Incidencia;
            tValor += rv.getValue().Valor;
            tDesc += rv.getValue().Desconto;
        }
        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "TOTAIS");
        m_lvwTabela._setColumnValue(i, "Col3", Funcoes.string_FDNum(tDesc, MainMod.config_ParamGeral.CasaDec));
        m_lvwTabela._setColumnValue(i, "Col4", Funcoes.string_FDNum(tIncid, MainMod.config_ParamGeral.CasaDec));
        m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(tValor, MainMod.config_ParamGeral.CasaDec));

        m_lvwTabela._addItem();

        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "FORMA PAGAMENTO:");
        // Col2 and Col3 are set to empty strings, so this header row shows only the PAGAM. and
        // RECEB. headings.
        m_lvwTabela._setColumnValue(i, "Col2", "");
        m_lvwTabela._setColumnValue(i, "Col3", "");
        m_lvwTabela._setColumnValue(i, "Col4", "PAGAM.");
        m_lvwTabela._setColumnValue(i, "Col5", "RECEB.");

        for (Map.Entry<?, CPrestacaoContas.CResPagaComo> rv : m_cpc.TotaisPagaComo.entrySet()) {

            i = m_lvwTabela._addItem();
            m_lvwTabela._setColumnValue(i, "Col1", "[" + rv.getValue().Codigo + "] " + rv.getValue().Descricao);
            m_lvwTabela._setColumnValue(i, "Col4", Funcoes.string_FDNum(rv.getValue().Pag, MainMod.config_ParamGeral.CasaDec));
            m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(rv.getValue().Rec, MainMod.config_ParamGeral.CasaDec));
        }

        m_lvwTabela._addItem();

        i = m_lvwTabela._addItem();
        m_lvwTabela._setColumnValue(i, "Col1", "PRODUTO/TIPO");
        m_lvwTabela._setColumnValue(i, "Col2", "ILÍQUIDO");
        m_lvwTabela._setColumnValue(i, "Col3", "DESCONTO");
        m_lvwTabela._setColumnValue(i, "Col4", "IVA");
        m_lvwTabela._setColumnValue(i, "Col5", "TOTAL");

        // Each product row shows only its code and description, followed by one row of amounts per
        // movement type and then a blank row, so the amounts always sit on the movement-type rows.
        for (Map.Entry<?, CPrestacaoContas.CResProd> rp : m_cpc.TotaisProd.entrySet() ) {

            i = m_lvwTabela._addItem();
            m_lvwTabela._setColumnValue(i, "Col1", "[" + rp.getValue().Codigo + "] " + rp.getValue().Descricao);

            for (Map.Entry<?, CPrestacaoContas.CResProdTipoMov> rt : rp.getValue().TiposMov.entrySet()) {

                i = m_lvwTabela._addItem();
                m_lvwTabela._setColumnValue(i, "Col1", "[" + rt.getValue().Codigo + "] " + rt.getValue().Descricao);
                m_lvwTabela._setColumnValue(i, "Col2", Funcoes.string_FDNum(rt.getValue().ValorIliq, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela._setColumnValue(i, "Col3", Funcoes.string_FDNum(rt.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela._setColumnValue(i, "Col4", Funcoes.string_FDNum(rt.getValue().ValIva, MainMod.config_ParamGeral.CasaDec));
                m_lvwTabela._setColumnValue(i, "Col5", Funcoes.string_FDNum(rt.getValue().Tot, MainMod.config_ParamGeral.CasaDec));
            }

            m_lvwTabela._addItem();

        }

        // Closes the loading dialog shown in onCreate once every row is in place.
        dlg.dismiss();
    }

}
