/*
 * Turns print requests into ticket output. Each public Imprime* entry point records a document key
 * or report filters in instance fields, sets m_modelodoc_R_F_E and launches InitImpressao, which
 * shows the progress dialog and asks the printer to initialise. Only the ready listener installed
 * by SetZPrinter starts ImprimeClass. Its background step dispatches on m_modelodoc_R_F_E and, for
 * most request kinds, on the printer model: modSunmiV2 goes to the ...58mm routines and every
 * other model to the ...80mm ones. It then calls EndPrinterTask. Each layout routine reads the
 * company database through the shared mDbe when one is set, or through a connection it opens and
 * closes itself. Results reach the caller through onImprimiuListener, carrying m_lastError, which
 * the routines fill from caught exceptions.
 */
package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Each Imprime* method stores its request in instance fields and sets m_modelodoc_R_F_E, then
 * starts InitImpressao. When the printer reports ready, ImprimeClass is started. Because the
 * request lives in shared fields, a second request on the same instance overwrites the values
 * stored by the first.
 * <p>
 * Prints a sales document on a Bluetooth receipt printer, reading the document from the company
 * database and laying out the text with BluetoothPrinter calls.
 * <p>
 * Prints one sales document, identified by m_tipo, m_numero and m_ano, on a Bluetooth ticket
 * printer.
 * <p>
 * Prints a client receipt on a Bluetooth printer. m_tipo, m_ano and m_numero identify the
 * document, and m_via chooses the copy label printed under the header.
 * <p>
 * Prints documents on a BluetoothPrinter. ImprimeEnc58mm lays out one document, read from the rows
 * of a single query, for a narrow paper roll.
 * <p>
 * Prints the client account statement and the movement journal on zprinter. The caller sets the
 * filter fields, m_ctx and zprinter first; mDbe is an optional shared database handle.
 * <p>
 * Classe para impressão de documentos.
 */
public class ImprimeDocs {

    /**
     * Target of every layout call. SetZPrinter sets it once, either to the printer passed to the
     * constructor or to a BluetoothPrinter built from config_PrinterModel and m_printeraddr. Its
     * getPrinterModel() chooses between the ...80mm and ...58mm routines, and its getPrintCols()
     * is the base of every column offset and separator width in this class.
     */
    private BluetoothPrinter zprinter;
    /**
     * Progress dialog supplied by the caller and never created here. InitImpressao shows it and
     * both tasks change its message. It is dismissed on a cancelled copy dialog, on a failed
     * QR-code check, on a failed printer initialisation, and at the end of ImprimeClass.
     */
    private ProgressDialog pgPrint;

    /**
     * Static, so all instances share one value. Each constructor overwrites it with the saved
     * "zprinter" setting just before SetZPrinter uses it to build the BluetoothPrinter, so the
     * latest constructor call decides the stored address.
     */
    static public String m_printeraddr = "";
	/**
	 * Optional shared connection. When it is null, every routine opens a local DB_Empresa and
	 * closes only that one in its finally block. When it is set, routines use it and leave it
	 * open, so its owner must keep it open until printing ends. ImprimePrestacaoContas hands it to
	 * CPrestacaoContas at call time, so setDBEmpresa has to come first.
	 */
	private DB_Empresa mDbe=null;

    /**
     * Notified once per request: by ImprimeClass.onPostExecute with m_lastError, or by the
     * printer-ready listener with a fixed text when initialisation fails. It may stay null, in
     * which case nobody is told.
     */
    private onImprimiuListener onImprimiu = null;
    /**
     * Request kind read by ImprimeClass.doInBackground: "F", "E", "R", "EXT", "DIA", "EXISTE",
     * "PRESTCONT", "ATR" or "TESTEQRCODE". Any other value, including the initial "", prints
     * nothing and ends with the no-records toast.
     */
    private String m_modelodoc_R_F_E = "" ;

    /**
     * Holds the message of the latest exception caught by a layout routine, or the receipt refusal
     * text. ImprimeClass passes whatever it holds to onImprimiu when printing ends.
     */
    private String m_lastError = "";
	/**
	 * Copy number, also used as the label selector: 0 "Segunda Via", 1 "Original", 2 to 4
	 * "Duplicado" to "Quadruplicado"; other values print no label. ImprimeClass reads 1 as "print
	 * every copy of the type" and rewrites it to 1..Vias while looping.
	 */
	private int m_via;

	/**
	 * Key of the document to print, bound as the three query parameters of most layouts.
	 * ImprimeDiario reuses m_tipo as its optional type filter. While the linked receipt prints,
	 * ImprimeClass temporarily replaces all three with the receipt's key.
	 */
	private String m_tipo, m_numero, m_ano;
    /**
     * Key of a receipt printed after the invoice copies. ImprimeClass uses it only when m_via is
     * 1, when the three trimmed lengths add up to more than zero, and when the receipt's own
     * QR-code check passes.
     */
    private String m_fs_rec_tipo,m_fs_rec_numero,m_fs_rec_ano ;
	/**
	 * Client code for the statement query and for CalcSaldoAnt. The invoice routines also pass it
	 * to CheckGuiasDocumento.
	 */
	String m_cliente="";
    /**
     * Salesperson filter for the statement. When blank, no salesperson condition is added to the
     * query.
     */
    String m_vendedor = "" ;
    
    /**
     * Period bounds. They are bound as parameters of the statement and journal queries, given to
     * CalcSaldoAnt, and printed through string_gData. ImprimeExistencias stores its only date in
     * m_datafim, not here.
     */
    String m_dataini = "";
    String m_datafim = "" ;

    /**
     * Filters shared by two reports. The stock query compares them with Produtos.Grupo, Familia
     * and SubFamilia. The accounts layouts look them up in TabGrupoCli, TabFamCli and
     * TabSubFamCli. A blank value means no filter.
     */
    String m_grupo = "" ;
    String m_familia = "" ;
    String m_subfamilia = "" ;
    /**
     * Appended verbatim after " Order by " in the stock query. It must be a non-empty, valid
     * ordering expression, or the query fails and the stock layouts end through their catch
     * blocks.
     */
    String m_ordenacao = "";

    String m_produto = "" ;

    /**
     * When 0, the stock query drops products whose Portes column is set to anything other than
     * '0'. m_servicos does the same for the Servico column.
     */
    int m_portes ;
    int m_servicos ;

    /**
     * When true, the statement also prints "Saldo do Periodo", the net of the movements found
     * between the two dates, without the opening balance.
     */
    boolean m_impsalper = false ;

    /**
     * SQL text appended verbatim to the statement query's Where clause and also passed to
     * CalcSaldoAnt. It must be empty or continue the clause, for example " and ...". It must
     * contain no '?', since the parameter list holds only client, dates and optional salesperson.
     */
    String m_sqlexcvendpront = "" ;
    /**
     * Set true when the product-ticket password is accepted and cleared when no password is
     * configured. ImprimeClass reads it only when m_via is not 1, to decide whether ImpTaloesFecho
     * runs after the invoice.
     */
    private boolean segViaImpTalProdutos = false;
    /**
     * Constructor flag. When m_via is 1, it makes ImprimeFaturacao ask for the product-ticket
     * password before printing, provided product tickets on closing are enabled.
     */
    private boolean fromSegundaVia = false;

    /**
     * Same object as ImprimeDocs.this. The inner tasks and the printer listener use it to reach
     * onImprimiu.
     */
    ImprimeDocs thisInstance = this;

    /**
     * Accounts summary built by ImprimePrestacaoContas. Both PRESTCONT layouts read its five
     * totals collections. Printing starts only from its success callback, so the layouts always
     * find it computed.
     */
    CPrestacaoContas m_cpc ;

    /**
     * Context used for settings, resources, toasts, dialogs and every locally opened DB_Empresa.
     */
    Context m_ctx ;

    /**
     * Public entry point for Bluetooth printing. It delegates with a null printer, which
     * SetZPrinter replaces with a BluetoothPrinter.
     */
    public ImprimeDocs(Context ctx, ProgressDialog progressDialog, boolean fromSegundaVia)
    {
        this(ctx, progressDialog, fromSegundaVia, null);
    }

    /**
     * Prints on the given printer instead of the Bluetooth one (ImprimePDF passes a printer that
     * lays the same text out in a PDF file); null means the Bluetooth printer.
     */
    ImprimeDocs(Context ctx, ProgressDialog progressDialog, boolean fromSegundaVia, BluetoothPrinter printer)
    {
        // m_ctx is assigned first because both the settings read and SetZPrinter need it. The
        // address is read before SetZPrinter so that a newly built BluetoothPrinter gets the
        // current value.
        this.m_ctx = ctx;
        m_printeraddr = SaveSettings.getStringSetting(m_ctx, "zprinter","");
        this.pgPrint = progressDialog;
        this.fromSegundaVia = fromSegundaVia;
        SetZPrinter(printer);
    }
    /**
     * Must be called before any Imprime* request that should use the shared connection. The
     * routines read mDbe only when they run, and ImprimePrestacaoContas reads it immediately.
     */
    public void setDBEmpresa(DB_Empresa mdbe) { mDbe = mdbe ; }
    public DB_Empresa getDBEmpresa() { return mDbe ; }

    /**
     * First stage of every request. It shows the dialog, posts a wait message, and on the UI
     * thread asks the printer to initialise. The document itself is printed only after the ready
     * listener set in SetZPrinter reports success.
     */
    private class InitImpressao extends AsyncTask<Void, String, Void>
    {

        @Override
        protected void onPreExecute()
        {
            // The dialog is shown only here, so it appears after a request has passed its QR-code
            // check and any copy or password dialog.
            pgPrint.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // values[0] is the only message ever published by this task.
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The background step does no work beyond this message. Its effect is to place
            // InitPrinter in onPostExecute, after the dialog text has been updated.
            publishProgress("Aguarde por Favor!");
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // InitPrinter answers through onPrinterReady. Success starts ImprimeClass; failure
            // dismisses the dialog and notifies the listener.
            zprinter.InitPrinter();
        }
    }

    /**
     * Optional; without a listener the caller learns the outcome only from the toasts.
     */
    public void setOnImprimiuListener( onImprimiuListener onImprimiu )  { this.onImprimiu = onImprimiu; }

    /**
     * Invoice request. It stores the key, the copy and the linked receipt, and refuses to print
     * when the invoice's QR-code check fails. Otherwise it either lets the user pick the copy
     * (when via is not 1) or goes straight to printing. On both paths the product-ticket password
     * may be asked first.
     */
    public void ImprimeFaturacao(String Tipo, String Numero, String Ano, int via, String fs_rec_tipo,String fs_rec_numero,String fs_rec_ano  )
    {
        // All fields are written before any check, so a later dialog callback or ImprimeClass
        // reads them. A request still pending on this instance would also see these new values.
        m_modelodoc_R_F_E = "F" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        m_fs_rec_tipo = fs_rec_tipo ;
        m_fs_rec_numero = fs_rec_numero ;
        m_fs_rec_ano = fs_rec_ano ;
        // A failed check dismisses the dialog, plays the fail sound and shows an alert. No printer
        // work starts and onImprimiu is not called.
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }

        // Any via other than 1 gets a second chance to choose between original (key 1) and second
        // copy (key 0), with the passed via preselected. For example, via 0 preselects "2ºVia".
        if (via != 1){
            Alert alert = new Alert(m_ctx);

            // Options are encoded as "key:label;" pairs. The callback receives the chosen key as
            // viaimp.
            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));

            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois)
                {
                    // Any result other than 1 counts as cancel: only the dialog is dismissed and
                    // no printing starts.
                    if( btnOK != 1 )
                    {
                        pgPrint.dismiss();
                        return ;
                    }

                    // The chosen key becomes m_via. Choosing 1 turns the request into "print every
                    // copy", including the linked receipt and product tickets in ImprimeClass.
                    m_via = Funcoes.int_dr(viaimp) ;
                    // With product tickets on closing enabled and a password configured, printing
                    // waits for the password dialog. A rejected password still prints; only
                    // segViaImpTalProdutos is left as it was.
                    if (MainMod.ImpTalaoProdutosFecho == 1) {
                        if (MainMod.config_ExportVendedores.PwdTaloesProdutos.trim().length() > 0) {//se foi definida pwd para 2ºvia talões de produtos
                            Dlg_ValidaPassword dlg_validaPassword = new Dlg_ValidaPassword(m_ctx, "", "");
                            dlg_validaPassword.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
                                @Override
                                public void OnValidouPassword(boolean result) {
                                    if (result)
                                        segViaImpTalProdutos = true;
                                    // Printing starts whatever the password result; only the flag
                                    // differs.
                                    new InitImpressao().execute();
                                }
                            });
                            dlg_validaPassword.show();
                        } else {
                            // No password is configured, so the flag is cleared. If m_via stays 0,
                            // ImprimeClass then skips the product tickets.
                            segViaImpTalProdutos = false;
                            new InitImpressao().execute();
                        }
                    } else {
                        // Product tickets on closing are off, so no password is involved.
                        new InitImpressao().execute();
                    }

                }
            });
        } else {
            // When via is 1, ImprimeClass calls ImpTaloesFecho after the copies without reading
            // segViaImpTalProdutos. The password asked here for a second-copy caller only decides
            // when printing starts.
            if (MainMod.ImpTalaoProdutosFecho == 1 && fromSegundaVia) {//se é segundaVia e está definido para imprimir os talões de produtos
                if (MainMod.config_ExportVendedores.PwdTaloesProdutos.trim().length()>0) {//se foi definida pwd para 2ºvia talões de produtos
                    Dlg_ValidaPassword dlg_validaPassword = new Dlg_ValidaPassword(m_ctx, "", "");
                    dlg_validaPassword.setOnValidouPasswordListener(new Dlg_ValidaPassword.onValidouPasswordListener() {
                        @Override
                        public void OnValidouPassword(boolean result) {
                            if (result)
                                segViaImpTalProdutos = true;
                            new InitImpressao().execute();
                        }
                    });
                    dlg_validaPassword.show();
                }else
                    new InitImpressao().execute();
            }else
                new InitImpressao().execute();
        }
    }

    public void ImprimirTesteQRCode( )
    {
        // The test needs no document key. ImprimeClass prints it without choosing a layout by
        // paper model.
        m_modelodoc_R_F_E = "TESTEQRCODE" ;

        new InitImpressao().execute() ;
    }

    /**
     * Order request. It applies the same QR-code gate and copy dialog as invoices, but has no
     * linked receipt and no product tickets.
     */
    public void ImprimeEncomenda(String Tipo, String Numero, String Ano, int via )
    {
        // "E" routes ImprimeClass to ImprimeEnc80mm or ImprimeEnc58mm.
        m_modelodoc_R_F_E = "E" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        // A failed check stops the request here, exactly as for invoices.
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }

        // A via other than 1 lets the user switch between original and second copy before
        // printing.
        if (via != 1){
            Alert alert = new Alert(m_ctx);

            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois) {
                    // OK stores the chosen key in m_via and starts printing; any other button just
                    // closes the dialog.
                    if (btnOK == 1) {
                        m_via = Funcoes.int_dr(viaimp) ;
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        } else {
            new InitImpressao().execute();
        }
    }
    /**
     * Receipt request. The copy chosen here matters later: the receipt layouts refuse copy 0 of a
     * server-registered receipt that has no atribuições while atribuições are active.
     */
    public void ImprimeRecibo(String Tipo, String Numero, String Ano, int via )
    {
        // "R" routes ImprimeClass to ImprimeRecibo80mm or ImprimeRecibo58mm.
        m_modelodoc_R_F_E = "R" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        // The receipt needs its own QR-code check, separate from any invoice it belongs to.
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }

        // The same original or second-copy choice as for invoices and orders.
        if (via != 1){
            Alert alert = new Alert(m_ctx);

            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois) {
                    // Only OK continues; m_via then holds 1 or 0.
                    if (btnOK == 1) {
                        m_via = Funcoes.int_dr(viaimp) ;
                        new InitImpressao().execute();
                    } else {
                        pgPrint.dismiss();
                    }
                }
            });
        } else {
            new InitImpressao().execute();
        }
    }

    /**
     * Statement request for one client. The parameters shadow the fields of the same names, so
     * each one is copied through this. No database check runs here, and an empty result shows up
     * later as the no-records toast.
     */
    public void ImprimeExtrato(String m_cliente, String m_vendedor, String m_dataini, String m_datafim, boolean m_impsalper, String m_sqlexcvendpront) {
        m_modelodoc_R_F_E = "EXT" ;
        this.m_cliente = m_cliente ;
        this.m_vendedor = m_vendedor;
        this.m_dataini = m_dataini ;
        this.m_datafim = m_datafim ;
        this.m_impsalper = m_impsalper ;
        // Kept as raw SQL text; it is appended to the Where clause in getExtratoCursorSQL and
        // given to CalcSaldoAnt.
        this.m_sqlexcvendpront =  m_sqlexcvendpront ;

        // No QR-code check or copy dialog here; the request goes straight to printer
        // initialisation.
        new InitImpressao().execute();

    }

    /**
     * Journal request. m_tipo becomes the optional document-type filter (blank for all),
     * overwriting any document key left by an earlier request on this instance.
     */
    public void ImprimeDiario(String m_dataini, String m_datafim, String m_tipo) {
        m_modelodoc_R_F_E = "DIA" ;
        this.m_dataini = m_dataini ;
        this.m_datafim = m_datafim ;
        this.m_tipo = m_tipo ;

        // ImprimeClass still loads CTabTipoMov for m_tipo before dispatching, even though the
        // journal does not use its copy count.
        new InitImpressao().execute();

    }

    /**
     * Takes no parameters: the content comes from the saved UltRelAtrib settings at print time.
     */
    public void ImprimeRelAtrib( )
    {
        m_modelodoc_R_F_E = "ATR" ;
        new InitImpressao().execute();
    }

    /**
     * Stock request. produto, grupo, familia and subfamilia filter the query, ordenacao sets its
     * order, and portes and servicos decide whether those product kinds are kept.
     */
    public void ImprimeExistencias(   String m_dataini,
                                      String m_produto,
                                      String m_grupo,
                                      String m_familia,
                                      String m_subfamilia,
                                      String produto_Depois,
                                      String m_ordenacao,
                                      int portes,
                                      int servicos)
    {
        m_modelodoc_R_F_E = "EXISTE" ;
        this.m_produto = m_produto ;
        // The only date is stored as the end bound. getExistenciasCursorSQL does not filter by
        // date; only CalcSaidasAteData and the "Vendas ate" heading use it.
        this.m_datafim = m_dataini ;
        this.m_grupo= m_grupo;
        this.m_familia = m_familia ;
        this.m_subfamilia= m_subfamilia ;
        this.m_ordenacao = m_ordenacao;
        // 0 excludes products marked as portes or services from the query; any other value keeps
        // them.
        this.m_portes = portes;
        this.m_servicos = servicos;
        new InitImpressao().execute();
    }

    /**
     * Accounts summary request. The totals are computed first by CPrestacaoContas, and printing
     * starts only from its completion callback. This ordering guarantees that m_cpc is filled
     * before either PRESTCONT layout reads it.
     */
    public void ImprimePrestacaoContas(String dataini, String datafim, String filtrogrupo, String filtrofamilia, String filtrosubfamilia) {
        m_modelodoc_R_F_E = "PRESTCONT";

        // The filters are stored for the printed heading; CPrestacaoContas receives its own copies
        // in the constructor call below.
        this.m_dataini = dataini ;
        this.m_datafim = datafim;
        this.m_grupo = filtrogrupo;
        this.m_familia = filtrofamilia;
        this.m_subfamilia = filtrosubfamilia;

        // mDbe is read now, so setDBEmpresa must precede this call for the summary to use the
        // shared connection.
        m_cpc = new CPrestacaoContas(m_ctx, dataini, datafim, filtrogrupo, filtrofamilia, filtrosubfamilia);
        m_cpc._setDBEmpresa(mDbe);
        m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {
            @Override
            public void onPrestacaoContasFinished(boolean ok) {
                // When ok is false, nothing further happens here: InitImpressao is not started.
                if( ok == true )
                {
                    new InitImpressao().execute();
                }
            }
        });
        // Starts the computation; the callback above runs when it finishes.
        m_cpc.execute();
    }

    /**
     * Receives m_lastError after printing, or a fixed failure text when the printer does not
     * initialise.
     */
    public interface onImprimiuListener  { public void onImprimiu(String msg); } ;

    /**
     * Installs the printer and the single ready listener through which every request reaches
     * ImprimeClass. The constructor calls it once.
     */
    private void SetZPrinter(BluetoothPrinter printer)
    {
        this.zprinter = printer;
        // A null argument means Bluetooth printing with the configured model and the saved
        // address.
        if (zprinter == null)
            zprinter = new BluetoothPrinter(m_ctx, MainMod.config_PrinterModel, m_printeraddr);
        zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
                @Override
                public void onPrinterReady(boolean ok, int dllReturn, String message) {
                    // Every successful initialisation starts a new ImprimeClass, which prints
                    // whatever request the fields hold at that moment.
                    if (ok == true) {
                    new ImprimeClass().execute();

                    } else {
                        // On failure the dialog closes, the printer's own error text is shown, and
                        // the listener receives a fixed message rather than m_lastError.
                        pgPrint.dismiss();

                        Toast.makeText(m_ctx, "Não foi possível inicializar a impressora\n"+ zprinter.getLastErrorMessage(), Toast.LENGTH_LONG).show();
                        if (thisInstance.onImprimiu != null) {
                            thisInstance.onImprimiu.onImprimiu("Falha ao inicializar a impressora");
                        }
                    }
                }
            });
    }

    /**
     * Prints the test payload as text and then as a QR code with a fixed caption. modSunmiV2 gets
     * the short payload at size 37; other models get the full payload at size 59.
     */
    private boolean ImprimeTesteQRCode( )
    {
        zprinter.L("Conteúdo representado pelo QR-Code" );
        zprinter.NewLine();
        zprinter.NewLine();
        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
        {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode, false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode, 59, "ATCUD 1234567");
        }else
        {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode_small, false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode_small, 37, "ATCUD 1234567");

        }
        // ImprimeClass calls EndPrinterTask again after this method returns.
        zprinter.EndPrinterTask();
        return true;

    }
    /**
     * Prints a heading and the bundled testes_256 drawable, decoded from resources, then ends the
     * printer task itself.
     */
    private boolean ImprimeTesteImagem( )
{
    zprinter.L("Teste de impressão de uma imagem" );
    zprinter.NewLine();
    zprinter.NewLine();
    Bitmap bmp = BitmapFactory.decodeResource(m_ctx.getResources(),R.drawable.testes_256 );
    zprinter.PrintImage(bmp, 0 );

    zprinter.EndPrinterTask();
    return true;

}

    /**
     * Prints the configured logo scaled to the paper. Any failure, for example image bytes that do
     * not decode, is caught here and only its stack trace is printed, so the document continues
     * without a logo.
     */
    private void PrintLogo()
    {
        try {
            // Paper width as the printer reports it; it becomes the size limit for the scaled
            // image.
            float dim = zprinter.getPaperWidth();

            // The configured maximum height is multiplied by 1.5 and truncated: 20 gives 30, and
            // 15 gives 22.
            int desiredHeight = (int)(MainMod.config_ParamGeral_Div.LogotipoAlturaMaxTalao * 1.5) ;

            // COMPLEX_UNIT_MM converts millimetres to pixels with the display's xdpi. For example,
            // 30 mm on a display reporting 254 xdpi gives 30 × 254 / 25.4 = 300.
            float desiredHeightDip = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    desiredHeight,
                    m_ctx.getResources().getDisplayMetrics()
            );

            Bitmap bmlogo = null ;

            // A maximum height of 0 means no height limit: both size arguments then become the
            // paper width instead of the computed height.
            if( MainMod.config_ParamGeral_Div.LogotipoAlturaMaxTalao != 0 )
            {
                bmlogo = Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeByteArray(MainMod.config_ParamGeral_Div.Logotipo, 0, MainMod.config_ParamGeral_Div.Logotipo.length), (int)desiredHeightDip, (int)dim);
            } else
            {
                bmlogo = Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeByteArray(MainMod.config_ParamGeral_Div.Logotipo, 0, MainMod.config_ParamGeral_Div.Logotipo.length), (int)dim, (int)dim);
            }
            // Printed before any text, so the logo always heads the document.
            zprinter.PrintImage(bmlogo, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prints one ticket per unit of each product of the document marked to print on closing,
    // listing the lines that belong to it.
    private void ImpTaloesFecho() {
        // Callers do not check this setting, so the early return is what keeps the tickets off.
        if( MainMod.ImpTalaoProdutosFecho == 0)
            return ;

        zprinter.NewLine();
        zprinter.NewLine();
        // ShowList is called before the first ticket and after each one, as ImprimeClass does
        // between copies.
        zprinter.ShowList( true,true);

        // Always opens its own connection, even when mDbe is set, and closes it in the finally
        // block.
        DB_Empresa m_db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        try {
            m_db.open();

            // Selects only lines whose product has ImpTalaoFecho=1, in line order. The join to
            // MovCliente supplies the AT document number and client shown on each ticket. The key
            // is the invoice's m_tipo, m_numero and m_ano, which ImprimeClass restores before
            // calling this method.
            final Cursor cursor = m_db.Database().rawQuery(" Select MovProduto.Identifica, MovCliente.NumDocAT as NumDocAT, MovProduto.Tipo, MovProduto.Numero, MovProduto.Ano, MovProduto.Data,  " +
                    "MovCliente.Codigo as Cliente, MovCliente.Descricao as ClienteDesc,  " +
                    "MovProduto.QuantNormal , MovProduto.Codigo, MovProduto.Descricao, MovProduto.ObsLinha  " +
                            "From MovProduto  " +
                            "Inner Join Produtos  on Produtos.Codigo = MovProduto.Codigo  " +
                            "Inner Join MovCliente on MovCliente.Tipo = MovProduto.Tipo and MovCliente.Numero = MovProduto.Numero and MovCliente.Ano = MovProduto.Ano  " +
                            "Where MovProduto.Tipo=? and MovProduto.Numero=? and MovProduto.Ano=?  "+
                            "and Produtos.ImpTalaoFecho=1  " +
                            "Order By MovProduto.NumRegisto",
            new String[]{m_tipo,m_numero,m_ano});
            while (cursor.moveToNext()) {
                String numDocAT = cursor.getString(cursor.getColumnIndex("NumDocAT"));

            String strDataFat = Funcoes.string_gData(cursor.getString(cursor.getColumnIndex("Data")));
            String strClienteNum = cursor.getString(cursor.getColumnIndex("Cliente")) + " - " + cursor.getString(cursor.getColumnIndex("ClienteDesc"));
            // getInt truncates the quantity, so 2.5 prints two tickets and any quantity below 1
            // prints none.
            int quantNormal = cursor.getInt(cursor.getColumnIndex("QuantNormal"));
            String produtoDescrAnt = cursor.getString(cursor.getColumnIndex("Descricao"));
            // A null ObsLinha is treated as an empty note.
            String produtoObsLin = cursor.getString(cursor.getColumnIndex("ObsLinha"));
            // The trimmed note decides below whether an extra multi-line block is printed.
            produtoObsLin = (produtoObsLin == null) ? "" : produtoObsLin.trim();

                // One ticket per unit: a line with QuantNormal 3 prints three identical tickets,
                // each with its own attached lines.
                for( int cp = 1 ; cp <= quantNormal;cp++)
            {
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 4);
                    zprinter.SetBold(3);
                    zprinter.L("Doc. " + numDocAT);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Data: "+strDataFat);
                    zprinter.NewLine();
                    zprinter.L("Cliente: "+strClienteNum);
                    zprinter.NewLine();
                    zprinter.PFont(3);
                    // The separator is as wide as the printer's column count in the current font.
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.PFont(1);
                    zprinter.SetBold(0);

                    zprinter.L(produtoDescrAnt);

                    if (produtoObsLin.length() > 0) {
                        zprinter.NewLine();

                        zprinter.LMultiLine(produtoObsLin, false);
                    }

                    // Lines attached to this one are those whose IdentificaProPrinc equals its
                    // Identifica. They are listed under the product with quantity and description.
                    String sqlquery = "Select MovProduto.IdentificaProPrinc, " +
                            "MovProduto.QuantNormal , MovProduto.Codigo, MovProduto.Descricao, MovProduto.ObsLinha " +
                            "From MovProduto " +
                            "Inner Join Produtos on Produtos.Codigo = MovProduto.Codigo " +
                            "Where MovProduto.Tipo=? and MovProduto.Numero=? and Ano=? " +
                            "and MovProduto.IdentificaProPrinc=? " +
                            "Order By MovProduto.NumRegisto ";
                    String[] Sql_Param = {m_tipo,
                            m_numero,
                            m_ano,
                            cursor.getString(cursor.getColumnIndex("Identifica"))

                    };
                    Cursor cursor1 = m_db.Database().rawQuery(sqlquery, Sql_Param);
                    while( cursor1.moveToNext()) {

                        zprinter.NewLine();
                        // Column arguments 10 and 15 put quantity and description on the same
                        // printed line. Quantities use CasaDecQuant decimals.
                        zprinter.R(Funcoes.string_FDNum(cursor1.getDouble(cursor1.getColumnIndex("QuantNormal")), MainMod.config_ParamGeral.CasaDecQuant), 10);
                        zprinter.L(cursor1.getString(cursor1.getColumnIndex("Descricao")), 15);

                    }
                    // The sub-cursor is closed per ticket because the query runs again for every
                    // unit.
                    cursor1.close();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    // ShowList after each ticket, matching the call before the first one.
                    zprinter.ShowList( true,true);
                }
            }
                cursor.close();

            }catch (Exception e) {

            // Errors go to standard output only. m_lastError is not set, so the listener is not
            // told.
            System.out.println(e.getMessage());
        } finally {
            // Closes the local connection only when it is still open.
            if (m_db.Database() != null && m_db.Database().isOpen())
                m_db.close();
        }

    }
	
	// Prints the invoice layout for 80 mm Bluetooth printers
	private boolean ImprimeFatura80mm()
	{
		// Prints one invoice in the wide layout from getFaturaSQL rows, one per line with the
		// header columns repeated. Header data comes from the first row, the line loop walks every
		// row, and then come totals, payments, legal texts, an optional receipt, the barcode, the
		// QR code and the payment reference. RetVal is never changed, so the method returns true
		// even when no row is found or an exception is caught; failures only set m_lastError.
		Cursor mCursor1;
		boolean RetVal=true;
		DB_Empresa m_dbe;
		
		// Runs before the query, which reads ImpDocImpostosMovProduto.StringImprime for each line
		// as OutrosImpLinha. The overload is chosen by whether a shared connection exists.
		if (mDbe==null)
		{	MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", m_tipo, m_numero, m_ano);
		}
		else
		{	MainMod.PrepImpDocImpostosMovProduto(mDbe, "F", m_tipo, m_numero, m_ano );
		}

		// Uses the shared connection, or opens a local one that only the finally block below
		// closes.
		m_dbe=mDbe;
		if (m_dbe==null)
		{	m_dbe= new DB_Empresa(m_ctx, MainMod.DB_EmpresaName); 
			m_dbe.open();
		}

		//verificar se tem Guias
		boolean temGuias=(FuncoesVerba.CheckGuiasDocumento(m_dbe, m_tipo, m_numero, m_ano, m_cliente, "").trim().length()>0);
		
		// The outer try exists only for the finally block. The temGuias flag computed above
		// decides where guide references print: under each line when true, or once after the
		// totals when false.
		try
		{
			// Catches every exception from the query and the printing. A failure therefore cuts
			// the printout short but still returns true.
			try
			{
				// Parameters are bound in order tipo, numero, ano, matching the three placeholders
				// of getFaturaSQL.
				String cSQL=getFaturaSQL(); 
				mCursor1 = m_dbe.Database().rawQuery(cSQL, new String[] {m_tipo,m_numero,m_ano});
				
				// Six slots, one per VAT column group 1..6 of the header row. Slots whose code
				// stays blank are skipped in the summary.
				ArrayList<DocIva> aIva3 = new ArrayList<DocIva>();
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());
				aIva3.add( new DocIva());

				String sTipoDoc;
				// The label is chosen from m_via. ImprimeClass sets m_via to 1..Vias while looping
				// copies, so copy 3 prints "Triplicado".
				if (m_via==0)
				{	sTipoDoc="Segunda Via";
				}
				else if (m_via==1)
				{	sTipoDoc="Original";
				}
				else if (m_via==2)
				{	sTipoDoc="Duplicado";
				}
				else if (m_via==3)
				{	sTipoDoc="Triplicado";
				}
				else if (m_via==4)
				{	sTipoDoc="Quadruplicado";
				}
				else
				{	sTipoDoc="";
				}

				if (mCursor1 != null)
				{
				// moveToFirst fails when the document has no lines, since MovProduto is an inner
				// join. Nothing is printed for this copy in that case.
				if (mCursor1.moveToFirst())
				{
					// Header values are read once from the first row. All rows carry the same
					// header columns.
					int autofacturacao=FuncoesDB.ci(mCursor1,"AutoFacturacao");
					String atribuicoes=FuncoesDB.cs(mCursor1,"Atribuicoes");	
					
					// ATDocCodeID is printed at the end as "Id. AT". A blank code on the most
					// recently recorded guide falls back to the code saved in
					// config_ExportVendedores.
					String vATCode=FuncoesDB.cs(mCursor1,"ATDocCodeID");
					//Verificar se é o último documento
					if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && m_numero.equals (MainMod.config_ExportVendedores.LastGuiaNum) &&
						m_ano.equals (MainMod.config_ExportVendedores.LastGuiaAno) && vATCode.trim().length()==0)
					{
						vATCode=MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
					}
					
					// Codes longer than 20 characters after trimming are dropped. A 25-character
					// value becomes "", and no "Id. AT" line is printed.
					if (vATCode.trim().length()>20)
					{	vATCode="";
					}
					int i2, i3;
					String cAux2;
					
					String cExpedicaoDesc=FuncoesDB.cs(mCursor1,"ExpedicaoDesc");		
					
					// Copies columns TabivaN, DescontoN, ValorN, TaxIvaN, ValIvaN and
					// TabIvaNMotivoIse for N = 1..6 into slot N-1. For example, i2 = 3 fills
					// aIva3.get(2).
					for (i2=1;i2<7;i2++)
					{
						i3=i2-1;
						cAux2=String.valueOf(i2);
						aIva3.get(i3).Codigo=FuncoesDB.cs(mCursor1,"Tabiva"+cAux2);
						aIva3.get(i3).Desconto=FuncoesDB.cd(mCursor1,"Desconto"+cAux2);
						aIva3.get(i3).Incidencia=FuncoesDB.cd(mCursor1,"Valor"+cAux2);
						aIva3.get(i3).Taxa=FuncoesDB.cd(mCursor1,"TaxIva"+cAux2);
						aIva3.get(i3).ValIva=FuncoesDB.cd(mCursor1,"ValIva"+cAux2);
						aIva3.get(i3).MotivoIse=FuncoesDB.cs(mCursor1,"TabIva"+cAux2+"MotivoIse");
					}
					
					String cAfecta=FuncoesDB.cs(mCursor1,"Afecta");
					// a1982 is true for Afecta "NA". That value skips the whole payment section
					// and, together with Afecta starting with "S", also suppresses the client
					// balance.
					boolean a1982=cAfecta.equals("NA");
					
					// The document's own payment method, with accents removed. It is used only
					// when MovCaixa has no rows for this document.
					String cPagaComoDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"PagaComoDesc"));
					double mTotalIliquido=FuncoesDB.cd(mCursor1,"Valor");
					double mTotalDesconto=FuncoesDB.cd(mCursor1,"Desconto");
					double mTotalIva=FuncoesDB.cd(mCursor1,"Iva");
					double mTotalOutImp=FuncoesDB.cd(mCursor1,"OutImpTotSIva");
					double mTotalGeral=FuncoesDB.cd(mCursor1,"TotalDoc");
					double mTotalEntregue=FuncoesDB.cd(mCursor1,"Entregou");
					String cMatricula=FuncoesDB.cs(mCursor1,"Matricula"); 
					String cTipoRetencao=FuncoesDB.cs(mCursor1,"TipoRetencao"); 
					
					double nValorIrs=FuncoesDB.cd(mCursor1,"ValorIRS"); 
					String cCodigo1=FuncoesDB.cs(mCursor1,"Codigo");
					String cDesc=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Descricao"));
					String cMorada=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Morada"));
					String cCodPost1=FuncoesDB.cs(mCursor1,"CodPostal");
					String cLocalidade1=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"CodPostalDesc"));
					String cCont=FuncoesDB.cs(mCursor1,"Contribuinte");
					String cTipoDesc1=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"TipoDesc"));
					String cDeferencia=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"Deferencia"));
					String cData=FuncoesDB.cs(mCursor1,"Data");	
					String cAT=FuncoesDB.cs(mCursor1,"NotaCertificacao");
					int lIvaCaixa=FuncoesDB.ci(mCursor1, "IVACaixa");
					String cDocClassifica1=FuncoesDB.cs(mCursor1,"TipoMovClassifica");	
					
					String cCargaMorada=FuncoesDB.cs(mCursor1,"Carga_Morada");
					String cCargaCodPostal=FuncoesDB.cs(mCursor1,"Carga_CodPostal");
					String cCargaLocalidade=FuncoesDB.cs(mCursor1,"Carga_Localidade");
					String cCargaData=FuncoesDB.cs(mCursor1,"Data_Inicio");
					String cCargaHora=FuncoesDB.cs(mCursor1,"Hora_Inicio");
					
					String cDescargaMorada=FuncoesDB.cs(mCursor1,"Descarga_Morada");
					String cDescargaCodPostal=FuncoesDB.cs(mCursor1,"Descarga_CodPostal");
					String cDescargaLocalidade=FuncoesDB.cs(mCursor1,"Descarga_Localidade");
					String cDescargaData=FuncoesDB.cs(mCursor1,"Data_Fim");
					String cDescargaHora=FuncoesDB.cs(mCursor1,"Hora_Fim");
					
					String cObserva=FuncoesDB.cs(mCursor1,"Observa");
					
					String cAfectaCaixa=FuncoesDB.cs(mCursor1,"AfectaCaixa");
					
					String cATCUD=FuncoesDB.cs(mCursor1,"ATCUD");				
					if (cATCUD.trim().length()>0)
					{	cATCUD="ATCUD:"+cATCUD;
					}
					
					
					// Balance defaults. They are printed only when mTemSaldo turns true below.
					double mSaldoCli=0;
					boolean mTemSaldo=false;
					//Vamos buscar o saldo
					String cQRCode=FuncoesDB.cs(mCursor1,"QRCode");	
					// The balance is fetched only when enabled and when Afecta neither starts with
					// "S" nor equals "NA". A document with Afecta "S..." therefore never shows a
					// balance.
					if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli==1 && !cAfecta.startsWith("S") && !cAfecta.equals("NA"))
					{
						// _getSaldo gets the client's balance at the document date over the same
						// connection.
						mSaldoCli=new CTabClientes()._getSaldo(m_dbe, cCodigo1, cData);
						mTemSaldo=true;
					}
					
					// The logo, when enabled, comes before the company name.
					if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1)
					{	//Imprime um Logotipo
						PrintLogo();
					}
					
					//Imprimir nome
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					// Bold level 2 applies to the first name line. With a commercial designation,
					// the designation takes that line and the legal name follows unbolded.
					// Otherwise the legal name alone is bolded.
					zprinter.SetBold(2);
			
					if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0)
					{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
						zprinter.NewLine();
						
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(0);
						
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					else
					{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					zprinter.SetBold(0);
					
					// Training mode inserts three fixed lines before the address.
					if (MainMod.config_ParamGeral_Div.CtF==1)
					{	zprinter.L("DOCUMENTO EMITIDO");
						zprinter.NewLine();
						zprinter.L("PARA");
						zprinter.NewLine();
						zprinter.L("FINS DE FORMAÇÃO");
					}
					
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
					zprinter.NewLine();
					zprinter.L("Contribuinte:"+MainMod.config_ParamGeral.ContribuinteEmpresa);
					zprinter.NewLine();					
					
					// Contact lines print only when enabled, and each only when it is not blank.
					if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1)
					{	if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0)
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
							zprinter.NewLine();
						}
						if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0)
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
							zprinter.NewLine();
						}
					}
					
					// The commercial register is printed only when it is set and differs from the
					// contributor number, so the same number never prints twice.
					if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0)
					{	if (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))
						{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
							zprinter.NewLine();
						}
					}
					// Capital is printed with two decimals, and only when it is non-zero.
					if (MainMod.config_ParamGeral.CapitalSocial!=0)
					{	zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
						zprinter.NewLine();
					}
					// Copy label, right-aligned and bold, then a full-width "=" rule.
					zprinter.SetBold(1);
					zprinter.R(sTipoDoc);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					zprinter.NewLine();
					
					// The line prints when either option is on. Deferência goes on the left and
					// the client code on the right.
					if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1 || MainMod.config_ParamGeral.DocCliRapidImpCodCli==1)
					{
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1)
						{	zprinter.L(cDeferencia);	
						}
						// The client code is printed only when it is at most 10 characters long.
						// An 11-character code leaves the right side empty.
						if (cCodigo1.trim().length()<=10 && MainMod.config_ParamGeral.DocCliRapidImpCodCli==1)
						{	zprinter.R("Cód. Cliente: "+cCodigo1);
						}
						zprinter.NewLine();
					}
					
					zprinter.SetBold(1);
					zprinter.L("NOME :");
					zprinter.L(cDesc, 11);
					zprinter.NewLine(); 
					zprinter.SetBold(0); 
					zprinter.L("Contrib.:");
					// GetContribImpDocCliRapid may replace the client's contributor number with
					// configured text.
					zprinter.L(GetContribImpDocCliRapid(cCont), 11);
					zprinter.NewLine(); 
					zprinter.L("Morada:");
					zprinter.L(cMorada, 11);
					// The postal line is skipped when CodPostal equals the fixed ten-zero code.
					if (!cCodPost1.equals("0000000000"))
					{	zprinter.NewLine(); 
						zprinter.L("C.Post.:");
						zprinter.L(cCodPost1+" "+cLocalidade1, 11);
					}
			
					// Printed only when the balance was fetched above.
					if (mTemSaldo)
					{	zprinter.NewLine(); 
						zprinter.L("Saldo do Cliente (a Data):");
						zprinter.R(Funcoes.string_FDNum(mSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); 
					zprinter.NewLine();
					
					// Type description on the left and AT document number on the right of the same
					// line.
					zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"TipoDesc")));
					zprinter.R(FuncoesDB.cs(mCursor1,"NumDocAT"));
					zprinter.NewLine();
					String sAux=Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"VendedorDesc"));
					// The salesperson name is cut to 25 characters so it shares the line with the
					// date.
					if (sAux.length()>25)
					{	sAux=sAux.substring(0,25);
					}
					zprinter.L("Vend.:"+sAux);
					zprinter.R("Data: "+FuncoesDB.cs(mCursor1,"Data"));

					// contains() on the joined string is a substring test. "FC" matches, and so
					// does a one-letter classification such as "C". Matching classifications get
					// the issue timestamp line.
					if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(mCursor1.getString(mCursor1.getColumnIndex("TipoMovClassifica"))))
					{	zprinter.NewLine();
						zprinter.L("Emitido em: "+mCursor1.getString(mCursor1.getColumnIndex("DataSys")));
					}
					else
					{	if (m_via>=4)
						{	zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
					}
					// docNaoServeDeFactura decides from the classification whether the "not an
					// invoice" line is printed.
					if (MainMod.docNaoServeDeFactura(cDocClassifica1))
					{	zprinter.NewLine();
						zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
					}
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));

					// Produto / Qt.  Uni.  P.U.  Total  IVA
					zprinter.NewLine();
					// The column header uses two lines, "Produto" alone and then quantity, unit,
					// unit price, total and VAT.
					zprinter.L("Produto");
					zprinter.NewLine();
					// Offsets count back from getPrintCols(). With 48 columns they are 9, 11, 24
					// and 37, and each line row below uses the same offsets so values sit under
					// their headings.
					zprinter.R("Qt.",zprinter.getPrintCols()-39);
					
					zprinter.L("Uni.",zprinter.getPrintCols()-37);
					zprinter.R("P.U.",zprinter.getPrintCols()-24);
					zprinter.R("Total",zprinter.getPrintCols()-11);
					zprinter.R("IVA");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols())); 
					// Initialised from the first row so the variable is set even before the loop.
					String cPreGuia=FuncoesDB.cs(mCursor1,"GuiaRef").trim();
					// A do-while, because moveToFirst already placed the cursor on the first line.
					// Every row, including the first, is printed.
					do
					{
						// Updated on every row, so after the loop it holds the last line's
						// GuiaRef, which the no-guides branch after the totals prints.
						cPreGuia=FuncoesDB.cs(mCursor1,"GuiaRef").trim();
						//Produto
						
						zprinter.NewLine();
						// The description may use the whole width, from column 0 to
						// getPrintCols().
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"ProdutoDesc")),0,zprinter.getPrintCols());
						zprinter.NewLine(); 
						
						// The quantity is trimmed before right-alignment so that padding from
						// string_FDNum does not shift it.
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(),zprinter.getPrintCols()-39);
						zprinter.L(FuncoesDB.cs(mCursor1,"Unidade"),zprinter.getPrintCols()-37);
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);
						// Line total = ValorIliq − TotDescPro + ValorIvaPro. For example, 100 − 10
						// + 20.70 = 110.70 with 23% VAT on the net 90.
						zprinter.R(Funcoes.string_FDNum((FuncoesDB.cd(mCursor1,"ValorIliq")-FuncoesDB.cd(mCursor1,"TotDescPro")+FuncoesDB.cd(mCursor1,"ValorIvaPro")), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-11);
						
						// The VAT cell shows the rate with two decimals, a percent sign and the
						// VAT table code in brackets.
						zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor1,"IvaTaxa"), 2)+"%"+ "["+FuncoesDB.cs(mCursor1,"IvaTabela")+"]");
	
						// The discount line prints only when the three discounts add up to
						// non-zero. Each non-zero one is joined with "+": 10, 0 and 5 give "Desc.
						// % 10+5", each written with two decimals.
						if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1"))+mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2"))+mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3"))!=0)
						{	String sDesc="";
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1"))!=0)
							{	sDesc=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer1")), 2);
							}
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2"))!=0)
							{	if (sDesc.trim().length()>0)
								{	sDesc+="+";
								}
								sDesc+=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer2")), 2);
							}
							if (mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3"))!=0)
							{	if (sDesc.trim().length()>0)
								{	sDesc+="+";
								}
								sDesc+=Funcoes.string_FDNum(mCursor1.getDouble(mCursor1.getColumnIndex("DescontoPer3")), 2);
							}
							sDesc="Desc. % "+sDesc;
							zprinter.NewLine(); 
							zprinter.L(sDesc,5);
						}
						
						// Per-line extra taxes come from the ImpDocImpostosMovProduto join and
						// print as a multi-line block.
						if (FuncoesDB.cs(mCursor1,"OutrosImpLinha").trim().length()>0)
						{
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"OutrosImpLinha")),true);
						}
						// Line notes print only when DocCliRapidImpObsLinha is 1 and the note is
						// not blank.
						if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha==1)
						{
							if (FuncoesDB.cs(mCursor1,"ObsLinha").trim().length()>0)
							{
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(mCursor1,"ObsLinha")),true);
							}
						}
						// These two ifs are nested: the lot block prints only when config_ImpLote
						// is 1 and Ref0 or Ref1 is not blank.
						if (MainMod.config_ImpLote==1)
						if (FuncoesDB.cs(mCursor1,"Ref0").trim().length()>0 || FuncoesDB.cs(mCursor1,"Ref1").trim().length()>0)
						{
							String cAux="";
							if (FuncoesDB.cs(mCursor1,"Ref0").trim().length()>0)						
							{	cAux=MainMod.config_ParamGeral.DescRef0+": "+FuncoesDB.cs(mCursor1,"Ref0").trim()+"; ";
							}
							if (FuncoesDB.cs(mCursor1,"Ref1").trim().length()>0)						
							{	cAux+=MainMod.config_ParamGeral.DescRef1+": "+FuncoesDB.cs(mCursor1,"Ref1").trim()+"; ";
							}
							// The validity date is appended whenever the block prints, even when
							// RefDtValidade is blank.
							cAux+="Val.: "+FuncoesDB.cs(mCursor1,"RefDtValidade").trim(); 
							
							zprinter.NewLine(); 
							zprinter.L(" "+Funcoes.string_TiraAcentos(cAux),0,zprinter.getPrintCols());
						}
						// With guides present, each line shows its own guide reference under it.
						if (temGuias)
						{	if (cPreGuia.length()>0)
							{	zprinter.NewLine(); 
								zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(cPreGuia));
							}
						}					
					}
					while (mCursor1.moveToNext());
	
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					//IVA
					zprinter.NewLine();
					// VAT summary header; the Taxa, Incidencia and Valor offsets are counted back
					// from the full width.
					zprinter.L("IVA");
					zprinter.R("Taxa",zprinter.getPrintCols()-32);
					zprinter.R("Incidencia",zprinter.getPrintCols()-16);
					zprinter.R("Valor",zprinter.getPrintCols());
					// Slots with a blank code are skipped, so at most six rows print.
					for (DocIva ivaAux : aIva3)
					{
						if (ivaAux.Codigo.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("["+ivaAux.Codigo+"]");
							zprinter.R(Funcoes.string_FDNum(ivaAux.Taxa, 2)+"%",zprinter.getPrintCols()-32);
							// Incidence is printed net of the slot's discount: Valor 100 with
							// Desconto 10 prints 90.
							zprinter.R(Funcoes.string_FDNum(ivaAux.Incidencia-ivaAux.Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
							zprinter.R(Funcoes.string_FDNum(ivaAux.ValIva, MainMod.config_ParamGeral.CasaDec));
							// The exemption reason is printed only for a zero rate with a
							// non-blank reason.
							if (ivaAux.Taxa==0)
							if (ivaAux.MotivoIse.trim().length()>0)
							{
								zprinter.NewLine();
								zprinter.L(" -"+ivaAux.MotivoIse);
							}
						}
					}	
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					
					// Observations print as a multi-line block followed by a rule.
					if (cObserva.trim().length()>0)
					{	zprinter.NewLine(); 
						zprinter.LMultiLine(Funcoes.string_TiraAcentos(cObserva),false);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					// Optional fixed information text from the configuration, framed by
					// separators.
					if (MainMod.config_ParamGeral_Div.DC1442015_Informacao.trim().length()>0)
					{	zprinter.NewLine(); 
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_Div.DC1442015_Informacao));			
						zprinter.NewLine(); 
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
					}
					
					zprinter.NewLine(); 
					zprinter.SetBold(1);
					
					// The totals come from the header row. DocCliRapidNumDecTotal sets their
					// decimals, which can differ from the line decimals.
					zprinter.L("Total Iliquido");
					zprinter.R(Funcoes.string_FDNum(mTotalIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					zprinter.NewLine();
					zprinter.L("Total Desconto");
					zprinter.R(Funcoes.string_FDNum(mTotalDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					zprinter.NewLine();
					zprinter.L("Total Iva");
					zprinter.R(Funcoes.string_FDNum(mTotalIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					
					// Taxes outside VAT print only when non-zero.
					if (mTotalOutImp!=0)
					{
						zprinter.NewLine();
						zprinter.L("Total Out. Imp. (n/ suj. IVA)"); //IS/IA
						zprinter.R(Funcoes.string_FDNum(mTotalOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					// Withholding prints only when non-zero, labelled with the document's
					// TipoRetencao.
					if (nValorIrs!=0)
					{	zprinter.NewLine();
						zprinter.L("Retenção de "+cTipoRetencao);
						zprinter.R(Funcoes.string_FDNum(nValorIrs, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
					}
					
					zprinter.NewLine();
					// Font 1 enlarges only the grand total line; font 0 is restored right after.
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.L("TOTAL GERAL"); 
					zprinter.R(Funcoes.string_FDNum(mTotalGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

					zprinter.NewLine(); 
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					
					// Without guides, the last line's reference prints once, after the totals.
					if (!temGuias)
					{	if (cPreGuia.length()>0)
						{	zprinter.NewLine(); 
							zprinter.L(" -Ref. a "+Funcoes.string_TiraAcentos(cPreGuia));
						}
					}					
	
					// The payment section is skipped for Afecta "NA".
					if (!a1982)
					{
						// Inside this block Afecta is never "NA", so the paid text prints only
						// when Afecta starts with "S" and the text is configured.
						if (cAfecta.startsWith("S") || cAfecta.equals("NA"))
						if (MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length()>0)
						{	zprinter.NewLine(); 
							zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
						}
						
						if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo==1)
						{
							String cSqlPaga;
							//Vamos ver os pagamentos
							cSqlPaga=" Select PagaComo.Descricao,ValorTotal from MovCaixa";
							// Payments recorded in MovCaixa for this document, each with its
							// payment-method description.
							cSqlPaga+=" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo";
							cSqlPaga+=" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";
							ArrayList<String> aPrm = new ArrayList<String>();
							aPrm.add (m_tipo);
							aPrm.add (m_numero);
							aPrm.add (m_ano);
							
							// The parameters are built as a list and converted, binding tipo,
							// numero and ano in that order.
							Cursor mCursor2 = m_dbe.Database().rawQuery(cSqlPaga, Funcoes.stringarray_ArrayList2Array(aPrm));
							if (mCursor2!=null)
							{	if (mCursor2.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.L("Pagamento:");
									do
									{
										zprinter.L(FuncoesDB.cs(mCursor2,"Descricao"), 15);
										// With exactly one payment row, the amount shown is the
										// Entregou value rather than ValorTotal. With several
										// rows, each shows its own ValorTotal.
										if (mCursor2.getCount()==1)
										{	zprinter.R(Funcoes.string_FDNum(mTotalEntregue, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
										else
										{	zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
										zprinter.NewLine();
									}
									while (mCursor2.moveToNext());
									// Change = Entregou − TotalDoc when Entregou covers the total.
									// For example, 50 handed over for 42.30 gives 7.70; an exact
									// amount prints a change of 0.
									if (mTotalEntregue>=mTotalGeral)
									{	zprinter.L("Troco:");
										zprinter.R(Funcoes.string_FDNum( (mTotalEntregue-mTotalGeral), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
									}
								}
								else
								{	if (cAfecta.startsWith("S") || cAfecta.equals("NA"))
									{	zprinter.NewLine();
										// No MovCaixa rows: a paid document still shows its own
										// payment method with the amount handed over, and the
										// change line repeats the method name.
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(cPagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(mTotalEntregue, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										zprinter.NewLine();
										if (mTotalEntregue>=mTotalGeral)
										{	zprinter.L("Troco:");
											zprinter.L(cPagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum( (mTotalEntregue-mTotalGeral), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									}
								}
								// Closed only when the query returned a cursor.
								mCursor2.close();
							}
						}
					}
					
					// Bold ends here for the remaining detail lines.
					zprinter.SetBold(0);
					
					// Loading and unloading details and the vehicle plate print only when
					// DocCliRapidImpCarDescFact is 1, each block only when its first field is not
					// blank.
					if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact==1)
					{
						if (cCargaMorada.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Carga:");
							zprinter.L(cCargaMorada, 13);
							zprinter.NewLine();
							zprinter.L(cCargaCodPostal + " " + cCargaLocalidade, 13);
							zprinter.NewLine();
							zprinter.L("Data / Hora : "+ cCargaData + " " + cCargaHora , 13);
						}
						if (cDescargaMorada.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Descarga:");
							zprinter.L(cDescargaMorada, 13);
							zprinter.NewLine();
							zprinter.L(cDescargaCodPostal + " " + cDescargaLocalidade, 13);
							zprinter.NewLine();
							zprinter.L("Data / Hora : "+ cDescargaData + " " + cDescargaHora , 13);
						}
						if (cMatricula.trim().length()>0)
						{
							zprinter.NewLine();
							zprinter.L("Matricula: ");
							zprinter.L(Funcoes.string_TiraAcentos(cMatricula), 13);
						}
					}
					
					// The shipping method prints whenever its description is set, independent of
					// the transport option.
					if (cExpedicaoDesc.trim().length()>0)
					{
						zprinter.NewLine();
						zprinter.L("Expedicao: ");
						zprinter.L(Funcoes.string_TiraAcentos(cExpedicaoDesc), 13);
					}
					
					// A fixed legal sentence printed on every invoice, with accents removed after
					// JustNaoCorta processes it.
					String cAuxAT="Os Artigos/Servicos constantes deste documento foram colocados à disposição do adquirente nesta data (CIVA - Art.º 36.º, n.º5 al. f)";
					cAuxAT=zprinter.JustNaoCorta(cAuxAT);
					
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.L(Funcoes.string_TiraAcentos(cAuxAT));
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.SetBold(1);
					// The certification note from the row, followed by a fixed suffix, in bold.
					zprinter.L(cAT+" - Verb@");
					
					String sLinha2;
					// The licence line names the company and its contributor number from the
					// configuration.
					sLinha2="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa+" ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";
					zprinter.NewLine(); zprinter.NewLine();
					zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(sLinha2)));
					zprinter.NewLine();
					// The self-billing notice depends on the document type's AutoFacturacao flag
					// from TabTipoMov.
					if (autofacturacao==1)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Documento de Autofaturacao");
					}
					// Atribuições print as "Referente a:" only when set.
					if (atribuicoes.trim().length()>0)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Referente a:"+atribuicoes);	
					}
					if (vATCode.trim().length()>0)
					{	zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Id. AT: "+vATCode);	
					}
					
					// The cash-basis VAT notice depends on the type's IVACaixa flag. The rate
					// table below is added only for classification "RC".
					if (lIvaCaixa==1)
					{
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L("IVA - regime de caixa");	
						
						if (cDocClassifica1.equals("RC"))
						{
							//acrescentar a lista de IVAs
							String cSql="Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ";
							// Reads the per-rate cash-basis summary for this document; rows are
							// ordered by TabIva.
							Cursor mCursor2 = m_dbe.Database().rawQuery(cSql, new String[] {m_tipo,m_numero,m_ano});
							if (mCursor2!=null)
							{	if (mCursor2.moveToFirst())
								{
									zprinter.NewLine();
									zprinter.SetBold(0);
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									zprinter.NewLine();
									zprinter.R("IVA",zprinter.getPrintCols()-32);
									zprinter.R("Incidencia",zprinter.getPrintCols()-16);
									zprinter.R("Valor",zprinter.getPrintCols());
									do
									{	
										 zprinter.NewLine();
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"TaxIva"), 2),zprinter.getPrintCols()-32);
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"Incidencia"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);
										 zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor2,"Montante"), MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols());
										
									}
									while(mCursor2.moveToNext());
									zprinter.NewLine();
									zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
								}
								mCursor2.close();
							}
						}
					}
					
					// The configured end text closes the invoice part.
					if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0)			
					{	zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
					}
					
					// The appended receipt prints unless AfectaCaixa is "NA", and only when
					// DocCliRapidImpRecS is 1. It repeats the company and client header with the
					// same copy label.
					if (!cAfectaCaixa.equals("NA"))
					if (MainMod.config_ParamGeral.DocCliRapidImpRecS==1)
					{
						zprinter.NewLine();
						zprinter.NewLine(); 
												
						//Imprimir nome
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						// Same designation and name logic as the invoice header above.
						zprinter.SetBold(2);
				
						if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0)
						{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
							zprinter.NewLine();
							
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(0);
							
							zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						}
						else
						{	zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
						}
						
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
						zprinter.NewLine();
						zprinter.L("Contribuinte:"+MainMod.config_ParamGeral.ContribuinteEmpresa);
						zprinter.NewLine();					
						
						if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1)
						{	if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0)
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
								zprinter.NewLine();
							}
							if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0)
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
								zprinter.NewLine();
							}
						}
						
						if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0)
						{	if (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))
							{	zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
								zprinter.NewLine();
							}
						}
						if (MainMod.config_ParamGeral.CapitalSocial!=0)
						{	zprinter.L("Capital Social: "+Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.R(sTipoDoc);
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						
						// The appended receipt prints deferência only when enabled. It has no
						// client-code line.
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere==1)
						{
							zprinter.L(Funcoes.string_TiraAcentos(cDeferencia));
							zprinter.NewLine();
						}
						
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(Funcoes.string_TiraAcentos(cDesc), 11);
						zprinter.NewLine(); 
						zprinter.SetBold(0); 
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(cCont), 11);
						zprinter.NewLine(); 
						zprinter.L("Morada:");
						zprinter.L(cMorada, 11);
						if (!cCodPost1.equals("0000000000"))
						{	zprinter.NewLine(); 
							zprinter.L("C.Post.:");
							zprinter.L(Funcoes.string_TiraAcentos(cCodPost1+" "+cLocalidade1), 11);
						}
		
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						// The grand total is written in words by string_Extenso with "EUROS" and
						// "M", then accents are removed.
						zprinter.L(zprinter.JustNaoCorta("Recebemos a quantia de "+Funcoes.string_TiraAcentos(Funcoes.string_Extenso (mTotalGeral,"EUROS", "M"))));
						zprinter.NewLine();
						zprinter.L("Referente a:");
						zprinter.NewLine();
						// Refers back to the invoice by type description, type, and ano/numero.
						zprinter.L(cTipoDesc1+" "+m_tipo+" "+m_ano+"/"+m_numero);
						zprinter.NewLine();
	
						// The receipt's grand total uses the same enlarged font as the invoice's.
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL"); 
						zprinter.R(Funcoes.string_FDNum(mTotalGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
	
						zprinter.NewLine(); 
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L(cAT+" - Verb@");
						
						String sLinha3;
						sLinha3="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa+" ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";
						zprinter.NewLine(); zprinter.NewLine();
						zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(sLinha3)));
						//Texto
						if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0)			
						{	zprinter.NewLine();
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
						}
						
						
					}
					
					// Barcode text comes from a format where <T>, <N> and <A> are replaced by
					// type, number and year. For example, "<T>-<N>-<A>" with FT, 15 and 9 gives
					// "FT-15-9".
					if (MainMod.ImpTalaoCodBarras==1)
					{
						String cCodBar=MainMod.ImpTalaoCodBarrasFormato;	
						cCodBar=cCodBar.replace("<T>", m_tipo);
						cCodBar=cCodBar.replace("<N>", m_numero);
						cCodBar=cCodBar.replace("<A>", m_ano);
						
						// -1, 10 and 0 are passed as fixed layout arguments; the last argument
						// prints the human-readable text when ImpTalaoCodBarrasTexto is 1.
						zprinter.printBarCode1D(cCodBar, -1, 10, 0, MainMod.ImpTalaoCodBarrasTexto==1);
					}
					// The QR code prints only when the row holds one. It is size 37, captioned
					// with "ATCUD:" and the code, or with an empty caption when ATCUD is blank.
					if (cQRCode.trim().length()>0)
					{	zprinter.printQRCode(cQRCode, 37, cATCUD);
					}
					
					// The payment-reference block prints only when GetReferencia_2_Imprimir
					// reports ok. Entity, reference, amount with two decimals, and validity are
					// printed at column arguments 2 and 15.
					MainMod.MBRef_Return mbref=MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
					if (mbref.ok)
					{
						zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
						zprinter.NewLine();zprinter.NewLine();
						zprinter.L("Entidade :",2);zprinter.L(mbref.entidade,15);
						zprinter.NewLine();						
						zprinter.L("Referência :",2);zprinter.L(mbref.referencia,15);
						zprinter.NewLine();	
						zprinter.L("Montante :",2);zprinter.L(Funcoes.string_FDNum(mbref.valor,2),15);
						zprinter.NewLine();	
						zprinter.L("Validade :",2);zprinter.L(mbref.validade,15);
						zprinter.NewLine();	zprinter.NewLine();zprinter.NewLine();zprinter.NewLine();
					}
				}
				// Closed after all printing, because the cursor is read again inside the line
				// loop.
				mCursor1.close();
				}
			}
			catch (Exception ex2)
			{
				// The message is kept for onImprimiu; RetVal still comes back true.
				ex2.printStackTrace();
				m_lastError=ex2.getMessage();
			}
		}
		finally
		{
			// Only a connection opened by this method is closed, and only if it is still open.
			if (mDbe==null)
			{	if (m_dbe.Database().isOpen())
				{	m_dbe.close();
				}
			}
		}
		return RetVal;
	}

	// Imprime a fatura em talao de 58 mm; devolve sempre true, o erro fica em m_lastError
	private boolean ImprimeFatura58mm() {
		// Narrow-paper version of the invoice. It reads the same data and prints the same sections
		// as the wide layout, but puts document type, AT number, salesperson and date on separate
		// lines. Each product gets one line of description, total and VAT code, plus a quantity
		// line when the quantity is not 1. Ordinary exceptions inside are caught and stored in
		// m_lastError, and the result is always true; anything else thrown leaves through rethrow$
		// unchanged.
		try {
			// Prepares ImpDocImpostosMovProduto before the query reads it, over the shared or the
			// context-based connection.
			if (mDbe == null) MainMod.PrepImpDocImpostosMovProduto(m_ctx, "F", m_tipo, m_numero, m_ano);
			else MainMod.PrepImpDocImpostosMovProduto(mDbe, "F", m_tipo, m_numero, m_ano);
			// Shared or local connection. The inner finally closes only a local one.
			DB_Empresa dbe = mDbe;
			if (dbe == null) {
				dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				dbe.open();
			}
			// A non-blank result marks the document as having guides, which moves guide references
			// from after the totals to under each line.
			String guias = FuncoesVerba.CheckGuiasDocumento(dbe, m_tipo, m_numero, m_ano, m_cliente, "");
			boolean temGuia = guias.trim().length() > 0;
			try {
				String SQL = getFaturaSQL();
				// One row per document line with the header columns repeated, bound as tipo,
				// numero, ano.
				Cursor cFat = dbe.Database().rawQuery(SQL, new String[]{m_tipo, m_numero, m_ano});

				// Six VAT summary slots, filled from the header's column groups 1..6.
				ArrayList<DocIva> Arr_DI = new ArrayList<>();
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());
				Arr_DI.add(new DocIva());

				// Values above 4 leave the label empty, and so does any value below 0.
				String textvia = "";
				if (m_via == 0) textvia = "Segunda Via";
				else if (m_via == 1) textvia = "Original";
				else if (m_via == 2) textvia = "Duplicado";
				else if (m_via == 3) textvia = "Triplicado";
				else if (m_via == 4) textvia = "Quadruplicado";
				// A null cursor or a document without lines prints nothing and still returns true.
				if (cFat != null) {
					if (cFat.moveToFirst()) {
						int AutoFacturacao = FuncoesDB.ci(cFat, "AutoFacturacao");
						String Atribuicoes = FuncoesDB.cs(cFat, "Atribuicoes");
						String AtDocCodeID = FuncoesDB.cs(cFat, "ATDocCodeID");
						// apanhar ultima guia impressa
						if (m_tipo.equals(MainMod.config_ExportVendedores.LastGuiaTipo) && m_numero.equals(MainMod.config_ExportVendedores.LastGuiaNum) && m_ano.equals(MainMod.config_ExportVendedores.LastGuiaAno) && AtDocCodeID.trim().length() == 0) {
							AtDocCodeID = MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
						}
						// Codes longer than 20 characters after trimming are discarded, so no "Id.
						// AT" line prints.
						AtDocCodeID = AtDocCodeID.trim().length() > 20 ? "" : AtDocCodeID;
						String ExpedicaoDesc = FuncoesDB.cs(cFat, "ExpedicaoDesc");
						int ImpClienteSaldo = MainMod.config_ParamGeral.DocCliRapidImpSaldoCli;

						// Loop1 runs 1..6 and fills slot Loop1 − 1. For example, Loop1 4 reads
						// Tabiva4, TaxIva4 and the other group-4 columns into slot 3.
						for (int Loop1 = 1; Loop1 <= 6; Loop1++) {
							Arr_DI.get(Loop1 - 1).Codigo = FuncoesDB.cs(cFat, "Tabiva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Desconto = FuncoesDB.cd(cFat, "Desconto" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Incidencia = FuncoesDB.cd(cFat, "Valor" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).Taxa = FuncoesDB.cd(cFat, "TaxIva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).ValIva = FuncoesDB.cd(cFat, "ValIva" + String.valueOf(Loop1));
							Arr_DI.get(Loop1 - 1).MotivoIse = FuncoesDB.cs(cFat, "TabIva" + String.valueOf(Loop1) + "MotivoIse");
						}

						// isNaoAfecta (Afecta "NA") skips the payment block further down.
						String afecta = FuncoesDB.cs(cFat, "Afecta");
						boolean isNaoAfecta = afecta.equals("NA");
						String PagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "PagaComoDesc"));
						double totalIliquido = FuncoesDB.cd(cFat, "Valor"); // Total Iliquido

						double totalDesconto = FuncoesDB.cd(cFat, "Desconto");
						double totalIva = FuncoesDB.cd(cFat, "Iva");
						double totalOutImp = FuncoesDB.cd(cFat, "OutImpTotSIva");
						double TotalDoc = FuncoesDB.cd(cFat, "TotalDoc");
						double entregou = FuncoesDB.cd(cFat, "Entregou");
						String Matricula = FuncoesDB.cs(cFat, "Matricula");
						String tipoRetencao = FuncoesDB.cs(cFat, "TipoRetencao");
						double valorIRS = FuncoesDB.cd(cFat, "ValorIRS");
						String Cod = FuncoesDB.cs(cFat, "Codigo");
						String cliente = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Descricao"));
						String rua = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Morada"));
						String cp = FuncoesDB.cs(cFat, "CodPostal");
						String cpe = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "CodPostalDesc"));
						String contribuinte = FuncoesDB.cs(cFat, "Contribuinte");
						String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "TipoDesc"));
						String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Deferencia"));
						String notaCertificacao = FuncoesDB.cs(cFat, "NotaCertificacao");
						int IVAChena = FuncoesDB.ci(cFat, "IVACaixa");
						String TipoMovClassifica = FuncoesDB.cs(cFat, "TipoMovClassifica");

						String Data = FuncoesDB.cs(cFat, "Data");
						String Carga_Morada = FuncoesDB.cs(cFat, "Carga_Morada");
						String Carga_CodPostal = FuncoesDB.cs(cFat, "Carga_CodPostal");
						String Carga_Localidade = FuncoesDB.cs(cFat, "Carga_Localidade");
						String Data_Inicio = FuncoesDB.cs(cFat, "Data_Inicio");
						String Hora_Inicio = FuncoesDB.cs(cFat, "Hora_Inicio");

						String Descarga_Morada = FuncoesDB.cs(cFat, "Descarga_Morada");
						String Descarga_CodPostal = FuncoesDB.cs(cFat, "Descarga_CodPostal");
						String Descarga_Localidade = FuncoesDB.cs(cFat, "Descarga_Localidade");
						String Data_Fim = FuncoesDB.cs(cFat, "Data_Fim");
						String Hora_Fim = FuncoesDB.cs(cFat, "Hora_Fim");

						String Observa = FuncoesDB.cs(cFat, "Observa");
						String AfectaCaixa = FuncoesDB.cs(cFat, "AfectaCaixa");
						String ATCUD = FuncoesDB.cs(cFat, "ATCUD");
						if (ATCUD.trim().length() > 0) ATCUD = "ATCUD:" + ATCUD;
						String QRCode = FuncoesDB.cs(cFat, "QRCode");
						double impSaldoCli = 0;
						boolean ImpSaldoCli = false;
						// The balance is fetched only for documents that are not paid on issue,
						// meaning Afecta neither starts with "S" nor equals "NA".
						if (ImpClienteSaldo == 1) {
							if (!(afecta.startsWith("S") || afecta.equals("NA"))) { //SE FOR PAGO NAO IMPRIME O SALDO
								impSaldoCli = new CTabClientes()._getSaldo(dbe, Cod, Data);
								ImpSaldoCli = true;
							}
						}
						if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) PrintLogo();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.SetBold(2);
						// txt1 and txt2 hold the justified name lines; they are reused later for
						// other text.
						String txt1 = "", txt2 = "";
						if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial));
							zprinter.L(txt1);
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(0);
							txt2 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
							zprinter.L(txt2);
						} else {
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
							zprinter.L(txt1);
						}
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						zprinter.SetBold(0);
						if (MainMod.config_ParamGeral_Div.CtF == 1) {
							zprinter.L("DOCUMENTO EMITIDO");
							zprinter.NewLine();
							zprinter.L("PARA");
							zprinter.NewLine();
							zprinter.L("FINS DE FORMAÇÃO");
						}
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
						zprinter.NewLine();
						zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
						zprinter.NewLine();
						if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
							if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
								zprinter.NewLine();
							}
							if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
								zprinter.NewLine();
							}
						}
						if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
							zprinter.NewLine();
						}
						//
						if (MainMod.config_ParamGeral.CapitalSocial != 0.0) {
							zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
							zprinter.NewLine();
						}
						//
						zprinter.SetBold(1);
						zprinter.R(textvia);
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						//CABECALHO CLIENTE
						if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1 || MainMod.config_ParamGeral.DocCliRapidImpCodCli == 1) {
							// Deferência on the left and the client code on the right, which
							// appears only when it is at most 10 characters long.
							if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
								zprinter.L(deferencia);
							}
							if (Cod.trim().length() <= 10 && MainMod.config_ParamGeral.DocCliRapidImpCodCli == 1) zprinter.R("Cód. Cliente: " + Cod);
							zprinter.NewLine();
						}
						zprinter.SetBold(1);
						zprinter.L("NOME :");
						zprinter.L(cliente, 11);
						zprinter.NewLine();
						zprinter.SetBold(0);
						zprinter.L("Contrib.:");
						zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
						zprinter.NewLine();
						zprinter.L("Morada:");
						zprinter.L(rua, 11);
						// Codigo postal e localidade
						if (!cp.equals("0000000000")) {
							// Skipped when CodPostal equals the fixed ten-zero code.
							zprinter.NewLine();
							zprinter.L("C.Post.:");
							zprinter.L(cp + " " + cpe, 11);
						}
						//
						if (ImpSaldoCli) {
							// Printed only when the balance was fetched.
							zprinter.NewLine();
							zprinter.L("Saldo do Cliente (a Data):");
							zprinter.R(Funcoes.string_FDNum(impSaldoCli, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "TipoDesc")));
						// Unlike the wide layout, the type description and the AT number get
						// separate lines here.
						zprinter.NewLine();
						//
						zprinter.L(FuncoesDB.cs(cFat, "NumDocAT"));
						zprinter.NewLine();
						// Nome do Vendedor
						String VendedorName = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "VendedorDesc"));
						// The salesperson name is cut to 25 characters.
						VendedorName = (VendedorName.length() > 25) ? VendedorName.substring(0, 25) : VendedorName;
						zprinter.L("Vend.:" + VendedorName);
						zprinter.NewLine();
						zprinter.L("Data: " + FuncoesDB.cs(cFat, "Data"));
						// Substring test on the joined codes: matching classifications print the
						// issue timestamp. Others print the circulation notice from copy 4 on.
						if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(cFat.getString(cFat.getColumnIndex("TipoMovClassifica")))) {
							zprinter.NewLine();
							zprinter.L("Emitido em: " + cFat.getString(cFat.getColumnIndex("DataSys")));
						} else if (m_via >= 4) {
							zprinter.L("Cópia de Documento não válida para os fins");
							zprinter.NewLine();
							zprinter.L("previstos no Regime de Bens em Circulação");
							zprinter.NewLine();
						}
						// docNaoServeDeFactura decides whether the "not an invoice" line is added.
						if (MainMod.docNaoServeDeFactura(TipoMovClassifica)) {
							zprinter.NewLine();
							zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
						}
						zprinter.NewLine();
						//
						zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
						zprinter.NewLine();

						//ITEMS - PRODUTOS E PREÇOS
						zprinter.L("Produto");
						// TotCol is getPrintCols() − 5, for example 27 on a 32-column printer,
						// leaving the last columns for the bracketed VAT code.
						int TotCol = zprinter.getPrintCols() - 5;
						zprinter.R("Total", TotCol);
						zprinter.R("IVA");
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						// NextItem replaces the do-while of the wide layout. It starts true
						// because moveToFirst already succeeded.
						boolean NextItem = true;
						String temGuiaRef = "";
						while (NextItem) {
							// After the loop this holds the last line's GuiaRef, which the
							// no-guides branch prints once after the totals.
							temGuiaRef = FuncoesDB.cs(cFat, "GuiaRef").trim();
							zprinter.NewLine();
							//
							String uni = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "Unidade"));
							// The unit is cut to 4 characters for the narrow quantity line.
							uni = (uni.length() > 4) ? uni.substring(0, 4) : uni;
							txt1 = Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "ProdutoDesc"));
							// The description is limited to getPrintCols() − 18 columns so that
							// the total and the VAT code fit on the same line: 14 columns on a
							// 32-column printer.
							zprinter.L(txt1, 0, zprinter.getPrintCols() - 18);
							// Line total = ValorIliq − TotDescPro + ValorIvaPro; for example, 50 −
							// 5 + 10.35 = 55.35.
							double total = FuncoesDB.cd(cFat, "ValorIliq") - FuncoesDB.cd(cFat, "TotDescPro") + FuncoesDB.cd(cFat, "ValorIvaPro");
							String rr = Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDecPreco);
							zprinter.R(rr, zprinter.getPrintCols() - 5);
							zprinter.R("[" + FuncoesDB.cs(cFat, "IvaTabela") + "]");
							//
							if (FuncoesDB.cd(cFat, "QuantNormal") != 1.0d) {
								// The quantity line is printed only when the quantity is not
								// exactly 1. A quantity of 2 prints quantity, unit, "Prc:" and the
								// unit price.
								zprinter.NewLine();
								rr = Funcoes.string_FDNum(FuncoesDB.cd(cFat, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim();
								zprinter.R(rr, 8);
								zprinter.L(uni, 10);
								rr = "Prc:";
								zprinter.L(rr, 15);
								total = FuncoesDB.cd(cFat, "PrecoAplicado");
								rr = Funcoes.string_FDNum(total, MainMod.config_ParamGeral.CasaDecPreco);
								zprinter.R(rr, zprinter.getPrintCols() - 5);
							}
							// Descontos em percentagem
							String descp = "";
							// Non-zero discounts are joined with "+". For example, 0, 7 and 3 give
							// "Desc. % 7+3", each with two decimals.
							if (cFat.getDouble(cFat.getColumnIndex("DescontoPer1")) + cFat.getDouble(cFat.getColumnIndex("DescontoPer2")) + cFat.getDouble(cFat.getColumnIndex("DescontoPer3")) != 0.0) {
								descp = "";
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer1")) != 0.0) descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer1")), 2);
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer2")) != 0.0) {
									if (descp.trim().length() > 0) descp += "+";
									descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer2")), 2);
								}
								if (cFat.getDouble(cFat.getColumnIndex("DescontoPer3")) != 0.0) {
									if (descp.trim().length() > 0) descp += "+";
									descp += Funcoes.string_FDNum(cFat.getDouble(cFat.getColumnIndex("DescontoPer3")), 2);
								}
								descp = "Desc. % " + descp;
								zprinter.NewLine();
								zprinter.L(descp, 5);
							}
							if (FuncoesDB.cs(cFat, "OutrosImpLinha").trim().length() > 0)
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "OutrosImpLinha")), true);
							if (MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1 && FuncoesDB.cs(cFat, "ObsLinha").trim().length() > 0)
								zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(cFat, "ObsLinha")), true);
							// Lote e validade
							if (MainMod.config_ImpLote == 1 && (FuncoesDB.cs(cFat, "Ref0").trim().length() > 0 || FuncoesDB.cs(cFat, "Ref1").trim().length() > 0)) {
								// Each reference is added only when non-blank and followed by ";
								// ". The validity always closes the text.
								String Refs = FuncoesDB.cs(cFat, "Ref0").trim().length() > 0 ?
										MainMod.config_ParamGeral.DescRef0 + ": " + FuncoesDB.cs(cFat, "Ref0").trim() + "; " : "";
								Refs += FuncoesDB.cs(cFat, "Ref1").trim().length() > 0 ?
										MainMod.config_ParamGeral.DescRef1 + ": " + FuncoesDB.cs(cFat, "Ref1").trim() + "; " : "";
								Refs += "Val.: " + FuncoesDB.cs(cFat, "RefDtValidade").trim();
								zprinter.NewLine();
								zprinter.L(" " + Funcoes.string_TiraAcentos(Refs), 0, zprinter.getPrintCols());
							}
							// With guides, each line shows its own guide reference.
							if (temGuia && temGuiaRef.length() > 0) {
								zprinter.NewLine();
								zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(temGuiaRef));
							}
							// moveToNext returns false after the last row, which ends the loop.
							NextItem = cFat.moveToNext();
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						// Resumo das taxas de IVA
						zprinter.NewLine();
						// Narrow VAT summary: Taxa and Incidencia sit at getPrintCols() − 21 and −
						// 9, for example 11 and 23 with 32 columns.
						zprinter.L("IVA");
						TotCol = zprinter.getPrintCols() - 21;
						zprinter.R("Taxa", TotCol);
						TotCol = zprinter.getPrintCols() - 9;
						zprinter.R("Incidencia", TotCol);
						zprinter.R("Valor", zprinter.getPrintCols());
						for (DocIva di : Arr_DI) {
							if (di.Codigo.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("[" + di.Codigo + "]");
								zprinter.R(Funcoes.string_FDNum(di.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
								// Incidence net of discount, as in the wide layout: 200 with 20 of
								// discount prints 180.
								zprinter.R(Funcoes.string_FDNum(di.Incidencia - di.Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 9);
								zprinter.R(Funcoes.string_FDNum(di.ValIva, MainMod.config_ParamGeral.CasaDec));
								// The exemption reason is added only for a zero rate with a reason
								// set.
								if (di.Taxa == 0 && di.MotivoIse.trim().length() > 0) {
									zprinter.NewLine();
									zprinter.L(" -" + di.MotivoIse);
								}
							}
						}
						zprinter.NewLine();
						zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

						String Observa_Print = Observa;
						// Observations print as a multi-line block followed by a rule.
						if (Observa_Print.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.LMultiLine(Funcoes.string_TiraAcentos(Observa_Print), false);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						// Optional configured information text, framed by separators.
						if (MainMod.config_ParamGeral_Div.DC1442015_Informacao.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral_Div.DC1442015_Informacao));
							zprinter.NewLine();
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
						}
						//
						zprinter.NewLine();
						// Totals block in bold; other taxes and withholding lines appear only when
						// non-zero.
						zprinter.SetBold(1);
						zprinter.L("Total Iliquido");
						zprinter.R(Funcoes.string_FDNum(totalIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Desconto");
						zprinter.R(Funcoes.string_FDNum(totalDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.L("Total Iva");
						zprinter.R(Funcoes.string_FDNum(totalIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						if (totalOutImp != 0.0) {
							zprinter.NewLine();
							zprinter.L("Total Out. Imp. (n/ suj. IVA)");
							zprinter.R(Funcoes.string_FDNum(totalOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						if (valorIRS != 0.0) {
							zprinter.NewLine();
							zprinter.L("Retenção de " + tipoRetencao);
							zprinter.R(Funcoes.string_FDNum(valorIRS, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						}
						zprinter.NewLine();
						// Font 1 enlarges only the grand total.
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
						zprinter.L("TOTAL GERAL");
						zprinter.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
						//REFERENCIAS
						if (!temGuia && temGuiaRef.length() > 0) {
							// Without guides, the last line's reference prints once here.
							zprinter.NewLine();
							zprinter.L(" -Ref. a " + Funcoes.string_TiraAcentos(temGuiaRef));
						}
						//PAGAMENTO
						if (!isNaoAfecta) {
							// Isolated "NA" documents never enter this block, so the paid text
							// prints only for Afecta starting with "S".
							if ((afecta.startsWith("S") || afecta.equals("NA")) && MainMod.config_ParamGeral.DocCliRapidTextoPago.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L(MainMod.config_ParamGeral.DocCliRapidTextoPago);
							}
							if (MainMod.config_ParamGeral.DocCliRapidImpPagaComo == 1) {
								// MovCaixa payments for this document with their payment-method
								// descriptions.
								String sqlReg = " Select PagaComo.Descricao,ValorTotal from MovCaixa" +
										" Inner Join PagaComo on PagaComo.Codigo=MovCaixa.PagaComo" +
										" Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=?";
								ArrayList<String> args = new ArrayList<>();
								args.add(m_tipo);
								args.add(m_numero);
								args.add(m_ano);
								Cursor mCursor = dbe.Database().rawQuery(sqlReg, Funcoes.stringarray_ArrayList2Array(args));
								if (mCursor != null) {
									if (mCursor.moveToFirst()) {
										zprinter.NewLine();
										zprinter.L("Pagamento:");
										do {
											zprinter.L(FuncoesDB.cs(mCursor, "Descricao"), 15);
											// A single payment shows the amount handed over
											// (Entregou); several payments each show their
											// ValorTotal.
											if (mCursor.getCount() == 1)
												zprinter.R(Funcoes.string_FDNum(entregou, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
											else
												zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(mCursor, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
											zprinter.NewLine();
										} while (mCursor.moveToNext());
										// Change prints whenever Entregou covers TotalDoc; for
										// example, 20 − 18.40 gives 1.60.
										if (entregou >= TotalDoc) {
											zprinter.L("Troco:");
											zprinter.R(Funcoes.string_FDNum(entregou - TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									} else if (afecta.startsWith("S") || afecta.equals("NA")) {
										// Without MovCaixa rows, a paid document shows its own
										// payment method and the amount handed over.
										zprinter.NewLine();
										zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
										zprinter.L("Pagamento:");
										zprinter.L(PagaComoDesc, 15);
										zprinter.R(Funcoes.string_FDNum(entregou, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										zprinter.NewLine();
										if (entregou >= TotalDoc) {
											zprinter.L("Troco:");
											zprinter.L(PagaComoDesc, 15);
											zprinter.R(Funcoes.string_FDNum(entregou - TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
										}
									}
									mCursor.close();
								}
							}
						}
						zprinter.SetBold(0);

						//CARGA/DESCARGA
						if (MainMod.config_ParamGeral.DocCliRapidImpCarDescFact == 1) {
							// Loading address, postal line and start date/time are printed only
							// when a loading address exists.
							if (Carga_Morada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Carga:");
								zprinter.L(Carga_Morada, 13);
								zprinter.NewLine();
								zprinter.L(Carga_CodPostal + " " + Carga_Localidade, 13);
								zprinter.NewLine();
								zprinter.L("Data / Hora : " + Data_Inicio + " " + Hora_Inicio, 13);
							}
							// The unloading block follows the same rule as the loading block.
							if (Descarga_Morada.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Descarga:");
								zprinter.L(Descarga_Morada, 13);
								zprinter.NewLine();
								zprinter.L(Descarga_CodPostal + " " + Descarga_Localidade, 13);
								zprinter.NewLine();
								zprinter.L("Data / Hora : " + Data_Fim + " " + Hora_Fim, 13);
							}
							// The plate prints only with the transport option on.
							if (Matricula.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.L("Matricula: ");
								zprinter.L(Funcoes.string_TiraAcentos(Matricula), 13);
							}
						}
						// The shipping method is independent of the transport option.
						if (ExpedicaoDesc.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L("Expedicao: ");
							zprinter.L(Funcoes.string_TiraAcentos(ExpedicaoDesc), 13);
						}
						String txt = "Os Artigos/Servicos constantes deste documento foram colocados à disposição do adquirente nesta data (CIVA - Art.º 36.º, n.º5 al. f)";
						// The fixed legal sentence goes through JustNaoCorta before the accents
						// are removed.
						txt = zprinter.JustNaoCorta(txt);
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.L(Funcoes.string_TiraAcentos(txt));
						//
						//ASSINATURA DA VERBA
						zprinter.NewLine();
						// Certification note with its fixed suffix, then the licence line.
						zprinter.NewLine();
						zprinter.SetBold(1);
						zprinter.L(notaCertificacao + " - Verb@");
						txt = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
						zprinter.NewLine();
						zprinter.NewLine();
						txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(txt));
						zprinter.L(txt1);
						//
						zprinter.NewLine();
						// Self-billing notice from the type's AutoFacturacao flag.
						if (AutoFacturacao == 1) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Documento de Autofaturacao");
						}
						if (Atribuicoes.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Referente a:" + Atribuicoes);
						}
						// The AT code survives only if it was not discarded for length above.
						if (AtDocCodeID.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Id. AT: " + AtDocCodeID);
						}
						// Cash-basis notice, plus the per-rate table when the classification is
						// "RC".
						if (IVAChena == 1) {
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L("IVA - regime de caixa");
							// Resumo do IVA de caixa por taxa
							if (TipoMovClassifica.equals("RC")) {
								// SQL is reused for the cash-basis query; the invoice cursor cFat
								// stays open until the end.
								SQL = "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo " +
										"Where Tipo0=? and Num0=? and Ano0=? " +
										"Order by TabIva ";
								Cursor cIva = dbe.Database().rawQuery(SQL, new String[]{m_tipo, m_numero, m_ano});
								if (cIva != null) {
									if (cIva.moveToFirst()) {
										zprinter.NewLine();
										zprinter.SetBold(0);
										zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
										zprinter.NewLine();
										// Same −32 and −16 offsets as the wide layout. With 32
										// columns the IVA column offset is 0.
										zprinter.R("IVA", zprinter.getPrintCols() - 32);
										zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
										zprinter.R("Valor", zprinter.getPrintCols());
										do {
											zprinter.NewLine();
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "TaxIva"), 2), zprinter.getPrintCols() - 32);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
											zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cIva, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
										} while (cIva.moveToNext());
										zprinter.NewLine();
										zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
									}
									cIva.close();
								}
							}
						}
						if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
						}
						// Recibo
						if ((!AfectaCaixa.equals("NA")) && MainMod.config_ParamGeral.DocCliRapidImpRecS == 1) {
							// The appended receipt prints unless AfectaCaixa is "NA", and only
							// when DocCliRapidImpRecS is 1.
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.SetBold(2);
							if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
								txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial));
								zprinter.L(txt1);
								zprinter.NewLine();
								zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
								zprinter.SetBold(0);
								txt2 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
								zprinter.L(txt2);
							} else {
								txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa));
								zprinter.L(txt1);
							}
							//
							// Dados da Empresa
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
							zprinter.SetBold(0);
							//
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
							zprinter.NewLine();
							zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
							zprinter.NewLine();
							zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
							zprinter.NewLine();
							//
							if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
								if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
									zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
									zprinter.NewLine();
								}
								if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
									zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
									zprinter.NewLine();
								}
							}
							//
							if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
								zprinter.NewLine();
							}
							//
							if (MainMod.config_ParamGeral.CapitalSocial != 0.0) {
								zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
								zprinter.NewLine();
							}
							//
							zprinter.SetBold(1);
							zprinter.R(textvia);
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							zprinter.NewLine();
							//CABECALHO CLIENTE
							if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
								// The receipt prints deferência only when enabled and has no
								// client-code line.
								zprinter.L(Funcoes.string_TiraAcentos(deferencia));
								zprinter.NewLine();
							}
							zprinter.SetBold(1);
							zprinter.L("NOME :");
							zprinter.L(Funcoes.string_TiraAcentos(cliente), 11);
							zprinter.NewLine();
							zprinter.SetBold(0);
							zprinter.L("Contrib.:");
							zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
							zprinter.NewLine();
							zprinter.L("Morada:");
							zprinter.L(rua, 11);
							// Codigo postal e localidade
							if (!cp.equals("0000000000")) {
								zprinter.NewLine();
								zprinter.L("C.Post.:");
								zprinter.L(Funcoes.string_TiraAcentos(cp + " " + cpe), 11);
							}
							//
							zprinter.NewLine();
							//Corpo Recebido
							zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
							//
							zprinter.NewLine();
							// The amount is written in words from TotalDoc with "EUROS" and "M".
							txt = "Recebemos a quantia de " + Funcoes.string_TiraAcentos(Funcoes.string_Extenso(TotalDoc, "EUROS", "M"));
							zprinter.L(zprinter.JustNaoCorta(txt));
							//
							zprinter.NewLine();
							zprinter.L("Referente a:");
							zprinter.NewLine();
							// Refers to the invoice by type description, type and ano/numero.
							zprinter.L("" + tipoDesc + " " + m_tipo + " " + m_ano + "/" + m_numero);
							//
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
							zprinter.L("TOTAL GERAL");
							zprinter.R(Funcoes.string_FDNum(TotalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
							zprinter.NewLine();
							zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
							//
							zprinter.NewLine();
							zprinter.SetBold(1);
							zprinter.L(notaCertificacao + " - Verb@");
							txt = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
							zprinter.NewLine();
							zprinter.NewLine();
							txt1 = zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(txt));
							zprinter.L(txt1);
							//
							if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
								zprinter.NewLine();
								zprinter.NewLine();
								zprinter.SetBold(0);
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
							}
						}
						//
						if (MainMod.ImpTalaoCodBarras == 1) {
							// Placeholders <T>, <N>, <A> take the document's type, number and
							// year.
							String CodBarras = MainMod.ImpTalaoCodBarrasFormato;
							CodBarras = CodBarras.replace("<T>", m_tipo);
							CodBarras = CodBarras.replace("<N>", m_numero);
							CodBarras = CodBarras.replace("<A>", m_ano);
							zprinter.printBarCode1D(CodBarras, -1, 10, 0.0F, MainMod.ImpTalaoCodBarrasTexto == 1);
						}
						if (QRCode.trim().length() > 0) {
							// QR code at size 37, captioned with the ATCUD text built above.
							zprinter.printQRCode(QRCode, 37, ATCUD);
						}
						// The payment-reference block prints only when lookup reports ok.
						MainMod.MBRef_Return mbRef = MainMod.GetReferencia_2_Imprimir(m_ctx, m_tipo, m_numero, m_ano);
						if (mbRef.ok) {
							zprinter.C("Pagamento por Multibanco", 0, zprinter.getPrintCols());
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.L("Entidade :", 2);
							zprinter.L(mbRef.entidade, 15);
							zprinter.NewLine();
							zprinter.L("Referência :", 2);
							zprinter.L(mbRef.referencia, 15);
							zprinter.NewLine();
							zprinter.L("Montante :", 2);
							zprinter.L(Funcoes.string_FDNum(mbRef.valor, 2), 15);
							zprinter.NewLine();
							zprinter.L("Validade :", 2);
							zprinter.L(mbRef.validade, 15);
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
							zprinter.NewLine();
						}
						// Three blank lines close the document, in addition to any blank lines
						// after the reference block.
						zprinter.NewLine();
						zprinter.NewLine();
						zprinter.NewLine();
					}
					// The invoice cursor is closed only after every section has been printed.
					cFat.close();
				}
			} catch (Exception e) {
				// The stack trace and message are kept; printing of this copy simply stops.
				e.printStackTrace();
				m_lastError = e.getMessage();
			} finally {
				// Closes only a local connection that is still open.
				if (mDbe == null && dbe.Database().isOpen()) dbe.close();
			}
			return true;
		} catch (Throwable thrown) {
			// rethrow$ passes the throwable on unchanged; the throw keyword only tells the
			// compiler the method ends here.
			throw rethrow$(thrown);
		}
	}

    /** Cash-basis VAT summary of a receipt by rate; bind tipo, numero, ano. */
    private String getReciboIVACaixaSQL()
    {
       // Used by both receipt layouts. The invoice layouts build the same text inline.
       return "Select TaxIva, Incidencia, Montante from V_AtribuiIvaCaixa_Resumo Where Tipo0=? and Num0=? and Ano0=? Order by TabIva ";
    }
    
    /**
     * Prints one client receipt in the wide layout from getReciboSQL, a single header row,
     * followed by its MovCaixa payments. A server-registered receipt may be refused; in that case
     * nothing is printed and the reason goes to m_lastError. The method returns true in every
     * case, including a missing row, where only the header section is skipped.
     */
    private boolean ImprimeRecibo80mm()
    {
      // Usa a base de dados da classe ou abre uma propria
      DB_Empresa mDbe = this.mDbe;
      // The local variable shadows the field. The field itself is tested to decide whether to
      // close this connection.
      if (mDbe == null)
      {
         mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
         mDbe.open();
      }

      try
      {
        // Header row for the receipt key, bound as tipo, numero, ano.
        Cursor row = mDbe.Database().rawQuery(getReciboSQL(), new String[]{m_tipo, m_numero, m_ano});

        // String para o tipo da via
        String via_tipo = "";
        // Without a default branch, values outside 0..4 keep the empty label.
        switch (m_via)
        {
           case 0: via_tipo = "Segunda Via"; break;
           case 1: via_tipo = "Original";    break;
           case 2: via_tipo = "Duplicado";   break;
           case 3: via_tipo = "Triplicado";  break;
           case 4: via_tipo = "Quadruplicado";  break;
        }
      
        // These defaults are what print when the receipt row is missing: the header is skipped,
        // but payments, certification, "TOTAL GERAL" with 0 and the footer still print.
        double m_totaldoc = 0;
        String m_qrcode = "";
        double m_desconto = 0;
        String m_codcli = "";
        String m_deferencia = "";
        int m_autoFacturacao = 0;
        String m_afecta = "";
        String m_tipomovClassifica = "";
        int m_ivacaixa = 0;
        String m_pagacomodesc = "";
        String m_atcud = "";
        String m_atribuicoes = "";
        String notacertificacao = "";

        // Obter o linha
        String linha = "";

        // A null cursor returns at once. The finally block still runs and closes a local
        // connection.
        if (row == null)
           return true;

        // Obter os dados do documento
        if (row.moveToFirst())
        { 
            // Observacoes
            String notasintroducao = FuncoesDB.cs(row, "Observa");
            // QRCODE
            m_qrcode = FuncoesDB.cs(row, "QRCode");
            // Afecta
            m_afecta = FuncoesDB.cs(row, "Afecta");
            // Descricao da forma de pagamento
            m_pagacomodesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "PagaComoDesc"));
            // Total do documento
            m_totaldoc = FuncoesDB.cd(row, "TotalDoc");
            // Desconto
            m_desconto = FuncoesDB.cd(row, "Desconto");
            // CodCli
            m_codcli = FuncoesDB.cs(row, "Codigo");
            
            // Nota certificacao
            notacertificacao = FuncoesDB.cs(row, "NotaCertificacao");

            // Descricao do cliente
            String m_cliendesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Descricao"));
            
            // Morada
            String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Morada"));

            // Cod Postal
            String codpossdesc   = FuncoesDB.cs(row, "CodPostal");
            // The postal description has its accents removed; the postal code is kept as stored.
            String desclocdescpo = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "CodPostalDesc"));
            // Contribuinte e descricao do tipo de documento
            String cli =  FuncoesDB.cs(row, "Contribuinte"); 
            // The type description appears later beside the AT number.
            String desccli =  Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "TipoDesc")); 
            
            // Defeferencia
            m_deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "Deferencia"));
            
            // Data
            String data_doc = FuncoesDB.cs(row, "Data");
            
            // Autofacturacao
            m_autoFacturacao = FuncoesDB.ci(row, "AutoFacturacao");
            
            // Atribuicoes
            m_atribuicoes = FuncoesDB.cs(row, "Atribuicoes");

            // Registo do servidor
            int registoServer = FuncoesDB.ci(row, "RegistoServer");

            // Recibo registado no servidor sem atribuicoes nao pode ser impresso
            if ((registoServer == 1) && MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1") && (m_via == 0) && (m_atribuicoes.trim().length() == 0))
            {
               // Refusal: while atribuições are active, copy 0 of a server-registered receipt with
               // no atribuições is not printed. ImprimeClass's copy loop never sets m_via to 0, so
               // only the user's second-copy choice reaches this. The message goes to onImprimiu,
               // and true is returned, so no no-records toast appears.
               m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
               row.close();
               // Closes the local connection early. The finally block checks isOpen before closing
               // again.
               if (this.mDbe == null)
                  mDbe.close();
               return true;
            }
            
            // IVAcaixa
            m_ivacaixa = FuncoesDB.ci(row, "IVACaixa");
            
            // TipoMov de criterio de IVA
            m_tipomovClassifica = FuncoesDB.cs(row, "TipoMovClassifica");
            
            
            // ATCUD
            String m_atcud_aux = FuncoesDB.cs(row, "ATCUD");
            
            // "ATCUD:" is prefixed only to a non-blank code, so a blank code gives an empty QR
            // caption.
            if (m_atcud_aux.trim().length() > 0)
               m_atcud = "ATCUD:" + m_atcud_aux;
            else
               m_atcud = m_atcud_aux;

            //Saldo corrente
            double m_saldo = 0;
            // The balance is fetched only when enabled and the receipt is not paid on issue
            // (Afecta neither "S..." nor "NA").
            boolean goteSaldo = false;
            if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1)
            {
              if ((!m_afecta.startsWith("S")) && (!m_afecta.equals("NA")))
              {
                // Saldo do cliente
                m_saldo = new CTabClientes()._getSaldo(mDbe, m_codcli, data_doc);
                goteSaldo = true;
              }
            }
            
            // Logotipo
            if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
            {
               // The logo, when enabled, prints before the company name.
               PrintLogo();
            }
            
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            zprinter.SetBold(2);
            
            // Empresa
            if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0)
            {
               // With a designation, it prints bold first and the legal name follows; otherwise
               // the legal name takes the bold line.
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
               zprinter.NewLine();
               zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
               zprinter.SetBold(0);
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            else
               zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
            zprinter.SetBold(0);
            // Training mode adds three fixed lines before the address.
            if (MainMod.config_ParamGeral_Div.CtF == 1)
            {
               zprinter.L("DOCUMENTO EMITIDO");
               zprinter.NewLine();
               zprinter.L("PARA");
               zprinter.NewLine();
               zprinter.L("FINS DE FORMAÇÃO");
            }
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
            zprinter.NewLine();
            zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
            zprinter.NewLine();
            if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1)
            {
               if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0)
               {
                  zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                  zprinter.NewLine();
               }
               if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0)
               {
                  zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                  zprinter.NewLine();
               }
            }
            // The register is printed only when set and different from the contributor number.
            if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) && (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)))
            {
               zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
               zprinter.NewLine();
            }
            if (MainMod.config_ParamGeral.CapitalSocial != 0)
            {
               zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial,2));
               zprinter.NewLine();
            }
                        
            // Imprime o tipo de documento
            zprinter.SetBold(1);
            // Copy label, right-aligned and bold.
            zprinter.R(via_tipo);
            zprinter.NewLine();
                
            zprinter.SetBold(0);
            
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
            zprinter.NewLine();
            
            // Defererencia
            if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1)
            {
               // Deferência is printed when enabled, on its own line.
               zprinter.L(m_deferencia);
               zprinter.NewLine();
            }
            
            // Receipts print the client code on its own bold line, and only when it is at most 10
            // characters long.
            if (m_codcli.length() <= 10)
            {
               zprinter.SetBold(1);
               zprinter.L("Código :");
               zprinter.L(m_codcli,11);
               zprinter.NewLine();
            }
                
            // Imprime o cabecalho do cliente/fornecedor
            zprinter.SetBold(1);
            zprinter.L("NOME :");
            zprinter.L(m_cliendesc,11);
            zprinter.NewLine();
            
            
            zprinter.SetBold(0);
            
            zprinter.L( "Contrib.:");
            // The contributor number may be replaced by configured text through
            // GetContribImpDocCliRapid.
            zprinter.L(GetContribImpDocCliRapid(cli),11);
            zprinter.NewLine();
            
            zprinter.L("Morada:");
            zprinter.L(morada,11);
            
            // The postal line is skipped for the fixed ten-zero code.
            if (!codpossdesc.equals("0000000000"))
            {
               zprinter.NewLine();
               zprinter.L("C.Post.:");
               zprinter.L(codpossdesc + " " + desclocdescpo,11);
            }
            
            // The balance line prints only when it was fetched.
            if (goteSaldo)
            {
              zprinter.NewLine();
              zprinter.L("Saldo do Cliente (a Data):" );
         
              // Linha de informacao do saldo
              zprinter.R(Funcoes.string_FDNum(m_saldo, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
            }
            
            zprinter.NewLine();
            
            
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
             zprinter.NewLine();
             zprinter.L(desccli);
             // AT document number on the right of the type description.
             zprinter.R(FuncoesDB.cs(row,"NumDocAT"));
            zprinter.NewLine();
            
            String m_vendedor_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(row, "VendedorDesc"));
            // The salesperson name is cut to 25 characters so it fits beside the date.
            if (m_vendedor_desc.length() > 25)
               m_vendedor_desc = m_vendedor_desc.substring(0,25);
            
            zprinter.L("Vend.:" + m_vendedor_desc);
            zprinter.R("Data: " + FuncoesDB.cs(row, "Data"));
            zprinter.NewLine();
            linha = Funcoes.string_getString("-", zprinter.getPrintCols());
            zprinter.L(linha);
            
            // Montante por extenso
            String dezfreEsxtenso = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(m_totaldoc, "EUROS", "M");
            // The amount in words is built from TotalDoc by string_Extenso with "EUROS" and "M".
            zprinter.NewLine();
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(dezfreEsxtenso)));
            zprinter.NewLine();
            linha = Funcoes.string_getString("=", zprinter.getPrintCols());
            zprinter.L(linha);
            
            // Imprime as observacoes
            
            if (notasintroducao.trim().length() > 0)
            {
               // Observations are printed as a multi-line block between rules, only when not
               // blank.
               zprinter.NewLine();
               zprinter.LMultiLine(Funcoes.string_TiraAcentos(notasintroducao), false);
               zprinter.NewLine();

               linha = Funcoes.string_getString("=", zprinter.getPrintCols());
               zprinter.L(linha);
            }
            
            // Receipts paid on issue (Afecta "S..." or "NA") get a bold note.
            if ((m_afecta.startsWith("S")) || (m_afecta.equals("NA")))
            {
               zprinter.SetBold(1);
               zprinter.NewLine();
               zprinter.L("Pago no acto da emissao");
            }
        }
        // Closed before the variable is reused for the payment query.
        row.close();
        
        zprinter.NewLine();
        zprinter.SetBold(0);
        
        // Prepara query para determinar as formas de pagamento do documento
        row = mDbe.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
        // Every MovCaixa row shows its own ValorTotal. Unlike the invoice, a single row does not
        // switch to the amount handed over.
        if (row != null)
        {
           if (row.moveToFirst())
           {
              zprinter.L("Pagamento :");
             
              do
              {
                zprinter.L(FuncoesDB.cs(row,"Descricao"),15);
                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row,"ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                zprinter.NewLine();
                 
             } while (row.moveToNext());
           }
           else if ((m_afecta.startsWith("S")) || (m_afecta.equals("NA")))
           {
              // No MovCaixa rows: a receipt paid on issue shows its own payment method with the
              // full total.
              zprinter.L("Pagamento :");

              zprinter.L(m_pagacomodesc,15);
              zprinter.R(Funcoes.string_FDNum(m_totaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
              zprinter.NewLine();
           }
           // The payment cursor is closed whether or not it had rows.
           row.close();
        }
         
        
        linha = Funcoes.string_getString("-", zprinter.getPrintCols());
        zprinter.L(linha);
        zprinter.NewLine();
        
        zprinter.SetBold(1);
        // Certification note with its fixed suffix, followed by the licence line.
        zprinter.L(notacertificacao + " - Verb@");
        zprinter.NewLine();
        String m_linlicencpor = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
        zprinter.NewLine();
        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(m_linlicencpor)));
        
        // The prompt-payment discount prints only when the header's Desconto is non-zero.
        if (m_desconto != 0)
        {
           zprinter.NewLine();
           
           zprinter.NewLine();
          
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.L("Desconto PP");
           zprinter.R(Funcoes.string_FDNum(m_desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
        }
        
        zprinter.NewLine();
        zprinter.NewLine();
        // Font 1 enlarges the grand total; later lines switch back to font 0 explicitly.
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
        zprinter.L("TOTAL GERAL");
        zprinter.R(Funcoes.string_FDNum(m_totaldoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
        
        
        // Self-billing notice from the type's AutoFacturacao flag.
        if (m_autoFacturacao == 1)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("Documento de Autofaturacao");
        }
        
        // Atribuições print when set; when they are blank, the refusal check above may already
        // have returned.
        if (m_atribuicoes.trim().length() > 0)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("Referente a :" + m_atribuicoes);
           zprinter.NewLine();
        }

        
        // Cash-basis notice; the rate table is added only for classification "RC".
        if (m_ivacaixa == 1)
        {
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L("IVA - regime de caixa");
           
           if (m_tipomovClassifica.equals("RC"))
           {
              // Uses getReciboIVACaixaSQL with the same three key parameters.
              Cursor row_iva = mDbe.Database().rawQuery(getReciboIVACaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
              if (row_iva != null)
              {
                 if (row_iva.moveToFirst())
                 {
                    zprinter.NewLine();
                    zprinter.SetBold(0);
              
                    linha = Funcoes.string_getString("=", zprinter.getPrintCols());
                    zprinter.L(linha);
                    zprinter.NewLine();
              
                    // Cabecalho
                    zprinter.R("IVA", zprinter.getPrintCols()-32);
                    // Offsets −16 and −32 from the full width match the invoice's cash-basis
                    // table.
                    zprinter.R("Incidencia", zprinter.getPrintCols()-16);
                    zprinter.R("Valor", zprinter.getPrintCols());
              
              
                    do
                    {
                       zprinter.NewLine();
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "Incidencia"),MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                       zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(row_iva, "Montante"),MainMod.config_ParamGeral.CasaDec),  zprinter.getPrintCols());
                    } while (row_iva.moveToNext());
              
                    zprinter.NewLine();
                    linha = Funcoes.string_getString("=", zprinter.getPrintCols());
                    zprinter.L(linha);
                 }
                 row_iva.close();
              }
             
           }
           
           
        }
        
        // texto fim do documento
        if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0)
        {
           // The configured end text follows after two blank lines.
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
           zprinter.SetBold(0);
           zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
        }
        
        // Sem QRCode deixa espaço no fim do documento
        if (m_qrcode.trim().length() == 0)
        {
           // Without a QR code, four blank lines take its place at the end.
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.NewLine();
           zprinter.NewLine();
        }

        // A size-37 QR code captioned with the ATCUD text.
        if (m_qrcode.trim().length() > 0)
           zprinter.printQRCode(m_qrcode, 37, m_atcud);
        
        
      }
      catch (Exception e)
      {
         // Exceptions stop the printout and leave their message in m_lastError.
         e.printStackTrace();
         m_lastError = e.getMessage();
      }
      finally
      {
        // Fecha apenas a base de dados aberta por este metodo
        if (this.mDbe == null && mDbe.Database().isOpen())
           mDbe.close();
      }

      // Always true, so ImprimeClass never shows the no-records toast for receipts.
      return true;
    }

    /**
     * Narrow-paper receipt. Same data, refusal rule and sections as ImprimeRecibo80mm, but type
     * description, AT number, salesperson and date take separate lines. It always returns true,
     * and a null cursor prints nothing.
     */
    private boolean ImprimeRecibo58mm() {
        // Uses the shared connection when there is one; otherwise opens a local one that is closed at the end
        DB_Empresa mDbe = this.mDbe;
        if (mDbe == null) {
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }
        Cursor cursorDoc;
        Cursor cursorPagamentos;
        try {
            // The single header row of the receipt, keyed by tipo, numero, ano.
            cursorDoc = mDbe.Database().rawQuery(getReciboSQL(), new String[]{m_tipo, m_numero, m_ano});
            String wvia = "";
            // Values outside 0..4 leave wvia empty.
            switch (m_via) {
                case 0: {
                    wvia = "Segunda Via";
                    break;
                }
                case 1: {
                    wvia = "Original";
                    break;
                }
                case 2: {
                    wvia = "Duplicado";
                    break;
                }
                case 3: {
                    wvia = "Triplicado";
                    break;
                }
                case 4: {
                    wvia = "Quadruplicado";
                    break;
                }

            }
            // Only a null cursor skips everything. A missing row still prints payments,
            // certification and a zero total.
            if (cursorDoc != null) {
                // Defaults used by the sections after the header when the row is missing.
                int autoFacturacao = 0;
                String afecta = "";
                String qrCode = "";
                double totalDoc = 0;
                double desconto = 0;
                String notaCertificacao = "";
                String pagaComoDesc = "";
                String Atribuicoes = "";
                int RegistoServer = 0;
                int IvaCaixa = 0;
                String tipoMovClassifica = "";
                String atcud = "";
                if (cursorDoc.moveToFirst()) {
                    autoFacturacao = FuncoesDB.ci(cursorDoc, "AutoFacturacao");
                    Atribuicoes = FuncoesDB.cs(cursorDoc, "Atribuicoes");
                    RegistoServer = FuncoesDB.ci(cursorDoc, "RegistoServer");
                    // While atribuições are active, copy 0 of a server-registered receipt with
                    // blank atribuições is refused. The message goes to the listener, and true is
                    // returned.
                    if ((RegistoServer == 1) && (MainMod.config_UtilConfGeral.ActivaAtribuicoes.equals("1"))) {
                        if (m_via == 0) {
                            if (Atribuicoes.trim().length() == 0) {
                                m_lastError = "Não pode imprimir o recibo porque o mesmo não tem atribuições definidas! ";
                                cursorDoc.close();
                                // Closes a local connection before the early return; the finally
                                // block skips it if it is already closed.
                                if (this.mDbe == null) {
                                    mDbe.close();
                                }
                                return true;
                            }
                        }
                    }
                    qrCode = FuncoesDB.cs(cursorDoc, "QRCode");
                    afecta = FuncoesDB.cs(cursorDoc, "Afecta");
                    pagaComoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "PagaComoDesc"));
                    totalDoc = FuncoesDB.cd(cursorDoc, "TotalDoc");
                    desconto = FuncoesDB.cd(cursorDoc, "Desconto");
                    String codigo = FuncoesDB.cs(cursorDoc, "Codigo");
                    String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Descricao"));
                    String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Morada"));
                    String codPostal = FuncoesDB.cs(cursorDoc, "CodPostal");
                    String codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "CodPostalDesc"));
                    String contribuinte = FuncoesDB.cs(cursorDoc, "Contribuinte");
                    String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "TipoDesc"));
                    String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "Deferencia"));
                    String data = FuncoesDB.cs(cursorDoc, "Data");
                    int imprimeSaldo = 0;
                    double dsaldo = 0;
                    notaCertificacao = FuncoesDB.cs(cursorDoc, "NotaCertificacao");
                    IvaCaixa = FuncoesDB.ci(cursorDoc, "IVACaixa");
                    tipoMovClassifica = FuncoesDB.cs(cursorDoc, "TipoMovClassifica");
                    String observa = FuncoesDB.cs(cursorDoc, "Observa");
                    atcud = FuncoesDB.cs(cursorDoc, "ATCUD");

                    // Only a non-blank code gets the "ATCUD:" prefix.
                    if (atcud.trim().length() > 0) {
                        atcud = "ATCUD:" + atcud;
                    }
                    // Imprime Saldo
                    if (MainMod.config_ParamGeral.DocCliRapidImpSaldoCli == 1) {
                        // Paid-on-issue receipts keep dsaldo at 0 and imprimeSaldo at 0, so no
                        // balance line prints.
                        if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                            dsaldo = 0;
                        } else {
                            imprimeSaldo = 1;
                            CTabClientes ct = new CTabClientes();
                            dsaldo = ct._getSaldo(mDbe, codigo, data);
                        }
                    }
                    if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
                        PrintLogo();
                    }
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                    zprinter.SetBold(2);
                    // The designation, if set, takes the first bold line and the legal name
                    // follows.
                    if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        zprinter.SetBold(0);
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    } else {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    }
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    if (MainMod.config_ParamGeral_Div.CtF == 1) {
                        zprinter.L("DOCUMENTO EMITIDO");
                        zprinter.NewLine();
                        zprinter.L("PARA");
                        zprinter.NewLine();
                        zprinter.L("FINS DE FORMAÇÃO");
                    }
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
                    zprinter.NewLine();
                    zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
                    zprinter.NewLine();
                    if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
                        if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                            zprinter.NewLine();
                        }
                        if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                            zprinter.NewLine();
                        }
                    }
                    // The register prints only when set and different from the contributor number.
                    if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) && (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))) {
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                        zprinter.NewLine();
                    }
                    if (MainMod.config_ParamGeral.CapitalSocial != 0) {
                        zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.R(wvia);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
                        zprinter.L(deferencia);
                        zprinter.NewLine();
                    }
                    // The client code line is printed only when the code is at most 10 characters
                    // long.
                    if (codigo.length() <= 10) {
                        zprinter.SetBold(1);
                        zprinter.L("Código :");
                        zprinter.L(codigo, 11);
                        zprinter.NewLine();
                    }
                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(descricao, 11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);
                    zprinter.L("Contrib.:");
                    zprinter.L(GetContribImpDocCliRapid(contribuinte), 11);
                    zprinter.NewLine();
                    zprinter.L("Morada:");
                    zprinter.L(morada, 11);
                    // Skipped for the fixed ten-zero postal code.
                    if (!codPostal.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(codPostal + " " + codPostalDesc, 11);
                    }
                    if (imprimeSaldo != 0) {
                        zprinter.NewLine();
                        zprinter.L("Saldo do Cliente (a Data):");
                        zprinter.R(Funcoes.string_FDNum(dsaldo, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    // On narrow paper the type description and the AT number use separate lines.
                    zprinter.L(tipoDesc);
                    zprinter.NewLine();
                    zprinter.L(FuncoesDB.cs(cursorDoc, "NumDocAT"));
                    zprinter.NewLine();
                    String vend = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursorDoc, "VendedorDesc"));
                    // The salesperson name is cut to 25 characters.
                    if (vend.length() > 25) {
                        vend = vend.substring(0, 25);
                    }
                    zprinter.L("Vend.:" + vend);
                    zprinter.NewLine();
                    zprinter.L("Data: " + FuncoesDB.cs(cursorDoc, "Data"));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                    // The amount in words comes from string_Extenso with "EUROS" and "M".
                    String recebemos = "Recebemos de V. Exas. o montante de " + Funcoes.string_Extenso(totalDoc, "EUROS", "M");
                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(recebemos)));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    if (observa.trim().length() > 0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa), false);
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }
                    // Receipts paid on issue get the bold paid note.
                    if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                        zprinter.SetBold(1);
                        zprinter.NewLine();
                        zprinter.L("Pago no acto da emissao");
                    }
                }
                // The header cursor is closed before the payments query opens another.
                cursorDoc.close();
                zprinter.NewLine();
                zprinter.SetBold(0);
                // Payment rows for the receipt, joined to PagaComo for their descriptions.
                cursorPagamentos = mDbe.Database().rawQuery(getReciboPagaComoSQL(), new String[]{m_tipo, m_numero, m_ano});
                if (cursorPagamentos != null) {
                    if (cursorPagamentos.moveToFirst()) {
                        zprinter.L("Pagamento :");
                        // This loop prints each payment row and stops when moveToNext fails, like
                        // a do-while.
                        while (true) {
                            zprinter.L(FuncoesDB.cs(cursorPagamentos, "Descricao"), 15);
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cursorPagamentos, "ValorTotal"), MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                            zprinter.NewLine();
                            if (!cursorPagamentos.moveToNext()) break;
                        }
                    } else {
                        // With no payment rows, a paid-on-issue receipt shows its own payment
                        // method with the full total.
                        if ((afecta.startsWith("S")) || (afecta.equals("NA"))) {
                            zprinter.L("Pagamento :");
                            zprinter.L(pagaComoDesc, 15);
                            zprinter.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                            zprinter.NewLine();
                        }
                    }
                    cursorPagamentos.close();
                }
                zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                zprinter.NewLine();
                zprinter.SetBold(1);
                zprinter.L(notaCertificacao + " - Verb@");
                zprinter.NewLine();
                String ll = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa + " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";
                zprinter.NewLine();
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(ll)));
                // The prompt-payment discount prints only when non-zero.
                if (desconto != 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.L("Desconto PP");
                    zprinter.R(Funcoes.string_FDNum(desconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                zprinter.L("TOTAL GERAL");
                zprinter.R(Funcoes.string_FDNum(totalDoc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                // Self-billing notice from the type's AutoFacturacao flag.
                if (autoFacturacao == 1)  {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    String acutofac = "Documento de Autofaturacao";
                    zprinter.L(acutofac);

                }
                if (Atribuicoes.trim().length() > 0) {
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    String acutofac = "Referente a :"+Atribuicoes;
                    zprinter.L(acutofac);
                    zprinter.NewLine();

                }

                // Cash-basis notice; the rate table only for classification "RC".
                if (IvaCaixa == 1){
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L("IVA - regime de caixa");
                    if (tipoMovClassifica.equals("RC")) {
                        // Per-rate cash-basis rows ordered by TabIva.
                        Cursor cTodosMv_IvaCaixa = mDbe.Database().rawQuery(getReciboIVACaixaSQL(), new String[]{m_tipo, m_numero, m_ano});
                        if (cTodosMv_IvaCaixa != null) {
                            if (cTodosMv_IvaCaixa.moveToFirst()) {
                                zprinter.NewLine();
                                zprinter.SetBold(0);
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                                zprinter.NewLine();
                                zprinter.R("IVA", zprinter.getPrintCols() - 32);
                                zprinter.R("Incidencia", zprinter.getPrintCols() - 16);
                                zprinter.R("Valor", zprinter.getPrintCols());
                                while (true) {
                                    zprinter.NewLine();
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "TaxIva"), 2), zprinter.getPrintCols() - 32);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "Incidencia"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16);
                                    zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(cTodosMv_IvaCaixa, "Montante"), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols());
                                    if (!cTodosMv_IvaCaixa.moveToNext()) break;
                                }
                                zprinter.NewLine();
                                zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                            }
                            cTodosMv_IvaCaixa.close();
                        }
                    }
                }
                // Rodape
                if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                    zprinter.SetBold(0);
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                }
                // Without a QR code, four blank lines close the document.
                if (qrCode.trim().length() == 0) {
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                }
                // Size-37 QR code with the ATCUD caption.
                if (qrCode.trim().length() > 0) {
                    zprinter.printQRCode(qrCode,37,atcud);
                }
                zprinter.NewLine();
                zprinter.NewLine();
                zprinter.NewLine();

            }
        } catch (Exception e) {
            e.printStackTrace();
            m_lastError = e.getMessage();
        } finally {
            if ((this.mDbe == null) && (mDbe.Database().isOpen())) {
                mDbe.close();
            }
        }
        // Always true; errors are only visible through m_lastError.
        return true;
    }

    /**
     * Prints one order document in the wide layout from getEncomendaSQL rows, one per order line.
     * It prints the certification and "not an invoice" lines before the products, then the VAT
     * summary, totals, licence, self-billing notice, end text and QR code. It has no payments,
     * balance or receipt. The method returns true unless something escapes through rethrow$.
     */
    private boolean ImprimeEnc80mm() {
        DocIva[] ldocIva;
        Cursor c_aux;
        int i;

        try {

            // Runs before the query, which reads ImpDocImpostosMovProduto.StringImprime as
            // OutrosImpLinha; "E" is passed instead of the invoice's "F".
            if(mDbe==null)
                MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
            else
                MainMod.PrepImpDocImpostosMovProduto(mDbe, "E", m_tipo, m_numero, m_ano);

            DB_Empresa lDbe;

            // A local connection is opened only without a shared one, and the inner finally closes
            // only that one.
            if(mDbe==null) {
                lDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                lDbe.open();
            }else
                lDbe=mDbe;
            try {

                // Bound as tipo, numero, ano. Only lines with Sinal=1 are returned.
                c_aux = lDbe.Database().rawQuery(getEncomendaSQL(),
                        new String[] { m_tipo, m_numero, m_ano });

                // Six VAT slots, filled from the header's groups 1..6.
                ldocIva = new DocIva[6];

                ldocIva[0] = new DocIva();
                ldocIva[1] = new DocIva();
                ldocIva[2] = new DocIva();
                ldocIva[3] = new DocIva();
                ldocIva[4] = new DocIva();
                ldocIva[5] = new DocIva();

                // Left empty for via values outside 0..4.
                String lvia = "";

                // Texto da via impressa no cabecalho
                if(m_via==0)
                    lvia="Segunda Via";
                else
                    if(m_via==1)
                        lvia="Original";
                    else
                    if(m_via==2)
                        lvia="Duplicado";
                    else
                    if(m_via==3)
                        lvia="Triplicado";
                    else
                    if(m_via==4)
                        lvia="Quadruplicado";

                // A null cursor or no lines prints nothing for this copy.
                if (c_aux != null && c_aux.moveToFirst()) {

                    int autoFacturacao = FuncoesDB.ci(c_aux, "AutoFacturacao");

                    // i runs 1..6 and fills slot i−1. For example, i = 2 reads TabIva2, Desconto2,
                    // Valor2, TaxIva2, ValIva2 and TabIva2MotivoIse into ldocIva[1].
                    for(i=1; i<=6; i++) {
                        ldocIva[i-1].Codigo=FuncoesDB.cs(c_aux,"TabIva"+String.valueOf(i));
                        ldocIva[i-1].Desconto=FuncoesDB.cd(c_aux,"Desconto"+String.valueOf(i));
                        ldocIva[i-1].Incidencia=FuncoesDB.cd(c_aux,"Valor"+String.valueOf(i));
                        ldocIva[i-1].Taxa=FuncoesDB.cd(c_aux,"TaxIva"+String.valueOf(i));
                        ldocIva[i-1].ValIva=FuncoesDB.cd(c_aux,"ValIva"+String.valueOf(i));
                        ldocIva[i-1].MotivoIse=FuncoesDB.cs(c_aux,"TabIva"+String.valueOf(i)+"MotivoIse");
                    }

                    double liQuidoLinha;

                    double tliq = FuncoesDB.cd(c_aux,"Valor");
                    double tdesc = FuncoesDB.cd(c_aux,"Desconto");
                    double tiva = FuncoesDB.cd(c_aux,"Iva");
                    double totimpiva = FuncoesDB.cd(c_aux,"OutImpTotSIva");
                    double ttotal = FuncoesDB.cd(c_aux,"TotalDoc");
                    double irs = FuncoesDB.cd(c_aux,"ValorIRS");
                    String irs_tipo = FuncoesDB.cs(c_aux,"TipoRetencao");

                    // qrcode and qr_only_id read the same column. qrcode decides whether the QR
                    // code is printed, and qr_only_id is the text that goes into it.
                    String qrcode = FuncoesDB.cs(c_aux,"QRCode");
                    String codigo = FuncoesDB.cs(c_aux,"Codigo");
                    String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Descricao"));
                    String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Morada"));
                    String cod_post = FuncoesDB.cs(c_aux,"CodPostal");
                    String cod_post_desc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"CodPostalDesc"));
                    String contribuinte = FuncoesDB.cs(c_aux,"Contribuinte");
                    String documento = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"TipoDesc"));
                    String users = Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"Deferencia"));
                    String data = FuncoesDB.cs(c_aux,"Data");
                    String notacertificacao = FuncoesDB.cs(c_aux,"NotaCertificacao");
                    String guia_tipomovclassifica = FuncoesDB.cs(c_aux,"TipoMovClassifica");

                    String guia_carga_morada = FuncoesDB.cs(c_aux,"Carga_Morada");
                    String guia_carga_codpostal = FuncoesDB.cs(c_aux,"Carga_CodPostal");
                    String guia_carga_local = FuncoesDB.cs(c_aux,"Carga_Localidade");
                    String guia_carga_data = FuncoesDB.cs(c_aux,"Data_Inicio");
                    String guia_carga_hora = FuncoesDB.cs(c_aux,"Hora_Inicio");

                    String guia_descarga_morada = FuncoesDB.cs(c_aux,"Descarga_Morada");
                    String guia_descarga_codpostal = FuncoesDB.cs(c_aux,"Descarga_CodPostal");
                    String guia_descarga_local = FuncoesDB.cs(c_aux,"Descarga_Localidade");
                    String guia_descarga_data = FuncoesDB.cs(c_aux,"Data_Fim");
                    String guia_descarga_hora = FuncoesDB.cs(c_aux,"Hora_Fim");
                    String obs = FuncoesDB.cs(c_aux,"Observa");

                    // "ATCUD:" is prefixed only to a non-blank code.
                    String atcud=FuncoesDB.cs(c_aux,"ATCUD");
                    if(atcud.trim().length()>0)
                        atcud="ATCUD:"+atcud;
                    String qr_only_id = FuncoesDB.cs(c_aux,"QRCode");

                    String auxstr;

                    // The logo, when enabled, comes first.
                    if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1)
                        PrintLogo();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.SetBold(2);
                    // The designation, when set, is bold and the legal name follows; otherwise the
                    // legal name takes the bold line.
                    if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0) {
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                        zprinter.SetBold(0);
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                    } else
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
                    zprinter.SetBold(0);

                    // Training-mode lines go before the address.
                    if(MainMod.config_ParamGeral_Div.CtF==1) {
                        zprinter.L("DOCUMENTO EMITIDO");
                        zprinter.NewLine();
                        zprinter.L("PARA");
                        zprinter.NewLine();
                        zprinter.L("FINS DE FORMAÇÃO");
                    }

                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
                    zprinter.NewLine();
                    zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);

                    zprinter.NewLine();

                    if(MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido==1) {
                        if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length()>0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                            zprinter.NewLine();
                        }

                        if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length()>0) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                            zprinter.NewLine();
                        }
                    }

                        // The register prints only when set and different from the contributor
                        // number.
                        if (MainMod.config_ParamGeral.RegistoComercial.trim().length()>0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                            zprinter.NewLine();
                        }

                        if(MainMod.config_ParamGeral.CapitalSocial != 0.0) {
                            zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                            zprinter.NewLine();
                        }

                    // Copy label, right-aligned and bold.
                    zprinter.SetBold(1);
                    zprinter.R(lvia);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    zprinter.NewLine();

                    // Deferência is printed from the users variable when enabled.
                    if(MainMod.config_ParamGeral.DocCliRapidImpDefere==1) {
                        zprinter.L(users);
                        zprinter.NewLine();
                    }

                    zprinter.SetBold(1);
                    zprinter.L("NOME :");
                    zprinter.L(descricao,11);
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L("Contrib.:");
                    // The contributor number may be replaced by configured text.
                    zprinter.L(GetContribImpDocCliRapid(contribuinte),11);
                    zprinter.NewLine();

                    zprinter.L("Morada:");
                    zprinter.L(morada,11);

                    // Skipped for the fixed ten-zero postal code.
                    if(!cod_post.equals("0000000000")) {
                        zprinter.NewLine();
                        zprinter.L("C.Post.:");
                        zprinter.L(cod_post + " " + cod_post_desc,11);
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"TipoDesc")));
                    // AT document number on the right of the type description.
                    zprinter.R(FuncoesDB.cs(c_aux,"NumDocAT"));
                    zprinter.NewLine();

                    auxstr=Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"VendedorDesc"));

                    // The salesperson name is cut to 25 characters.
                    if(auxstr.length()>25)
                        auxstr=auxstr.substring(0,25);

                    zprinter.L("Vend.:"+auxstr);

                    zprinter.R("Data: " + FuncoesDB.cs(c_aux,"Data"));
                    zprinter.NewLine();
                    // Orders always print the issue timestamp, with no classification test.
                    zprinter.L("Emitido em: " + c_aux.getString(c_aux.getColumnIndex("DataSys")));
                    zprinter.NewLine();
                    // Orders always carry the "not an invoice" line, with no call to
                    // docNaoServeDeFactura.
                    zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                    zprinter.NewLine();

                    zprinter.SetBold(1);
                    // For orders the certification note prints above the product lines, not at the
                    // end.
                    zprinter.L(notacertificacao+ " - Verb@");
                    zprinter.NewLine();
                    zprinter.SetBold(0);

                    zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("Produto");
                    zprinter.NewLine();
                    // Offsets count back from the width: with 48 columns they are 9, 11, 24 and
                    // 37, the same as for invoices.
                    zprinter.R("Qt.",zprinter.getPrintCols()-39);
                    zprinter.L("Uni.",zprinter.getPrintCols()-37);
                    zprinter.R("P.U.",zprinter.getPrintCols()-24);
                    zprinter.R("Total",zprinter.getPrintCols()-11);
                    zprinter.R("IVA");
                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                    // A do-while, because moveToFirst already positioned the cursor on the first
                    // line.
                    do
                    {
                        zprinter.NewLine();

                        // The description may use the full width.
                        zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux,"ProdutoDesc")),0,zprinter.getPrintCols());
                        zprinter.NewLine();

                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), zprinter.getPrintCols() - 39);
                        zprinter.L(FuncoesDB.cs(c_aux,"Unidade"), zprinter.getPrintCols() - 37);

                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco),zprinter.getPrintCols()-24);

                        // Line total = (ValorIliq − TotDescPro) + ValorIvaPro; for example, (80 −
                        // 8) + 16.56 = 88.56 at 23%.
                        liQuidoLinha=(FuncoesDB.cd(c_aux,"ValorIliq") -
                                FuncoesDB.cd(c_aux,"TotDescPro")) +
                                FuncoesDB.cd(c_aux,"ValorIvaPro");

                        zprinter.R(Funcoes.string_FDNum(liQuidoLinha, MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols()-11);

                        // Rate with two decimals, a percent sign, and the VAT table code in
                        // brackets.
                        zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c_aux,"IvaTaxa"),2)+"%["+FuncoesDB.cs(c_aux,"IvaTabela")+"]");

                        auxstr="";

                        // The discount line appears only when the three discounts add up to
                        // non-zero. For example, 5, 5 and 0 give "Desc. % 5+5", each with two
                        // decimals.
                        if((c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")) + c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")) + c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")))!=0) {

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")) != 0)
                                auxstr = Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer1")), 2);

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")) != 0) {
                                if (auxstr.trim().length() > 0)
                                    auxstr = auxstr + "+";

                                auxstr = auxstr + Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer2")), 2);
                            }

                            if (c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")) != 0) {
                                if (auxstr.trim().length() > 0)
                                    auxstr = auxstr + "+";

                                auxstr = auxstr + Funcoes.string_FDNum(c_aux.getDouble(c_aux.getColumnIndex("DescontoPer3")), 2);
                            }

                            auxstr="Desc. % "+auxstr;

                            zprinter.NewLine();
                            zprinter.L(auxstr,5);

                        }

                            // Extra per-line taxes print as a multi-line block.
                            if (FuncoesDB.cs(c_aux, "OutrosImpLinha").trim().length() > 0) {
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux, "OutrosImpLinha")), true);
                            }

                            // Line notes print only when enabled and not blank.
                            if(MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1 && FuncoesDB.cs(c_aux,"ObsLinha").trim().length()>0)
                            {
                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c_aux, "ObsLinha")), true);
                            }

                    }while (c_aux.moveToNext());

                    zprinter.NewLine();
                    zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
                    zprinter.NewLine();
                    zprinter.L("IVA");
                    zprinter.R("Taxa",zprinter.getPrintCols()-32);
                    zprinter.R("Incidencia",zprinter.getPrintCols()-16);
                    zprinter.R("Valor",zprinter.getPrintCols());

                    // Slots with a blank code are skipped.
                    for (DocIva docIva : ldocIva) {
                        if (docIva.Codigo.trim().length() > 0) {
                            zprinter.NewLine();

                            zprinter.L("["+docIva.Codigo+"]");
                            zprinter.R(Funcoes.string_FDNum(docIva.Taxa, 2)+"%",zprinter.getPrintCols()-32);

                            // Incidence net of discount: 300 with 30 prints 270.
                            zprinter.R(Funcoes.string_FDNum(docIva.Incidencia-docIva.Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-16);

                            zprinter.R(Funcoes.string_FDNum(docIva.ValIva, MainMod.config_ParamGeral.CasaDec));

                            // Motivo de isencao para taxas a zero
                            if(docIva.Taxa==0.0) {
                                // The exemption reason is printed for zero-rate slots that have
                                // one.
                                if (docIva.MotivoIse.trim().length() > 0) {
                                    zprinter.NewLine();
                                    zprinter.L(" -" + docIva.MotivoIse);
                                }
                            }

                        }
                    }

                    zprinter.NewLine();

                    zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                    // Observations print after the VAT summary, followed by a rule.
                    if(obs.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.LMultiLine(Funcoes.string_TiraAcentos(obs),false);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                    }

                    // Totals come from the header columns; other taxes and withholding print only
                    // when non-zero.
                    zprinter.NewLine();
                    zprinter.SetBold(1);
                    zprinter.L("Total Iliquido");
                    zprinter.R(Funcoes.string_FDNum(tliq, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    zprinter.NewLine();
                    zprinter.L("Total Desconto");

                    zprinter.R(Funcoes.string_FDNum(tdesc, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    zprinter.NewLine();
                    zprinter.L("Total Iva");

                    zprinter.R(Funcoes.string_FDNum(tiva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    if(totimpiva!=0) {
                        zprinter.NewLine();
                        zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                        zprinter.R(Funcoes.string_FDNum(totimpiva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }

                    if(irs!=0) {
                        zprinter.NewLine();
                        zprinter.L("Retenção de " + irs_tipo);
                        zprinter.R(Funcoes.string_FDNum(irs, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                    }

                    zprinter.NewLine();
                    // Font 1 enlarges the grand total only.
                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                    zprinter.L("TOTAL GERAL");
                    zprinter.R(Funcoes.string_FDNum(ttotal, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                    zprinter.NewLine();

                    zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

                    zprinter.NewLine();

                    // Licence line with the company name and contributor number.
                    auxstr="Licenciado para :"+MainMod.config_ParamGeral.NomeEmpresa + " ("+MainMod.config_ParamGeral.ContribuinteEmpresa+")";

                    zprinter.NewLine();
                    zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(auxstr)));

                    zprinter.NewLine();

                    // Self-billing notice from the type's AutoFacturacao flag.
                    if (autoFacturacao == 1) {

                        zprinter.NewLine();
                        zprinter.SetBold(0);
                        zprinter.L("Documento de Autofaturacao");
                        zprinter.NewLine();
                    }

                    // The configured end text, when set.
                    if(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length()>0) {
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                    }

                    // Without a QR code, three blank lines end the document; with one, a blank
                    // line precedes the size-37 code and its ATCUD caption.
                    if(qrcode.trim().length()==0) {
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();
                    }
                    else {
                        zprinter.NewLine();

                        zprinter.printQRCode(qr_only_id,37,atcud);
                    }

                }

            } catch (Exception e) {
                // Errors stop the printout and keep their message in m_lastError.
                e.printStackTrace();
                m_lastError = e.getMessage();
            } finally {
                // Only a local connection is closed.
                if(mDbe==null && lDbe.Database().isOpen())
                    lDbe.close();
            }

        } catch (Throwable thrown) {
            // Passes any throwable on unchanged.
            throw rethrow$(thrown);
        }
        // Always true, so the no-records toast never appears for orders.
        return true;
    }

    /// Imprime documento em almenta 58mm
    private boolean ImprimeEnc58mm() {
        // Narrow-paper order document. Same data and sections as ImprimeEnc80mm, with each product
        // on a line of description, total and VAT code, plus a quantity line when the quantity is
        // not 1. Returns true after printing or after a caught exception.
        try {

            // Prepares ImpDocImpostosMovProduto for "E" before the query reads it.
            if (mDbe == null){
                MainMod.PrepImpDocImpostosMovProduto(m_ctx, "E", m_tipo, m_numero, m_ano);
            } else {
                MainMod.PrepImpDocImpostosMovProduto(mDbe, "E", m_tipo, m_numero, m_ano);
            }

            DB_Empresa dbe;
            // Shared connection if set; otherwise a local one that the finally block closes.
            if (mDbe != null)
                dbe = mDbe;
            else {
                dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                dbe.open();
            }

            try {
                // Order lines with Sinal=1 for the key, with header columns repeated on each row.
                Cursor c = dbe.Database().rawQuery(getEncomendaSQL(), new String[] {m_tipo, m_numero, m_ano});

                ArrayList<DocIva> docIva = new ArrayList<>();
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());
                docIva.add(new DocIva());

                // The default branch gives an empty label for values outside 0..4.
                String sigla = "";
                switch (m_via) {
                    case 0:
                        sigla = "Segunda Via";
                        break;

                    case 1:
                        sigla = "Original";
                        break;

                    case 2:
                        sigla = "Duplicado";
                        break;

                    case 3:
                        sigla = "Triplicado";
                        break;

                    case 4:
                        sigla = "Quadruplicado";
                        break;

                    default:
                        sigla = "";
                        break;
                }

                // Read from the first row; it decides the self-billing notice at the end.
                int autoFacturacao = 0;

                // A null cursor or no rows prints nothing.
                if (c != null) {
                    if (c.moveToFirst()) {
                        autoFacturacao = FuncoesDB.ci(c, "AutoFacturacao");

                        // i1 runs 1..6 and fills slot i2 = i1 − 1; for example, i1 = 6 fills
                        // docIva.get(5).
                        for (int i1 = 1; i1 <= 6; i1++) {
                            int i2 = i1 -1;
                            docIva.get(i2).Codigo = FuncoesDB.cs(c, "TabIva" + String.valueOf(i1));
                            docIva.get(i2).Desconto = FuncoesDB.cd(c, "Desconto" + String.valueOf(i1));
                            docIva.get(i2).Incidencia = FuncoesDB.cd(c, "Valor" + String.valueOf(i1));
                            docIva.get(i2).Taxa = FuncoesDB.cd(c, "TaxIva" + String.valueOf(i1));
                            docIva.get(i2).ValIva = FuncoesDB.cd(c, "ValIva" + String.valueOf(i1));
                            docIva.get(i2).MotivoIse = FuncoesDB.cs(c, "TabIva" + String.valueOf(i1) + "MotivoIse");
                        }

                        double totIliquido = FuncoesDB.cd(c, "Valor");
                        double totDesconto = FuncoesDB.cd(c, "Desconto");
                        double totIva = FuncoesDB.cd(c, "Iva");
                        double totOutImp = FuncoesDB.cd(c, "OutImpTotSIva");
                        double totGeral = FuncoesDB.cd(c, "TotalDoc");
                        double ValRetIRS = FuncoesDB.cd(c, "ValorIRS");
                        String tipoRetencao = FuncoesDB.cs(c, "TipoRetencao");

                        String qrCode = FuncoesDB.cs(c, "QRCode");
                        String codigo = FuncoesDB.cs(c, "Codigo");
                        String descricao = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Descricao"));
                        String morada = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Morada"));
                        String codPostal = FuncoesDB.cs(c, "CodPostal");
                        String codPostalDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "CodPostalDesc"));
                        String contribuinte = FuncoesDB.cs(c, "Contribuinte");
                        String tipoDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "TipoDesc"));
                        String deferencia = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Deferencia"));
                        String data = FuncoesDB.cs(c, "Data");
                        String NotaCertificacao = FuncoesDB.cs(c, "NotaCertificacao");
                        String tipoMovClassifica = FuncoesDB.cs(c, "TipoMovClassifica");
                        String carga_Morada = FuncoesDB.cs(c, "Carga_Morada");
                        String carga_CodPostal = FuncoesDB.cs(c, "Carga_CodPostal");
                        String carga_Localidade = FuncoesDB.cs(c, "Carga_Localidade");
                        String data_Inicio = FuncoesDB.cs(c, "Data_Inicio");
                        String hora_Inicio = FuncoesDB.cs(c, "Hora_Inicio");
                        String descarga_Morada = FuncoesDB.cs(c, "Descarga_Morada");
                        String descarga_CodPostal = FuncoesDB.cs(c, "Descarga_CodPostal");
                        String descarga_Localidade = FuncoesDB.cs(c, "Descarga_Localidade");
                        String data_Fim = FuncoesDB.cs(c, "Data_Fim");
                        String hora_Fim = FuncoesDB.cs(c, "Hora_Fim");
                        String observa = FuncoesDB.cs(c, "Observa");
                        String AT_ATCUD = FuncoesDB.cs(c, "ATCUD");
                        // "ATCUD:" is prefixed only to a non-blank code.
                        if (AT_ATCUD.trim().length() > 0)
                            AT_ATCUD = "ATCUD:" + AT_ATCUD;

                        // Same column as qrCode; it is both tested and printed at the end.
                        String QrTexto = FuncoesDB.cs(c, "QRCode");

                        if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
                            PrintLogo();
                        }

                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);

                        zprinter.SetBold(2);

                        // The designation, when set, takes the bold line; the legal name follows.
                        if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                            zprinter.NewLine();

                            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);

                            zprinter.SetBold(0);
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        else {
                            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        zprinter.NewLine();

                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                        zprinter.SetBold(0);

                        // Training-mode lines go before the address.
                        if (MainMod.config_ParamGeral_Div.CtF == 1) {
                            zprinter.L("DOCUMENTO EMITIDO");
                            zprinter.NewLine();
                            zprinter.L("PARA");
                            zprinter.NewLine();
                            zprinter.L("FINS DE FORMAÇÃO");
                        }

                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " +
                                MainMod.config_ParamGeral.LocalidadeEmpresa));
                        zprinter.NewLine();
                        zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
                        zprinter.NewLine();

                        if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
                            if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa) );
                                zprinter.NewLine();
                            }
                            if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2) );
                                zprinter.NewLine();
                            }
                        }

                        // The register prints only when set and different from the contributor
                        // number.
                        if ((MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0) &&
                                (!MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa))) {
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                            zprinter.NewLine();
                        }

                        if (MainMod.config_ParamGeral.CapitalSocial != 0){
                            zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                            zprinter.NewLine();
                        }

                        zprinter.SetBold(1);
                        // Copy label, right-aligned and bold.
                        zprinter.R(sigla);
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
                            zprinter.L(deferencia);
                            zprinter.NewLine();
                        }

                        zprinter.SetBold(1);
                        zprinter.L("NOME :");
                        zprinter.L(descricao, 11);
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L("Contrib.:");
                        zprinter.L(GetContribImpDocCliRapid( contribuinte), 11);
                        zprinter.NewLine();

                        zprinter.L("Morada:");
                        zprinter.L(morada, 11);

                        // Skipped for the fixed ten-zero postal code.
                        if (!codPostal.equals("0000000000")) {
                            zprinter.NewLine();
                            zprinter.L("C.Post.:");
                            zprinter.L(codPostal + " " + codPostalDesc, 11);
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        // Type description and AT number on separate lines.
                        zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "TipoDesc")));
                        zprinter.NewLine();
                        zprinter.L(FuncoesDB.cs(c, "NumDocAT"));
                        zprinter.NewLine();

                        String vendedorDesc;
                        vendedorDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "VendedorDesc"));
                        // The salesperson name is cut to 25 characters.
                        if (vendedorDesc.length() > 25)
                            vendedorDesc = vendedorDesc.substring(0, 25);
                        zprinter.L("Vend.:" + vendedorDesc);

                        zprinter.NewLine();

                        zprinter.L("Data: " + FuncoesDB.cs(c, "Data"));
                        zprinter.NewLine();

                        // Orders always print the issue timestamp and the "not an invoice" line.
                        zprinter.L("Emitido em: " + c.getString(c.getColumnIndex("DataSys")));
                        zprinter.NewLine();

                        zprinter.L("ESTE DOCUMENTO NAO SERVE DE FATURA");
                        zprinter.NewLine();

                        zprinter.SetBold(1);

                        // The certification note prints before the products, as in the wide order
                        // layout.
                        zprinter.L(NotaCertificacao + " - Verb@");
                        zprinter.NewLine();

                        zprinter.SetBold(0);
                        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        // "Total" ends at getPrintCols() − 5, leaving room for the VAT code.
                        zprinter.L("Produto");
                        zprinter.R("Total", zprinter.getPrintCols() - 5);
                        zprinter.R("IVA");
                        zprinter.NewLine();

                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        // A do-while because the cursor already stands on the first line.
                        do {

                            String unidade = Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "Unidade"));
                            // The unit is cut to 4 characters for the quantity line.
                            if (unidade.length() > 4)
                                unidade = unidade.substring(0, 4);

                            zprinter.NewLine();
                            // The description is limited to getPrintCols() − 18 columns so the
                            // total and the VAT code share its line.
                            zprinter.L(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "ProdutoDesc")),    0,        zprinter.getPrintCols() - 18);

                            // Line total = ValorIliq − TotDescPro + ValorIvaPro, with CasaDecPreco
                            // decimals.
                            zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "ValorIliq") - FuncoesDB.cd(c, "TotDescPro") + FuncoesDB.cd(c, "ValorIvaPro"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);

                            zprinter.R( "[" + FuncoesDB.cs(c, "IvaTabela") + "]" );

                            // The quantity line is printed only when the quantity is not exactly
                            // 1. For example, 3 prints quantity, unit, "Prc:" and the unit price.
                            if (FuncoesDB.cd(c, "QuantNormal") != 1) {
                                zprinter.NewLine();
                                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "QuantNormal"), MainMod.config_ParamGeral.CasaDecQuant).trim(), 8);

                                zprinter.L(unidade, 10);
                                zprinter.L("Prc:", 15);
                                zprinter.R(Funcoes.string_FDNum(FuncoesDB.cd(c, "PrecoAplicado"), MainMod.config_ParamGeral.CasaDecPreco), zprinter.getPrintCols() - 5);
                            }

                            // Non-zero discounts are joined with "+", each with two decimals.
                            if ((c.getDouble(c.getColumnIndex("DescontoPer1")) + c.getDouble(c.getColumnIndex("DescontoPer2")) + c.getDouble(c.getColumnIndex("DescontoPer3"))) != 0) {
                                String linhaDesc = "";
                                if (c.getDouble(c.getColumnIndex("DescontoPer1")) != 0) {
                                    linhaDesc = Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer1")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer2")) != 0) {
                                    if (linhaDesc.trim().length() > 0)
                                        linhaDesc += "+";
                                    linhaDesc += Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer2")), 2);
                                }
                                if (c.getDouble(c.getColumnIndex("DescontoPer3")) != 0) {
                                    if (linhaDesc.trim().length() > 0)
                                        linhaDesc += "+";
                                    linhaDesc += Funcoes.string_FDNum(c.getDouble(c.getColumnIndex("DescontoPer3")), 2);
                                }

                                linhaDesc = "Desc. % " + linhaDesc;

                                zprinter.NewLine();
                                zprinter.L(linhaDesc, 5);

                            }

                            // Extra per-line taxes print as a multi-line block.
                            if (FuncoesDB.cs(c, "OutrosImpLinha").trim().length() > 0) {

                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "OutrosImpLinha")), true);

                            }

                            // Line notes print only when enabled and not blank.
                            if ((MainMod.config_ParamGeral.DocCliRapidImpObsLinha == 1) && (FuncoesDB.cs(c, "ObsLinha").trim().length() > 0)) {

                                zprinter.LMultiLine(Funcoes.string_TiraAcentos(FuncoesDB.cs(c, "ObsLinha")), true);

                            }

                        } while (c.moveToNext());

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        zprinter.NewLine();

                        zprinter.L("IVA");
                        // Narrow VAT summary offsets: −21 and −9 from the width.
                        zprinter.R("Taxa", zprinter.getPrintCols() - 21);
                        zprinter.R("Incidencia", zprinter.getPrintCols() - 9);
                        zprinter.R("Valor", zprinter.getPrintCols());

                        for (DocIva lDocIva : docIva) {
                            if (lDocIva.Codigo.trim().length() > 0) {
                                zprinter.NewLine();
                                zprinter.L("[" + lDocIva.Codigo + "]");
                                zprinter.R(Funcoes.string_FDNum(lDocIva.Taxa, 2) + "%", zprinter.getPrintCols() - 21);
                                // Incidence is printed net of the slot's discount.
                                zprinter.R(Funcoes.string_FDNum(lDocIva.Incidencia - lDocIva.Desconto, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 9);
                                zprinter.R(Funcoes.string_FDNum(lDocIva.ValIva, MainMod.config_ParamGeral.CasaDec));

                                // The exemption reason is printed only for a zero rate with a
                                // reason.
                                if ((lDocIva.Taxa == 0) && (lDocIva.MotivoIse.trim().length() > 0)){
                                    zprinter.NewLine(); zprinter.L(" -" + lDocIva.MotivoIse);
                                }

                            }
                        }

                        zprinter.NewLine();
                        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

                        //rodape
                        if (observa.trim().length() > 0) {
                            // Observations print after the VAT summary, followed by a rule.
                            zprinter.NewLine();
                            zprinter.LMultiLine(Funcoes.string_TiraAcentos(observa), false);
                            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
                        }

                        // Totals from the header; other taxes and withholding print only when
                        // non-zero.
                        zprinter.NewLine();
                        zprinter.SetBold(1);
                        zprinter.L("Total Iliquido");
                        zprinter.R(Funcoes.string_FDNum(totIliquido, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        zprinter.NewLine();
                        zprinter.L("Total Desconto");
                        zprinter.R(Funcoes.string_FDNum(totDesconto, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        zprinter.NewLine();
                        zprinter.L("Total Iva");
                        zprinter.R(Funcoes.string_FDNum(totIva, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        if (totOutImp != 0) {
                            zprinter.NewLine();
                            zprinter.L("Total Out. Imp. (n/ suj. IVA)");
                            zprinter.R(Funcoes.string_FDNum(totOutImp, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                        }

                        if (ValRetIRS != 0) {
                            zprinter.NewLine();
                            zprinter.L("Retenção de " + tipoRetencao);
                            zprinter.R(Funcoes.string_FDNum(ValRetIRS, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));
                        }

                        zprinter.NewLine();
                        // Font 1 enlarges the grand total only.
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        zprinter.L("TOTAL GERAL");
                        zprinter.R(Funcoes.string_FDNum(totGeral, MainMod.config_ParamGeral.DocCliRapidNumDecTotal));

                        zprinter.NewLine();
                        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

                        zprinter.NewLine();

                        // Licence line with the company name and contributor number.
                        String oStr = "Licenciado para :" + MainMod.config_ParamGeral.NomeEmpresa +
                                " (" + MainMod.config_ParamGeral.ContribuinteEmpresa + ")";

                        zprinter.NewLine();
                        zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(oStr)));
                        zprinter.NewLine();
                        // Self-billing notice from the type's AutoFacturacao flag.
                        if (autoFacturacao == 1){
                            zprinter.NewLine();
                            zprinter.SetBold(0);
                            zprinter.L("Documento de Autofaturacao");
                            zprinter.NewLine();
                        }

                        if (MainMod.config_ParamGeral.DocCliRapidTextoFimDoc.trim().length() > 0){
                            zprinter.NewLine();
                            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DocCliRapidTextoFimDoc));
                        }

                        // Without a QR code, three blank lines; otherwise a blank line and the
                        // size-37 code with its ATCUD caption.
                        if (QrTexto.trim().length() == 0) {
                            zprinter.NewLine();
                            zprinter.NewLine();
                            zprinter.NewLine();
                        } else {
                            zprinter.NewLine();
                            zprinter.printQRCode(QrTexto, 37, AT_ATCUD);
                        }

                        // Three more blank lines end the document in both cases.
                        zprinter.NewLine();
                        zprinter.NewLine();
                        zprinter.NewLine();

                    }
                }

            } catch (Exception ex) {
                // The message is kept for the listener; printing of this copy stops.
                ex.printStackTrace();
                m_lastError = ex.getMessage();

            } finally {
                // only close the connection opened here, never the shared one
                if (mDbe == null && dbe.Database().isOpen())
                    dbe.close();
            }

            // Returned after the inner finally has closed any local connection.
            return true;
        }
        catch(Throwable ex){
            // Passes any throwable on unchanged.
            throw rethrow$(ex);
        }
    }

    /**
     * Shortens a certification text by replacing every "Processado" with "Proc." and every "por"
     * with "p/". replace acts on every occurrence, even inside words, so "porta" would become
     * "p/ta".
     */
    private String ShrinkNotaCert(String str) {

        String novoString = str;

        novoString = novoString.replace("Processado", "Proc.");
        novoString = novoString.replace("por", "p/");

        return novoString;
    }

  /**
   * The substitute text is returned only when substitution is enabled, the contributor equals that
   * one fixed number, and the configured text is not blank. Every other contributor number is
   * returned unchanged.
   */
  private String GetContribImpDocCliRapid(String contrib) {
    if (MainMod.config_ParamGeral.DocCliRapidSubsContribDiv == 1 && contrib.equals("999999990") && MainMod.config_ParamGeral.DocCliRapidSubsContribDiv_TxtImp.trim().length() > 0)
      return MainMod.config_ParamGeral.DocCliRapidSubsContribDiv_TxtImp;
    else
      return contrib;
  }

  // ----------------------
  // Extratos
  // ----------------------

  private Cursor getExtratoCursorSQL(DB_Empresa dbe) {
    // Statement movements for one client: the period is inclusive at both ends, Afecta 'NA' is
    // excluded, and so are movements marked SoParaAtrib (a null value counts as 0). The inner join
    // to v_TabPostal also drops movements whose postal code has no entry there.
    String sql = "Select MovCliente.Estado,MovCliente.Data,MovCliente.Tipo,MovCliente.Numero,MovCliente.ObservaExt,MovCliente.TotalDoc,MovCliente.Afecta, TabTipoMov.Descricao as TipoDesc, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc " +
      " from MovCliente " +
      " Left Outer Join TabTipoMov on MovCliente.Tipo=TabTipoMov.Codigo " +
      " Inner Join v_TabPostal " +
      " on v_TabPostal.Codigo = MovCliente.CodPostal " +
      " Where MovCliente.Codigo=? and MovCliente.Data>=? and MovCliente.Data<=? and MovCliente.Afecta<>'NA' and IFNull(MovCliente.SoParaAtrib,0)=0 ";
    // Raw SQL text continues the Where clause. It must not add placeholders, because the parameter
    // list below does not bind any for it.
    sql += m_sqlexcvendpront;

    // Parameters are added in placeholder order: client, start date, end date, then the optional
    // salesperson.
    ArrayList<String> param = new ArrayList<String>();
    param.add(m_cliente);
    param.add(m_dataini);
    param.add(m_datafim);

    // The salesperson condition is added only for a non-blank filter, after the appended fragment.
    if (m_vendedor.trim().length() > 0) {
      sql += " and MovCliente.Vendedor=?";
      param.add(m_vendedor);
    }

    // Ordered by date and then entry time, so the running balance follows the recording order
    // within a day.
    sql += " Order By MovCliente.Data, MovCliente.DataSys";

    return dbe.Database().rawQuery(sql, Funcoes.stringarray_ArrayList2Array(param));
  }

  private boolean ImprimeExtrato80mm() {
    // Statement in the wide layout. It prints the company and client header, the opening balance
    // from CalcSaldoAnt, then one line per movement with its signed value and the running balance,
    // followed by the final balance and optionally the period balance. Returns false when the
    // query finds no rows or returns a null cursor, so ImprimeClass shows the no-records toast.
    try {
      // Column arguments for the type and number cells of each movement line.
      final int ZX_COL1 = 12;
      final int ZX_COL2 = 16;
      boolean r = false;
      DB_Empresa dbe_ = null;
      // A local connection is opened only without a shared one, and only that one is closed in
      // finally.
      if (mDbe == null) {
        dbe_ = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbe_.open();
      } else
        dbe_ = mDbe;

      try {
        // A null cursor returns false; the finally block still closes a local connection.
        Cursor cTrans = getExtratoCursorSQL(dbe_);
        if (cTrans == null)
          return false;

        // saldo becomes the running balance starting from the opening balance; saldo_per sums only
        // the movements of the period.
        double saldo = 0;
        double saldo_per = 0;
        if (cTrans.moveToFirst()) {
          //--------------------------
          // Tem Informacao
          //--------------------------
          r = true;

          // The postal code and description printed for the client come from the first movement
          // row, not from the client record.
          String codpost = FuncoesDB.cs(cTrans, "CodPostal");
          String codpostdesc = FuncoesDB.cs(cTrans, "CodPostalDesc");
          codpostdesc = Funcoes.string_TiraAcentos(codpostdesc);

          // The client record supplies deferência, name, contributor, address and the postal
          // check.
          CTabClientes tabCli = new CTabClientes();
          tabCli.LoadDB(dbe_, m_cliente);
          CTabVendedor tabVend = new CTabVendedor();
          tabVend.LoadDB(dbe_, m_vendedor);

          // Saldo Anterior
          SaldoAnt santerior = FuncoesVerba.CalcSaldoAnt(m_ctx, m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);
          // CalcSaldoAnt receives the context rather than this connection, plus the same filters
          // including the extra SQL text.
          saldo = santerior.Saldo;
          double saldo_cre = santerior.CA;
          double saldo_deb = santerior.DA;

          // Se imprime logotipo
          if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
            // The logo, when enabled, prints first.
            PrintLogo();
          }

          this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
          this.zprinter.SetBold(2);
          if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0) {
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
            this.zprinter.NewLine();
            this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            this.zprinter.SetBold(0);
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
          } else
            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
          this.zprinter.NewLine();
          this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);

          this.zprinter.SetBold(0);

          this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
          this.zprinter.NewLine();

          this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
          this.zprinter.NewLine();

          this.zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
          this.zprinter.NewLine();

          // Imprime Contactos
          boolean bFlag_ImpDadosRodape = false;
          // Contact lines print only when enabled and not blank. If either one printed, two fixed
          // bracketed notes follow.
          if (MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido == 1) {
            if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
              bFlag_ImpDadosRodape = true;
              this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
              this.zprinter.NewLine();
            }
            if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
              bFlag_ImpDadosRodape = true;
              this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
              this.zprinter.NewLine();
            }
            if (bFlag_ImpDadosRodape) {
              this.zprinter.L("<Chamada para a rede fixa nacional>");
              this.zprinter.NewLine();
              this.zprinter.L("<Chamada para rede m\u00f3vel nacional>");
              this.zprinter.NewLine();
            }
          }
          // Registo Comercial
          if (MainMod.config_ParamGeral.RegistoComercial.trim().length() > 0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)) {
            // The register is printed only when set and different from the contributor number.
            this.zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
            this.zprinter.NewLine();
          }
          // Capital Social
          if (MainMod.config_ParamGeral.CapitalSocial != 0) {
            this.zprinter.L("Capital Social: " + Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
            this.zprinter.NewLine();
          }
          this.zprinter.SetBold(0);
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
          this.zprinter.NewLine();
          if (MainMod.config_ParamGeral.DocCliRapidImpDefere == 1) {
            // Deferência comes from the client record, when enabled.
            this.zprinter.L(tabCli.Deferencia);
            this.zprinter.NewLine();
          }
          this.zprinter.SetBold(1);
          this.zprinter.L("NOME :");
          this.zprinter.L(tabCli.Descricao, 11);
          this.zprinter.NewLine();
          this.zprinter.SetBold(0);

          this.zprinter.L("Contrib.:");
          // The contributor number may be replaced by configured text.
          this.zprinter.L(GetContribImpDocCliRapid(tabCli.Contribuinte), 11);
          this.zprinter.NewLine();

          this.zprinter.L("Morada:");
          this.zprinter.L(tabCli.Morada, 11);
          // The postal check tests the client record's CodPost, but the printed code and
          // description come from the first movement.
          if (!tabCli.CodPost.equals("0000000000")) {
            this.zprinter.NewLine();
            this.zprinter.L("C.Post.:");
            this.zprinter.L(codpost + " " + codpostdesc, 11);
          }
          this.zprinter.NewLine();
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

          // Separador
          this.zprinter.NewLine();
          // Report title, the period in string_gData format, and the issue time.
          this.zprinter.L("Extrato de Conta de Clientes");
          this.zprinter.NewLine();

          // Periodo e data de emissao
          this.zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
          this.zprinter.NewLine();
          this.zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
          this.zprinter.NewLine();

          // Linha Divisoria
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
          this.zprinter.NewLine();
          this.zprinter.L("Data");
          // Columns: date, then type at 12, number at 16, value at getPrintCols() − 11, and the
          // balance at the right edge.
          this.zprinter.L("Tp.", ZX_COL1);
          this.zprinter.L("Numero", ZX_COL2);
          this.zprinter.R("Valor", this.zprinter.getPrintCols() - 11);
          this.zprinter.R("Saldo");
          this.zprinter.NewLine();
          this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

          // Primeira Linha: Saldo Anterior
          double sinal = 0;
          this.zprinter.NewLine();
          // The opening balance line is bold; the movement lines continue in bold.
          this.zprinter.SetBold(1);
          this.zprinter.L("Saldo anterior");
          this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

          // Walks every movement; the break below ends the loop after the last row.
          do {
            this.zprinter.NewLine();
            this.zprinter.L(Funcoes.string_gData(FuncoesDB.cs(cTrans, "Data")));
            this.zprinter.L(FuncoesDB.cs(cTrans, "Tipo"), ZX_COL1);
            this.zprinter.L(FuncoesDB.cs(cTrans, "Numero"), ZX_COL2);

            // Cancelled movements (Estado "A") contribute 0 to the balances.
            double valor = cTrans.getDouble(cTrans.getColumnIndex("TotalDoc"));
            if (FuncoesDB.cs(cTrans, "Estado").equals("A"))
              valor = 0;
            String afecta = cTrans.getString(cTrans.getColumnIndex("Afecta"));
            sinal = 0;
            // The sign comes from Afecta's last character: "+" gives 1, "-" gives −1, and anything
            // else gives 0, so the movement has no effect.
            if (afecta.endsWith("+"))
              sinal = 1;
            else if (afecta.endsWith("-"))
              sinal = -1;
            valor = valor * sinal;
            // "D" adds and "C" subtracts; "S" movements change neither balance. Starting at 200,
            // "D+" 100 gives 300, then "C+" 40 gives 260 with a period balance of 60.
            if (afecta.startsWith("D")) {
              saldo += valor;
              saldo_per += valor;
            } else if (afecta.startsWith("C")) {
              saldo -= valor;
              saldo_per -= valor;
            } else if (afecta.startsWith("S")) {
              // Movimentos do tipo S nao alteram o saldo
            }

            // Valor do Documento
            sinal = 0;
            // The printed value uses the first two characters: "D+", "C-" and "S+" print positive;
            // "C+", "D-" and "S-" print negative; others print 0. It uses the full TotalDoc, so a
            // cancelled "D+" 100 still prints 100 while the balance stays unchanged.
            if (afecta.startsWith("D+") || afecta.startsWith("C-") || afecta.startsWith("S+"))
              sinal = 1;
            else if (afecta.startsWith("C+") || afecta.startsWith("D-") || afecta.startsWith("S-"))
              sinal = -1;
            valor = cTrans.getDouble(cTrans.getColumnIndex("TotalDoc")) * sinal;

            // The signed value at getPrintCols() − 11 and the running balance at the right edge.
            this.zprinter.R(Funcoes.string_FDNum(valor, MainMod.config_ParamGeral.CasaDec), this.zprinter.getPrintCols() - 11);
            this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));

            // moveToNext returns false after the last row and ends the loop.
            if (!cTrans.moveToNext())
              break;

          } while (true);

          // Saldo Final
          if (r) {
            // r is already true inside this branch, so the final balance always follows the
            // movements.
            this.zprinter.NewLine();
            this.zprinter.SetBold(1);
            this.zprinter.NewLine();
            this.zprinter.L("Saldo Final");
            this.zprinter.R(Funcoes.string_FDNum(saldo, MainMod.config_ParamGeral.CasaDec));
            // The period balance is added only when m_impsalper was requested.
            if (m_impsalper) {
              this.zprinter.NewLine();
              this.zprinter.L("Saldo do Periodo");
              this.zprinter.R(Funcoes.string_FDNum(saldo_per, MainMod.config_ParamGeral.CasaDec));
            }
          }
        }
        // Closed on both paths, with and without rows.
        cTrans.close();

        // Trailing blank lines only when something was printed.
        if (r) {
          this.zprinter.NewLine();
          this.zprinter.SetBold(0);
          this.zprinter.NewLine();
          this.zprinter.NewLine();
          this.zprinter.NewLine();
          this.zprinter.NewLine();
        }
      } catch (Exception e) {
        // An exception after the header leaves r true, so a partial statement is reported as
        // printed.
        e.printStackTrace();
        m_lastError = e.getMessage();
      } finally {
        // --------------------------
        // Fecha dbe
        // --------------------------
        if (this.mDbe == null && dbe_.Database().isOpen()) {
          dbe_.close();
        }
      }

      // false for an empty period, which triggers the no-records toast.
      return r;
    } catch (Throwable undeclared$) {
      // Passes any throwable on unchanged.
      throw rethrow$(undeclared$);
    }
  }

    /**
     * Narrow-paper statement. Same query, header and balance rules as ImprimeExtrato80mm, but each
     * movement prints date, type and number on one line and its signed value on the next, with no
     * running balance per line. Only the final and period balances are shown. Returns false when
     * there are no rows.
     */
    private boolean ImprimeExtrato58mm() {
        boolean Impress = false;
        Cursor cursor_rc = null;
        DB_Empresa dbHandle;

        // Shared connection if set; otherwise a local one closed in finally.
        if (this.mDbe != null) {
            dbHandle = this.mDbe;
        } else {
            dbHandle = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbHandle.open();
        }

        try {
            // Statement rows for the client and period, built by getExtratoCursorSQL.
            cursor_rc = getExtratoCursorSQL(dbHandle);
            if (cursor_rc != null) {
                if (cursor_rc.moveToFirst()) {
                    Impress = true;
                }
            }
            // With no rows, the cursor is closed and false is returned; the finally block closes a
            // local connection.
            if (!Impress) {
                if (cursor_rc != null) {
                    cursor_rc.close();
                }
                return false;
            }

            String avl_PostCod;
            String avl_PostDesc;
            SaldoAnt avl_SaldoAnt;
            String descr_doc;
            String data_doc;
            String desft_doc;
            String fun_doc;
            double avl_TotalDoc;
            double total_doc = 0;
            CTabClientes clientesRec = new CTabClientes();
            // The postal code and description come from the first movement row.
            avl_PostCod = FuncoesDB.cs(cursor_rc, "CodPostal");
            avl_PostDesc = Funcoes.string_TiraAcentos(FuncoesDB.cs(cursor_rc, "CodPostalDesc"));
            // The client record supplies the name, contributor, address, deferência and postal
            // check.
            clientesRec.LoadDB(dbHandle,m_cliente);
            CTabVendedor vendedor = new CTabVendedor();
            vendedor.LoadDB(dbHandle, m_vendedor);

            // The opening balance comes from CalcSaldoAnt, computed with the context and the same
            // filters.
            avl_SaldoAnt = FuncoesVerba.CalcSaldoAnt(m_ctx, m_cliente, m_dataini, m_datafim, m_sqlexcvendpront);

            if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
                PrintLogo();
            }
            //sNegrito
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(2);
            if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(0);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }else{
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
            zprinter.SetBold(0);
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.MoradaEmpresa));
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.CodPostEmpresa + " " + MainMod.config_ParamGeral.LocalidadeEmpresa));
            zprinter.NewLine();
            zprinter.L("Contribuinte:" + MainMod.config_ParamGeral.ContribuinteEmpresa);
            zprinter.NewLine();

            // Set when a contact line is printed; it adds the two fixed bracketed notes.
            boolean contacts = false;
            if(MainMod.config_ParamGeral.ImpContactosEmpresaTalaoRapido ==1){
                if (MainMod.config_ParamGeral.ContactosEmpresa.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa));
                    zprinter.NewLine();
                    contacts = true;
                }
                if (MainMod.config_ParamGeral.ContactosEmpresa2.trim().length() > 0) {
                    zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.ContactosEmpresa2));
                    zprinter.NewLine();
                    contacts = true;
                }

                if (contacts) {
                    zprinter.L("<Chamada para a rede fixa nacional>");
                    zprinter.NewLine();
                    zprinter.L("<Chamada para rede móvel nacional>");
                    zprinter.NewLine();
                }
            }
            if(MainMod.config_ParamGeral.RegistoComercial.trim().length()>0 && !MainMod.config_ParamGeral.RegistoComercial.equals(MainMod.config_ParamGeral.ContribuinteEmpresa)){
                zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.RegistoComercial));
                zprinter.NewLine();
            }
            if(MainMod.config_ParamGeral.CapitalSocial !=0){
                zprinter.L("Capital Social: "+ Funcoes.string_FDNum(MainMod.config_ParamGeral.CapitalSocial, 2));
                zprinter.NewLine();
            }

            zprinter.SetBold(0);
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();

            if(MainMod.config_ParamGeral.DocCliRapidImpDefere ==1){
                zprinter.L(clientesRec.Deferencia);
                zprinter.NewLine();
            }

            zprinter.SetBold(1);
            zprinter.L("NOME :");
            zprinter.L(clientesRec.Descricao, 11);
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("Contrib.:");
            zprinter.L(GetContribImpDocCliRapid(clientesRec.Contribuinte), 11);
            zprinter.NewLine();

            zprinter.L("Morada:");
            zprinter.L(clientesRec.Morada, 11);

            // The check uses the client record's CodPost; the printed values come from the
            // movement row.
            if(!clientesRec.CodPost.equals("0000000000")) {
                zprinter.NewLine();
                zprinter.L("C.Post.:");
                zprinter.L(avl_PostCod + " " + avl_PostDesc, 11);
            }
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.L("Extrato de Conta de Clientes");
            zprinter.NewLine();
            zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
            zprinter.NewLine();
            // data_doc first holds the issue time and is reused below for each movement date.
            data_doc = Funcoes.string_getCurrentDateTime();
            zprinter.L("Emissao a: [" + data_doc+"]");
            zprinter.NewLine();

            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            // Narrow columns: type at 10, number at 14, and the value at the right edge.
            zprinter.L("Data");
            zprinter.L("Tp.", 10);
            zprinter.L("Numero", 14);
            zprinter.R("Valor");
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

            // documento is the running balance starting from the opening balance; perioddoc sums
            // only this period.
            double saldoanterior = avl_SaldoAnt.Saldo;
            double documento = saldoanterior;
            double doc_ca = avl_SaldoAnt.CA;
            double doc_da = avl_SaldoAnt.DA;
            double perioddoc = 0;

            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Saldo anterior");
            zprinter.R(Funcoes.string_FDNum(saldoanterior, MainMod.config_ParamGeral.CasaDec));

            // Walks every movement; the break ends the loop after the last row.
            do{
                zprinter.NewLine();
                data_doc=FuncoesDB.cs(cursor_rc, "Data");
                // Dates are printed with string_gDataAno2 to save width.
                zprinter.L(Funcoes.string_gDataAno2(data_doc));
                descr_doc=FuncoesDB.cs(cursor_rc, "Tipo");
                zprinter.L(descr_doc,10);
                desft_doc = FuncoesDB.cs(cursor_rc, "Numero");
                zprinter.L(desft_doc,14);
                total_doc=cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc"));
                fun_doc=FuncoesDB.cs(cursor_rc, "Estado");
                // Cancelled movements (Estado "A") do not change the balances.
                if(fun_doc.equals("A")){
                    avl_TotalDoc=0;
                }else{
                    avl_TotalDoc=total_doc;
                }
                // calcula a afectação...
                fun_doc=cursor_rc.getString(cursor_rc.getColumnIndex("Afecta"));
                // The sign is taken from Afecta's last character: "+" is 1, "-" is −1, otherwise
                // 0.
                int tmp_fac=0;
                if (fun_doc.endsWith("+")) {
                    tmp_fac = 1;
                }
                else if (fun_doc.endsWith("-")) {
                    tmp_fac = -1;
                }
                avl_TotalDoc = avl_TotalDoc * tmp_fac;
                // Acumula
                if (fun_doc.startsWith("D")) {
                    // "D" adds to both balances, "C" subtracts, and "S" leaves them unchanged.
                    // Starting at 50, "C-" 20 has sign −1, so the balance becomes 70 and the
                    // period balance 20.
                    documento = documento + avl_TotalDoc;
                    perioddoc = perioddoc + avl_TotalDoc;
                }
                else if (fun_doc.startsWith("C")) {
                    documento = documento - avl_TotalDoc;
                    perioddoc = perioddoc - avl_TotalDoc;
                }
                else if (fun_doc.startsWith("S")) {
                }
                // Corrige para impressão
                if (fun_doc.startsWith("D+")
                        || fun_doc.startsWith("C-")
                        || fun_doc.startsWith("S+"))
                    tmp_fac = 1;
                else if (fun_doc.startsWith("C+")
                        || fun_doc.startsWith("D-")
                        || fun_doc.startsWith("S-"))
                    tmp_fac = -1;
                else
                    tmp_fac = 0;
                // The printed value uses the full TotalDoc with a sign from the Afecta prefix
                // ("D+", "C-", "S+" positive; "C+", "D-", "S-" negative; others 0), even for
                // cancelled movements.
                avl_TotalDoc = total_doc * tmp_fac;
                // The value goes on its own line under the date, type and number.
                zprinter.NewLine();
                zprinter.R(Funcoes.string_FDNum(avl_TotalDoc, MainMod.config_ParamGeral.CasaDec));

                if (!cursor_rc.moveToNext()) {
                    break;
                }
            }while(true);

            zprinter.NewLine();
            zprinter.SetBold(1);

            zprinter.NewLine();
            // Final balance = opening balance plus the effect of every movement.
            zprinter.L("Saldo Final");
            zprinter.R(Funcoes.string_FDNum(documento, MainMod.config_ParamGeral.CasaDec));

            // The period balance is added only when requested.
            if(m_impsalper) {
                zprinter.NewLine();
                zprinter.L("Saldo do Periodo");
                zprinter.R(Funcoes.string_FDNum(perioddoc, MainMod.config_ParamGeral.CasaDec));
            }

            // Closed after the totals; the trailing blank lines follow.
            cursor_rc.close();
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        } catch (Exception e) {
            // The message is kept; Impress is already true, so a partial printout counts as
            // printed.
            e.printStackTrace();
            m_lastError=e.getMessage();
        } finally {
            // Closes only a local connection that is still open.
            if (this.mDbe == null && dbHandle.Database().isOpen()) {
                dbHandle.close();
            }

        }
        // false only when the query found no rows.
        return Impress;
    }

    /**
     * Journal query: every movement in the inclusive date range, optionally of one type. It
     * excludes rows with RegistoServer set and rows whose Estado is 'A'. Under SQL comparison
     * rules, a null Estado also fails <> 'A' and is excluded.
     */
    private Cursor getDiarioCursorSQL(DB_Empresa dbeHandle) {
        ArrayList<String> slValues = new ArrayList<>();

        StringBuilder sb04 = new StringBuilder();
        // The inner join to TabTipoMov supplies TipoDesc and drops movements whose type has no
        // entry there.
        sb04.append("Select MovCliente.*,  TabTipoMov.Descricao as TipoDesc " +
                " from MovCliente " +
                " Inner Join TabTipoMov on TabTipoMov.Codigo=MovCliente.Tipo " +
                " Where MovCliente.Data>=? and MovCliente.Data<=? ");

        slValues.add(m_dataini);
        slValues.add(m_datafim);

        // The type condition is added only for a non-blank m_tipo; its parameter follows the two
        // dates.
        if (m_tipo.trim().length() > 0) {
            sb04.append(" and MovCliente.Tipo=?");
            slValues.add(m_tipo);
        }

        sb04.append(" and ifnull(MovCliente.RegistoServer,0)=0 and MovCliente.Estado<>'A' ");
        // Ordered by date, type and number, so the lines group by type within each day.
        sb04.append(" Order by MovCliente.Data, MovCliente.Tipo,MovCliente.Numero ");

        return dbeHandle.Database().rawQuery(sb04.toString(), Funcoes.stringarray_ArrayList2Array(slValues));
    }

    /**
     * Journal in the wide layout. It lists each movement with date, type, number, client code and
     * total, then one total line per type kept by CTotalizador. Returns false when the period has
     * no movements.
     */
    private boolean ImprimeDiario80mm() {
        boolean Impress = false;
        Cursor cursor_rc = null;

        DB_Empresa dbHandle;
        if (this.mDbe != null) {
            dbHandle = this.mDbe;
        } else {
            dbHandle = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            dbHandle.open();
        }

        try {
            // The totalizador collects each row's TotalDoc under its Tipo key, with a description
            // for the summary.
            CTotalizador totalizador = new CTotalizador();
            // Rows from getDiarioCursorSQL, already filtered and ordered.
            cursor_rc = getDiarioCursorSQL(dbHandle);
            if (cursor_rc != null) {
                if (cursor_rc.moveToFirst()) {
                    Impress = true;
                }
            }
            // With no rows, the cursor is closed and false is returned; the finally block still
            // closes a local connection.
            if (!Impress) {
                if (cursor_rc != null) {
                    cursor_rc.close();
                }
                return false;
            }

            String descr_doc;
            String data_doc;
            String desft_doc;
            String fun_doc;
            double avl_TotalDoc;
            double total_doc = 0;

            if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
                PrintLogo();
            }
            //sNegrito
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(2);
            if(MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                zprinter.NewLine();
                zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
                zprinter.SetBold(0);
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }else{
                zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
            }
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
            zprinter.SetBold(0);

            // The journal header shows only the company names, with no address or contact lines.
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.SetBold(1);
            zprinter.L("Diario de Movimentos ");
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate " + Funcoes.string_gData(m_datafim));
            zprinter.NewLine();
            data_doc = Funcoes.string_getCurrentDateTime();
            zprinter.L("Data de emissao :[" + data_doc+"]");
            zprinter.NewLine();

            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.NewLine();
            zprinter.L("Data");
            // Wide columns: type at 12, number at 17, client code at 26, and the total at the
            // right edge.
            zprinter.L("Tipo",12);  // Tipo de documento
            zprinter.L("Numero", 17);   // Numero de doc
            zprinter.L("Cliente",26); // Codigo do cliente
            zprinter.R("Total");
            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

            // Walks every row; the break ends the loop after the last one.
            do{
                zprinter.NewLine();
                data_doc=FuncoesDB.cs(cursor_rc, "Data");
                zprinter.L(Funcoes.string_gData(data_doc));  // Data de emissão
                descr_doc=FuncoesDB.cs(cursor_rc, "Tipo");
                zprinter.L(descr_doc,12);  // Tipo de documento
                desft_doc = FuncoesDB.cs(cursor_rc, "Numero");
                zprinter.L(desft_doc,17);   // Numero de doc
                desft_doc = FuncoesDB.cs(cursor_rc, "Codigo");
                zprinter.L(desft_doc,26); // Codigo do cliente

                total_doc=cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc"));
                // Documentos anulados são impressos com total zero.
                fun_doc=FuncoesDB.cs(cursor_rc, "Estado");
                // A cancelled row would print a total of 0, but the query already leaves out rows
                // whose Estado is 'A'.
                if(fun_doc.equals("A")){
                    avl_TotalDoc=0;
                }else{
                    avl_TotalDoc=total_doc;
                }
                zprinter.R(Funcoes.string_FDNum(avl_TotalDoc, MainMod.config_ParamGeral.CasaDec));

                // Acumula total geral.
                String strTempNome = cursor_rc.getString(cursor_rc.getColumnIndex("Tipo"));
                // The summary description is "TOTAL de (" + type + ") " + type description; for
                // type "FT" described as "Fatura" it reads "TOTAL de (FT) Fatura".
                String strTempChave = "TOTAL de (" + cursor_rc.getString(cursor_rc.getColumnIndex("Tipo")) + ") " + cursor_rc.getString(cursor_rc.getColumnIndex("TipoDesc"));
                // The full TotalDoc is passed for every row under the "total" entry of its type.
                totalizador.setValue(strTempNome, strTempChave, cursor_rc.getDouble(cursor_rc.getColumnIndex("TotalDoc")), "total");

                if (!cursor_rc.moveToNext()) {
                   break;
                }

            }while(true);

            zprinter.NewLine();
            zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
            zprinter.SetBold(1);
            zprinter.NewLine();
            // One summary line per type key, in the order the totalizador's map yields them.
            for (Map.Entry<String, Map<String, Double>> entry : totalizador.values().entrySet()) {
                zprinter.L(totalizador.getDesc(entry.getKey()));
                zprinter.R(Funcoes.string_FDNum(entry.getValue().get("total"), MainMod.config_ParamGeral.CasaDec));
                zprinter.NewLine();
            }

            // The cursor is closed after the summary, followed by the trailing blank lines.
            cursor_rc.close();
            zprinter.NewLine();
            zprinter.SetBold(0);
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();
            zprinter.NewLine();

        } catch (Exception e) {
            // The message is kept; Impress stays true, so a partial journal counts as printed.
            e.printStackTrace();
            m_lastError=e.getMessage();
        } finally {
            if (this.mDbe == null && dbHandle.Database().isOpen()) {
                dbHandle.close();
            }
        }
        // false only when the period had no movements.
        return Impress;
    }

	/**
	 * Narrow-paper journal. Same query and per-type summary as ImprimeDiario80mm, but without the
	 * client code column, with shortened dates, and with each summary total on its own line under
	 * its description. Returns whether the query found rows.
	 */
	private boolean ImprimeDiario58mm() {

		// Shared connection, or a local one closed in finally.
		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			// Receives each row's TotalDoc under its Tipo key, for the summary after the list.
			CTotalizador totais = new CTotalizador();

			Cursor c = getDiarioCursorSQL(mDbEmpresa);
			if (c != null) {
				// result is the outcome of moveToFirst, so an empty period prints nothing and
				// returns false.
				result = c.moveToFirst();
				if (result) {

					if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
						PrintLogo();
					}

					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
					zprinter.SetBold(2); // bold index 2
					if (MainMod.config_ParamGeral.DesignaComercial.trim()
							.length() > 0) {
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
						zprinter.NewLine();
						zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
						zprinter.SetBold(0); // bold index 0
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					} else {
						zprinter.L(zprinter.JustNaoCorta(Funcoes
								.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
					}
					zprinter.NewLine();
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
					zprinter.SetBold(0); // bold index 0
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.SetBold(1); // bold index 1
					zprinter.L("Diario de Movimentos ");
					zprinter.NewLine();
					zprinter.SetBold(0); // bold index 0
					zprinter.L("De " + Funcoes.string_gData(m_dataini) + " ate "
							+ Funcoes.string_gData(m_datafim));
					zprinter.NewLine();
					zprinter.L("Emissao a: ["
							+ Funcoes.string_getCurrentDateTime() + "]");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.NewLine();
					zprinter.L("Data");
					// Narrow columns: type at 10, number at 14, and the total at the right edge.
					zprinter.L("Tipo", 10);
					zprinter.L("Numero", 14);
					zprinter.R("Total");
					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));

					// A do-while, since the cursor already stands on the first row.
					do {
						zprinter.NewLine();

						// Dates use string_gDataAno2 to save width.
						zprinter.L(Funcoes.string_gDataAno2(FuncoesDB.cs(c, "Data")));
						zprinter.L(FuncoesDB.cs(c, "Tipo"), 10);
						zprinter.L(FuncoesDB.cs(c, "Numero"), 14);

						double valor = c.getDouble(c.getColumnIndex("TotalDoc"));
						if (FuncoesDB.cs(c, "Estado").equals("A")) {
							valor = 0;
						}
						zprinter.R(Funcoes.string_FDNum(valor,
								MainMod.config_ParamGeral.CasaDec));

						// The description is "TOTAL (" + type + ") " + type description, without
						// the "de" used in the wide layout.
						totais.setValue(
								c.getString(c.getColumnIndex("Tipo")),
								"TOTAL ("
										+ c.getString(c
												.getColumnIndex("Tipo"))
										+ ") "
										+ c.getString(c
												.getColumnIndex("TipoDesc")),
								c.getDouble(c.getColumnIndex("TotalDoc")),
								"total");

					} while (c.moveToNext());

					zprinter.NewLine();
					zprinter.L(Funcoes.string_getString("=",
							zprinter.getPrintCols()));
					zprinter.SetBold(1); // bold index 1
					zprinter.NewLine();

					// Totais
					Set<Map.Entry<String, Map<String, Double>>> mValues = totais.values().entrySet();

					// The iterator walks one entry per type, in the order the totalizador's map
					// yields them.
					Iterator<Map.Entry<String, Map<String, Double>>> mValuesIterator = mValues.iterator();

					while (mValuesIterator.hasNext()) {
						Map.Entry<String, Map<String, Double>> e = mValuesIterator.next();
						// The description and the value go on separate lines so long descriptions
						// are not cut by the total.
						zprinter.L(totais.getDesc(e.getKey()));
						zprinter.NewLine();
						zprinter.R(Funcoes.string_FDNum(e.getValue().get(
								"total"),
								MainMod.config_ParamGeral.CasaDec));
						zprinter.NewLine();
					}

				}

				// Closed whether or not rows were found; the trailing blank lines only follow a
				// printout.
				c.close();
				if (result) {
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
					zprinter.NewLine();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			// Only a local connection is closed, and only while still open.
			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		// Also true after an exception that happened once rows were found.
		return result;
	}

	/**
	 * Prints the last attribution-transfer report kept in the app settings. UltRelAtrib holds the
	 * entries separated by ';' and UltRelAtribData the date shown in the heading. The report does
	 * not query the database, and it returns true unless an exception occurs before printing
	 * starts.
	 */
	private boolean ImprimeRelAtrib80mm(String cabecalho) {

		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			// Both values come from settings written elsewhere; empty defaults print an empty
			// report.
			String ultRelAtrib = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib", "");
			String ultReAAtribData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData", "");

			// Set before printing, so the report always counts as printed; the no-records toast
			// never follows it.
			result = true;

			if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
				PrintLogo();
			}

			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
			zprinter.SetBold(2); // bold index 2

			zprinter.L(zprinter.JustNaoCorta(Funcoes
					.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

			zprinter.NewLine();
			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
			zprinter.SetBold(0); // bold index 0
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
			zprinter.NewLine();
			zprinter.SetBold(1); // bold index 1
			// The heading names the report; the saved date follows after "De ".
			zprinter.L("Relatorio de Transferencia de atribuições incompletas ");
			zprinter.NewLine();
			zprinter.SetBold(0); // bold index 0
			zprinter.L("De " + ultReAAtribData);
			zprinter.NewLine();
			zprinter.L("Data de emissao :[" + Funcoes.string_getCurrentDateTime() + "]");
			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

			// Each ';'-separated entry is printed as-is on its own line. For example, "A;B" prints
			// two lines.
			for (String e : ultRelAtrib.split(";")) {

				zprinter.NewLine();
				zprinter.L(e);
			}

			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
			zprinter.SetBold(1); // bold index 1
			zprinter.NewLine();

			zprinter.NewLine();
			zprinter.SetBold(0);
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();

		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		// Returned after the finally block has closed a local connection.
		return result;
	}

	/**
	 * Narrow-paper copy of ImprimeRelAtrib80mm. It differs only in the shorter "Emissao" label and
	 * in line breaks of the code.
	 */
	private boolean ImprimeRelAtrib58mm(String cabecalho) {

		DB_Empresa mDbEmpresa = mDbe;
		if (mDbe == null) {
			mDbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			mDbEmpresa.open();
		}
		boolean result = false;
		try {

			String ultRelAtrib = SaveSettings.getStringSetting(m_ctx, "UltRelAtrib", "");
			String ultReAAtribData = SaveSettings.getStringSetting(m_ctx, "UltRelAtribData", "");

			result = true;

			if (MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) {
				PrintLogo();
			}

			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1); // font p4
			zprinter.SetBold(2); // bold index 2

			zprinter.L(zprinter.JustNaoCorta(Funcoes
							.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));

			zprinter.NewLine();
			zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0); // font p4
			zprinter.SetBold(0); // bold index 0
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));
			zprinter.NewLine();
			zprinter.SetBold(1); // bold index 1
			zprinter.L("Relatorio de Transferencia de atribuições incompletas ");
			zprinter.NewLine();
			zprinter.SetBold(0); // bold index 0
			zprinter.L("De " + ultReAAtribData);
			zprinter.NewLine();
			// Shorter issue label for the narrow paper.
			zprinter.L("Emissao [" + Funcoes.string_getCurrentDateTime() + "]");
			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));

			// The saved entries are split on ';' and printed one per line.
			for (String e : ultRelAtrib.split(";")) {

				zprinter.NewLine();
				zprinter.L(e);
			}

			zprinter.NewLine();
			zprinter.L(Funcoes.string_getString("=",
					zprinter.getPrintCols()));
			zprinter.SetBold(1); // bold index 1
			zprinter.NewLine();

			zprinter.NewLine();
			zprinter.SetBold(0);
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();
			zprinter.NewLine();

		} catch (Exception e) {
			e.printStackTrace();
			m_lastError = e.getMessage();

		} finally {

			if (mDbe == null) {
				if (mDbEmpresa.Database().isOpen()) {
					mDbEmpresa.close();
				}
			}

		}

		return result;
	}

	/**
	 * Stock query over ProdutosExistencias joined to Produtos for the description. It keeps only
	 * rows with NumRegisto above 0 and adds one condition per non-blank filter. Parameters are
	 * added in the same order as their placeholders: product, group, family, subfamily.
	 */
	private Cursor getExistenciasCursorSQL(DB_Empresa db) {

		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(
				" Select ProdutosExistencias.*, Produtos.Descricao from ProdutosExistencias Inner Join Produtos on Produtos.Codigo=ProdutosExistencias.Codigo Where ProdutosExistencias.NumRegisto>0 ");
		// Each filter adds its placeholder and its value together, keeping them aligned.
		if (m_produto.trim().length() > 0) {
			args.add(m_produto);
			sql.append(" and ProdutosExistencias.Codigo=? ");
		}

		if (m_grupo.trim().length() > 0) {
			args.add(m_grupo);
			sql.append(" and Produtos.Grupo=? ");
		}

		if (m_familia.trim().length() > 0) {
			args.add(m_familia);
			sql.append(" and Produtos.Familia=? ");
		}

		if (m_subfamilia.trim().length() > 0) {
			args.add(m_subfamilia);
			sql.append(" and Produtos.SubFamilia=? ");
		}

		// Portes and Servico are compared as text with null treated as '0'. With m_portes 0, only
		// products whose Portes is '0' or null remain.
		if (m_portes==0) {
			sql.append(" and ifnull(Produtos.Portes,'0')='0' ");
		}

		if (m_servicos==0) {
			sql.append(" and ifnull(Produtos.Servico,'0')='0' ");
		}

		// The order text is appended unbound; the SQL is valid only if m_ordenacao is non-empty.
		sql.append(" Order by " + m_ordenacao);
		return db.Database().rawQuery(sql.toString(),
				Funcoes.stringarray_ArrayList2Array(args));
	}
	
	/**
	 * Stock report in the wide layout. For each stock row it computes the quantity sold up to
	 * m_datafim and skips rows with no stock and no sales. It prints code, description, lot data,
	 * and then QuantIni, the sales and their difference. Returns whether the query found any row.
	 */
	private boolean ImprimeExistencias80mm(){
	  try{
	    // Shared connection, or a local one closed in finally.
	    DB_Empresa lDbe=mDbe;
		
	    if (lDbe==null){
	    	lDbe=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
	    	lDbe.open();	       
	    }

    	boolean Processou=false;
    	try{
		    // Rows of the stock query, filtered and ordered by the request fields.
		    Cursor C = getExistenciasCursorSQL(lDbe);
		    if (C == null)
		        return Processou;
		
		    // With no rows, Processou stays false and ImprimeClass shows the no-records toast.
		    if ( C.moveToFirst()==true){
		    	Processou=true;
		
				if(MainMod.config_ParamGeral.DocCliRapidImpLogo==1){
					PrintLogo();
				}
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
				zprinter.SetBold(2);
		    	if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0){
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
		    		zprinter.NewLine();	    		
					zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					zprinter.SetBold(0);
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
		    	}else{
		    		zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
		    	}
				zprinter.NewLine();
				zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.SetBold(1);
				zprinter.L("Existencias em Stock ");
				zprinter.NewLine();
				zprinter.SetBold(0);
				// The end date is printed as the cut-off for the sales counted below.
				zprinter.L("Vendas ate "+Funcoes.string_gData(m_datafim));
				zprinter.NewLine();
				// A product filter prints that product's description, loaded from CTabProdutos.
				if (m_produto.trim().length()!=0){
			        CTabProdutos lTabProdutos=new CTabProdutos();
			        lTabProdutos.LoadDB(lDbe, m_produto);
					zprinter.L("Produto:"+lTabProdutos.Descricao);
				}else{
					zprinter.L("Todos os Produtos");
				}
				zprinter.NewLine();
				// Group, family and subfamily names come from TabGrupoPro, TabFamPro and
				// TabSubFamPro, or a fixed "all" text when no filter is set.
				if (m_grupo.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
		    		ctpDef._LoadDB(lDbe,"TabGrupoPro",m_grupo);
					zprinter.L("Grupo:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todos os Grupos");
				}
				zprinter.NewLine();
				if (m_familia.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
			        ctpDef._LoadDB(lDbe,"TabFamPro",m_familia);
					zprinter.L("Familia:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todas as Familias");
				}
				zprinter.NewLine();
				if (m_subfamilia.trim().length()!=0){
			        CTabDefault ctpDef=new CTabDefault();
			        ctpDef._LoadDB(lDbe,"TabSubFamPro",m_subfamilia);
					zprinter.L("Subfamilia:"+ctpDef.Descricao);
				}else{
					zprinter.L("Todas as Subfamilias");
				}

				zprinter.NewLine();		        
		        zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.NewLine();
				zprinter.L("Codigo");
				zprinter.L("Descricao",17);
				zprinter.NewLine();
				// The quantities use a second header line: Entradas at −20, Saidas at −10, and the
				// existence at the right edge.
				zprinter.R("Entradas",zprinter.getPrintCols()-20);
				zprinter.R("Saidas",zprinter.getPrintCols()-10);				
				zprinter.R("Exist.");				
				zprinter.NewLine();				
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
		    	// A do-while, since the cursor already stands on the first row.
		    	do{
		            String Codigo=FuncoesDB.cs(C,"Codigo");
		            // CalcSaidasAteData gets the product code, the end date and the row's Ref0,
		            // Ref1 and validity, so lot-tracked rows count their own sales.
		            double VerbaEmprestada=FuncoesVerba.CalcSaidasAteData(lDbe,Codigo,m_datafim,FuncoesDB.cs(C,"Ref0"),FuncoesDB.cs(C,"Ref1"),FuncoesDB.cs(C,"RefDtValidade"));
		            
		    		// Ignora os produtos sem existencia e sem saidas
		    		if ((FuncoesDB.cd(C,"QuantExiste")!=0)||(VerbaEmprestada!=0)){

			    		// Rows with zero QuantExiste and zero sales were skipped by the test
			    		// above.
			    		zprinter.NewLine();
						zprinter.L(Codigo);				    		
			    		String lDescricao=Funcoes.string_TiraAcentos(FuncoesDB.cs(C,"Descricao"));
						zprinter.L(lDescricao, 17);

			    		// Lot lines print only for products with ControloRef 1, each one only when
			    		// it is not blank.
			    		if (FuncoesDB.ci(C,"ControloRef")==1){
				    		if (FuncoesDB.cs(C,"Ref0").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DescRef0+": "+FuncoesDB.cs(C,"Ref0")), 17);
				    		}
				    		if (FuncoesDB.cs(C,"Ref1").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DescRef1+": "+FuncoesDB.cs(C,"Ref1")), 17);
				    		}
				    		if (FuncoesDB.cs(C,"RefDtValidade").trim().length()>0){
					    		zprinter.NewLine();
								zprinter.L("Dt. Validade:"+Funcoes.string_gData(FuncoesDB.cs(C,"RefDtValidade")), 17);
				    		}
			    		}

			    		zprinter.NewLine();
						
			            // The first quantity column is QuantIni, not QuantExiste; the existence
			            // shown is derived from it.
			            double QuantIni=FuncoesDB.cd(C,"QuantIni");

			    		zprinter.R(Funcoes.string_FDNum(QuantIni,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-20);
			    		zprinter.R(Funcoes.string_FDNum(VerbaEmprestada,MainMod.config_ParamGeral.CasaDecQuant),zprinter.getPrintCols()-10);
			    		// Existence = QuantIni − sales up to the end date; for example, 50 − 12 =
			    		// 38.
			    		zprinter.R(Funcoes.string_FDNum((QuantIni-VerbaEmprestada),MainMod.config_ParamGeral.CasaDecQuant));
						zprinter.NewLine();
						// The dashed separator is skipped after the cursor's last row. If that row
						// is itself skipped, the previous printed row keeps its separator.
						if (!C.isLast()){
							zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
						}
		    		}
		    	}while (C.moveToNext()); 
				zprinter.NewLine();
				zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));
				zprinter.SetBold(1);
				zprinter.NewLine();
		    }
		    // Closed on both paths; the trailing blank lines only when rows were found.
		    C.close();    	
		    if (Processou){
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
		    }
    	}catch (Exception e) { 
    		// The message is kept; Processou may already be true, so a partial report counts as
    		// printed.
    		e.printStackTrace(); 
    		m_lastError=e.getMessage();
    	}finally{
	    	// Only a local connection is closed.
	    	if ((mDbe==null)&&(lDbe.Database().isOpen()))
	    		lDbe.close(); // Fecha a base de dados apenas se foi aberta neste metodo
    	}
    	// false when the query was empty or the cursor null.
    	return Processou;
	  }catch (Throwable thrown){
		// Passes any throwable on unchanged.
		throw rethrow$(thrown);
	  }
	}

        /**
         * Narrow-paper stock report, identical in content and columns to ImprimeExistencias80mm.
         * It returns false when the query fails or finds no rows, and its finally block closes a
         * local connection on every return path.
         */
        private boolean ImprimeExistencias58mm() {
            // Replaced by the moveToFirst result; it is the value returned for a query that
            // succeeds.
            boolean isOnceOpen = true;
            Cursor wcursor;
            // The local variable shadows the field; the field decides whether this connection is
            // closed.
            DB_Empresa mDbe = this.mDbe;
            if (mDbe == null) {
                mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                mDbe.open();
            }
            try {
                try {
                    // A query failure is caught here separately and returns false without
                    // printing.
                    wcursor = getExistenciasCursorSQL(mDbe);
                    if (wcursor == null)
                        return (false);
                    // false when there are no rows; the printing block below is then skipped.
                    isOnceOpen = wcursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                    m_lastError = e.getMessage();
                    return (false);
                }
                try {
                    if (isOnceOpen) {
                        if ((MainMod.config_ParamGeral.DocCliRapidImpLogo == 1))
                            PrintLogo();
                        this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                        this.zprinter.SetBold(2);
                        // The name logic is inverted here, but the result matches the wide layout:
                        // a blank designation prints only the legal name in bold.
                        if ((MainMod.config_ParamGeral.DesignaComercial.trim().length()) <= 0) {
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        } else {
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
                            this.zprinter.NewLine();
                            this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
                            this.zprinter.SetBold(0);
                            this.zprinter.L(this.zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
                        }
                        this.zprinter.NewLine();
                        this.zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
                        this.zprinter.SetBold(0);
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(1);
                        this.zprinter.L("Existencias em Stock ");
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(0);
                        this.zprinter.L("Vendas ate " + Funcoes.string_gData(m_datafim));
                        this.zprinter.NewLine();
                        if (m_produto.trim().length() != 0) {
                            CTabProdutos ctd = new CTabProdutos();
                            ctd.LoadDB(mDbe, m_produto);
                            this.zprinter.L("Produto:" + ctd.Descricao);
                        } else
                            this.zprinter.L("Todos os Produtos");
                        this.zprinter.NewLine();

                        // Group, family and subfamily names are looked up in TabGrupoPro,
                        // TabFamPro and TabSubFamPro when set.
                        if (m_grupo.trim().length() != 0) {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabGrupoPro",m_grupo);
                            this.zprinter.L("Grupo:" + ctd.Descricao);
                        } else
                            this.zprinter.L("Todos os Grupos");

                        this.zprinter.NewLine();
                        if(m_familia.trim().length() != 0)
                        {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabFamPro",m_familia);
                            this.zprinter.L("Familia:" + ctd.Descricao);
                        }
                        else
                            this.zprinter.L("Todas as Familias");

                        this.zprinter.NewLine();
                        if(m_subfamilia.trim().length() != 0)
                        {
                            CTabDefault ctd =new CTabDefault();
                            ctd._LoadDB(mDbe,"TabSubFamPro",m_subfamilia);
                            this.zprinter.L("Subfamilia:" + ctd.Descricao);
                        }
                        else
                            this.zprinter.L("Todas as Subfamilias");

                        this.zprinter.NewLine();
                        this.zprinter.L("Data de emissao :["+Funcoes.string_getCurrentDateTime()+"]");
                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.NewLine();
                        this.zprinter.L("Codigo");
                        this.zprinter.L("Descricao", 17);
                        this.zprinter.NewLine();
                        this.zprinter.R("Entradas", this.zprinter.getPrintCols() - 20);
                        this.zprinter.R("Saidas", this.zprinter.getPrintCols() - 10);
                        this.zprinter.R("Exist.");
                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));

                        // A do-while, since the cursor already stands on the first row.
                        do {

                            String zCodigo= FuncoesDB.cs(wcursor,"Codigo");

                            // Sales up to the end date for this product and its lot references.
                            double zQtdSaida=FuncoesVerba.CalcSaidasAteData(mDbe,zCodigo,m_datafim,
                                    FuncoesDB.cs(wcursor,"Ref0"),
                                    FuncoesDB.cs(wcursor,"Ref1"),
                                    FuncoesDB.cs(wcursor,"RefDtValidade"));

                            // skip products with no stock and no sales up to the end date
                            if((FuncoesDB.cd(wcursor,"QuantExiste") ==0) && (zQtdSaida==0))
                                continue;

                            // Rows with no stock and no sales were skipped by continue. In a
                            // do-while, continue goes to the moveToNext() condition, so the cursor
                            // still advances.
                            this.zprinter.NewLine();
                            this.zprinter.L(zCodigo);

                            String s= FuncoesDB.cs(wcursor,"Descricao");
                            s= Funcoes.string_TiraAcentos(s);
                            this.zprinter.L(s, 17);

                            // Lot lines print only for products with ControloRef 1.
                            if(FuncoesDB.ci(wcursor,"ControloRef")==1) {
                                if(FuncoesDB.cs(wcursor,"Ref0").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    s = MainMod.config_ParamGeral.DescRef0 + ": " + FuncoesDB.cs(wcursor, "Ref0");
                                    s = Funcoes.string_TiraAcentos(s);
                                    this.zprinter.L(s, 17);
                                }
                                if(FuncoesDB.cs(wcursor,"Ref1").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    s = MainMod.config_ParamGeral.DescRef1 + ": " + FuncoesDB.cs(wcursor, "Ref1");
                                    s = Funcoes.string_TiraAcentos(s);
                                    this.zprinter.L(s, 17);
                                }
                                if(FuncoesDB.cs(wcursor,"RefDtValidade").trim().length() > 0) {
                                    this.zprinter.NewLine();
                                    String v=FuncoesDB.cs(wcursor,"RefDtValidade");
                                    s = "Dt. Validade:" + Funcoes.string_gData(v);
                                    this.zprinter.L(s, 17);
                                }
                            }

                            this.zprinter.NewLine();

                            // As in the wide layout, the first column is QuantIni, and existence =
                            // QuantIni − sales; for example, 10 − 4 = 6.
                            double zQtdExiste = FuncoesDB.cd(wcursor, "QuantIni");

                            this.zprinter.R(Funcoes.string_FDNum(zQtdExiste, MainMod.config_ParamGeral.CasaDecQuant),
                                    this.zprinter.getPrintCols()-20);
                            this.zprinter.R(Funcoes.string_FDNum(zQtdSaida,
                                                    MainMod.config_ParamGeral.CasaDecQuant),
                                            this.zprinter.getPrintCols()-10);

                            this.zprinter.R(Funcoes.string_FDNum((zQtdExiste - zQtdSaida),
                                            MainMod.config_ParamGeral.CasaDecQuant));

                            this.zprinter.NewLine();

                            // No separator after the cursor's last row.
                            if (!(wcursor.isLast()))
                                this.zprinter.L(Funcoes.string_getString("-", this.zprinter.getPrintCols()));

                        } while (wcursor.moveToNext());

                        this.zprinter.NewLine();
                        this.zprinter.L(Funcoes.string_getString("=", this.zprinter.getPrintCols()));
                        this.zprinter.SetBold(1);
                        this.zprinter.NewLine();

                        // Already true at this point; the assignment has no other effect.
                        isOnceOpen = true;
                    }

                    // Closed whether or not rows were found.
                    wcursor.close();

                    // Trailing blank lines only after a printout.
                    if(isOnceOpen)
                    {
                        this.zprinter.NewLine();
                        this.zprinter.SetBold(0);
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                        this.zprinter.NewLine();
                    }

                }
                catch (Exception e)
                {
                    // A printing error keeps isOnceOpen true, so a partial report counts as
                    // printed.
                    e.printStackTrace();
                    m_lastError = e.getMessage();
                }
                // Returned after the outer finally has run.
                return isOnceOpen;
            } finally {
                // close the database only when it was opened here
                if (((this.mDbe == null) && (mDbe.Database().isOpen())))
                    mDbe.close();
            }
        }

    /**
     * Prints the accounts summary in the wide layout from the totals already computed in m_cpc:
     * totals by document type, client counts, totals by VAT rate, by payment method, and by
     * product and document type. The only database use is the group, family and subfamily name
     * lookups. This method has no catch block, so an exception reaches ImprimeClass's catch. It
     * returns true.
     */
    private boolean  ImprimePrestacaoContas80mm()
    {
        // uses the shared connection when there is one, otherwise opens a local one
        DB_Empresa mDbe = this.mDbe;
        // The local connection is opened only for the name lookups.
        if (mDbe == null) {
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }

        // The logo, when enabled, prints first.
        if (MainMod.config_ParamGeral.DocCliRapidImpLogo==1) {
            PrintLogo();
        }

        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
        zprinter.SetBold(2);

        if (MainMod.config_ParamGeral.DesignaComercial.trim().length()>0) {
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.DesignaComercial)));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
            zprinter.SetBold(0);
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        } else {
            zprinter.L(zprinter.JustNaoCorta(Funcoes.string_TiraAcentos(MainMod.config_ParamGeral.NomeEmpresa)));
        }
        zprinter.NewLine();
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);

        zprinter.SetBold(0);
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()) );

        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("Prestacao de Contas ");
        zprinter.NewLine();
        zprinter.SetBold(0);
        zprinter.L("De "+Funcoes.string_gData(m_dataini)+" ate "+Funcoes.string_gData(m_datafim));

        /*GRUPO*/
        String strgrp = "";
        if (m_grupo.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            // _LoadDB returns whether the code exists in TabGrupoCli; client tables are used here,
            // unlike the stock report.
            if (tab._LoadDB(mDbe, "TabGrupoCli", m_grupo)) {
                strgrp = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strgrp = "Todos os Grupos";
        }
        zprinter.NewLine();
        zprinter.L("Grupo :");
        zprinter.L(Funcoes.string_TiraAcentos(strgrp), 15);

        /*FAMILIA*/
        String strfam = "";
        // Same rule for the family, using TabFamCli.
        if (m_familia.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            if (tab._LoadDB(mDbe, "TabFamCli", m_familia)) {
                strfam = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strfam = "Todas as Familias";
        }
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L(Funcoes.string_TiraAcentos(strfam), 15);

        /*SUBFAMILIA*/
        String strsubfam = "";
        // Same rule for the subfamily, using TabSubFamCli.
        if (m_subfamilia.trim().length()>0) {
            CTabDefault tab = new CTabDefault();
            if (tab._LoadDB(mDbe, "TabSubFamCli", m_subfamilia)) {
                strsubfam = tab.Codigo + " " + tab.Descricao;
            }
        } else {
            strsubfam = "Todas as Subfamilias";
        }
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L(Funcoes.string_TiraAcentos(strsubfam), 15);

        zprinter.NewLine();

        zprinter.L("Data de emissao :["+  Funcoes.string_getCurrentDateTime() + "]");

        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=",zprinter.getPrintCols()));

        /*TIPOS DE MOVIMENTO REGISTADO*/
        zprinter.NewLine();
        zprinter.SetBold(0);
        // Columns: the type name on its own line, then the first and last number at −22 and −12,
        // and the value at the edge.
        zprinter.L("TIPOS DE MOVIMENTO");
        zprinter.R("do Nr.", zprinter.getPrintCols() - 22);
        zprinter.R("ao Nr.", zprinter.getPrintCols() - 12);
        zprinter.R("VALOR");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        // One block per document type, in the order of m_cpc.TotaisTipoMov.
        for (CPrestacaoContas.CTotTiposMov totmov :  m_cpc.TotaisTipoMov)
        {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(totmov.TipoMov+" "+totmov.TipoMovDesc));
            zprinter.NewLine();

            zprinter.R(totmov.NumeroIni, zprinter.getPrintCols() - 22);
            zprinter.R(totmov.NumeroFim, zprinter.getPrintCols() - 12);
            zprinter.R(Funcoes.string_FDNum(totmov.TotalMov, MainMod.config_ParamGeral.CasaDec));

        }

        /*CONTAGENS DE CLIENTES*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("CONTAGENS DE CLIENTES");
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        // Client counts print with 0 decimals, using the full ItemDesc.
        for (CPrestacaoContas.CCountClientes totcli : m_cpc.TotaisClientes )
        {
            zprinter.NewLine();
            zprinter.L(Funcoes.string_TiraAcentos(totcli.ItemDesc));
            zprinter.R(Funcoes.string_FDNum(totcli.Count,0));

        }

        /*TOTAIS POR TAXA IVA */
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        // The VAT table prints rate, discount, incidence and amount at −30, −20, −10 and the edge.
        zprinter.L("T.IVA");
        zprinter.R("TX",zprinter.getPrintCols()-30);
        zprinter.R("DESCONTO",zprinter.getPrintCols()-20);
        zprinter.R("INCIDENC.",zprinter.getPrintCols()-10);
        zprinter.R("MONTANTE");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));

        double ttdesc = 0;
        double ttincid = 0;
        double ttivadent = 0;
        // Incidence is printed as stored, without deducting the discount; the narrow layout
        // deducts it.
        for(Map.Entry<String, CPrestacaoContas.CResIva> entry : m_cpc.TotaisIva.entrySet() )
        {
            zprinter.NewLine();
            zprinter.L("(" + entry.getValue().Codigo +") ");
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Taxa,2),zprinter.getPrintCols()-30);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Desconto, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Incidencia, MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Valor, MainMod.config_ParamGeral.CasaDec));

            // Running sums for the TOTAIS line. For example, two rates with incidences 100 and 50
            // give 150.
            ttincid += entry.getValue().Incidencia;
            ttivadent += entry.getValue().Valor;
            ttdesc += entry.getValue().Desconto;
        }
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()) );
        zprinter.NewLine();
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        // The TOTAIS line puts discount, incidence and VAT under their columns; the rate column
        // stays empty.
        zprinter.R(Funcoes.string_FDNum(ttdesc,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
        zprinter.R(Funcoes.string_FDNum(ttincid,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
        zprinter.R(Funcoes.string_FDNum(ttivadent,MainMod.config_ParamGeral.CasaDec));
        zprinter.NewLine();
        zprinter.SetBold(0);

        /*TOTAIS POR FORMAS DE PAGAMENTO */
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("FORMAS PAGAMENTO");
        zprinter.R("PAGAMENTO",zprinter.getPrintCols()-12);
        zprinter.R("RECEBIMENTO");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        // One line per payment method, with amounts paid and received.
        for(Map.Entry<String, CPrestacaoContas.CResPagaComo> entry : m_cpc.TotaisPagaComo.entrySet() )
        {
            zprinter.NewLine();
            zprinter.L("(" + entry.getValue().Codigo +") "+entry.getValue().Descricao);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Pag,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-12);
            zprinter.R(Funcoes.string_FDNum(entry.getValue().Rec,MainMod.config_ParamGeral.CasaDec));
        }

        /*TOTAIS POR PRODUTO*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        zprinter.L("PRODUTO/TIPO");
        zprinter.R("ILIQ.",zprinter.getPrintCols()-30);
        zprinter.R("DESC.",zprinter.getPrintCols()-20);
        zprinter.R("IVA",zprinter.getPrintCols()-10);
        zprinter.R("TOTAL");
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        // Each product heading is followed by one line per document type with net, discount, VAT
        // and total.
        for(Map.Entry<String, CPrestacaoContas.CResProd> entry : m_cpc.TotaisProd.entrySet() )
        {
            zprinter.NewLine();

            zprinter.L("(" + entry.getValue().Codigo +") "+entry.getValue().Descricao);

            // The inner map holds the product's totals per document type.
            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> entry2 : entry.getValue().TiposMov.entrySet() )
            {
                zprinter.NewLine();
                zprinter.L("(" + entry2.getValue().Codigo +")");
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().ValorIliq,MainMod.config_ParamGeral.CasaDec) , zprinter.getPrintCols()-30);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().TotalDesc,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-20);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().ValIva,MainMod.config_ParamGeral.CasaDec),zprinter.getPrintCols()-10);
                zprinter.R( Funcoes.string_FDNum(entry2.getValue().Tot,MainMod.config_ParamGeral.CasaDec));
            }
            zprinter.NewLine();
        }

        /*AVANCO DE PAPEL*/
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();

        // only the locally opened connection is closed
        if ((this.mDbe==null)&&(mDbe.Database().isOpen()))
        {
            // Only a local connection is closed; a shared one stays open.
            mDbe.close();
        }

        // Always true, so the no-records toast never follows this report.
        return true;
    }
    
    /**
     * Narrow-paper accounts summary from m_cpc, with the same sections as the wide layout. Column
     * headers and values are split over more lines, incidence is shown net of discount, and each
     * product type line shows net, VAT and total. It has no catch block and always returns true.
     */
    private boolean ImprimePrestacaoContas58mm(){
        
        // Uses the shared connection if there is one, otherwise opens its own
        DB_Empresa mDbe = this.mDbe;
        // Opened only for the name lookups and closed at the end.
        if (mDbe == null){
            mDbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            mDbe.open();
        }
        
        // The logo, when enabled, prints first.
        if(MainMod.config_ParamGeral.DocCliRapidImpLogo == 1) PrintLogo();
        
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);

        zprinter.SetBold(2);
        
        if (MainMod.config_ParamGeral.DesignaComercial.trim().length() > 0){
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.DesignaComercial ) ));
            zprinter.NewLine();
            zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,1);
            zprinter.SetBold(0);
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.NomeEmpresa ) ));
        } else {
            zprinter.L( zprinter.JustNaoCorta( Funcoes.string_TiraAcentos( MainMod.config_ParamGeral.NomeEmpresa ) ));
        }
        zprinter.NewLine();
        
        zprinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4,0);
        
        zprinter.SetBold(0);
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();

        zprinter.SetBold(1);
        
        zprinter.L( "Prestacao de Contas ");
        zprinter.NewLine();
        
        zprinter.SetBold(0);
        zprinter.L( "De " + Funcoes.string_gData( m_dataini ) + " ate " + Funcoes.string_gData( m_datafim ) );

        // Grupo
        String s = "";
        if (m_grupo.trim().length() > 0){
            CTabDefault ctd = new CTabDefault();
            if (ctd._LoadDB(mDbe, "TabGrupoCli", m_grupo) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            }
        } else {
            s   = "Todos os Grupos";
        }
        zprinter.NewLine();
        zprinter.L("Grupo :");
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        
        // Familia
        if (m_familia.trim().length() > 0){
            // An unknown family code resets s to "", so the previous group text is not reused.
            CTabDefault ctd = new CTabDefault();
            if (ctd._LoadDB(mDbe, "TabFamCli", m_familia) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            } else {
                s   = "";
            }
        } else {
            s   = "Todas as Familias";
        }
        
        zprinter.NewLine();
        zprinter.L("Familia:");
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        
        // subfamilia
        if (m_subfamilia.trim().length() > 0){
            // Same rule for the subfamily, using TabSubFamCli.
            CTabDefault ctd = new CTabDefault();
            if (ctd._LoadDB(mDbe, "TabSubFamCli", m_subfamilia) == true){
                s   = ctd.Codigo +  " " + ctd.Descricao;
            } else {
                s   = "";
            }
            
        } else {
            s   = "Todas as Subfamilias";
        }
        zprinter.NewLine();
        zprinter.L("Subfamilia:");
        zprinter.L( Funcoes.string_TiraAcentos(s), 12 );
        zprinter.NewLine();
        
        zprinter.L( "Emissao:   ["+Funcoes.string_getCurrentDateTime()+"]");
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        zprinter.SetBold(0);
        zprinter.L( "TIPOS DE MOVIMENTO");
        zprinter.NewLine();
        // The number columns sit at 1 and 11 on their own line, below the type name.
        zprinter.L( "do Nr.", 1 );
        zprinter.L( "ao Nr.", 11 );
        zprinter.R( "VALOR" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        
        // Looping de tipos de mov
        for (CPrestacaoContas.CTotTiposMov TipoMov:m_cpc.TotaisTipoMov){
            zprinter.NewLine();
            zprinter.L( Funcoes.string_TiraAcentos(TipoMov.TipoMov+" "+TipoMov.TipoMovDesc) );
            zprinter.NewLine();
            zprinter.L( TipoMov.NumeroIni, 1 );
            zprinter.L( TipoMov.NumeroFim, 11 );
            zprinter.R( Funcoes.string_FDNum(TipoMov.TotalMov, MainMod.config_ParamGeral.CasaDec) ) ;
        }
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        // Clientes totais
        zprinter.L( "CONTAGENS DE CLIENTES");
        zprinter.R( "TOTAL" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        for (CPrestacaoContas.CCountClientes ClientesEntry:m_cpc.TotaisClientes){
            zprinter.NewLine();
            // Uses ItemDescAbrev, the short description, to fit the narrow paper.
            zprinter.L( Funcoes.string_TiraAcentos(ClientesEntry.ItemDescAbrev) );
            zprinter.R( Funcoes.string_FDNum(ClientesEntry.Count, 0) );
        }
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();
        
        // Matriz de Iva
        zprinter.L("T.IVA");
        // Narrow VAT table without a discount column: rate at −22, net incidence at −10, amount at
        // the edge.
        zprinter.R( "TX", zprinter.getPrintCols() - 22 );
        zprinter.R( "INCIDENC.", zprinter.getPrintCols() - 10 );
        zprinter.R( "MONTANTE" );
        zprinter.NewLine();
        
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        
        double TotIncidencia     = 0.00;
        double TotValorIva       = 0.00;
        double TotIvaDescontoLin = 0.00;
        
        for (Map.Entry<String, CPrestacaoContas.CResIva> TotValorivaEntry:m_cpc.TotaisIva.entrySet()){
         
            zprinter.NewLine();
            zprinter.L( "(" + TotValorivaEntry.getValue().Codigo + ") " );
            zprinter.R( Funcoes.string_FDNum(TotValorivaEntry.getValue().Taxa, 2), zprinter.getPrintCols() - 22 );

            // Incidence net of discount: 120 with 20 of discount prints 100.
            zprinter.R( Funcoes.string_FDNum((TotValorivaEntry.getValue().Incidencia - TotValorivaEntry.getValue().Desconto), MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10 );
            zprinter.R( Funcoes.string_FDNum(TotValorivaEntry.getValue().Valor, MainMod.config_ParamGeral.CasaDec) );
            TotIncidencia       += TotValorivaEntry.getValue().Incidencia;
            TotValorIva         += TotValorivaEntry.getValue().Valor;
            TotIvaDescontoLin   += TotValorivaEntry.getValue().Desconto;
        }
        
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("-", zprinter.getPrintCols()));
        zprinter.NewLine();
        
        zprinter.SetBold(1);
        zprinter.L("TOTAIS");
        // TOTAIS shows the summed incidence minus the summed discount, under the incidence column.
        zprinter.R( Funcoes.string_FDNum(TotIncidencia - TotIvaDescontoLin, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 10 );
        zprinter.R( Funcoes.string_FDNum(TotValorIva, MainMod.config_ParamGeral.CasaDec) );
        zprinter.NewLine();
        zprinter.SetBold(0);
        
        zprinter.NewLine();
        zprinter.L(Funcoes.string_getString("=", zprinter.getPrintCols()));
        zprinter.NewLine();
        
        zprinter.L( "FORMAS PAGAMENTO");
        zprinter.NewLine();
        // The payment headings go on their own line; each method's name then has a line of its own
        // above its amounts.
        zprinter.R( "PAGAMENTO", zprinter.getPrintCols()- 15 );
        zprinter.R( "RECEBIMENTO" );
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );

        for (Map.Entry<String, CPrestacaoContas.CResPagaComo> PagaComoEntry:m_cpc.TotaisPagaComo.entrySet()) {
            zprinter.NewLine();
            zprinter.L( "("+PagaComoEntry.getValue().Codigo+") "+ PagaComoEntry.getValue().Descricao );
            zprinter.NewLine();
            // The amount paid sits at getPrintCols() − 16, one column left of its heading at − 15.
            zprinter.R( Funcoes.string_FDNum(PagaComoEntry.getValue().Pag, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 16 );
            zprinter.R( Funcoes.string_FDNum(PagaComoEntry.getValue().Rec, MainMod.config_ParamGeral.CasaDec) );
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );
        zprinter.NewLine();

        zprinter.L("PRODUTO/TIPO");
        zprinter.NewLine();
        // Product table columns: net at −22, VAT at −12, total at the edge.
        zprinter.R( "LIQ.", zprinter.getPrintCols() - 22 );
        zprinter.R( "IVA", zprinter.getPrintCols() - 12 );
        zprinter.R( "TOTAL" );
        zprinter.NewLine();
        zprinter.L(   Funcoes.string_getString("=", zprinter.getPrintCols()) );

        for (Map.Entry<String, CPrestacaoContas.CResProd> TotProdEntry:m_cpc.TotaisProd.entrySet()){
            zprinter.NewLine();
            zprinter.L( "(" + TotProdEntry.getValue().Codigo + ") " + TotProdEntry.getValue().Descricao );

            for (Map.Entry<String, CPrestacaoContas.CResProdTipoMov> ProdTipEntry:TotProdEntry.getValue().TiposMov.entrySet()){
                zprinter.NewLine();
                zprinter.L( "(" + ProdTipEntry.getValue().Codigo + " - " + ProdTipEntry.getValue().Descricao + ")"  ) ;
                zprinter.NewLine();
                // Net = ValorIliq − TotalDesc, printed with VAT and total on the line under "(code
                // - description)". For example, 100 − 10 gives 90.
                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().ValorIliq - ProdTipEntry.getValue().TotalDesc, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 22);                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().ValIva, MainMod.config_ParamGeral.CasaDec), zprinter.getPrintCols() - 12 ) ;
                zprinter.R( Funcoes.string_FDNum(ProdTipEntry.getValue().Tot, MainMod.config_ParamGeral.CasaDec) );
            }
            zprinter.NewLine();
        }

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.NewLine();
        
        // Only closes the connection opened here
        if (this.mDbe == null){
            // Only a local connection is closed.
            if (mDbe.Database().isOpen() == true) mDbe.close();
        }
        
        // Always true.
        return true;
    }
    
    
    /**
     * Order query: one row per order line with Sinal=1, each carrying every header column, the six
     * VAT groups with exemption texts, transport data and the salesperson name. Lines are joined
     * on Tipo, Numero and Data, while the key filter uses Ano. Parameters: tipo, numero, ano.
     */
    private String getEncomendaSQL(){
        // Outer joins use IfNull to give '' for missing exemption, transport and salesperson data.
        // OutImpTotSIva is the sum of Imposto minus the six incidences over ImpostosMovTerceiro
        // for the document, or 0 when there are none.
        return "" +
        "Select ifnull(MovEnc.QRCode,'') as QRCode, ifnull(MovEnc.NumDocAT,'') as NumDocAT, IfNull(MovEnc.ATCUD,'') as ATCUD, MovEnc.NumRegisto, MovEnc.DataSys, MovEnc.Codigo, MovEnc.Descricao, MovEnc.Deferencia, " +
        "MovEnc.Morada,MovEnc.Local, MovEnc.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovEnc.Contribuinte,MovEnc.Data, MovEnc.Tipo, TabTipoMov.Descricao As TipoDesc, " +
        "TabTipoMov.TipoMovClassifica,TabTipoMov.AutoFacturacao, MovEnc.Numero,MovEnc.ValorIRS, MovEnc.TipoRetencao, MovEnc.TabIva1, MovEnc.TabIva2, MovEnc.TabIva3, " +
        "MovEnc.TabIva4, MovEnc.TabIva5, MovEnc.TabIva6,MovEnc.TaxIva1, MovEnc.TaxIva2, MovEnc.TaxIva3, MovEnc.TaxIva4, MovEnc.TaxIva5, MovEnc.TaxIva6," +
        "MovEnc.Valor1, MovEnc.Valor2, MovEnc.Valor3, MovEnc.Valor4, MovEnc.Valor5, MovEnc.Valor6,MovEnc.ValIva1, MovEnc.ValIva2, MovEnc.ValIva3, MovEnc.ValIva4, " +
        "MovEnc.ValIva5, MovEnc.ValIva6,MovEnc.Desconto1, MovEnc.Desconto2, MovEnc.Desconto3, MovEnc.Desconto4, MovEnc.Desconto5, MovEnc.Desconto6," +
        "IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse," +
        "IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse," +
        "IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse," +
        "IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse," +
        "IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse," +
        "IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +
        "MovEnc.Valor, MovEnc.Desconto, MovEnc.Iva, MovEnc.TotalDoc, MovEnc.NotaCertificacao, IfNull(TabVendedor.Descricao,'') as VendedorDesc,MovEnc.Observa, " +
        "TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, IfNull(DadosTransporte.Carga_Morada,'') as Carga_Morada," +
        "IfNull(DadosTransporte.Carga_CodPostal,'') as Carga_CodPostal, IfNull(DadosTransporte.Carga_Localidade,'') as Carga_Localidade," +
        "IfNull(DadosTransporte.Data_Inicio,'') as Data_Inicio,IfNull(DadosTransporte.Hora_Inicio,'') as Hora_Inicio," +
        "IfNull(DadosTransporte.Descarga_Morada,'') as Descarga_Morada, IfNull(DadosTransporte.Descarga_CodPostal,'') as Descarga_CodPostal," +
        "IfNull(DadosTransporte.Descarga_Localidade,'') as Descarga_Localidade, IfNull(DadosTransporte.Data_Fim,'') as Data_Fim, IfNull(DadosTransporte.Hora_Fim,'') as Hora_Fim," +
        "MovEncLin.Codigo as Produto, MovEncLin.Descricao as ProdutoDesc, MovEncLin.QuantNormal, MovEncLin.PrecoAplicado," +
        "MovEncLin.Preco, MovEncLin.TotalDesconto as TotDescPro, MovEncLin.IvaTaxa, MovEncLin.ValorIva as ValorIvaPro," +
        "MovEncLin.ValorIliq , MovEncLin.IvaTabela, MovEncLin.ObsLinha,  MovEncLin.DescontoPer1, MovEncLin.DescontoPer2, MovEncLin.DescontoPer3, " +
        " IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovEncLin.Unidade, " +
        " IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) " +
        "from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovEnc.Tipo and IMTerc.Numero = MovEnc.Numero and IMTerc.Ano = MovEnc.Ano ),0) as OutImpTotSIva " +
        "From MovEnc Inner Join MovEncLin  on (MovEncLin.Tipo = MovEnc.Tipo and MovEncLin.Numero = MovEnc.Numero and MovEncLin.Data = MovEnc.Data)" +
        " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovEncLin.Tipo and ImpDocImpostosMovProduto.Numero = MovEncLin.Numero and ImpDocImpostosMovProduto.Ano = MovEncLin.Ano and ImpDocImpostosMovProduto.Identifica = MovEncLin.Identifica" +
        " Inner Join v_TabPostal on v_TabPostal.Codigo = MovEnc.CodPostal Inner Join TabTipoMov  on TabTipoMov.Codigo = MovEnc.Tipo " +
        "Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovEnc.Tipo and DadosTransporte.Numero = MovEnc.Numero and DadosTransporte.Ano = MovEnc.Ano " +
        "Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovEnc.TabIva1MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovEnc.TabIva2MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovEnc.TabIva3MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovEnc.TabIva4MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovEnc.TabIva5MotivoIse " +
        "Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovEnc.TabIva6MotivoIse " +
        "Left Outer Join TabVendedor on TabVendedor.Codigo = MovEnc.Vendedor " +
        "Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovEnc.Tipo and TabTipoMovSeriesAT.Ano=MovEnc.Ano " +

        " Where MovEnc.Tipo=? and MovEnc.Numero=? and MovEnc.Ano=? and MovEncLin.Sinal=1  " +
        " Order By MovEncLin.NumRegisto";
    }

    /**
     * Invoice query: one row per document line in MovProduto order, each carrying the MovCliente
     * header, the six VAT groups, transport data, payment method, shipping, salesperson and
     * per-line extra taxes. Parameters: tipo, numero, ano.
     */
    private String getFaturaSQL() {

        String sql = "";
        // ATCUD, QRCode and NumDocAT default to '' so the callers can trim them safely.
        sql += "Select IfNull(MovCliente.ATCUD,'') as ATCUD,  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT, MovCliente.NumRegisto, MovCliente.DataSys, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, TabTipoMov.GuiaTransp, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc ";
        sql += ", MovCliente.Contribuinte, MovCliente.Entregou, MovCliente.Matricula, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, MovCliente.Numero, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc, MovCliente.TabIva1 , MovCliente.TabIva2 , MovCliente.TabIva3 , MovCliente.TabIva4 , MovCliente.TabIva5 , MovCliente.TabIva6 ";
        sql += ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes, MovCliente.Afecta,MovCliente.Observa, MovCliente.ATDoccodeID, MovCliente.Expedicao, IfNull(TabExpedicoes.Descricao,'') as ExpedicaoDesc,TabTipoMov.IvaCaixa, MovCliente.ValorIRS, MovCliente.TipoRetencao ";
        sql += " , DadosTransporte.Carga_Morada, DadosTransporte.Carga_CodPostal, DadosTransporte.Carga_Localidade, DadosTransporte.Data_Inicio, DadosTransporte.Hora_Inicio, DadosTransporte.Descarga_Morada, DadosTransporte.Descarga_CodPostal, DadosTransporte.Descarga_Localidade, DadosTransporte.Data_Fim, DadosTransporte.Hora_Fim ";
        sql += ", IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse ";
        // Dados para calculo de Iva
        sql += " , MovCliente.TaxIva1, MovCliente.TaxIva2, MovCliente.TaxIva3, MovCliente.TaxIva4, MovCliente.TaxIva5, MovCliente.TaxIva6, MovCliente.Valor1, MovCliente.Valor2, MovCliente.Valor3, MovCliente.Valor4, MovCliente.Valor5, MovCliente.Valor6, MovCliente.ValIva1, MovCliente.ValIva2, MovCliente.ValIva3, MovCliente.ValIva4, MovCliente.ValIva5, MovCliente.ValIva6, MovCliente.Desconto1, MovCliente.Desconto2, MovCliente.Desconto3, MovCliente.Desconto4, MovCliente.Desconto5, MovCliente.Desconto6, MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc ";
        sql += ", NotaCertificacao, TabTipoMov.AfectaCaixa, MovCliente.PagaComo, IfNull(PagaComo.Descricao,'') as PagaComoDesc " ;
        // GuiaRef defaults to '', which the invoice layouts test for a non-blank guide reference.
        sql += ", MovProduto.Codigo as Produto, MovProduto.Descricao as ProdutoDesc, MovProduto.QuantNormal, MovProduto.PrecoAplicado, MovProduto.Preco, IfNull(MovProduto.GuiaRef,'') as GuiaRef, MovProduto.ObsLinha, MovProduto.TotalDesconto as TotDescPro, MovProduto.IvaTaxa, MovProduto.ValorIva as ValorIvaPro, MovProduto.ValorIliq, MovProduto.IvaTabela, IfNull(MovProduto.RestDataPedido,'') as DataPedido ";
        sql += ", MovProduto.DescontoPer1, MovProduto.DescontoPer2, MovProduto.DescontoPer3 ";
        sql += ", MovProduto.Ref0, MovProduto.Ref1, MovProduto.RefDtValidade ";
        sql += ", IfNull(MovProduto.RestNumeroPedido,'') as NumeroPedido, IfNull(MovProduto.RestHoraPedido,'') as HoraPedido, IfNull(ImpDocImpostosMovProduto.StringImprime,'') as OutrosImpLinha, MovProduto.Unidade ";
        // Taxes outside VAT: each ImpostosMovTerceiro row's Imposto minus its six VAT incidences,
        // summed for the document, or 0 when there are none.
        sql += ", IfNull((Select  Sum(IMTerc.Imposto - (IMTerc.IncidIVA1 + IMTerc.IncidIVA2 + IMTerc.IncidIVA3 + IMTerc.IncidIVA4+ IMTerc.IncidIVA5+ IMTerc.IncidIVA6)) from ImpostosMovTerceiro as IMTerc Where IMTerc.Tipo = MovCliente.Tipo and IMTerc.Numero = MovCliente.Numero and IMTerc.Ano = MovCliente.Ano ),0) as OutImpTotSIva ";

        sql += " From MovCliente ";
        // Lines are matched on Tipo, Numero and Data. The inner join means a document without
        // lines returns no rows at all.
        sql += " Inner Join MovProduto  on (MovProduto.Tipo = MovCliente.Tipo and MovProduto.Numero = MovCliente.Numero and MovProduto.Data = MovCliente.Data) ";
        sql += " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal ";
        sql += " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo ";
        sql += " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor ";
        sql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo ";
        sql += " Left Outer Join TabExpedicoes on TabExpedicoes.Codigo = MovCliente.Expedicao ";
        // Transport data is an outer join, so invoices without it still return their rows.
        sql += " Left Outer Join DadosTransporte on DadosTransporte.Tipo = MovCliente.Tipo and DadosTransporte.Numero = MovCliente.Numero and DadosTransporte.Ano = MovCliente.Ano ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse ";
        sql += " Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse ";
        sql += " Left Outer Join ImpDocImpostosMovProduto on ImpDocImpostosMovProduto.Tipo = MovProduto.Tipo and ImpDocImpostosMovProduto.Numero = MovProduto.Numero and ImpDocImpostosMovProduto.Ano = MovProduto.Ano and ImpDocImpostosMovProduto.Identifica = MovProduto.Identifica ";
        sql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";
        // Only the header key is filtered; all of the document's lines follow.
        sql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=? ";
        sql += " Order By MovProduto.NumRegisto";
        return sql;
    }

    /**
     * Payments of a document, bound as tipo, numero, ano. The inner join drops MovCaixa rows whose
     * payment method has no PagaComo entry.
     */
    private String getReciboPagaComoSQL()
    {
        String sql = "";
        sql += "Select PagaComo.Descricao, ValorTotal ";
        sql += " From MovCaixa ";
        sql += " Inner Join PagaComo on PagaComo.Codigo = MovCaixa.PagaComo ";
        sql += " Where MovCaixa.Tipo=? and MovCaixa.Numero=? and MovCaixa.Ano=? ";
        return sql;
    }

    /**
     * Receipt header only, with no lines: a single row per key. RegistoServer defaults to 0 and
     * Atribuicoes to '', which the refusal check reads.
     */
    private String getReciboSQL() {
        String sql = "";
        sql += "Select IfNull(MovCliente.ATCUD,'') as ATCUD,  ifnull(MovCliente.QRCode,'') as QRCode, ifnull(MovCliente.NumDocAT,'') as NumDocAT,  ";
        // RegistoServer is selected for the refusal of unattributed server-registered receipts.
        sql += " IfNull(MovCliente.RegistoServer,0) as RegistoServer, MovCliente.NumRegisto, MovCliente.Codigo, MovCliente.Descricao, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Carga, MovCliente.Descarga, MovCliente.Local, MovCliente.CodPostal, v_TabPostal.Descricao as CodPostalDesc , MovCliente.Contribuinte, MovCliente.Data, MovCliente.Tipo, TabTipoMov.Descricao As TipoDesc , TabTipoMov.TipoMovClassifica, TabTipoMov.AutoFacturacao, TabTipoMov.IvaCaixa, TabTipoMov.TipoMovClassifica, MovCliente.Numero, MovCliente.DataSys, MovCliente.Observa, MovCliente.Vendedor, IfNull(TabVendedor.Descricao,'') as VendedorDesc ";
        sql += ", IfNull(MovCliente.Atribuicoes,'') as Atribuicoes ";
        sql += ", MovCliente.Valor, MovCliente.Iva, MovCliente.Desconto, MovCliente.TotalDoc, NotaCertificacao, MovCliente.Afecta, IfNull(PagaComo.Descricao,'') as PagaComoDesc ";
        sql += " From MovCliente ";
        sql += " Inner Join v_TabPostal  on v_TabPostal.Codigo = MovCliente.CodPostal ";
        sql += " Inner Join TabTipoMov  on TabTipoMov.Codigo = MovCliente.Tipo ";
        sql += " Left Outer Join TabVendedor  on TabVendedor.Codigo = MovCliente.Vendedor ";
        sql += " Left Outer Join PagaComo on PagaComo.Codigo = MovCliente.PagaComo ";
        sql += " Left Outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo=MovCliente.Tipo and TabTipoMovSeriesAT.Ano=MovCliente.Ano ";
        // Bound as tipo, numero, ano in placeholder order.
        sql += " Where MovCliente.Tipo=? and MovCliente.Numero=? and MovCliente.Ano=?";
        return sql;
    }

    /**
     * Lets a method rethrow any Throwable without declaring it. T is inferred as an unchecked type
     * at each call, so the unchecked cast passes and the original throwable is thrown as it is.
     * Callers write "throw rethrow$(x)" so the compiler knows control ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }

    /**
     * Second stage of a request, started by the printer-ready listener. In the background it loads
     * the document type's copy count, runs the layout routine for m_modelodoc_R_F_E and the
     * printer model, and ends the printer task. On the UI thread it then closes the dialog, warns
     * when nothing was printed, and notifies the listener.
     */
    private class ImprimeClass extends AsyncTask<Void, String, Void> {

        //Imprimiu (true) => Indica se foi possivel Imprimir o documento!
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Any exception from dismiss is ignored, so the toast and the listener still run.
            try {
                pgPrint.dismiss();
            } catch (Exception e) {
            };

            // m_imprimiu stays false for an unknown request kind, for a copy count of 0, or when a
            // report routine found no rows.
            if (!m_imprimiu)
            {
                Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
            }

            // The listener receives m_lastError even when printing succeeded; "" means no error
            // was recorded.
            if (thisInstance.onImprimiu != null) {
                thisInstance.onImprimiu.onImprimiu(m_lastError);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the wait message set by InitImpressao.
            pgPrint.setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                // The type record's Vias gives the number of copies; it is loaded for m_tipo on
                // every request kind.
                CTabTipoMov mov = new CTabTipoMov();
                if (mDbe == null) {
                    mov.LoadDB(m_ctx, m_tipo);
                } else {
                    mov.LoadDB(mDbe, m_tipo);
                }

                // Receipt: via 1 prints copies 1..Vias, and any other via prints once with that
                // label.
                if (m_modelodoc_R_F_E.equals("R"))
                {
                    // m_via 1 means "all copies". For example, Vias 3 prints Original, Duplicado
                    // and Triplicado, and m_via ends at 3.
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {

                            // Each pass rewrites m_via so the layout prints the matching label. No
                            // pass sets it to 0, so the refusal check does not apply here.
                            m_via = i;
                            this.publishProgress("Imprimindo Recibo (" + i + ")");

                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeRecibo80mm();
                            } else {
                                m_imprimiu = ImprimeRecibo58mm();
                            }
                            // ShowList after each copy separates the copies.
                            zprinter.ShowList(true, true);
                        }
                    }
                    else
                    {
                        // A single copy with the chosen label, for example "Segunda Via" for m_via
                        // 0.
                        this.publishProgress("Imprimindo Recibo");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeRecibo80mm();
                        } else {
                            m_imprimiu = ImprimeRecibo58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("F"))
                {
                    // Invoice: via 1 prints every copy, then the linked receipt, then the product
                    // tickets.
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {
                            m_via = i;

                            this.publishProgress("Imprimindo Doc. de Faturação (" + i + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                // Logs which layout was chosen.
                                System.out.println("80mm");
                                m_imprimiu = ImprimeFatura80mm();
                            } else {
                                System.out.println("58mm");
                                m_imprimiu = ImprimeFatura58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                        //Vai ao Recibo
                        if (m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length() > 0)
                        {
                            // The linked receipt prints only if its key is set and its QR-code
                            // check passes. Otherwise the invoice copies stand alone.
                            if (FuncoesVerba.QRCode_Check(m_ctx,m_fs_rec_tipo,m_fs_rec_numero,m_fs_rec_ano,false))
                            {
                                // Separates the receipt from the last invoice copy.
                                zprinter.ShowList(true, true);
                                // While the receipt copies print, m_tipo, m_numero and m_ano name
                                // the receipt; the invoice key is restored afterwards for the
                                // ImpTaloesFecho call below.
                                String fatTipo = ImprimeDocs.this.m_tipo;
                                // The invoice key is saved here and restored after the receipt
                                // copies.
                                String fatNumero = ImprimeDocs.this.m_numero;
                                String fatAno = ImprimeDocs.this.m_ano;
                                ImprimeDocs.this.m_tipo = m_fs_rec_tipo;
                                ImprimeDocs.this.m_numero = m_fs_rec_numero;
                                ImprimeDocs.this.m_ano = m_fs_rec_ano;

                                // The receipt's own type decides how many receipt copies print.
                                if (mDbe == null) {
                                    mov.LoadDB(m_ctx, m_fs_rec_tipo);
                                } else {
                                    mov.LoadDB(mDbe, m_fs_rec_tipo);
                                }

                                // Receipt copies 1..Vias of the receipt type, numbered and
                                // labelled like the invoice copies.
                                for (int i = 1; i <= mov.Vias; i++) {
                                    m_via = i;
                                    this.publishProgress("Imprimindo Recibo (" + i + ")");
                                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                        m_imprimiu = ImprimeRecibo80mm();
                                    } else {
                                        m_imprimiu = ImprimeRecibo58mm();
                                    }
                                    zprinter.ShowList(true, true);
                                }
                                // The invoice key is restored, because ImpTaloesFecho reads
                                // m_tipo, m_numero and m_ano.
                                ImprimeDocs.this.m_tipo = fatTipo;
                                ImprimeDocs.this.m_numero = fatNumero;
                                ImprimeDocs.this.m_ano = fatAno;
                            }
                        }

                        // With via 1 the product tickets follow whenever ImpTalaoProdutosFecho is
                        // on, whatever segViaImpTalProdutos holds.
                        ImpTaloesFecho();
                    }
                    else
                    {
                        // A single invoice copy with the chosen label. No linked receipt is
                        // printed on this path.
                        this.publishProgress("Imprimindo Doc. de Faturação");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeFatura80mm();
                        } else {
                            m_imprimiu = ImprimeFatura58mm();
                        }

                        // On the single-copy path, product tickets follow only after an accepted
                        // password.
                        if (segViaImpTalProdutos) {
                            ImpTaloesFecho();
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("E"))
                {
                    // Order: via 1 prints copies 1..Vias; otherwise a single copy.
                    if (m_via==1) {
                        for (int i = 1; i <= mov.Vias; i++) {
                            m_via = i;

                            this.publishProgress("Imprimindo Encomenda (" + i + ")");
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                                m_imprimiu = ImprimeEnc80mm();
                            } else {
                                m_imprimiu = ImprimeEnc58mm();
                            }
                            zprinter.ShowList(true, true);
                        }

                    }
                    else {
                        this.publishProgress("Imprimindo Encomenda");
                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                            m_imprimiu = ImprimeEnc80mm();
                        } else {
                            m_imprimiu = ImprimeEnc58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("EXT"))
                {
                    // Reports print once, without copies; their routines return false when there
                    // is nothing to print.
                    this.publishProgress("Imprimindo Extrato");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExtrato80mm();
                    } else {
                        m_imprimiu = ImprimeExtrato58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("DIA"))
                {
                    // The journal uses m_tipo as its type filter.
                    this.publishProgress("Imprimindo Diário");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeDiario80mm();
                    } else {
                        m_imprimiu = ImprimeDiario58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("EXISTE"))
                {
                    // The stock report uses m_datafim as its cut-off.
                    this.publishProgress("Imprimindo Existências");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeExistencias80mm();
                    } else {
                        m_imprimiu = ImprimeExistencias58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("PRESTCONT"))
                {
                    // Reached only after CPrestacaoContas reported success, so m_cpc is filled.
                    this.publishProgress("Imprimindo Prestação de Contas");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    } else {
                        m_imprimiu = ImprimePrestacaoContas58mm();
                    }
                } else if (m_modelodoc_R_F_E.equals("ATR"))
                {
                    // The wide or narrow attribution report, depending on the printer model.
                    this.publishProgress("Imprimindo Relatórios de Transferências de Atribuições");
                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2) {
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    } else {
                        m_imprimiu = ImprimeRelAtrib58mm("");
                    }
                } else if (m_modelodoc_R_F_E.equals("TESTEQRCODE"))
                {
                    // The QR test ignores the printer model and ends the printer task itself.
                    this.publishProgress("Imprimindo Teste de Impressão QRCode");
                    m_imprimiu = ImprimeTesteQRCode();
                }

                // Runs after every request kind. An exception above skips it.
                zprinter.EndPrinterTask();
            } catch (Exception e) {
                // Exceptions here are only logged. m_imprimiu keeps its last value, and
                // m_lastError is not updated by this catch.
                e.printStackTrace();
            }

            return null;
        }

    }

}
