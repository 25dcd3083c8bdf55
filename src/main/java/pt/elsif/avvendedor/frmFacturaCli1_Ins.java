/*
 * Lets the user enter or edit one line of a customer billing document. The user picks a product by
 * typing it, searching, scanning with the camera or reading a USB serial scanner, then sets
 * quantity, price, discounts, VAT, unit and extras, and posts the line into the document. The
 * launch extras from GetBaseIntent give the client, movement type, date, mode and record number:
 * mode "N" starts blank and stays open for more lines, while mode "A" loads a saved record and
 * closes after saving. VerProduto loads the product into the shared DocLinha that every field
 * writes back into, and GravaLancamento copies the remaining fields, checks them with
 * PodeGravarLancamento and passes the line to Doc.AddLinhaToDoc. For movement types whose
 * AfectaStk is "S-", the line must reference an earlier billing document, and
 * VerificaBalancoDevolucao checks that enough quantity is left on it.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class frmFacturaCli1_Ins extends Activity
{
    /**
     * The activity itself; every dialog, alert and lookup below uses it as its context.
     */
    Context m_ctx;

    /**
     * Record number of the line being edited. It is forced to 0 in mode "N" and passed to
     * CarregaLinha in mode "A".
     */
    int m_numregisto;
    String m_stipo = "";
    String m_scliente = "";
    /**
     * Mode from the launch extras: "N" inserts new lines and "A" edits the record in m_numregisto.
     * Many branches below compare against exactly these two values.
     */
    String m_modo;
    String m_sdata = "";

    /**
     * Company database shared by every query and loader on this screen. It is closed in onPause,
     * onBackPressed and on the exit paths, and opened again in onResume and onActivityResult.
     */
    DB_Empresa m_dbe;

    VerticalScrollView m_vsv;

    TextView lblTotal;
    TextView lblIva;
    TextView lblLiquido;
    TextView lblDesconto;
    TextView lblIliquido;

    /**
     * Movement type of the document; its AfectaStk and AfectaCli values decide whether the
     * return-reference block, its validation and the stock check apply.
     */
    CTabTipoMov m_tipomov;
    CTabClientes m_cliente;
    /**
     * Only set inside PodeGravarLancamento, where the product is reloaded to read its current
     * existence.
     */
    CTabProdutos m_produto;

    /**
     * Document the line is added to, built from movement type, date and client. AddLinhaToDoc
     * returns an id that VerificacoesGravacao treats as success when it is above 0.
     */
    Doc m_documento;
    /**
     * The line being edited. Limpatudo replaces it with a new DocLinha on every clear, which is
     * why the totals listener is attached again there.
     */
    DocLinha m_linhadocumento;

    /**
     * Result returned by the Voltar button. It starts at 0 and becomes 1 once a line passes
     * PodeGravarLancamento, so the caller can tell whether anything was posted.
     */
    int m_retorno = 0;

    /**
     * Whether the return reference is accepted. The post button reads it only for "S-" types;
     * VerificaBalancoDevolucao, the quantity control and Limpatudo set or clear it, and the
     * validate button's image is switched to match.
     */
    boolean m_validoudevolucao = true;

    /**
     * In mode "A", the references, expiry and return key the line was loaded with.
     * PodeGravarLancamento and VerificaBalancoDevolucao compare the current values with these to
     * decide whether the line's own saved quantity must be added back.
     */
    String m_ref0_alteracao = "";
    String m_ref1_alteracao = "";
    String m_refdtvalidade_alteracao = "";
    String m_chavedev_alteracao = "";

    ETextBox m_txtProduto;
    ETextBox m_txtDescricaoProduto;
    ETextBox m_txtObsLinha;
    ImageButton m_butPesqProduto;
    ImageButton m_butVerProduto;
    ImageButton m_butPesqObsLin;
    ImageButton m_butScanner;
    LinearLayout m_loDevolucoes;

    /**
     * Price-list selector. Keys "1" to "4" pick PrecoVenda1 to PrecoVenda4 of the loaded product,
     * and VerProduto adds a "P" entry for promotions.
     */
    Esel m_eselPrecos;

    TextView m_lblCliente;
    TextView m_lblTipoMovimento;
    TextView m_lblExistenciaTotal;
    TextView m_lblPromocao;
    TextView m_lblCapExistenciaTotal;

    EMaisMenos m_evalQuantidade;
    EValor m_evalDesc1;
    EValor m_evalDesc2;
    EValor m_evalDesc3;
    EValor m_evalPreco;
    Edata m_edatDataDisp;

    ECheckBox m_chkDataDisponibilizacao;

    CTabPesqIva m_ctabPesqIva;
    CTabPesqDefault m_ctabPesqUnidades;
    CTabPesqDefault m_ctabPesqOutrasUnidades;
    CTabPesqDefault m_ctabPesqOutrasUnidadesConvert;

    /**
     * Quantity in the other unit; shown, and required by PodeGravarLancamento, only for products
     * with OutUnidades 1.
     */
    EMaisMenos m_evalOutUniQuant;

    EButton m_butLancar;
    EButton m_butVoltar;
    ImageButton m_butValidDevolucao;
    ImageButton m_butPesqDev;

    Dialog m_dialog_ref;
    Dialog m_dialogDevMan;
    Dialog m_dialogPesqDev;

    /**
     * Wait dialog shown in VerificaBalancoDevolucao.onPreExecute after its field checks pass, and
     * dismissed in its onPostExecute.
     */
    ProgressDialog m_dlg_aguarde;

    LinearLayout m_loFitoFarmaceutico;
    ETextBox m_txtIdentificaAplicador;

    LinearLayout m_loOutrasUnidades;

    ETextBox m_txtTipoDev;
    ETextBox m_txtNumeroDev;
    ETextBox m_txtAnoDev;

    /**
     * Large-display flag; here it only changes text size and row height in the document search
     * list.
     */
    boolean bigscr;

    /**
     * Set by VerProduto when the product has rows in Composicao. In mode "N" it routes saving
     * through the composition dialog and GravaLinhasComposicao instead of a direct AddLinhaToDoc.
     */
    private boolean temComposicao = false;

    private TextView display;
    private EditText editText;

    /**
     * Bound USB service. It is set in onServiceConnected and cleared on disconnect, so it is null
     * until binding completes.
     */
    private UsbService usbService;
    /**
     * Handler given to the USB service; message 0 carries serial bytes to DataReceived.
     */
    private MyHandler mHandler;
    private LinearLayout loSerialNumber;
    /**
     * SAF-T serial number entry, shown only when the product's SAFT_SerialNumber mode is
     * "NOLANCA".
     */
    private ETextBox txtSAFT_SerialNumber;
    /**
     * Return reason. For "S-" types the post button warns when it is empty, and GravaLancamento
     * stores it in the line.
     */
    private ETextBox txtSAFT_Reason;

    /**
     * Binds the activity to UsbService. bindService in startService triggers the connection, and
     * unbindService in onPause ends it.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            usbService = ((UsbService.UsbBinder) arg1).getService();
            // Handing over mHandler is what routes the service's messages to MyHandler and from
            // there to DataReceived.
            usbService.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            usbService = null;
        }
    };

    /**
     * Read callback that passes raw serial bytes to DataReceived and drops any exception it
     * throws.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] arg0) {
            try {
                DataReceived(arg0);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Static nested class that holds only a weak reference, so a message queued by the service
     * does not keep a finished activity alive. If the activity is gone, get() returns null and the
     * resulting exception is caught and dropped.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<frmFacturaCli1_Ins> mActivity;

        public MyHandler(frmFacturaCli1_Ins activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0: // data from the serial port
                        // msg.obj must be a byte array, because DataReceived casts it to one.
                        mActivity.get().DataReceived(msg.obj);
                        break;
                    case 1:
                        Toast.makeText(mActivity.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(mActivity.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Shows a toast for each status broadcast from the USB service. It is registered in setFilters
     * and unregistered in onPause.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (arg1.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    Toast.makeText(arg0, "USB Ready", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    Toast.makeText(arg0, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Toast.makeText(arg0, "No USB connected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Toast.makeText(arg0, "USB disconnected", Toast.LENGTH_SHORT).show();
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toast.makeText(arg0, "USB device not supported", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds the launch intent; onCreate reads these same five keys back. modocompoe becomes the
     * mode, "N" or "A".
     */
    public static Intent GetBaseIntent(Context ctx, String modocompoe, String scliente, String stipo, String sdata, int numregisto) {
        Intent t = new Intent(ctx, frmFacturaCli1_Ins.class);
        Bundle b = new Bundle();
        b.putString("Cliente", scliente);
        b.putString("Tipo", stipo);
        b.putString("Data", sdata);
        b.putString("Modo", modocompoe);
        b.putInt("NumRegisto", numregisto);
        t.putExtras(b);
        return t;
    }

    /**
     * Back always returns result 1, whether or not a line was posted, while Voltar returns
     * m_retorno.
     */
    public void onBackPressed(){
        setResult(1);
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }

    protected void onPause()
    {
        super.onPause();
        // The receiver and the service binding exist only when UsaScannerCom is 1, the same
        // condition onResume uses to set them up, so the same flag guards the teardown.
        if (MainMod.UsaScannerCom==1) {
            unregisterReceiver(mUsbReceiver);
            unbindService(usbConnection);
        }
        // The database is closed on every pause; onResume and onActivityResult open it again.
        FuncoesDB.DbEmp_Close(m_dbe);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // onActivityResult runs before onResume, so the database closed in onPause must be
        // reopened here before the product lookup reads it.
        m_dbe.open();
        if(resultCode == RESULT_OK){
            try
            {
                if (requestCode==MainMod.FRMSCANNER){
                    Bundle b = data.getExtras();
                    String barcode = b.getString("barcode");
                    // The scanned barcode goes into the product field and the view button is
                    // clicked, running the same lookup as a typed code.
                    m_txtProduto.setText(barcode);
                    m_txtProduto.requestFocus();
                    m_butVerProduto.performClick();
                }
            }
            catch (Exception ex)
            {
                Log.e("Scan",ex.getMessage(),ex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires every control to the shared DocLinha, then clears the screen and, in mode "A", loads
     * the saved line. The detail controls stay disabled until VerProduto accepts a product and
     * calls EnableControls(true).
     */
    protected void onCreate(Bundle b) {

        mHandler = new MyHandler(this);
        m_ctx = this;

        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        m_dbe.open();

        bigscr = Funcoes.boolean_IsBigDisplay();

        // Each of the three display sizes selects its own layout resource; all three must carry
        // the same view ids for the lookups below.
        if (MainMod.displaySize==2) setContentView(R.layout.frmfacturacli1_ins_peq);
        else if (MainMod.displaySize==0) setContentView(R.layout.frmfacturacli1_ins);
        else if (MainMod.displaySize==1) setContentView(R.layout.frmfacturacli1_ins_tab);

        Bundle bParam = getIntent().getExtras();
        if (bParam != null) {
            if ( bParam.containsKey("Cliente") ) m_scliente = bParam.getString("Cliente");
            if ( bParam.containsKey("Tipo") ) m_stipo = bParam.getString("Tipo");
            if ( bParam.containsKey("Data") ) m_sdata = bParam.getString("Data");
            if ( bParam.containsKey("Modo") ) m_modo = bParam.getString("Modo");
            if ( bParam.containsKey("NumRegisto") ) m_numregisto = bParam.getInt("NumRegisto");
        }

        // Mode "N" ignores any record number passed in.
        if (m_modo.equals("N")) {
            this.setTitle("Faturação de Clientes (Inserir)");
            m_numregisto = 0;
        }
        else this.setTitle("Faturação de Clientes (Editar)");

        m_cliente = new CTabClientes();
        m_cliente.LoadDB(m_dbe, m_scliente);

        m_tipomov = new CTabTipoMov();
        m_tipomov.LoadDB(m_dbe, m_stipo);

        m_documento = new Doc(m_tipomov, m_sdata, m_cliente);
        m_documento.setDBEmpresa(m_dbe);

        lblIliquido = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblLinIliquido);
        lblDesconto = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblLinDesconto);
        lblLiquido = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblLinLiquido);
        lblIva = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblLinIva);
        lblTotal = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblLinTotal);

        m_loFitoFarmaceutico = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_loFitoFarmaceutico);

        m_txtIdentificaAplicador = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtFitoFarmaceutico);

        // The three return-reference fields are not focusable, and tapping any of them opens
        // DevDocManual, so they are filled only through that dialog, the search list or
        // VerProduto.
        m_txtTipoDev= (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtTipoDevolucao);
        m_txtTipoDev.setFocusable(false);
        m_txtTipoDev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                DevDocManual();
            }
        });

        m_txtNumeroDev = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao);
        m_txtNumeroDev.setFocusable(false);
        m_txtNumeroDev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                DevDocManual();
            }
        });

        m_txtAnoDev= (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtAnoDevolucao);
        m_txtAnoDev.setFocusable(false);
        m_txtAnoDev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                DevDocManual();
            }
        });

        // Opens a search over this client's earlier billing documents that contain the current
        // product, to choose the document the return refers to.
        m_butPesqDev = (ImageButton)findViewById(R.id.frmFacturaCli1_Ins_butPesqDevolucao);
        m_butPesqDev.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {
                m_dialogPesqDev = new Dialog(m_ctx);
                m_dialogPesqDev.setTitle("Documentos de Faturação");

                TextView titleView = (TextView)m_dialogPesqDev.findViewById(android.R.id.title);
                if ( titleView != null) {
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextSize(25);
                }

                m_dialogPesqDev.setContentView(R.layout.frmfacturacli1_ins_pesqdocdevol);
                Funcoes.void_SizeDialog_Perc(m_ctx, m_dialogPesqDev, 0.60f, 0.95f);
                EButton butDialogCancel = (EButton)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butCancelar);
                butDialogCancel._setAutoResizeImgs(false);

                butDialogCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_dialogPesqDev.dismiss();
                    }
                });

                final ListViewManager lvwLista = (ListViewManager)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_lvwLista);
                lvwLista._setCabHeight(50);
                // On large displays the rows and text are bigger; otherwise only the text size is
                // reduced.
                if (bigscr){
                    lvwLista._setTextSize(20);
                    lvwLista._setRowHeight(50);
                }
                else lvwLista._setTextSize(12);

                ListViewColumn c;
                c = new ListViewColumn("Tipo", "Tipo", 100, 0, 0, "", 0);
                c.fieldWeigth = 1;
                lvwLista._addColumn(c);

                c = new ListViewColumn("Numero", "Número", 100, 0, 0, "", 0);
                c.fieldWeigth = 2.5f;
                lvwLista._addColumn(c);

                c = new ListViewColumn("Data", "Data", 150, 0, 1, "", 0);
                c.fieldWeigth = 2.5f;
                lvwLista._addColumn(c);

                c = new ListViewColumn("Terceiro", "Cliente", 150, 0, 0, "", 0);
                c.fieldWeigth = 2f;
                lvwLista._addColumn(c);

                c = new ListViewColumn("QuantNormal", "Qty", 150, 1, 2, "", MainMod.config_ParamGeral.CasaDecQuant);
                c.fieldWeigth = 2f;
                lvwLista._addColumn(c);

                lvwLista._setDbName(MainMod.DB_EmpresaName);
                lvwLista._setDBEmpresa(m_dbe);
                lvwLista._setPermanentSelector(true);
                lvwLista._setFieldForRecordID("NumRegisto");
                lvwLista._setSorted(true);

                final Edata edatIni = (Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataIni);
                // The start date defaults to 20 days before today and the end date to today.
                edatIni._setDataAMD(Funcoes.string_GetAMDFromCalendar(Funcoes.gregoriancalendar_DateAdd("d", -20, Funcoes.string_getCurrentDateAMD())));

                final Edata edatFim = (Edata)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_edatDataFim);
                edatFim._setDataNow();

                // Joins product movements to client documents and movement types. The four
                // placeholders are, in order, product code, client code, start date and end date,
                // matching pars in the search button. It keeps client movements whose document is
                // not in state 'A', drops blank TipoMovClassifica and each listed code, and sums
                // QuantNormal per document.
                final StringBuilder sql = new StringBuilder();
                sql.append("Select MovProduto.NumRegisto,MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro,Sum(MovProduto.QuantNormal) as QuantNormal from  MovProduto Inner Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo Where MovProduto.Codigo=? and MovCliente.Codigo=?  and MovProduto.Data>=? and MovProduto.Data<=? and MovProduto.CliFor='C' and MovCliente.Estado<>'A' and (TabTipoMov.TipoMovClassifica <> '' and TabTipoMov.TipoMovClassifica <> '@@@' and TabTipoMov.TipoMovClassifica <> 'GR' and TabTipoMov.TipoMovClassifica <> 'GT' and TabTipoMov.TipoMovClassifica <> 'GA' and TabTipoMov.TipoMovClassifica <> 'GC' and TabTipoMov.TipoMovClassifica <> 'GD' and TabTipoMov.TipoMovClassifica <> 'DC' and TabTipoMov.TipoMovClassifica <> 'RC' and TabTipoMov.TipoMovClassifica <> 'RG' and TabTipomov.TipoMovClassifica <> 'NC' and TabTipoMov.TipoMovClassifica <> 'DA' and TabTipoMov.TipoMovClassifica <> 'TD' )");
                // Restricts the list to the seller's configured document types whose stock effect
                // is "S+"; an empty fragment leaves all types allowed.
                sql.append(SQLTiposDocumentosVendedor("MovProduto", "S+"));
                sql.append(" Group By MovProduto.Tipo,MovProduto.Numero,MovProduto.Data,MovProduto.Terceiro Order By MovProduto.Data,MovProduto.Tipo");

                EButton butPeaquisa = (EButton)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butPesquisar);
                butPeaquisa._setAutoResizeImgs(false);
                butPeaquisa.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The product code comes from the line, so the search needs a loaded
                        // product. EnableControls(false) keeps the search button disabled until
                        // one is loaded.
                        String[] pars = {m_linhadocumento.getProduto().Codigo,m_documento.getCliente().Codigo,edatIni._getDataAMD(),edatFim._getDataAMD()};
                        lvwLista._setSQLStatement(sql.toString());
                        lvwLista._setSQLWherePars(pars);
                        lvwLista._Load();
                    }
                });

                EButton butSelecionar = (EButton)m_dialogPesqDev.findViewById(R.id.frmFacturaCli1_Ins_PesqDocDevol_butSelecionar);
                butSelecionar._setAutoResizeImgs(false);
                butSelecionar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // Refuses a document whose summed quantity for this product is below the
                        // line quantity, for example 3 billed against a return of 5.
                        if (lvwLista._getDoubleColumnValue("QuantNormal") < m_linhadocumento.getQuantNormal()) {
                            Alert a = new Alert(m_ctx);
                            VibraSounds.Play_Fail(m_ctx);
                            a.ShowInfoAlert("Atenção!", "O documento de facturação não tem quantidade suficiente para esta devolução!", "OK");
                            return;
                        }

                        m_txtTipoDev.setText(lvwLista._getStringColumnValue("Tipo"));
                        m_txtNumeroDev.setText(lvwLista._getStringColumnValue("Numero"));
                        // The first four characters of the Data column are taken as the year.
                        m_txtAnoDev.setText(lvwLista._getStringColumnValue("Data").substring(0, 4));
                        m_dialogPesqDev.dismiss();
                        // The balance task still runs after this pre-check, because it also
                        // subtracts what was already returned against this document.
                        new VerificaBalancoDevolucao().execute();
                    }
                });

                // Runs the search once so the list opens already filled for the default date
                // range.
                butPeaquisa.performClick();

                m_dialogPesqDev.show();
            }
        });

        m_evalOutUniQuant = (EMaisMenos) findViewById(R.id.frmFacturaCli1_Ins_evalOutUniQuant);
        m_evalOutUniQuant._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
        // The quantity may range from 0 to Integer.MAX_VALUE, with CasaDecQuant decimals.
        m_evalOutUniQuant._setMinMax(0, Integer.MAX_VALUE);
        m_evalOutUniQuant._setTituloDialogEdit("Quantidade:");

        m_loOutrasUnidades = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_loOutrasUnidades);
        m_loDevolucoes = (LinearLayout) findViewById(R.id.frmFacturaCli1_Ins_loDevolucoes);

        m_ctabPesqOutrasUnidades = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_ctabPesqOutrasUnidades);
        m_ctabPesqOutrasUnidades._setDBEmpresa(m_dbe);
        m_ctabPesqOutrasUnidades._Init(m_ctx, "OutUnidades", "Outras Unidades", false);
        m_ctabPesqOutrasUnidades._setInicialText("Outra Unidade");

        // Records the chosen other unit at once; GravaLancamento copies it from the control again
        // before saving.
        m_ctabPesqOutrasUnidades.setOnClicouListener(new CTabPesqDefault.onClicouListener() {
            public void onClicou(CTabDefault tabdefault) {
                m_linhadocumento.setOutUniCod(tabdefault.Codigo);
            }
        });

        m_vsv = (VerticalScrollView) findViewById(R.id.frmFacturaCli1_Ins_vscrollview1);

        m_txtDescricaoProduto = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtDescricaoProduto);
        m_txtDescricaoProduto.setFocusable(false);

        m_lblExistenciaTotal = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblExistenciaTotal);

        m_lblCapExistenciaTotal = (TextView) findViewById(R.id.frmFacturaCli1_Ins_lblCapExistenciaTotal);
        m_lblCapExistenciaTotal.setText("Existência");

        m_lblCliente = (TextView) findViewById(R.id.frmFacturaCli1_Ins_txtCliente);
        m_lblCliente.setText("(" + m_documento.getCliente().Codigo + ") " + m_documento.getCliente().Descricao);

        m_lblTipoMovimento = (TextView) findViewById(R.id.frmFacturaCli1_Ins_txtTipoMovimento);
        m_lblTipoMovimento.setText("(" + m_documento.getTipoMov().Codigo + ") " + m_documento.getTipoMov().Descricao);

        // The return block is shown only when the type takes stock out ("S-") and affects the
        // client account (AfectaCli not "NA"); the line then starts unvalidated. Every other type
        // counts as validated.
        if ((m_documento.getTipoMov().AfectaStk.equals("S-")) && (!m_documento.getTipoMov().AfectaCli.equals("NA"))) {
            m_loDevolucoes.setVisibility(View.VISIBLE);
            m_validoudevolucao = false;
        }else{
            m_loDevolucoes.setVisibility(View.GONE);
            m_validoudevolucao = true;
        }

        m_butScanner = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butPesqScanner);
        m_butScanner.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0) {
                Intent intent = frmScanner.GetBaseIntent(m_ctx, "Scan");
                startActivityForResult(intent, MainMod.FRMSCANNER);
            }
        } );

        // Runs the balance check again on demand; the button's icon switches between the stop and
        // ok images to show the outcome.
        m_butValidDevolucao = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butValidDevolucao);
        m_butValidDevolucao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new VerificaBalancoDevolucao().execute();
            }
        });

        m_butLancar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_butLancar);
        m_butLancar._setAutoResizeImgs(false);
        // Checks in order that a product is selected and the quantity is not zero. For "S-" types
        // it then requires the return validation and asks about an empty reason; for other types
        // it asks before posting a line with a zero price.
        m_butLancar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (m_linhadocumento.getProduto() == null) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert a = new Alert(m_ctx);
                    a.ShowInfoAlert("Faturação de Clientes", "Ainda não selecionou o produto!", "OK");
                    return;
                }

                if (m_linhadocumento.getQuantNormal() == 0) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert a = new Alert(m_ctx);
                    a.ShowInfoAlert("Faturação de Clientes", "Não pode fazer lançamentos com quantidade zero!", "OK");
                    return;
                }

                // An "S-" type that does not affect the client needs no reference document, so it
                // counts as validated here.
                if ((m_documento.getTipoMov().AfectaStk.equals("S-")) && (m_documento.getTipoMov().AfectaCli.equals("NA"))) {
                    m_validoudevolucao = true;
                }

                if(m_documento.getTipoMov().AfectaStk.equals("S-")){
                    if (!m_validoudevolucao) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Faturação de Clientes", "Esta devolução não está validada com o documento de faturação a que se refere!", "OK");
                        return;
                    }

                    // An empty reason is accepted only when the user picks "Continuar" (which is
                    // 1); "Voltar" puts focus back on the reason field.
                    if (txtSAFT_Reason.getText().toString().trim().length()==0){
                        Alert a = new Alert(m_ctx);
                        a.setOnRetAlertListener(new Alert.RetAlertListener() {
                            @Override
                            public void RetAlert(Context ctx, int which, String sInputValue, String tagS, String tagO) {
                                if (which==1){
                                    GravaLancamento();
                                }
                                else {
                                    txtSAFT_Reason.requestFocus();
                                }
                            }
                        });
                        a.Show2ButtonAlert("Não indicou o Motivo da devolução", "Este campo é referenciado no ficheiro SAF-T!", "Continuar", "Voltar");
                        return;
                    }
                    else {
                        GravaLancamento();
                    }

                } else if (m_linhadocumento.getPreco() + m_linhadocumento.getTotalImpostos_ImpostosSujIva() + m_linhadocumento.getTotalImpostos_ImpostosNSujIva() == 0) {
                    // Reached when price plus taxes subject to VAT plus taxes not subject to VAT
                    // add up to 0, for example 0 + 0 + 0. Only "Sim" (which is 1) goes on to save.
                    Alert a = new Alert(m_ctx);
                    a.Show2ButtonAlert("Faturação de Clientes", "Está a efetuar um lançamento com o preço a zero.\nQuer continuar?", "Sim", "Não");
                    a.setOnRetAlertListener(new Alert.RetAlertListener() {
                        public void RetAlert(Context ctx, int which, String sInputValue, String tagS, String tagO) {
                            if (which==1){
                                GravaLancamento();
                            }
                        }
                    });
                } else {
                    GravaLancamento();
                }
            }
        });

        m_butVoltar = (EButton) findViewById(R.id.frmFacturaCli1_Ins_butVoltar);
        m_butVoltar._setAutoResizeImgs(false);
        m_butVoltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the database and returns m_retorno: 1 if a line passed validation during
                // this session, otherwise 0.
                FuncoesDB.DbEmp_Close(m_dbe);
                setResult(m_retorno);
                finish();
            }
        });

        m_butVerProduto = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butVerProduto);
        m_butVerProduto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // ConverteCodigoProduto may translate the typed code first; VerProduto then loads
                // whatever code it reports through onTerminou.
                String codigo = m_txtProduto.getText().toString().trim();

                // Blank input does nothing.
                if (codigo.trim().length()==0) return;

                ConverteCodigoProduto cc = new ConverteCodigoProduto(m_dbe, codigo);
                cc.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
                    @Override
                    public void onTerminou(String codigo) {
                        new VerProduto().execute(codigo);
                    }
                });
                cc.Converte();
            }
        } );

        m_butPesqProduto = (ImageButton) findViewById(R.id.frmFacturaCli1_Ins_butPesqProduto);
        m_butPesqProduto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Product search. Choosing a product with a non-blank code loads it directly and
                // skips code conversion.
                CTabPesqProdutos ponto = new CTabPesqProdutos(m_ctx);
                ponto._setDBEmpresa(m_dbe);
                ponto._Init(m_ctx, true, false, true);
                ponto.setOnClicouListener(new CTabPesqProdutos.onClicouListener() {
                    public void onClicou(CTabProdutos what) {
                        if (what.Codigo.trim().length()>0) new VerProduto().execute(what.Codigo);
                    }
                });

                ponto._ShowPesquisa();
            }
        } );

        m_txtProduto = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtProduto);
        // Touching the product field starts a new line: everything, including the code, is cleared
        // and the detail controls are disabled. Returning false lets the touch also reach the text
        // field.
        m_txtProduto.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Limpatudo(true);
                EnableControls(false);
                return false;
            }
        });

        // On the keyboard action the line is cleared but the code kept, because Limpatudo(false)
        // leaves the product text alone, and then the lookup runs. Returning true marks the action
        // as handled.
        m_txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Limpatudo(false);
                m_txtProduto.setText(v.getText());
                m_butVerProduto.performClick();
                return true;
            }
        });

        m_txtDescricaoProduto = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtDescricaoProduto);

        m_evalQuantidade = (EMaisMenos) findViewById(R.id.frmFacturaCli1_Ins_evalQuantidade);
        m_evalQuantidade._setDecimais(MainMod.config_ParamGeral.CasaDecQuant);
        m_evalQuantidade._setMinMax(0, Integer.MAX_VALUE);
        m_evalQuantidade._setTituloDialogEdit("Quantidade:");
        // Any quantity change first invalidates the return check, then updates the line and
        // applies quantity discounts. If any reference field holds text, the balance is checked
        // again for the new quantity.
        m_evalQuantidade.setOnMaisMenosListener(new EMaisMenos.onMaisMenosListener() {
            public void onMaisMenos(double v, boolean pormumemenos, boolean viadialog) {

                m_validoudevolucao = false;
                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);

                m_linhadocumento.setQuantNormal(v, true);
                CheckDescProQuant();

                if (m_txtTipoDev.getText().toString().trim().length() + m_txtNumeroDev.getText().toString().trim().length() + m_txtAnoDev.getText().toString().trim().length() > 0){
                    new VerificaBalancoDevolucao().execute();
                }
            }
        });

        m_evalPreco = (EValor) findViewById(R.id.frmFacturaCli1_Ins_evalPreco);
        m_evalPreco._setTituloDialogEdit("Preço:");
        m_evalPreco._setEditOnAlert(true);
        m_evalPreco.setFocusable(false);
        m_evalPreco._setNumDec(MainMod.config_ParamGeral.CasaDecPreco);
        // Refuses a negative price by resetting it to 0. If the new price differs from the list
        // price of the selected key, PVPAplicado becomes "D", which later stops VerProduto from
        // reapplying the list price. Exceptions, such as no product being loaded, are dropped.
        m_evalPreco.setOnValorChangedListener(new EValor.onValorChangedListener() {
            public void onValorChanged(View v) {
                try {
                    if (m_evalPreco._getValor() < 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", "O Preço não pode ser negativo !", "Ok").show();
                        m_evalPreco._setValor(0);
                        m_evalPreco.requestFocus();
                        return;
                    }
                    EValor c = (EValor) v;
                    if (m_eselPrecos._getChave().equals("1")) {
                        if (c._getValor()!=m_linhadocumento.getProduto().PrecoVenda1) m_linhadocumento.setPVPAplicado("D");
                    }
                    else if (m_eselPrecos._getChave().equals("2")) {
                        if (c._getValor()!=m_linhadocumento.getProduto().PrecoVenda2) m_linhadocumento.setPVPAplicado("D");
                    }
                    else if (m_eselPrecos._getChave().equals("3")) {
                        if (c._getValor()!=m_linhadocumento.getProduto().PrecoVenda3) m_linhadocumento.setPVPAplicado("D");
                    }
                    else if (m_eselPrecos._getChave().equals("4")) {
                        if (c._getValor()!=m_linhadocumento.getProduto().PrecoVenda4) m_linhadocumento.setPVPAplicado("D");
                    }
                    // The entered value becomes the applied price even when it equals the list
                    // price; only the "D" marker depends on the comparison.
                    m_linhadocumento.setPrecoAplicado(c._getValor(), true);
                } catch (Exception e) {
                }
            }
        });

        m_evalDesc1 = (EValor) findViewById(R.id.frmFacturaCli1_Ins_evalDesc1);
        m_evalDesc1._setTituloDialogEdit("Desconto 1:");
        m_evalDesc1._setEditOnAlert(true);
        m_evalDesc1.setFocusable(false);
        m_evalDesc1._setNumDec(2);
        // Discount 1 is first checked by FuncoesVerba.UtilizadorDescontos, with only this discount
        // passed in its own position; a non-empty message refuses it and resets it to 0. Values
        // outside 0 to 100 are then refused the same way.
        m_evalDesc1.setOnValorChangedListener(new EValor.onValorChangedListener() {
            public void onValorChanged(View v) {

                // This check is skipped while the control is disabled.
                if (m_evalDesc1.isEnabled()) {
                    String s = FuncoesVerba.UtilizadorDescontos(m_ctx, m_evalDesc1._getValor(), 0, 0, 0);
                    if (s.trim().length() > 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", s, "Ok").show();
                        m_evalDesc1._setValor(0);
                        m_evalDesc1.requestFocus();
                        return;
                    }
                }

                try {
                    if (m_evalDesc1._getValor() < 0 || m_evalDesc1._getValor() > 100) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", "O desconto 1 não pode ser negativo ou maior que 100", "Ok").show();
                        m_evalDesc1._setValor(0);
                        m_evalDesc1.requestFocus();
                        return;
                    }
                    EValor c = (EValor) v;
                    m_linhadocumento.setDescPer1(c._getValor(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        m_evalDesc2 = (EValor) findViewById(R.id.frmFacturaCli1_Ins_evalDesc2);
        m_evalDesc2._setTituloDialogEdit("Desconto 2:");
        m_evalDesc2._setEditOnAlert(true);
        m_evalDesc2.setFocusable(false);
        m_evalDesc2._setNumDec(2);
        // Works like discount 1, with the value passed in the second argument position.
        m_evalDesc2.setOnValorChangedListener(new EValor.onValorChangedListener() {
            public void onValorChanged(View v) {

                if (m_evalDesc2.isEnabled()) {
                    String s = FuncoesVerba.UtilizadorDescontos(m_ctx, 0, m_evalDesc2._getValor(), 0, 0);
                    if (s.trim().length() > 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", s, "Ok").show();
                        m_evalDesc2._setValor(0);
                        m_evalDesc2.requestFocus();
                        return;
                    }
                }

                // This range check sits outside the try block, unlike the one for discounts 1 and
                // 3.
                if (m_evalDesc2._getValor() < 0 || m_evalDesc2._getValor() > 100) {
                    VibraSounds.Play_Fail(m_ctx);
                    Alert a = new Alert(m_ctx);
                    a.ShowInfoAlert("Atenção", "O desconto 2 não pode ser negativo ou maior que 100", "Ok").show();
                    m_evalDesc2._setValor(0);
                    m_evalDesc2.requestFocus();
                    return;
                }
                try {
                    EValor c = (EValor) v;
                    m_linhadocumento.setDescPer2(c._getValor(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        m_evalDesc3 = (EValor) findViewById(R.id.frmFacturaCli1_Ins_evalDesc3);
        m_evalDesc3._setTituloDialogEdit("Desconto 3:");
        m_evalDesc3._setEditOnAlert(true);
        m_evalDesc3.setFocusable(false);
        m_evalDesc3._setNumDec(2);
        // Works like discount 1, with the value passed in the third argument position.
        m_evalDesc3.setOnValorChangedListener(new EValor.onValorChangedListener() {
            public void onValorChanged(View v) {

                if (m_evalDesc3.isEnabled()) {
                    String s = FuncoesVerba.UtilizadorDescontos(m_ctx, 0, 0, m_evalDesc3._getValor(), 0);
                    if (s.trim().length() > 0) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", s, "Ok").show();
                        m_evalDesc3._setValor(0);
                        m_evalDesc3.requestFocus();
                        return;
                    }
                }

                try {
                    if (m_evalDesc3._getValor() < 0 || m_evalDesc3._getValor() > 100) {
                        VibraSounds.Play_Fail(m_ctx);
                        Alert a = new Alert(m_ctx);
                        a.ShowInfoAlert("Atenção", "O desconto 3 não pode ser negativo ou maior que 100", "Ok").show();
                        m_evalDesc3._setValor(0);
                        m_evalDesc3.requestFocus();
                        return;
                    }
                    EValor c = (EValor) v;
                    m_linhadocumento.setDescPer3(c._getValor(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        m_chkDataDisponibilizacao = (ECheckBox) findViewById(R.id.frmFacturaCli1_Ins_chkDataDisp);
        // The date can be edited only while the box is ticked. GravaLancamento stores it only
        // then, and PodeGravarLancamento then requires it to be filled.
        m_chkDataDisponibilizacao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_edatDataDisp.setEnabled(isChecked);
            }
        });

        m_edatDataDisp = (Edata) findViewById(R.id.frmFacturaCli1_Ins_edatDataDisp);
        m_edatDataDisp.setEnabled(false);

        m_txtObsLinha = (ETextBox) findViewById(R.id.frmFacturaCli1_Ins_txtObsLinha);

        m_butPesqObsLin = (ImageButton)findViewById(R.id.frmFacturaCli1_Ins_butPesqObsLinha);
        // Fills the line-note field from a chosen entry in the notes history.
        m_butPesqObsLin.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                CTabPesqHistObs fprodutos = new CTabPesqHistObs(m_ctx);
                fprodutos._setDBEmpresa(m_dbe);
                fprodutos._Init(m_ctx, false);
                fprodutos.setOnClicouListener(new CTabPesqHistObs.onClicouListener()
                {
                    public void onClicou(CTabHistObs what)
                    {
                        m_txtObsLinha.setText(what.Observa);
                    }
                });
                fprodutos._ShowPesquisa();
            }
        } );

        m_eselPrecos = (Esel) findViewById(R.id.frmFacturaCli1_Ins_eselPreco);
        m_eselPrecos._setTextSize(18);
        m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
        m_eselPrecos._setTitle("Preço Venda", false);
        // Choosing a price key copies PrecoVenda1 to PrecoVenda4 of the loaded product into the
        // price field. Other keys, such as the promotion "P", leave the price as it is.
        m_eselPrecos.setOnClicouListener(new Esel.onClicouListener() {
            public void onClicou(Esel.Record item) {
                if (item.key.equals("1")) m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda1);
                else if (item.key.equals("2")) m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda2);
                else if (item.key.equals("3")) m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda3);
                else if (item.key.equals("4")) m_evalPreco._setValor(m_linhadocumento.getProduto().PrecoVenda4);
            }
        });

        m_ctabPesqIva = (CTabPesqIva) findViewById(R.id.frmFacturaCli1_Ins_ctabPesqIva);
        m_ctabPesqIva._setDBEmpresa(m_dbe);
        m_ctabPesqIva._Init(m_ctx, false);
        // The chosen VAT row is written straight into the line.
        m_ctabPesqIva.setOnClicouListener(new CTabPesqIva.onClicouListener() {
            @Override
            public void onClicou(CTabIva tabdefault) {
                m_linhadocumento.setIvaTab(tabdefault, true);
            }
        });

        m_ctabPesqUnidades = (CTabPesqDefault) findViewById(R.id.frmFacturaCli1_Ins_ctabPesqUnidade);
        m_ctabPesqUnidades._setDBEmpresa(m_dbe);
        m_ctabPesqUnidades._Init(m_ctx, "TabUnidades", "Unidades", false);
        m_ctabPesqUnidades._setInicialText("Unidade - Clique para selecionar.");

        // The chosen unit code is written straight into the line; PodeGravarLancamento refuses a
        // blank unit.
        m_ctabPesqUnidades.setOnClicouListener( new CTabPesqDefault.onClicouListener() {
            public void onClicou(CTabDefault tabdefault) {
                m_linhadocumento.setUnidade(tabdefault.Codigo);
            }
        } );

        loSerialNumber = (LinearLayout)findViewById(R.id.frmFacturaCli1Ins_loSerialNumber);
        txtSAFT_SerialNumber = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_SerialNumber);
        txtSAFT_Reason = (ETextBox)findViewById(R.id.frmFacturaCli1_Ins_txtSAFT_Reason);

        // Creates the first DocLinha and resets every field. It must run after all the control
        // lookups above, because Limpatudo touches them.
        Limpatudo(true);

        // In mode "A" the saved line is loaded. The listener acts only when it reports
        // in_thread_update and terminou together.
        if (m_modo.equals("A")) {

            m_linhadocumento.CarregaLinha(m_ctx, "F", m_numregisto);
            m_linhadocumento.setonLoadLinhaListener(new DocLinha.onLoadLinhaListener() {
                @Override
                public void onLoadLinha(DocLinha docLinha, boolean in_thread_update, boolean terminou) {
                    if (in_thread_update && terminou) {
                        m_linhadocumento.getProduto().setAgravamentoPrecos(m_cliente);
                        // Snapshot of the saved quantity, references and return key, used to add
                        // the line's own quantity back in the stock and return-balance checks.
                        m_quantinicial_altera = m_linhadocumento.getQuantNormal();

                        m_ref0_alteracao = m_linhadocumento.getRef0();
                        m_ref1_alteracao = m_linhadocumento.getRef1();
                        m_refdtvalidade_alteracao = m_linhadocumento.getRefDtValidade();
                        m_chavedev_alteracao = m_linhadocumento.getChaveDevolucao();

                        // With the product already in the line, VerProduto only refreshes
                        // situation and quantity discounts before filling the screen. Disabling
                        // the three product pickers stops the product from being changed.
                        new VerProduto().execute(m_linhadocumento.getProduto().Codigo);
                        m_butPesqProduto.setEnabled(false);
                        m_butScanner.setEnabled(false);
                        m_butVerProduto.setEnabled(false);
                    }
                }
            });
        }

        // The detail controls stay disabled until a product is accepted.
        EnableControls(false);
        super.onCreate(b);
    }

    /**
     * Quantity of the line as it was saved. It is set only in mode "A" and stays 0 in mode "N".
     */
    double m_quantinicial_altera = 0;

    /**
     * Copies the remaining screen values into the line, validates it and posts it. The copy comes
     * first so PodeGravarLancamento sees the final values.
     */
    private void GravaLancamento()
    {
        // The availability date is written only when the box is ticked; otherwise the line keeps
        // whatever it already had.
        if (m_chkDataDisponibilizacao.isChecked()) m_linhadocumento.setDataDisposicao(m_edatDataDisp._getDataAMD());

        m_linhadocumento.setObsLinha(m_txtObsLinha.getText().toString());

        m_linhadocumento.setFitoFarmaceutico_Aplicador(m_txtIdentificaAplicador.getText().toString());

        m_linhadocumento.setOutUniCod(m_ctabPesqOutrasUnidades._getConteudo().Codigo);
        m_linhadocumento.setOutUniQuant(m_evalOutUniQuant._getValor());

        m_linhadocumento.setVendedor(MainMod.config_ExportVendedores.Vendedor);

        if(m_documento.getTipoMov().AfectaStk.equals("S-")){
            // The return key is TYPE/NUMBER/YEAR, with the type upper-cased. It is the same string
            // VerificaBalancoDevolucao sums against and VerProduto splits apart, for example type
            // "AB" and number "00000012" give "AB/00000012/" followed by the year.
            m_linhadocumento.setChaveDevolucao( m_txtTipoDev.getText().toString().trim().toUpperCase() + "/" + m_txtNumeroDev.getText().toString().trim() + "/" + m_txtAnoDev.getText().toString().trim());
            m_linhadocumento.setSAFT_Reason(txtSAFT_Reason.getText().toString());
        }else{
            m_linhadocumento.setChaveDevolucao("");
        }

        // The product's SAFT_SerialNumber mode decides where the serial number comes from:
        // "NOLANCA" from the entry field, "REF0" or "REF1" from the line references, "FIXO" from
        // the product's SAFT_SerialNumberT, and anything else gives blank. toUpperCase makes the
        // comparison case-insensitive.
        String saft_serialnumber_type = m_linhadocumento.getProduto().SAFT_SerialNumber.toUpperCase();

        if ( saft_serialnumber_type.equals("NOLANCA")){
            m_linhadocumento.setSAFT_SerialNumber(txtSAFT_SerialNumber.getText().toString());
        }
        else if (saft_serialnumber_type.equals("REF0")){
            m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getRef0());
        }
        else if (saft_serialnumber_type.equals("REF1")){
            m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getRef1());
        }
        else if (saft_serialnumber_type.equals("FIXO")){
            m_linhadocumento.setSAFT_SerialNumber(m_linhadocumento.getProduto().SAFT_SerialNumberT);
        }
        else{
            m_linhadocumento.setSAFT_SerialNumber("");
        }

        // ArcNo can come only from REF0 or REF1; any other mode, including "FIXO", leaves it
        // blank.
        String saft_archno_type = m_linhadocumento.getProduto().SAFT_ArcNo.toUpperCase();

        if ( saft_archno_type.equals("REF0")){
            m_linhadocumento.setSAFT_ArcNo(m_linhadocumento.getRef0());
        }
        else if (saft_archno_type.equals("REF1")){
            m_linhadocumento.setSAFT_ArcNo(m_linhadocumento.getRef1());
        }
        else{
            m_linhadocumento.setSAFT_ArcNo("");
        }

        // An empty message means every check passed.
        String s = PodeGravarLancamento();
        if (s.trim().length() == 0) {
            // Set as soon as validation passes, before AddLinhaToDoc reports whether the save
            // worked.
            m_retorno = 1;

            // In mode "A" composition is not considered, and the edited line is saved directly.
            if (m_modo.equals("A")){
                VerificacoesGravacao(m_documento.AddLinhaToDoc("F", m_linhadocumento));
            }
            else {
                if (!temComposicao)
                    VerificacoesGravacao(m_documento.AddLinhaToDoc("F", m_linhadocumento));
                else {
                    // For a composed product in mode "N", the dialog collects the composition.
                    // Only when it reports voltou true is the composition attached and the line
                    // saved in the background; otherwise nothing is saved and the screen stays as
                    // it is.
                    frmFacturaTouch_DlgComp fdlgcomp = new frmFacturaTouch_DlgComp(m_ctx, m_linhadocumento);
                    fdlgcomp.setOnDialogResultListener(new frmFacturaTouch_DlgComp.OnDialogComposicaoResultListener() {
                        @Override
                        public void OnDialogComposicao(boolean voltou, DocLinha currentLinhaAdicionada, CComposicao composicao) {
                            if (voltou) {
                                currentLinhaAdicionada.setListaProComp(composicao);
                                new GravaLinhasComposicao().execute(currentLinhaAdicionada);
                            }
                        }
                    });
                }
            }

        } else {
            VibraSounds.Play_Fail(m_ctx);
            Alert a = new Alert(m_ctx);
            a.ShowInfoAlert("Atenção", s, "OK").show();
        }
    }

    /**
     * Applies the product's quantity-based discounts for the current quantity, but only when the
     * promotion allows discounts to change. A result with a blank ChaveDescricao leaves the
     * discounts as they are.
     */
    private void CheckDescProQuant()
    {
        if (!m_linhadocumento.Promocao_PodeAlterarDescontos) return;

        CTabDescProQuant descproquant = m_linhadocumento.getProduto().GetDescProQuant(m_evalQuantidade._getValor());
        if (descproquant.ChaveDescricao.trim().length()>0)
        {
            // The line is updated first and the three fields after; only the last setter gets
            // true.
            m_linhadocumento.setDescPer1(descproquant.PerDesc1, false);
            m_linhadocumento.setDescPer2(descproquant.PerDesc2, false);
            m_linhadocumento.setDescPer3(descproquant.PerDesc3, true);

            m_evalDesc1._setValor(descproquant.PerDesc1);
            m_evalDesc2._setValor(descproquant.PerDesc2);
            m_evalDesc3._setValor(descproquant.PerDesc3);
        }
    }

    /**
     * Resets the screen for a new line. porcodigo true also clears the product code, description
     * and quantity; false keeps them so a lookup can follow at once.
     */
    private void Limpatudo(boolean porcodigo){

        m_linhadocumento = new DocLinha();
        m_linhadocumento.setDBEmpresa(m_dbe);
        // After each line recalculation, the five total labels are refreshed with CasaDec
        // decimals.
        m_linhadocumento.setOnLinhaUpdateListener(new DocLinha.onLinhaUpdateListener() {
            public void onLinhaUpdate() {
                lblIliquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorIliq(), MainMod.config_ParamGeral.CasaDec));
                lblDesconto.setText(Funcoes.string_FDNum(m_linhadocumento.getDescTotal(), MainMod.config_ParamGeral.CasaDec));
                lblLiquido.setText(Funcoes.string_FDNum(m_linhadocumento.getValorLiquido(), MainMod.config_ParamGeral.CasaDec));
                lblIva.setText(Funcoes.string_FDNum(m_linhadocumento.getIvaVal(), MainMod.config_ParamGeral.CasaDec));
                lblTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getTotalLinha(), MainMod.config_ParamGeral.CasaDec));
            }
        });

        if (porcodigo)
        {
            m_txtProduto.setText("");
        	m_txtDescricaoProduto.setText("");
        	m_evalQuantidade._setValor(0);
        }

        m_ctabPesqIva._Clear();
        m_ctabPesqUnidades._Clear();

        m_evalPreco._setValor(0);
        // The price list goes back to key "1".
        m_eselPrecos._setChave("1");
        m_evalDesc1._setValor(0);
        m_evalDesc2._setValor(0);
        m_evalDesc3._setValor(0);

        m_txtObsLinha.setText("");

        m_chkDataDisponibilizacao.setChecked(false);
        m_edatDataDisp._setDataAMD("");

        // Return validation is reset along with the references. For types other than "S-" this
        // flag is never checked on posting.
        m_validoudevolucao = false;
        m_txtTipoDev.setText("");
        m_txtNumeroDev.setText("");
        m_txtAnoDev.setText("");
        m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);

        lblIliquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
        lblDesconto.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
        lblLiquido.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
        lblIva.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));
        lblTotal.setText(Funcoes.string_FDNum(0, MainMod.config_ParamGeral.CasaDec));

        txtSAFT_SerialNumber.setText("");
        txtSAFT_Reason.setText("");

    }

    /**
     * Enables or disables every detail control together. When enabling, quantity, VAT, unit,
     * price, price list, discounts and line notes are then narrowed by
     * MainMod.config_UtilConfGeral: each is allowed only when its flag is "1", or true through
     * boolean_IntToBool for the notes. The existence labels are visible only while enabled.
     */
    private void EnableControls(boolean onof) {
        m_evalQuantidade.setEnabled(onof);
        m_ctabPesqIva.setEnabled(onof);
        m_ctabPesqUnidades.setEnabled(onof);

        m_evalPreco.setEnabled(onof);
        m_eselPrecos.setEnabled(onof);
        m_evalDesc1.setEnabled(onof);
        m_evalDesc2.setEnabled(onof);
        m_evalDesc3.setEnabled(onof);

        m_txtObsLinha.setEnabled(onof);

        m_chkDataDisponibilizacao.setEnabled(onof);

        m_butPesqObsLin.setEnabled(onof);
        m_ctabPesqOutrasUnidades.setEnabled(onof);
        m_evalOutUniQuant.setEnabled(onof);

        m_txtIdentificaAplicador.setEnabled(onof);

        m_txtTipoDev.setEnabled(onof);
        m_txtNumeroDev.setEnabled(onof);
        m_txtAnoDev.setEnabled(onof);

        m_butPesqDev.setEnabled(onof);
        m_butValidDevolucao.setEnabled(onof);

        if (onof)
        {
        	m_evalQuantidade.setEnabled( MainMod.config_UtilConfGeral.ParaQuant.equals("1") );
            m_ctabPesqIva.setEnabled( MainMod.config_UtilConfGeral.ParaIva.equals("1") );
        	m_ctabPesqUnidades.setEnabled( MainMod.config_UtilConfGeral.ParaUniVenda.equals("1") );
            m_evalPreco.setEnabled( MainMod.config_UtilConfGeral.ParaPreco.equals("1") );
            m_eselPrecos.setEnabled(MainMod.config_UtilConfGeral.ParaPreco.equals("1"));

            m_evalDesc1.setEnabled( MainMod.config_UtilConfGeral.ParaDesc1.equals("1") );
            m_evalDesc2.setEnabled( MainMod.config_UtilConfGeral.ParaDesc2.equals("1") );
            m_evalDesc3.setEnabled( MainMod.config_UtilConfGeral.ParaDesc3.equals("1") );

            m_txtObsLinha.setEnabled( Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin) );
            m_butPesqObsLin.setEnabled( Funcoes.boolean_IntToBool(MainMod.config_UtilConfGeral.ParaObsLin) );
        	m_lblCapExistenciaTotal.setVisibility(View.VISIBLE);
        	m_lblExistenciaTotal.setVisibility(View.VISIBLE);
        }
        else {
        	m_lblCapExistenciaTotal.setVisibility(View.INVISIBLE);
        	m_lblExistenciaTotal.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Returns a message for the problem found, or an empty string when the line may be saved. The
     * checks before the stock test form one else-if chain, so at most one of their messages is
     * set.
     */
    private String PodeGravarLancamento()
    {
    	String s = "";

    	if (m_linhadocumento.getProduto()==null)
    		s = "Não tem o produto selecionado!";
        else if (m_linhadocumento.getIvaTab().trim().length()==0)
            s = "Não selecionou o código do IVA!";
        else if (m_linhadocumento.getPreco() < 0)
            s = "Não pode lançar preços negativos!";
        else if ( (m_linhadocumento.getDescPer1() < 0) || (m_linhadocumento.getDescPer2() < 0) || (m_linhadocumento.getDescPer3() < 0)   )
            s = "Não pode lançar descontos menores ou iguais a Zero!";
        else if (m_linhadocumento.getUnidade().trim().length()==0)  s = "Não selecionou a unidade !";
        else if (m_linhadocumento.getVendedor().trim().length()==0)  s = "Não selecionou o vendedor !";
        else if (m_chkDataDisponibilizacao.isChecked())
        {
            if (m_linhadocumento.getDataDisposicao().trim().length()==0) s = "Não introduziu a data de disponibilização!";
        }
        else if (m_linhadocumento.getProduto().OutUnidades==1  )
        {
            if (m_linhadocumento.getOutUniCod().trim().length()==0) s = "Tem que selecionar as outras unidades!";
            else if (m_linhadocumento.getOutUniQuant()<=0) s = "Tem que selecionar a quantidade das outras unidades!";
        }

        // Stock check, only for types that add stock ("S+") and products with CtrlExistencia "1".
        // The product is reloaded by the code in the text field to read current existence for the
        // line's references and expiry.
        if (m_documento.getTipoMov().AfectaStk.equals("S+") && m_linhadocumento.getProduto().CtrlExistencia.equals("1") ) //Só valida Existência para S+
        {
            m_produto = new CTabProdutos();
           	m_produto.LoadDB(m_ctx,m_txtProduto.getText().toString());

        	double Existencia = m_produto.get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(), m_linhadocumento.getRefDtValidade());

        	// In mode "A", with references and expiry unchanged, the saved quantity is already out
        	// of stock, so it is added back. For example, existence 5 and saved quantity 3 give 8
        	// available: a new quantity of 7 passes and 9 is refused.
        	if (m_modo.equals("A") && m_linhadocumento.getRef0().equals(m_ref0_alteracao) && m_linhadocumento.getRef1().equals(m_ref1_alteracao) && m_linhadocumento.getRefDtValidade().equals(m_refdtvalidade_alteracao)){
        		Existencia = Existencia + m_quantinicial_altera;
        	}

            // When this check fails, its message replaces any message set above.
            if (m_linhadocumento.getQuantNormal() > Existencia)
                s = "O produto não tem existência suficiente (" + Existencia + ")!";
        }

    	return s;
    }

    /**
     * Builds an SQL fragment that limits tabela_movproduto.Tipo to the eight configured seller
     * document types whose AfectaStk equals movstk. Matches after the first are joined with " or
     * "; for example codes X and Y give " and ( MovProduto.Tipo='X' or MovProduto.Tipo='Y')". With
     * no match it returns an empty string, which adds no restriction.
     */
    private String SQLTiposDocumentosVendedor(String tabela_movproduto, String movstk )
    {
        StringBuilder sb = new StringBuilder();

        // A single CTabTipoMov is reloaded for each configured type in turn.
        CTabTipoMov tipomov = new CTabTipoMov();

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCredito);
        if (tipomov.AfectaStk.equals(movstk)) sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaCreditoB);
        if (tipomov.AfectaStk.equals(movstk))
        {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaPronto);
        if (tipomov.AfectaStk.equals(movstk))
        {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.VendaProntoB);
        if (tipomov.AfectaStk.equals(movstk))
        {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCredito);
        if (tipomov.AfectaStk.equals(movstk))
        {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaCreditoB);
        if (tipomov.AfectaStk.equals(movstk))
        {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaPronto);
        if (tipomov.AfectaStk.equals(movstk)) {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        tipomov.LoadDB(m_dbe, MainMod.config_ExportVendedores.DVendaProntoB);
        if (tipomov.AfectaStk.equals(movstk)) {
            if (sb.toString().trim().length()>0) sb.append(" or ");
            sb.append(tabela_movproduto + ".Tipo='" + tipomov.Codigo + "'");
        }

        if ( sb.toString().trim().length()>0 ) return " and ( " + sb.toString() + ")";
        else return "";
    }

    /**
     * Dialog for typing the reference document's type, number and year by hand, prefilled from the
     * current fields. It needs all three, a digits-only year, and then looks the document up in
     * MovCliente.
     */
    private void DevDocManual()
    {
        m_dialogDevMan = new Dialog(m_ctx);
        m_dialogDevMan.setTitle("Documento de Faturação");

        TextView titleView = (TextView)m_dialogDevMan.findViewById(android.R.id.title);
        if ( titleView != null) {
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(25);
        }

        m_dialogDevMan.setContentView(R.layout.frmfacturacli1_ins_docdevolve);
        EButton butDialogCancel = (EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butCancelar);
        butDialogCancel._setAutoResizeImgs(false);

        butDialogCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                m_dialogDevMan.dismiss();
            }
        });

        final ETextBox txtTipo = (ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtTipo);
        txtTipo.setText(m_txtTipoDev.getText().toString());

        final ETextBox txtNumero = (ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero);
        txtNumero.setText(m_txtNumeroDev.getText().toString());

        final ETextBox txtAno = (ETextBox) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_txtAno);
        txtAno.setText(m_txtAnoDev.getText().toString());

        EButton butSelecionar = (EButton) m_dialogDevMan.findViewById(R.id.frmFacturaCli1_Ins_DocDevolve_butSelecionar);
        butSelecionar._setAutoResizeImgs(false);
        butSelecionar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (txtTipo.getText().toString().trim().length() == 0) {
                    Alert a = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    a.ShowInfoAlert("Atenção!", "O tipo tem que ser preenchido!", "OK");
                    return;
                }

                if (txtNumero.getText().toString().trim().length() == 0) {
                    Alert a = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    a.ShowInfoAlert("Atenção!", "O número tem que ser preenchido!", "OK");
                    return;
                }

                if (txtAno.getText().toString().trim().length() == 0) {
                    Alert a = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    a.ShowInfoAlert("Atenção!", "O ano tem que ser preenchido!", "OK");
                    return;
                }

                // A year containing non-digits is refused and cleared, and the dialog stays open.
                if (!txtAno.getText().toString().matches("[0-9]+")) {
                    Alert a = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    a.ShowInfoAlert("Atenção!", "Ano Inválido", "OK");
                    txtAno.setText("");
                }
                else {

                    DB_Empresa _db = m_dbe;
                    Cursor cur = null;

                    boolean encontrou_documento = false;

                    try {
                        ArrayList<String> pars = new ArrayList<String>();
                        pars.add(txtTipo.getText().toString());
                        // Numbers are kept 8 digits wide, as the field below shows them.
                        pars.add(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
                        pars.add(txtAno.getText().toString());

                        cur = _db.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=?", Funcoes.stringarray_ArrayList2Array(pars));
                        if (cur != null) {
                            // The document counts as found when the query returns at least one
                            // row; a query failure leaves it not found.
                            encontrou_documento = (cur.moveToFirst());
                            cur.close();
                        }
                    } catch (Exception e_check) {
                    }

                    // When the document is not found the user may still continue. The reference is
                    // then stored anyway, and the balance task, finding no MovCliente row, accepts
                    // it.
                    if (!encontrou_documento) {
                        Alert a = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        a.Show2ButtonAlert("Atenção", "Este documento não existe na base de dados!", "Continuar", "Cancelar");
                        a.setOnRetAlertListener(new Alert.RetAlertListener() {
                            public void RetAlert(Context ctx, int which, String sInputValue, String tagS, String tagO) {
                                if (which == 1) {
                                    m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
                                    // Both branches upper-case the type and pad the number to 8
                                    // digits, the same form the lookup above uses for the number.
                                    m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
                                    m_txtAnoDev.setText(txtAno.getText().toString());
                                    m_dialogDevMan.dismiss();
                                    new VerificaBalancoDevolucao().execute();
                                }
                            }
                        });
                    }
                    else {
                        m_txtTipoDev.setText(txtTipo.getText().toString().toUpperCase());
                        m_txtNumeroDev.setText(Funcoes.string_Zerar(txtNumero.getText().toString(), 8));
                        m_txtAnoDev.setText(txtAno.getText().toString());

                        m_dialogDevMan.dismiss();
                        new VerificaBalancoDevolucao().execute();
                    }
                }
            }
        });

        m_dialogDevMan.show();
    }

    /**
     * Handles the id from AddLinhaToDoc. A positive id is success: mode "A" closes with m_retorno,
     * and mode "N" clears the screen for the next line and shows the keyboard. Zero or less shows
     * the document's LastErrorMsg.
     */
    private void VerificacoesGravacao(long id)
    {
        if (id > 0) {
            if (m_modo.equals("A")) {
                FuncoesDB.DbEmp_Close(m_dbe);
                setResult(m_retorno);
                finish();
            } else {
                Limpatudo(true);
                EnableControls(false);
                m_txtProduto.requestFocus();
                Funcoes.void_MostraTeclado(m_ctx, m_txtProduto);
            }
        }
        else {
            VibraSounds.Play_Fail(m_ctx);
            Alert a = new Alert(m_ctx);
            a.ShowInfoAlert("Atenção", m_documento.LastErrorMsg, "OK").show();
        }
    }

    /**
     * Checks that the referenced document still has enough of this product left to return. In the
     * Erro result, Number -2 means the document is not on the device and -1 an error or shortfall
     * with a message; otherwise Value holds the quantity left and quant_dev what was already
     * returned.
     */
    private class VerificaBalancoDevolucao extends AsyncTask<Void,Void,Erro>
    {

        @Override
        protected void onPreExecute() {

            // Each empty field marks the reference invalid and cancels. Cancelling in onPreExecute
            // means doInBackground does not run and onPostExecute is not called, so the wait
            // dialog is not shown in these cases.
            if (m_txtTipoDev.getText().toString().length()==0)
            {
                VibraSounds.Play_Fail(m_ctx);
                Alert a = new Alert(m_ctx);
                m_validoudevolucao = false;
                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                a.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o tipo do documento de faturação referente a devolução!", "OK");
                cancel(true);
                return;
            }
            if (m_txtNumeroDev.getText().toString().length()==0)
            {
                Alert a = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                m_validoudevolucao = false;
                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                a.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o número do documento de faturação referente a devolução!", "OK");
                cancel(true);
                return;
            }
            if (m_txtAnoDev.getText().toString().length()==0)
            {
                Alert a = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                m_validoudevolucao = false;
                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                a.ShowInfoAlert("Faturação de Clientes", "Não pode continuar sem indicar o ano do documento de faturação referente a devolução!", "OK");
                cancel(true);
                return;
            }

            m_dlg_aguarde = ProgressDialog.show(m_ctx,"Aguarde por favor","Validando devolução!",true);
            super.onPreExecute();
        }

        @Override
        protected Erro doInBackground(Void... params) {

            // Number 0 means the checks passed; onPostExecute then judges Value.
            Erro e = new Erro(0,"");
            double dSoma = 0;
            double dFaturacao = 0;

            DB_Empresa _db = m_dbe;
            Cursor cur = null;

            try
            {
                ArrayList<String> pars = new ArrayList<String>();
                pars.add(m_txtTipoDev.getText().toString().trim());
                pars.add(m_txtNumeroDev.getText().toString().trim());
                pars.add(m_txtAnoDev.getText().toString().trim());

                cur = _db.Database().rawQuery("Select NumRegisto from MovCliente Where Tipo=? and Numero=? and Ano=? ", Funcoes.stringarray_ArrayList2Array(pars) );
                if (cur != null) {
                    // A missing MovCliente row returns -2, which onPostExecute accepts, matching
                    // the manual dialog's option to continue with a document that is not on the
                    // device.
                    if (!cur.moveToFirst()) {
                        cur.close();
                        e.Number = -2;
                        return e;
                    }
                    cur.close();
                }

                ArrayList<String> pars2 = new ArrayList<String>();
                pars2.add(m_linhadocumento.getProduto().Codigo);
                pars2.add(m_txtTipoDev.getText().toString().trim());
                pars2.add(m_txtNumeroDev.getText().toString().trim());
                pars2.add(m_txtAnoDev.getText().toString().trim());
                pars2.add(m_documento.getCliente().Codigo);

                // This takes the largest single MovProduto line for the product in that document
                // for this client. If there is none, or it is below the requested quantity, the
                // return is rejected with Number -1.
                cur = _db.Database().rawQuery("Select QuantNormal from MovProduto Where Codigo=? and Tipo=? and Numero=? and Ano=? and Terceiro=? and CliFor='C'  Order by QuantNormal Desc Limit 1", Funcoes.stringarray_ArrayList2Array(pars2) );
                if (cur != null) {
                    if (!cur.moveToFirst() || FuncoesDB.cd(cur,"QuantNormal") < m_linhadocumento.getQuantNormal()){
                        cur.close();
                        e.Description = "O documento de facturação não tem quantidade suficiente para esta devolução!";
                        e.Number = -1;
                        return e;
                    }

                    // dFaturacao keeps that largest line quantity for the balance below.
                    dFaturacao = FuncoesDB.cd(cur,"QuantNormal");
                    cur.close();
                }

                ArrayList<String> pars3 = new ArrayList<String>();
                pars3.add(m_linhadocumento.getProduto().Codigo);
                pars3.add(m_documento.getCliente().Codigo);
                pars3.add(m_txtTipoDev.getText().toString().trim().toUpperCase() + "/" + m_txtNumeroDev.getText().toString().trim() + "/" + m_txtAnoDev.getText().toString().trim());

                // Sums the quantity of this product for this client already saved with the same
                // return key, leaving out lines in state 'A'.
                cur = _db.Database().rawQuery("Select Sum(MovProduto.QuantNormal) as Soma from MovProduto  Left Outer Join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano Inner Join TabTipoMov on TabTipoMov.Codigo=MovProduto.Tipo Where MovProduto.Codigo=? and ((MovProduto.Terceiro=? and MovProduto.CliFor='C') )  and MovProduto.Estado<>'A' and MovProduto.ChaveDevolucao=? ", Funcoes.stringarray_ArrayList2Array(pars3));
                if (cur != null) {
                    if (cur.moveToFirst()) dSoma = FuncoesDB.cd(cur,"Soma");
                    cur.close();
                }

                // In edit mode, with the key the line was saved with, the sum includes this line's
                // own saved quantity. Subtracting it stops the line from counting against itself.
                if (m_modo.equals("A") && pars3.get(2).equals(m_chavedev_alteracao)){
                    dSoma=dSoma-m_quantinicial_altera;
                }

                // Quantity left is billed minus already returned. For example, billed 10 with
                // earlier returns of 4 leaves 6: a return of 8 is told it can return at most 6,
                // while a return of 5 is accepted.
                e.Value = dFaturacao - dSoma;
                e.setQuant_dev(dSoma);

            }
            catch (Exception ex){
                e.Description = "Erro ao validar a devolução!";
                e.Number = -1;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Erro e) {

            m_dlg_aguarde.dismiss();

            // A failure clears all three references, so they must be entered again.
            if (e.Number == -1){
                Alert a = new Alert(m_ctx);
                VibraSounds.Play_Fail(m_ctx);
                a.ShowInfoAlert("Atenção!", e.Description, "OK");
                m_validoudevolucao = false;
                m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                m_txtTipoDev.setText("");
                m_txtNumeroDev.setText("");
                m_txtAnoDev.setText("");

            }else if (e.Number == -2) {

                m_validoudevolucao = true;
                m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);

            }else if ( e.Value < m_linhadocumento.getQuantNormal() ){

                // A shortfall is refused only when something was already returned against this
                // document; with quant_dev 0 the line is accepted here. Value 0 or less means the
                // document is fully used up.
                if (e.getQuant_dev()!=0){
                    if (e.Value <= 0){
                        Alert a = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        a.ShowInfoAlert("Atenção!", "Este documento não tem quantidade suiciente para efectuar esta devolução!\nJá foi utilizado em outras devoluções.", "OK");
                    }else{
                        Alert a = new Alert(m_ctx);
                        VibraSounds.Play_Fail(m_ctx);
                        a.ShowInfoAlert("Atenção!", "Não tem quantidade suficiente faturada neste documento para efectuar esta devolução!\nNo máximo pode devolver " + e.Value, "OK");
                    }

                    m_validoudevolucao = false;
                    m_butValidDevolucao.setImageResource(R.drawable.document_stop_64);
                    // In mode "A" the references are kept after a refusal, so the edit still shows
                    // what was entered.
                    if (m_modo.equals("N") ){
                        m_txtTipoDev.setText("");
                        m_txtNumeroDev.setText("");
                        m_txtAnoDev.setText("");
                    }
                }else{
                    m_validoudevolucao = true;
                    m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
                }
            }
            else{
                m_validoudevolucao = true;
                m_butValidDevolucao.setImageResource(R.drawable.document_ok_64);
            }

            super.onPostExecute(e);

        }
    }

    /**
     * Loads a product and fills the screen. doInBackground loads the product and its values into
     * the line in mode "N"; in mode "A" the product is already there. onPostExecute then checks
     * that the client may move the product, that its situation is not blocked and, for "S+" in
     * mode "N", that it has stock, before filling the fields, enabling controls, applying
     * promotion locks and opening the references dialog.
     */
    class VerProduto extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Situation row of the product; Movimenta 0 blocks the product in onPostExecute.
         */
        private CTabSituacao m_tabSituacao = new CTabSituacao();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            if (m_modo.equals("N"))
            {
                String scodigo = params[0];
                CortesCodigoProduto cp = new CortesCodigoProduto();
                // When CheckCorte reports Cortou, its CodigoProduto replaces params[0], and the
                // whole result is kept in the line's Cortes for onPostExecute to use.
                CortesCodigoProduto.CortesCodigoProdutoRet ret = cp.CheckCorte(scodigo);
                if (ret.Cortou) params[0] = ret.CodigoProduto;

                CTabProdutos produto = new CTabProdutos();
                 // False when no product loads; onPostExecute then shows the missing-product
                 // alert.
                 if (produto.LoadDB(m_dbe, params[0]))
                {
                	m_tabSituacao.LoadDB(m_dbe, produto.Situacao);
                    m_linhadocumento.setProduto(produto);
                    m_linhadocumento.getProduto().setAgravamentoPrecos(m_documento.getCliente());
                    m_linhadocumento.getProduto().LoadDescProQuant(m_dbe, m_cliente.Codigo );

                    // Line values for this client, date and type are loaded here, before
                    // onPostExecute copies them into the controls.
                    m_linhadocumento.LoadValoresProduto( m_dbe, m_documento.getCliente(), m_documento.getData(), m_documento.getTipoMov().Codigo );

                    if (ret.Cortou) m_linhadocumento.Cortes = ret;

                    temComposicao = false;

                    try {
                        // The composition count decides temComposicao; a query failure leaves it
                        // false.
                        Cursor cursor = m_dbe.Database().rawQuery("Select Count(Composicao.NumRegisto) as Contagem from Composicao Where Composicao.Produto = ?", new String[] {produto.Codigo});
                        int nrRegistos = 0;
                        if (cursor.moveToNext()) {
                            nrRegistos = cursor.getInt(cursor.getColumnIndex("Contagem"));
                        }
                        cursor.close();

                        if (nrRegistos>0) temComposicao = true;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                     return true;
                 }
                else return false;
            }
            else
            {
            	// Mode "A": the product came with the saved line, so only its situation and
            	// quantity discounts are refreshed.
            	m_tabSituacao.LoadDB(m_dbe, m_linhadocumento.getProduto().Situacao);
                m_linhadocumento.getProduto().LoadDescProQuant(m_dbe, m_cliente.Codigo );
            }
             return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                if (result)
                {
                   	// The client-product check runs first, then the situation, then stock. Each
                   	// failure disables the detail controls and returns focus to the product field.
                   	if (MainMod.MovimentaProdutoCliente(m_dbe, m_documento.getCliente().Codigo, m_linhadocumento.getProduto().Codigo)==false)
                    {
                       	EnableControls(false);
                    	VibraSounds.Play_Fail(m_ctx);
               			Alert a = new Alert(m_ctx);
               			a.ShowInfoAlert("Atenção", "Não pode movimentar este produto para este cliente!!", "OK").show();
                    	m_txtProduto.setText("");
                    	m_txtProduto.requestFocus();
                    }
                   	else
                   	{
	                    if (m_tabSituacao.Movimenta==0)
	                    {
	                    	EnableControls(false);
	                    	VibraSounds.Play_Fail(m_ctx);
	               			Alert a = new Alert(m_ctx);
	               			a.ShowInfoAlert("Atenção", "Produto com Situação Bloqueada!", "OK").show();
	                    	m_txtProduto.requestFocus();
	                    }
	                    else
	                    {
	                        // The stock gate applies only in mode "N" with CtrlExistencia "1" and
	                        // an "S+" type; total existence of 0 or less refuses the product.
	                        if ((m_modo.equals("N")) && (m_linhadocumento.getProduto().CtrlExistencia.equals("1") && (m_linhadocumento.getProduto().get_ExistenciaTotal() <= 0)) && (m_documento.getTipoMov().AfectaStk.equals("S+")) )
	                        {
	                        	EnableControls(false);
	                        	VibraSounds.Play_Fail(m_ctx);
	                   			Alert a = new Alert(m_ctx);
	                   			a.ShowInfoAlert("Atenção", "Produto sem existência !", "OK").show();
	                        	m_txtProduto.requestFocus();
	                        } else {

                                if (m_linhadocumento.getProduto().FitoFarmaceutico == 1) {
                                    m_loFitoFarmaceutico.setVisibility(View.VISIBLE);
                                    m_txtIdentificaAplicador.setText(m_linhadocumento.getFitoFarmaceutico_Aplicador());
                                } else m_loFitoFarmaceutico.setVisibility(View.GONE);

                                // The other-units block is shown only for products with
                                // OutUnidades 1; its values are filled again from the line further
                                // down.
                                if (m_linhadocumento.getProduto().OutUnidades==1) {

                                    m_ctabPesqOutrasUnidades._setConteudo(m_dbe, m_linhadocumento.getOutUniCod());
                                    m_evalOutUniQuant._setValor(m_linhadocumento.getOutUniQuant());
                                    m_loOutrasUnidades.setVisibility(View.VISIBLE);
                                    m_evalOutUniQuant._setValor(0);
                                }else m_loOutrasUnidades.setVisibility(View.GONE);

	                            m_txtProduto.setText(m_linhadocumento.getProduto().Codigo);
	    	                    m_txtDescricaoProduto.setText(m_linhadocumento.getProduto().Descricao);
	    	                    // The VAT lookup is limited to sale codes (CompraVenda 'V')
	    	                    // matching the product's Portes and Servico values.
	    	                    m_ctabPesqIva._setAdditionalAndSQL(" and CompraVenda='V' and IvaPortes='" + m_linhadocumento.getProduto().Portes + "' and IvaServicos='" + m_linhadocumento.getProduto().Servico + "'");
	    	                    m_ctabPesqIva._setConteudo(m_dbe, m_linhadocumento.getIvaTab());
	    	                    m_ctabPesqUnidades._setConteudo(m_dbe, m_linhadocumento.getUnidade());

	    	                    m_evalPreco._setValor(m_linhadocumento.getPrecoAplicado());
	    	                    m_evalDesc1._setValor(m_linhadocumento.getDescPer1());
	    	                    m_evalDesc2._setValor(m_linhadocumento.getDescPer2());
	    	                    m_evalDesc3._setValor(m_linhadocumento.getDescPer3());

	    	                    m_txtObsLinha.setText(m_linhadocumento.getObsLinha());

                                // Rebuilds the three reference fields from the saved key by
                                // position, then checks the balance again. substring(13) fits a
                                // three-character type and an eight-digit number: 3 + "/" + 8 +
                                // "/" = 13.
                                if (m_linhadocumento.getChaveDevolucao().trim().length() > 0) {
                                    m_txtTipoDev.setText(Funcoes.Mid(m_linhadocumento.getChaveDevolucao(), 0, 3));
                                    m_txtNumeroDev.setText(Funcoes.Mid(m_linhadocumento.getChaveDevolucao(), 4, 8));
                                    m_txtAnoDev.setText(m_linhadocumento.getChaveDevolucao().substring(13));

                                    txtSAFT_Reason.setText(m_linhadocumento.getSAFT_Reason().toString());
                                    new VerificaBalancoDevolucao().execute();

                                }

	    	                    // EnableControls(true) applies the configuration flags; the
	    	                    // promotion branch below narrows them further.
	    	                    EnableControls(true);

	                            // With a promotion, the price list is locked on an extra "P" entry
	                            // that shows the promotion dates. In mode "N" the line's
	                            // Promocao_PodeAlterar flags decide price and discount editing; in
	                            // mode "A" the code "D" locks the discounts, "P" the price and "T"
	                            // both.
	                            if (m_linhadocumento.getPromocao().equals("")==false){

                                    m_eselPrecos.setEnabled(false);
	                                m_eselPrecos._setLista("P:Promoção(" + m_linhadocumento.getPromocaoDatas()  + ");" + MainMod.Lista_PrecoStock );
	                                m_eselPrecos._setChave("P");

                                    if (m_modo.equals("N")){
                                        m_evalPreco.setEnabled(m_linhadocumento.Promocao_PodeAlterarPreco);
                                        m_evalDesc1.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                                        m_evalDesc2.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                                        m_evalDesc3.setEnabled(m_linhadocumento.Promocao_PodeAlterarDescontos);
                                    }else{
                                        if (m_linhadocumento.getPromocao().equals("D") || m_linhadocumento.getPromocao().equals("T")){
                                            m_evalDesc1.setEnabled(false);
                                            m_evalDesc2.setEnabled(false);
                                            m_evalDesc3.setEnabled(false);
                                        }
                                        if (m_linhadocumento.getPromocao().equals("P") || m_linhadocumento.getPromocao().equals("T")){
                                            m_evalPreco.setEnabled(false);
                                        }
                                    }
	                            }
                                else
                                {
                                    m_eselPrecos._setLista(MainMod.Lista_PrecoStock);
                                    // Without a promotion in mode "N", and unless the price was
                                    // changed by hand ("D"), the line's PVP key is selected and
                                    // the click raised, so the selector's listener sets the price
                                    // from that list.
                                    if (m_linhadocumento.getPVPAplicado().equals("D")==false
                                        && m_modo.equals("N")
                                        ) {
                                        if (!m_linhadocumento.getPVP().equals("")) m_eselPrecos._setChave(m_linhadocumento.getPVP());
                                        m_eselPrecos._RaiseSelClick();
                                    }
                                }

                                // In mode "A" the saved quantity is added back, since it is
                                // already counted out of existence.
                                if (m_modo.equals("A")) m_lblExistenciaTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getProduto().get_ExistenciaTotal() +  m_quantinicial_altera, MainMod.config_ParamGeral.CasaDecQuant));
                                else m_lblExistenciaTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getProduto().get_ExistenciaTotal(), MainMod.config_ParamGeral.CasaDecQuant));

	                            // Mode "N" starts at the configured default quantity and applies
	                            // its quantity discounts; mode "A" shows the saved quantity.
	                            if (m_modo.equals("N")) {
                                	m_evalQuantidade._setValor(MainMod.config_UtilConfGeral.QuantDef);
                                	CheckDescProQuant();
                                }
	                            else m_evalQuantidade._setValor(m_linhadocumento.getQuantNormal());

                                // When the line has cut data, it overrides the quantity. Type "Q"
                                // takes Corte2 as the quantity, and "P" divides Corte2 by the
                                // applied price, so Corte2 5.00 at price 2.50 gives 2. A zero
                                // price or any other type leaves 0.
                                if (m_linhadocumento.Cortes!=null && m_linhadocumento.Cortes.Cortou)
                                {
                                    double quant = 0;
                                    if ( m_linhadocumento.Cortes.tipoCorteQ_P.equals("Q") ) quant = m_linhadocumento.Cortes.Corte2;
                                    else if ( m_linhadocumento.Cortes.tipoCorteQ_P.equals("P") )
                                    {
                                        if (m_linhadocumento.getPrecoAplicado()!=0) quant = m_linhadocumento.Cortes.Corte2 / m_linhadocumento.getPrecoAplicado();
                                    }
                                    m_evalQuantidade._setValor(quant);
                                }

                                m_ctabPesqOutrasUnidades._setConteudo(m_dbe, m_linhadocumento.getOutUniCod());
                                m_evalOutUniQuant._setValor(m_linhadocumento.getOutUniQuant());

	                            m_evalQuantidade.requestFocus();

	    	                    // The line takes its quantity from the field after all the
	    	                    // settings above.
	    	                    m_linhadocumento.setQuantNormal(m_evalQuantidade._getValor(),true);


                                if (m_linhadocumento.getProduto().SAFT_SerialNumber.toUpperCase().equals("NOLANCA")) {
                                    loSerialNumber.setVisibility(View.VISIBLE);
                                    if (m_modo.equals("A")) txtSAFT_SerialNumber.setText(m_linhadocumento.getSAFT_SerialNumber());
                                }
                                else loSerialNumber.setVisibility(View.GONE);

	    	                    // For products with ControloRef 1 a references dialog opens.
	    	                    // Removing a reference refreshes existence for the chosen
	    	                    // references; otherwise mode "A" closes with result 0 and mode "N"
	    	                    // clears the product code for the next line.
	    	                    if (m_linhadocumento.getProduto().ControloRef==1)
		    	                {
	    	                        frmFacturaDlgSelRef d = new frmFacturaDlgSelRef(m_ctx, m_linhadocumento, m_modo, m_documento.getTipoMov().AfectaStk, m_documento.getData());
	    	                        d.SetOnSelectListener(new frmFacturaDlgSelRef.onSelectListener() {
										public void onSelect(boolean removeu, DocLinha currentLinhaAdicionada, double totalzonas) {
											if (removeu)
											{
												m_lblExistenciaTotal.setText(Funcoes.string_FDNum(m_linhadocumento.getProduto().get_Existencia(m_linhadocumento.getRef0(), m_linhadocumento.getRef1(), m_linhadocumento.getRefDtValidade()) , MainMod.config_ParamGeral.CasaDecQuant ));
											}
											else
											{
												if (m_modo.equals("A")) {
                                                   	FuncoesDB.DbEmp_Close(m_dbe);
                                               		setResult(0);
                                               		finish();
		                                        }
												else
												{
													m_txtProduto.setText("");
													m_txtProduto.requestFocus();
												}
											}
										}
	    	                        });
	    	                        d.show();
		    	                }

	    	                    // In mode "A" the product code cannot be edited.
	    	                    if (m_modo.equals("A")) m_txtProduto.setEnabled(false);
	                        }
	                    }
	                }
                }
				else
				{
                	// Product not found: controls are disabled, and the code is cleared when the
                	// alert returns.
                	EnableControls(false);
                	VibraSounds.Play_Fail(m_ctx);
           			Alert a = new Alert(m_ctx);
           			a.ShowInfoAlert("Atenção", "Produto Inexistente!", "OK").show();
           			a.setOnRetAlertListener( new Alert.RetAlertListener() {
						public void RetAlert(Context ctx, int which, String sInputValue, String tagS, String tagO) {
                        	m_txtProduto.setText("");
						}
					});
                    m_txtProduto.requestFocus();
                }
            }
            catch (Exception ex) {
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reopens the database closed in onPause. When the serial scanner is used, the receiver is
     * registered before the service is started and bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        m_dbe.open();

        if (MainMod.UsaScannerCom==1) {

            setFilters();  // Start listening notifications from UsbService
            startService(UsbService.class, usbConnection, null); // Start UsbService(if it was not started before) and Bind it
        }
    }

    /**
     * Starts the service only when UsbService.SERVICE_CONNECTED is false, copying any extras as
     * strings, and always binds with BIND_AUTO_CREATE. Binding is what reaches usbConnection and
     * hands the handler over.
     */
    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        if (MainMod.UsaScannerCom==1) {
            if (!UsbService.SERVICE_CONNECTED) {
                Intent startService = new Intent(this, service);
                if (extras != null && !extras.isEmpty()) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        String extra = extras.getString(key);
                        startService.putExtra(key, extra);
                    }
                }
                startService(startService);
            }
            Intent bindingIntent = new Intent(this, service);
            bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setFilters() {
        if (MainMod.UsaScannerCom==1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
            filter.addAction("com.felhr.usbservice.NO_USB");
            filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
            filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
            filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");

            try {
                // From API 33 the overload with a flag is used, marking the receiver as exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
                }
                else {
                    this.registerReceiver(mUsbReceiver, filter);
                }
            }
            catch (Exception ex) {
                Log.e("Register Receiver", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Turns raw serial bytes into text. Allowed characters are kept; each run of other bytes
     * becomes a single "<|>" marker, and the result always starts with one. For example the bytes
     * '1', '2', 0, 0, '3' give "12<|>3", then "<|>12<|>3".
     */
    public StringBuilder Retalha(byte[] data) {
        StringBuilder sb = new StringBuilder();

        String lastChar = "";

        try {
            byte[] bytes = data;
            int n = bytes.length;
            for(int j = 0; j < n; j++) {
                char c = (char) bytes[j];
                // The allowed set is digits, letters, the listed punctuation, and line feed and
                // carriage return.
                if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\\|!\"#£$§%&/{([)]=}?'«»+*¨`´ºª~^<>;,:._-€\n\r".contains("" + c)) {
                    sb.append(c);
                    lastChar = "";
                } else {
                    // lastChar remembers that a marker was just added, so consecutive rejected
                    // bytes produce only one.
                    if (!lastChar.equals("<|>")) sb.append("<|>");
                    lastChar = "<|>";
                }
            }

        } catch (Exception ex){
        }

        if (!sb.toString().startsWith("<|>")) {
            sb.insert(0, "<|>");
        }


        return sb;
    }

    /**
     * Handles one serial read. CTabacoLeituras reads the marked text; if it finds an EAN that
     * becomes the product code, otherwise the text without markers is used, so "<|>12<|>3" gives
     * "123".
     */
    public void DataReceived(Object message) {
        try {
            byte[] a = (byte[])message;
            StringBuilder sb = Retalha(a);
            try {
                CTabacoLeituras c = new CTabacoLeituras(m_ctx, sb.toString());
                if (c.m_ean.trim().length()>0) {
                    m_txtProduto.setText(c.m_ean);
                }
                else m_txtProduto.setText(sb.toString().replace("<|>",""));

                // Any non-empty code starts the same lookup as the view button.
                if (m_txtProduto.getText().toString().length()>0) m_butVerProduto.performClick();
            }
            catch (Exception e)
            {
                Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            Toast.makeText(m_ctx, "Input inválido", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Saves a line with its composition in the background behind a dialog that cannot be
     * cancelled. ret starts at -1, so an exception during the save leads VerificacoesGravacao to
     * show the error alert.
     */
    private class GravaLinhasComposicao extends AsyncTask<DocLinha, Void, Void>
    {
        private ProgressDialog diag;
        private long ret = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            diag = new ProgressDialog(m_ctx);
            diag.setTitle("Aguarde por favor");
            diag.setMessage("Guardando linhas da composição");
            diag.setIndeterminate(true);
            diag.setCancelable(false);
            diag.show();
        }

        @Override
        protected Void doInBackground(DocLinha... params) {

            try {
                // This call passes two extra flags, true and false, that the plain AddLinhaToDoc
                // call in GravaLancamento does not pass.
                ret = m_documento.AddLinhaToDoc("F", params[0], true, false);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            diag.dismiss();

            // The result is handled on the UI thread after the dialog closes, with the same
            // success and failure paths as a direct save.
            VerificacoesGravacao(ret);
        }
    }
}
