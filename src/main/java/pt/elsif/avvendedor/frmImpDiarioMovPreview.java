/*
 * Shows the movement journal rows for the dates and type received from frmImpDiarioMov, followed
 * by one total row per movement type, and can print the same selection. onCreate reads the extras
 * set by GetBaseIntent, shows the dates and the type description, defines the list columns and
 * then starts LoadMapa. LoadMapa queries MovCliente joined with TabTipoMov in the background and
 * adds one row per movement. For movements not in state "A" it also passes the amounts by type to
 * a CTotalizador. Its onPostExecute then appends one bold row per type and refreshes the list. The
 * print button reuses m_dataini, m_datafim and m_tipo and picks ImprimePDF or ImprimeDocs by
 * printer model, as the selection screen does. m_dbe serves the type lookup, the list and the
 * printers, and is closed on destroy, back or close.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMovPreview extends Activity {

    private boolean bigscr = false;
    Context m_ctx ;
    DB_Empresa m_dbe ;
    ProgressDialog m_dialog;
    CTabUtilizador m_utilizador;
    CTabClientes m_cliente;
    /**
     * Start as empty strings, so a missing extra leaves "" rather than null; an empty m_tipo means
     * all movement types, both in the header and in the query.
     */
    String m_tipo = "", m_dataini = "", m_datafim ="";
    ListViewManager m_lvwTabela;
    TextView m_txtDataIni, m_txtDataFim,m_txtTipo;
    EButton butImprimir,butFechar;

    /**
     * Closes the company database when the screen goes, not when it pauses, since the list is
     * loaded from it in the background.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reopens the database when a screen started from here returns.
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    /**
     * The dates travel as strings in the form the query compares against MovCliente.Data, and tipo
     * may be empty to select every type.
     */
    public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador, String dataini, String datafim, String tipo) {
        Intent intent = new Intent(ctx, frmImpDiarioMovPreview.class);
        Bundle extras = new Bundle();
        extras.putSerializable("utilizador", utilizador);
        extras.putString("dataini",dataini);
        extras.putString("datafim",datafim);
        extras.putString("tipo",tipo);
        intent.putExtras(extras);
        return intent;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        m_ctx = this;

        m_dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        // Opened before the type lookup and the list setup below, which both use this handle.
        m_dbe.open();

        setTitle("Diário de Movimentos");

        // LAYOUT
        bigscr = Funcoes.boolean_IsBigDisplay();

        if (bigscr) {
            setContentView(R.layout.frm_imp_diariomov_preview_tab);
        } else
            setContentView(R.layout.frm_imp_diariomov_preview_tab);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("utilizador")) {
                m_utilizador=(CTabUtilizador)extras.getSerializable("utilizador");
            }
            if (extras.containsKey("dataini")) {
                m_dataini=extras.getString("dataini");
            }
            if (extras.containsKey("datafim")) {
                m_datafim=extras.getString("datafim");
            }
            if (extras.containsKey("tipo")) {
                m_tipo=extras.getString("tipo");
            }
        }

        // LOAD DADOS
        m_txtDataIni = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataIni);
        // Dates arrive in stored form and are formatted for display; the list rows are formatted
        // the same way.
        m_txtDataIni.setText(Funcoes.string_gData(m_dataini));

        m_txtDataFim = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtDataFim);
        m_txtDataFim.setText(Funcoes.string_gData(m_datafim));

        m_txtTipo = (TextView)findViewById(R.id.frmImpDiarioMovPreview_txtTipo);
        // A non-empty type is looked up to show its code and description; an empty one shows the
        // all-types text.
        if (m_tipo.trim().length()>0) {
            CTabTipoMov tipomov=new CTabTipoMov();
            tipomov.LoadDB(m_dbe,m_tipo);
            m_txtTipo.setText(tipomov.Codigo+" "+tipomov.Descricao);
        } else {
            m_txtTipo.setText("Todos os Tipos de Movimento");
        }


        // BOTOES

        // Imprimir
        butImprimir = (EButton)findViewById(R.id.frmImpDiarioMovPreview_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                /// IMPRIMIR
                m_dialog= ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!",true);

                // Same printer choice as in the selection screen: a PDF file sent to an external
                // app, or Bluetooth printing.
                if (MainMod.config_PrinterModel== BluetoothPrinter.modPDFDocument) {

                    ImprimePDF printAtenas=new ImprimePDF(m_ctx,m_dialog);
                    printAtenas.setDBEmpresa(m_dbe);
                    printAtenas.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String erro, String ficheiro) {

                            // Closed first so the progress dialog never stays open, whatever the
                            // outcome.
                            m_dialog.dismiss();

                            if (erro.trim().length()>0) {
                                VibraSounds.Play_Fail(m_ctx);
                                new Alert(m_ctx).ShowInfoAlert("Atenção",erro,"OK");
                                return;
                            }

                            Funcoes.void_SendPDF2App((Activity) m_ctx,"com.happy2print.premium",ficheiro);

                        }
                    });

                    printAtenas.ImprimeDiario(
                            m_dataini,
                            m_datafim,
                            m_tipo
                    );



                } else {


                    // With Bluetooth off, the open progress dialog goes to TostaBluetooth and
                    // printing stops.
                    if (!Funcoes.CheckBluetoothEnabled((Activity)m_ctx)) {
                        Funcoes.TostaBluetooth(m_ctx, m_dialog);
                        return;
                    }

                    ImprimeDocs print=new ImprimeDocs(m_ctx,m_dialog,false);
                    print.setDBEmpresa(m_dbe);
                    print.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
                        @Override
                        public void onImprimiu(String erro) {
                            // The error text is not used here; the callback only closes the
                            // dialog.
                            m_dialog.dismiss();
                        }
                    });

                    print.ImprimeDiario(
                            m_dataini,
                            m_datafim,
                            m_tipo
                    );

                }

            }
        });

        // Sair
        butFechar = (EButton)findViewById(R.id.frmImpDiarioMovPreview_butCancelar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });

        // LVW
        m_lvwTabela = (ListViewManager)findViewById(R.id.frmImpDiarioMovPreview_lvwTabela);

        // PREPARAR ATRIBUTOS
        m_lvwTabela._setTextSize(16);
        m_lvwTabela._setRowHeight(50);
        m_lvwTabela._setCabHeight(50);

        m_lvwTabela._setPermanentSelector(false);

        ListViewColumn
                column;

        // Each column is keyed by its first argument and titled by its second; the keys must match
        // the names used in _setColumnValue and _setBold below.
        column=new ListViewColumn("Data","Data",120,0,0,"",0);
        column.paddingLeft=10;
        m_lvwTabela._addColumn(column);


        column=new ListViewColumn("Tipo","Tipo",80,0,0,"",0);
        m_lvwTabela._addColumn(column);

        column=new ListViewColumn("TipoDesc","Descrição Tipo",200,0,0,"",0);
        m_lvwTabela._addColumn(column);

        column=new ListViewColumn("Numero","Número",110,0,0,"",0);
        m_lvwTabela._addColumn(column);

        column=new ListViewColumn("Codigo","Cliente",120,0,0,"",0);
        m_lvwTabela._addColumn(column);

        column = new ListViewColumn("ClienteDesc", "Descrição Cliente", 300, 0, 0, "", 0);
        m_lvwTabela._addColumn(column);

        // The money columns pass MainMod.config_ParamGeral.CasaDec as the last argument, where the
        // text columns pass 0.
        column = new ListViewColumn("ILiquido", "Ilíquido", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela._addColumn(column);

        column = new ListViewColumn("Desconto", "Desconto", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela._addColumn(column);

        column = new ListViewColumn("Iva", "Iva", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela._addColumn(column);

        column = new ListViewColumn("DescFinanc", "Desc.Fin.", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela._addColumn(column);

        column = new ListViewColumn("TotalDoc", "Total", 130, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwTabela._addColumn(column);

        // Filled from the cursor for every movement row, but not for the total rows added in
        // onPostExecute.
        column=new ListViewColumn("Estado","Estado",0,0,0,"",0);
        m_lvwTabela._addColumn(column);

        m_lvwTabela._setDbName(MainMod.DB_EmpresaName);
        m_lvwTabela._setDBEmpresa(m_dbe);

        m_lvwTabela._setSorted(true);
        // The sort key is the Data column, which holds the date already formatted for display.
        m_lvwTabela._setSortkey("Data");
        m_lvwTabela._setFieldForRecordID("NumRegisto");

        // Started only after every column exists, since the background task sets values by column
        // key.
        new LoadMapa().execute();
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the list off the UI thread and then adds the per-type total rows on it.
     */
    private class LoadMapa extends AsyncTask<Void, Void, Void> {
        ProgressDialog dlg;

        /**
         * Filled in doInBackground for each movement not in state "A", and read in onPostExecute
         * to build the total rows.
         */
        CTotalizador totais=new CTotalizador();



        @Override
        protected void onPreExecute() {

            // Shown on the UI thread before the query starts, and dismissed only after the list is
            // refreshed.
            dlg = new ProgressDialog(m_ctx);
            dlg.setMessage("Aguarde por Favor!");
            dlg.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Uses the handle opened in onCreate, which stays open until onDestroy, back or close.
            SQLiteDatabase db = m_dbe.Database();
            ArrayList<String> qargs = new ArrayList<String>();
            int row;
            Cursor cursor;

            // The first two placeholders bind to the start and end dates, and both ends of the
            // range are inclusive.
            qargs.add(m_dataini);
            qargs.add(m_datafim);

            StringBuilder sql = new StringBuilder();
            sql.append("Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc  from MovCliente  ");
            sql.append(" Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo ");
            sql.append(" Where MovCliente.Data>=? and MovCliente.Data<=? ");
            // The type filter and its argument are added together, so the third placeholder lines
            // up with m_tipo.
            if (m_tipo.trim().length()>0) {
                sql.append(" and MovCliente.Tipo=?");
                qargs.add(m_tipo);
            }
            // Leaves out rows with a non-zero RegistoServer; a null value counts as 0 and the row
            // is kept.
            sql.append(" and ifnull(RegistoServer,0)=0");
            sql.append(" Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");

            // The argument list is turned into the array that rawQuery takes.
            cursor = db.rawQuery(sql.toString(), Funcoes.stringarray_ArrayList2Array(qargs));

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // Rows are added without refreshing the view; the adapter is notified once, in
                    // onPostExecute.
                    row = m_lvwTabela._addItem(0L, -1, false);
                    m_lvwTabela._setColumnValue(row, "Estado", cursor.getString(cursor.getColumnIndex("Estado")), false);
                    m_lvwTabela._setColumnValue(row, "Data", Funcoes.string_gData(cursor.getString(cursor.getColumnIndex("Data"))), false);
                    m_lvwTabela._setColumnValue(row, "Tipo", cursor.getString(cursor.getColumnIndex("Tipo")), false);
                    m_lvwTabela._setColumnValue(row, "TipoDesc", cursor.getString(cursor.getColumnIndex("TipoDesc")), false);
                    m_lvwTabela._setColumnValue(row, "Numero", cursor.getString(cursor.getColumnIndex("Numero")), false);
                    m_lvwTabela._setColumnValue(row, "Codigo", cursor.getString(cursor.getColumnIndex("Codigo")), false);
                    // The client description comes from MovCliente's own Descricao column; the
                    // type description arrives under the alias TipoDesc.
                    m_lvwTabela._setColumnValue(row, "ClienteDesc", cursor.getString(cursor.getColumnIndex("Descricao")), false);

                    // The Ilíquido column shows MovCliente.Valor.
                    m_lvwTabela._setColumnValue(row, "ILiquido", cursor.getDouble(cursor.getColumnIndex("Valor")), false);
                    m_lvwTabela._setColumnValue(row, "Desconto", cursor.getDouble(cursor.getColumnIndex("Desconto")), false);
                    m_lvwTabela._setColumnValue(row, "Iva", cursor.getDouble(cursor.getColumnIndex("Iva")), false);
                    m_lvwTabela._setColumnValue(row, "DescFinanc", cursor.getDouble(cursor.getColumnIndex("DescontoFinanceiro")), false);
                    m_lvwTabela._setColumnValue(row, "TotalDoc", cursor.getDouble(cursor.getColumnIndex("TotalDoc")), false);

                    // Rows in state "A" go through PoeEliminadosAVermelho and add nothing to
                    // totais; every other row adds its amounts to it.
                    if (FuncoesDB.cs(cursor,"Estado").equals("A")) {
                        MainMod.PoeEliminadosAVermelho(row,m_lvwTabela,"","TipoDesc",false);
                    } else {
                        // Each call is keyed by the type code and names its amount by a field such
                        // as "total" or "iva"; only the "total" call carries the label later shown
                        // on the total row.
                        totais.setValue(
                                cursor.getString(cursor.getColumnIndex("Tipo")),
                                "TOTAL de ("+cursor.getString(cursor.getColumnIndex("Tipo"))+") "+cursor.getString(cursor.getColumnIndex("TipoDesc")),
                                cursor.getDouble(cursor.getColumnIndex("TotalDoc")),
                                "total"
                        );

                        totais.setValue(
                                cursor.getString(cursor.getColumnIndex("Tipo")),
                                "",
                                cursor.getDouble(cursor.getColumnIndex("Valor")),
                                "iliq"
                        );

                        totais.setValue(
                                cursor.getString(cursor.getColumnIndex("Tipo")),
                                "",
                                cursor.getDouble(cursor.getColumnIndex("Desconto")),
                                "desc"
                        );

                        totais.setValue(
                                cursor.getString(cursor.getColumnIndex("Tipo")),
                                "",
                                cursor.getDouble(cursor.getColumnIndex("DescontoFinanceiro")),
                                "descf"
                        );

                        totais.setValue(
                                cursor.getString(cursor.getColumnIndex("Tipo")),
                                "",
                                cursor.getDouble(cursor.getColumnIndex("Iva")),
                                "iva"
                        );

                    }
                }

                // A null cursor skips this block and leaves the list without movement rows; the
                // total rows still follow, one for each type held in totais.
                cursor.close();

            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            int row;
            // Adds one row for each type key held in totais, placed after all movement rows.
            for (Map.Entry<String, Map<String,Double>> entry : totais.values().entrySet()) {

                row=m_lvwTabela._addItem(0L,-1,false);

                // The label comes from getDesc for that type key; it is the text passed with the
                // "total" amount.
                m_lvwTabela._setColumnValue(row,"ClienteDesc",totais.getDesc(entry.getKey()),false);

                // Each lookup uses a field name passed to setValue in doInBackground.
                m_lvwTabela._setColumnValue(row,"TotalDoc",entry.getValue().get("total"),false);
                m_lvwTabela._setColumnValue(row,"Iva",entry.getValue().get("iva"),false);
                m_lvwTabela._setColumnValue(row,"Desconto",entry.getValue().get("desc"),false);
                m_lvwTabela._setColumnValue(row,"DescFinanc",entry.getValue().get("descf"),false);
                m_lvwTabela._setColumnValue(row,"ILiquido",entry.getValue().get("iliq"),false);

                m_lvwTabela._setBold(row,"ClienteDesc",true);
                m_lvwTabela._setBold(row,"TotalDoc",true);
                m_lvwTabela._setBold(row,"Iva",true);
                m_lvwTabela._setBold(row,"Desconto",true);
                m_lvwTabela._setBold(row,"DescFinanc",true);
                m_lvwTabela._setBold(row,"ILiquido",true);

            }

            // A single refresh shows every movement row and total row added so far.
            m_lvwTabela._notifyAdapter();


            // Dismissed only after the list is refreshed, so the dialog stays up for the whole
            // load.
            dlg.dismiss();

            super.onPostExecute(result);
        }
    }

}
