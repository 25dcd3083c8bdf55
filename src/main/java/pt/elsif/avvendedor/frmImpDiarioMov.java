/*
 * Lets the user pick a start date, an end date and an optional movement type, then either opens a
 * preview of the movement journal for that range or prints it. onCreate opens the company database
 * and reads the user passed in by GetBaseIntent. It then wires the three buttons and seeds the
 * start date from Funcoes.string_getDataIniFimParaMovs for the current year and month, with today
 * as the end date. The see and print buttons both go through ProcessaListagem, which checks the
 * dates and then starts frmImpDiarioMovPreview or hands the same three values to ImprimePDF or
 * ImprimeDocs, chosen by the configured printer model. The database handle m_dbe is shared by the
 * type picker and the printers; it is closed on pause, back or cancel and reopened on resume or on
 * return from another screen.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpDiarioMov extends Activity {
    /**
     * Chooses between the tablet layout and the phone layout in onCreate.
     */
    private boolean bigscr = false;
    Context m_ctx ;
    DB_Empresa m_dbe ;
    ProgressDialog m_dialog;
    CTabUtilizador m_utilizador;
    CTabPesqTipoMov ctabTipoMov;
    Edata edatDataInicial;
    Edata edatDataFinal;
    EButton butVer;
    EButton butImprimir;
    EButton butCancelar;

    /**
     * Closes the company database whenever the screen leaves the foreground. onResume
     * reopens it when the screen comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FuncoesDB.DbEmp_Close(m_dbe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the database closed in onPause, so the type picker and the printers can query it
        // again.
        m_dbe.open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reopens the database when a screen started from here, such as the preview, returns.
        m_dbe.open();
    }

    @Override
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    /**
     * The user goes in as a serializable extra under "utilizador", which onCreate reads back;
     * without it m_utilizador stays null and is passed on to the preview as it is.
     */
    public static Intent GetBaseIntent(Context ctx, CTabUtilizador utilizador ) {
        Intent intent = new Intent(ctx, frmImpDiarioMov.class);
        Bundle extras = new Bundle();
        extras.putSerializable("utilizador", utilizador);
        intent.putExtras(extras);
        return intent;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Kept so the click listeners can reach this activity, including the casts to Activity on
        // the print paths.
        m_ctx = this;

        m_dbe = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        // Opened before the layout is built, because the type picker set up below is given this
        // handle.
        m_dbe.open();

        setTitle("Diário de Movimentos");

        // LAYOUT
        bigscr = Funcoes.boolean_IsBigDisplay();

        if (bigscr) {
            setContentView(R.layout.frm_imp_diariomov_tab);
        } else
            setContentView(R.layout.frm_imp_diariomov);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("utilizador")) {
                m_utilizador= (CTabUtilizador) extras.getSerializable("utilizador");
            }
        }

        // BOTOES

        // Ver
        butVer = (EButton)findViewById(R.id.frmImpDiarioMov_butVer);
        butVer._setAutoResizeImgs(false);
        butVer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ProcessaListagem("V");
            }
        });

        // Imprimir
        butImprimir = (EButton)findViewById(R.id.frmImpDiarioMov_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ProcessaListagem("I");
            }
        });

        // Sair
        butCancelar = (EButton)findViewById(R.id.frmImpDiarioMov_butCancelar);
        butCancelar._setAutoResizeImgs(false);
        butCancelar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
            }
        });

        edatDataInicial = (Edata)findViewById(R.id.frmImpDiarioMov_edatDataInicial);
        edatDataFinal = (Edata)findViewById(R.id.frmImpDiarioMov_edatDataFinal);
        ctabTipoMov=(CTabPesqTipoMov)findViewById(R.id.frmImpDiarioMov_ctabTipoMov);
        ctabTipoMov._setDBEmpresa(m_dbe);
        ctabTipoMov._Init(m_ctx,false);
        ctabTipoMov._setInicialText("Todos os Tipos - Clique para selecionar");
        // Limits the picker to the movement types allowed by the export configuration, through an
        // extra AND condition on TabTipoMov.Codigo.
        ctabTipoMov._setAdditionalAndSQL(MainMod.config_ExportVendedores.sqlTiposMov("TabTipoMov","Codigo"));

        // "I" asks for the start of the range for the current year and month, in the same AMD form
        // the date fields return.
        edatDataInicial._setDataAMD(Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth()));
        edatDataFinal._setDataNow();


        super.onCreate(savedInstanceState);
    }


    /**
     * opcao "V" opens the preview and "I" prints; any other value passes the date checks and then
     * does nothing.
     */
    private void ProcessaListagem(String opcao) {


        // Both dates must be filled; an empty one beeps, shows an alert and returns before any
        // preview or printing starts.
        if (edatDataInicial._getDataAMD().trim().length()==0) {
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que selecionar a data inicial","OK");
            return;
        }

        if (edatDataFinal._getDataAMD().trim().length()==0) {
            VibraSounds.Play_Fail(m_ctx);
            new Alert(m_ctx).ShowInfoAlert("Atenção","Tem que selecionar a data final","OK");
            return;
        }

        if (opcao.equals("V")) {
            // The chosen type code is passed on as it is; the preview treats an empty code as all
            // types.
            Intent intent=frmImpDiarioMovPreview.GetBaseIntent(
                    m_ctx,
                    m_utilizador,
                    edatDataInicial._getDataAMD(),
                    edatDataFinal._getDataAMD(),
                    ctabTipoMov._getConteudo().Codigo);
            // The result is not inspected; onActivityResult only reopens the database.
            startActivityForResult(intent, MainMod.FRMIMPEXTRATOCLIENTEPREVIEW);

        } else if (opcao.equals("I")) {

            /// IMPRIMIR
            m_dialog= ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!",true);
            // The PDF model builds a file and hands it to an external app; every other model
            // prints over Bluetooth.
            if (MainMod.config_PrinterModel== BluetoothPrinter.modPDFDocument) {

                ImprimePDF printAtenas=new ImprimePDF(m_ctx,m_dialog);
                printAtenas.setDBEmpresa(m_dbe);
                printAtenas.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
                    @Override
                    public void onImprimiu(String erro, String ficheiro) {

                        // Dismissed before the error check so the dialog closes on both failure
                        // and success.
                        m_dialog.dismiss();

                        // A non-empty erro means the file was not made, so the user is alerted and
                        // nothing is sent.
                        if (erro.trim().length()>0) {
                            VibraSounds.Play_Fail(m_ctx);
                            new Alert(m_ctx).ShowInfoAlert("Atenção",erro,"OK");
                            return;
                        }

                        Funcoes.void_SendPDF2App((Activity) m_ctx,"com.happy2print.premium",ficheiro);

                    }
                });

                printAtenas.ImprimeDiario(
                        edatDataInicial._getDataAMD(),
                        edatDataFinal._getDataAMD(),
                        ctabTipoMov._getConteudo().Codigo
                );



            } else {


                // With Bluetooth off, TostaBluetooth gets the open progress dialog and printing is
                // abandoned.
                if (!Funcoes.CheckBluetoothEnabled((Activity)m_ctx)) {
                    Funcoes.TostaBluetooth(m_ctx, m_dialog);
                    return;
                }

                ImprimeDocs print=new ImprimeDocs(m_ctx,m_dialog,false);
                print.setDBEmpresa(m_dbe);
                print.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener(){
                    @Override
                    public void onImprimiu(String erro) {
                        // The error text is not used on this path; the callback only closes the
                        // dialog.
                        m_dialog.dismiss();
                    }
                });

                print.ImprimeDiario(
                        edatDataInicial._getDataAMD(),
                        edatDataFinal._getDataAMD(),
                        ctabTipoMov._getConteudo().Codigo
                );

            }
        }

    }

}
