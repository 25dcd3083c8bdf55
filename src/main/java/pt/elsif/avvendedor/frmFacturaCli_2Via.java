/*
 * Lists client documents that have a record number and no server record, filtered by client and
 * movement type, and lets the user annul one, print a second copy, or open a tobacco entry for it.
 * onCreate opens the company database, sets up the two pickers and the list, wires the buttons,
 * and starts CarregaDocs. CarregaDocs builds the SQL and its parameters, then loads the list on
 * the UI thread. All helpers share the connection m_dbe. It is opened in onCreate and onResume,
 * and closed in onPause, on back and by the close button.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmFacturaCli_2Via extends Activity {

    /**
     * Holds the activity itself; it is the context for alerts and sounds and is cast back to
     * Activity for Bluetooth checks and PDF sending.
     */
    Context m_ctx;
    /**
     * Set from Funcoes.boolean_IsBigDisplay; chooses the list's text size and row height.
     */
    boolean bigscr;
    CTabPesqClientes m_cliente;
    CTabPesqTipoMov m_TipoMov;

    /**
     * Shows the query result; the buttons read the current row's values by column name (Tipo,
     * Numero, Data, Estado).
     */
    ListViewManager m_lvwDocs;

    EButton butEliminar,butFechar,butImprimir,butTabaco;
    /**
     * A new indeterminate dialog is created for each print and dismissed in that print's callback.
     */
    ProgressDialog m_pgDialog;

    /**
     * This one connection is handed to the pickers, the list, DelDoc, ImprimePDF and ImprimeDocs,
     * so they all depend on it being open.
     */
    DB_Empresa m_dbe;

    @Override
    protected void onPause(){
        super.onPause();

        // Closes the connection when the screen leaves the foreground; onResume reopens it for the
        // helpers that keep the same object.
        FuncoesDB.DbEmp_Close(m_dbe);
    }
    @Override
    protected void onResume(){
        super.onResume();

        // Reopens the connection closed in onPause; on first start this runs after onCreate has
        // already called open.
        m_dbe.open();
    }
    public void onBackPressed() {
        // Closes the connection before the default back handling finishes the activity.
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }
    /**
     * Builds the intent to start this screen; the bundle is empty, so the screen takes no
     * arguments.
     */
    public static Intent GetBaseIntent(Context ctx) {
        Intent it = new Intent(ctx, frmFacturaCli_2Via.class);
        Bundle b = new Bundle();

        it.putExtras(b);
        return it;
    }

    protected void onCreate(Bundle savedInstanceState) {

        m_ctx = this;
        // The database is opened before any view is set up, because the pickers and the list
        // receive m_dbe during setup.
        m_dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        m_dbe.open();

        setTitle("Emissão de 2º Vias de Documentos");
        bigscr = Funcoes.boolean_IsBigDisplay();

        // displaySize 2 picks the small layout; 0 and 1 use the standard one.
        if (MainMod.displaySize == 2) {
            setContentView(R.layout.frmfacturacli_2via_peq);
        } else if (MainMod.displaySize == 0) {
            setContentView(R.layout.frmfacturacli_2via);
        } else if (MainMod.displaySize == 1) {
            setContentView(R.layout.frmfacturacli_2via);
        }

        Bundle extras = getIntent().getExtras();

        m_cliente = findViewById(R.id.frmFacturaCli_2via_ctabCliente);
        m_cliente._setDBEmpresa(m_dbe);
        m_cliente._Init(m_ctx, true, false);
        // With this initial text the picker's Codigo stays blank, and CarregaDocs treats a blank
        // code as "no client filter".
        m_cliente._SetInicialText("Todos os Clientes");


        m_TipoMov = findViewById(R.id.frmFacturaCli_2via_ctabTipoMov);
        m_TipoMov._setDBEmpresa(m_dbe);
        m_TipoMov._Init(m_ctx, false);
        m_TipoMov._setInicialText("Todos os Tipos de Movimento");
        // Limits the picker to the movement types allowed by config_ExportVendedores; CarregaDocs
        // applies the same clause to the query when no type is picked.
        m_TipoMov._setAdditionalAndSQL(MainMod.config_ExportVendedores.sqlTiposMov("TabTipoMov","Codigo"));

        m_lvwDocs = findViewById(R.id.frmFacturaCli_2via_lvwLista);
        // Header height defaults to 50; on the small display (size 2) header and rows both shrink
        // to 30.
        m_lvwDocs._setCabHeight(50);
        if (bigscr) {
            m_lvwDocs._setTextSize(20);
            m_lvwDocs._setRowHeight(50);
        } else {
            m_lvwDocs._setTextSize(15);
            m_lvwDocs._setRowHeight(40);

            if (MainMod.displaySize == 2) {
                m_lvwDocs._setCabHeight(30);
                m_lvwDocs._setRowHeight(30);
            }
        }

        // The first argument is the field name and must match a column alias in the CarregaDocs
        // query; the second is the header caption.
        ListViewColumn colTipo = new ListViewColumn("Tipo", "Tipo", 150, 0, 0, "", 0);
        m_lvwDocs._addColumn(colTipo);
        ListViewColumn colTipoDesc = new ListViewColumn("TipoDesc", "Tipo Descrição", 250, 0, 0, "", 0);
        m_lvwDocs._addColumn(colTipoDesc);
        ListViewColumn colNumero = new ListViewColumn("Numero", "Número", 150, 0, 0, "", 0);
        m_lvwDocs._addColumn(colNumero);
        ListViewColumn colData = new ListViewColumn("Data", "Data", 130, 0, 1, "", 0);
        m_lvwDocs._addColumn(colData);
        ListViewColumn colCodigo = new ListViewColumn("Codigo", "Cliente", 150, 0, 0, "", 0);
        m_lvwDocs._addColumn(colCodigo);
        ListViewColumn colCliNome = new ListViewColumn("CliNome", "Cliente Descrição", 250, 0, 0, "", 0);
        m_lvwDocs._addColumn(colCliNome);
        // The total is formatted with the number of decimal places set in
        // config_ParamGeral.CasaDec.
        ListViewColumn colTotalDoc = new ListViewColumn("TotalDoc", "Total Doc.", 160, 1, 2, "", MainMod.config_ParamGeral.CasaDec);
        m_lvwDocs._addColumn(colTotalDoc);
        // Estado has width 0; its value is still read by the buttons and by
        // PoeEliminadosAVermelho, where "A" marks an annulled document.
        ListViewColumn colEstado = new ListViewColumn("Estado", "Estado", 0, 0, 0, "", 0);
        m_lvwDocs._addColumn(colEstado);

        m_lvwDocs._setDBEmpresa(m_dbe);
        m_lvwDocs._setPermanentSelector(true);
        m_lvwDocs._setSorted(false);
        m_lvwDocs._setCheckBoxes(false);
        m_lvwDocs._setFieldForRecordID("Tipo");
        m_lvwDocs._setSortkey("Terceiro");
        m_lvwDocs.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int position, long id) {
            }
        });

        // Any change in either picker runs a new CarregaDocs, so the list always reflects both
        // current filters.
        m_cliente.setOnClicouListener(new CTabPesqClientes.onClicouListener() {
            @Override
            public void onClicou(CTabClientes mc) {
                new CarregaDocs().execute();
            }
        });

        m_TipoMov.setOnClicouListener(new CTabPesqTipoMov.onClicouListener() {
            @Override
            public void onClicou(CTabTipoMov mover) {
                new CarregaDocs().execute();
            }
        });

        //--- painel botoes ---
        butEliminar = findViewById(R.id.frmFacturaCli_2via_butEliminar);
        butEliminar._setAutoResizeImgs(false);
        butEliminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // An EliFacturas value of 0 means the seller may not delete; the check runs before
                // any list state is looked at.
                if (MainMod.config_ExportVendedores.EliFacturas == 0) {
                    Alert Alarme = new Alert(m_ctx);
                    Alarme.ShowInfoAlert("Eliminação de Documentos", "Não dispõe de permissões para eliminar documentos de faturação!", "Ok");
                    return;
                }

                // Three checks run in order: the list has rows, a row is selected, and that row is
                // not already annulled.
                if (m_lvwDocs._getRecordCount() <= 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não tem registos para eliminar", "OK");
                    return;
                }
                int pos = m_lvwDocs._getSelectedRecordIndex();
                if (pos < 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para eliminar!", "OK");
                    return;
                }
                // Column values are read without an index, after the selection check has passed.
                String estado = m_lvwDocs._getStringColumnValue("Estado");
                if (estado.equals("A")) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Este documento já foi anulado!", "OK");
                    return;
                }

                // The selected index is captured as final so the completion callback can update
                // the same row.
                final int position = pos;
                DelDoc DoDelete = new DelDoc(m_ctx);
                DoDelete.setDBEmpresa(m_dbe);
                // The year is the first four characters of Data; a Data shorter than four
                // characters makes substring throw.
                DoDelete.DeleteDoc("CL", m_lvwDocs._getStringColumnValue("Tipo"), m_lvwDocs._getStringColumnValue("Numero"), m_lvwDocs._getStringColumnValue("Data").substring(0, 4), 0);
                DoDelete.setOnDeleteCompletedListener(new DelDoc.onDeleteCompletedListener() {
                    @Override
                    public void onDeleteCompleted(boolean success, String tipodoc, String numero, String Ano) {
                        // On success the row is only marked "A" and repainted red, without
                        // reloading the list.
                        if (success) {
                            m_lvwDocs._setColumnValue(position, "Estado", "A");
                            MainMod.PoeEliminadosAVermelho(position, m_lvwDocs, "Estado", "TipoDesc");
                        }
                    }
                });
            }
        });


        butFechar = findViewById(R.id.frmFacturaCli_2via_butFechar);
        butFechar._setAutoResizeImgs(false);
        butFechar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                // Closes the connection before finishing so it is not left open.
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });

        butImprimir = findViewById(R.id.frmFacturaCli_2via_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (m_lvwDocs._getRecordCount() <= 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não tem registos para imprimir", "OK");
                    return;
                }
                int pos = m_lvwDocs._getSelectedRecordIndex();
                if (pos < 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para imprimir!", "OK");
                    return;
                }
                String estado = m_lvwDocs._getStringColumnValue("Estado");
                if (estado.equals("A")) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não pode imprimir documentos anulados!", "OK");
                    return;
                }
                // Type, number and year identify the document for both printers, the same key
                // DelDoc receives.
                final String tipodoc = m_lvwDocs._getStringColumnValue("Tipo");
                final String numero = m_lvwDocs._getStringColumnValue("Numero");
                String anodata = m_lvwDocs._getStringColumnValue("Data").substring(0, 4);

                // Returns before the progress dialog is shown when PodeImprimirDoc refuses, so no
                // dialog is left open.
                if (!MainMod.PodeImprimirDoc(m_dbe,m_ctx,tipodoc,true)) return;

                m_pgDialog = ProgressDialog.show(m_ctx, "Imprimindo !", "", true, false);

                // For the PDF model no Bluetooth check is made. The callback dismisses the dialog,
                // shows any non-blank message as an alert, and otherwise sends the generated file
                // path to the external app identified by the given package.
                if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {

                    final String adt = anodata;
                    ImprimePDF Pdf = new ImprimePDF(m_ctx,m_pgDialog);
                    Pdf.setDBEmpresa(m_dbe);
                    Pdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String msgretorno, String path) {
                            m_pgDialog.dismiss();
                            if (msgretorno.trim().length() > 0) {
                                Alert Alarme = new Alert(m_ctx);
                                VibraSounds.Play_Fail(m_ctx);
                                Alarme.ShowInfoAlert("Atenção", msgretorno, "OK");
                            } else {
                                Funcoes.void_SendPDF2App((Activity) m_ctx,"com.happy2print.premium",path);
                            }
                        }
                    });
                    Pdf.ImprimeFatura(tipodoc, numero, adt,0,"","","");
                } else if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {
                    ImprimeDocs Imp = new ImprimeDocs(m_ctx,m_pgDialog,true);
                    Imp.setDBEmpresa(m_dbe);
                    Imp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String msgretorno) {
                            m_pgDialog.dismiss();
                        }
                    });
                Imp.ImprimeFaturacao(tipodoc, numero, anodata,0,"","","");
                } else {
                    // The dialog is already showing at this point, so it is handed to
                    // TostaBluetooth.
                    Funcoes.TostaBluetooth(m_ctx,m_pgDialog);
                }

            }
        });

        butTabaco = findViewById(R.id.frmFacturaCli_2via_butTabaco);
        butTabaco._setAutoResizeImgs(false);
        butTabaco.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                if (m_lvwDocs._getRecordCount() <= 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não tem registos para continuar", "OK");
                    return;
                }
                int pos = m_lvwDocs._getSelectedRecordIndex();
                if (pos < 0) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não selecionou nenhum registo para continuar!", "OK");
                    return;
                }
                String estado = m_lvwDocs._getStringColumnValue("Estado");
                if (estado.equals("A")) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "Não pode continuar em documentos anulados!", "OK");
                    return;
                }
                final String tipodoc = m_lvwDocs._getStringColumnValue("Tipo");
                final String numero = m_lvwDocs._getStringColumnValue("Numero");
                String anodata = m_lvwDocs._getStringColumnValue("Data").substring(0, 4);

                // LoadDB returning false means the movement type has no tobacco setup; the user is
                // told and nothing opens.
                CTabacoTabTipoMov tmov = new CTabacoTabTipoMov();
                if (!tmov.LoadDB(m_ctx,tipodoc)) {
                    Alert Alarme = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    Alarme.ShowInfoAlert("Atenção", "O tipo de movimento selecionado não está configurado para lançamentos de tabaco!", "OK");
                    return;
                }
                // frmTabaco opens only when CheckCliente approves. It receives the document key
                // and the Evento1 and Evento2 values loaded by LoadDB, and its result is requested
                // with code MainMod.FRMTABACO.
                if (tmov.CheckCliente(m_ctx,tipodoc,numero,anodata))  {
                    Intent It = frmTabaco.GetBaseIntent(m_ctx,tipodoc,numero,anodata,tmov.Evento1,tmov.Evento2);
                    startActivityForResult(It, MainMod.FRMTABACO);
                }
            }
        });

        // A config_ActivaTabaco value of 0 hides the tobacco button.
        if (MainMod.config_ActivaTabaco == 0) {
            butTabaco.setVisibility(View.GONE);
        } else {
            butTabaco.setVisibility(View.VISIBLE);
        }


        // The first load runs with both pickers on their "all" text, so no client or type
        // parameter is bound.
        new CarregaDocs().execute();
        super.onCreate(savedInstanceState);
    }




    /**
     * The background step only builds the SQL text and its parameter list; the actual loading is
     * done by the list in onPostExecute on the UI thread. args links the two steps, and each run
     * creates a new task, so runs never share it.
     */
    private class CarregaDocs extends AsyncTask<Void,Void,String> {

        ArrayList<String> args;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {

            // Parameters are added in the same order as the "?" placeholders: client code first,
            // then type code.
            args = new ArrayList<>();

            // Left joins keep documents with no matching client or type row, which then show blank
            // names. Only rows with NumRegisto above 0 and a RegistoServer that is null or 0 are
            // listed.
            StringBuilder sql = new StringBuilder(
                  "Select ifnull(MovCliente.RegistoServer,0) as RegistoServer, MovCliente.NumRegisto, MovCliente.Tipo,MovCliente.Numero,MovCliente.Data,MovCliente.TotalDoc,MovCliente.Codigo, " +
                          "Clientes.descricao as CliNome, TabTipoMov.Descricao as TipoDesc, MovCliente.Estado  " +
                          "from movcliente left outer join Clientes " +
                          "on Clientes.codigo=Movcliente.Codigo left outer join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo "+
                          "Where MovCliente.NumRegisto>0 and IFNull(MovCliente.RegistoServer,0)=0 ");

            // A code that is blank after trimming means all clients. For example, client C1 with
            // type FT adds two placeholders and makes args hold C1 then FT.
            if (m_cliente._getConteudo().Codigo.trim().length() > 0) {
                sql.append(" and MovCliente.Codigo=?");
                args.add(m_cliente._getConteudo().Codigo);
            }
            // A picked type is bound as a parameter. With no type picked, the configured list of
            // allowed types is appended instead, so the list never goes beyond what the picker
            // allows.
            if (m_TipoMov._getConteudo().Codigo.trim().length() > 0) {
                sql.append(" and MovCliente.Tipo=?");
                args.add(m_TipoMov._getConteudo().Codigo);

            } else {
                sql.append(MainMod.config_ExportVendedores.sqlTiposMov("MovCliente","Tipo"));
            }

            // The order by type, number and date groups each document series together.
            sql.append(" Order by MovCliente.Tipo,MovCliente.Numero, MovCliente.Data ");

            return sql.toString();
        }

        protected void onPostExecute(String stringsql) {

            m_lvwDocs._setDbName(MainMod.DB_EmpresaName);
            m_lvwDocs._setDBEmpresa(m_dbe);
            // Statement and parameters are set before _Load, which runs the query with the args
            // array converted from the list.
            m_lvwDocs._setSQLStatement(stringsql);
            m_lvwDocs._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(args));
            m_lvwDocs._Load();
            m_lvwDocs.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int pos) {
                    // After each load, -1 is passed so every row with state "A" is painted red;
                    // the delete callback passes a single position instead.
                    MainMod.PoeEliminadosAVermelho(-1,m_lvwDocs,"Estado","TipoDesc");
                }
            });
            super.onPostExecute(stringsql);

        }

    }

}
