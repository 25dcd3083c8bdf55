package pt.elsif.avvendedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * Each Imprime* method stores its request in instance fields and sets m_modelodoc_R_F_E, then
 * starts InitImpressao. When the printer reports ready, ImprimeClass is started. Because the
 * request lives in shared fields, a second request on the same instance overwrites the values
 * stored by the first.
 */
public class ImprimeDocs {


    private BluetoothPrinter zprinter;
    private ProgressDialog pgPrint;


    /**
     * This is static, so every instance shares it, and each constructor reloads it from the
     * "zprinter" setting.
     */
    static public String m_printeraddr = "";
    private DB_Empresa mDbe = null;

    private onImprimiuListener onImprimiu = null;
    private String m_modelodoc_R_F_E = "" ;
    private String m_lastError  = "" ;
    private int m_via;
    private String m_tipo ,m_numero ,m_ano ;
    private String m_fs_rec_tipo,m_fs_rec_numero,m_fs_rec_ano ;

    String m_cliente = "" ;
    String m_vendedor = "" ;
    String m_dataini = "" ;
    String m_datafim = "" ;

    String m_grupo = "" ;
    String m_familia = "" ;
    String m_subfamilia = "" ;
    String m_ordenacao = "";

    String m_produto = "" ;

    int m_portes ;
    int m_servicos ;

    boolean m_impsalper = false ;

    String m_sqlexcvendpront = "" ;
    private boolean segViaImpTalProdutos = false;
    private boolean fromSegundaVia = false;

    ImprimeDocs thisInstance = this;

    CPrestacaoContas m_cpc ;

    Context m_ctx ;

    /**
     * The address must be loaded before SetZPrinter, which hands it to the BluetoothPrinter.
     * pgPrint must not be null, since every path shows or dismisses it.
     */
    public ImprimeDocs(Context ctx, ProgressDialog progressDialog, boolean fromSegundaVia)
    {
        this.m_ctx = ctx;
        m_printeraddr = SaveSettings.getStringSetting(m_ctx, "zprinter","");
        this.pgPrint = progressDialog;
        this.fromSegundaVia = fromSegundaVia;
        SetZPrinter();
    }
    public void setDBEmpresa(DB_Empresa mdbe) { mDbe = mdbe ; }
    public DB_Empresa getDBEmpresa() { return mDbe ; }

    /**
     * doInBackground only posts a message. InitPrinter runs in onPostExecute on the UI thread,
     * after the progress dialog has been shown.
     */
    private class InitImpressao extends AsyncTask<Void, String, Void>
    {

        @Override
        protected void onPreExecute()
        {
            pgPrint.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            pgPrint.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            publishProgress("Aguarde por Favor!");
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The outcome arrives in the onPrinterReady listener set up in SetZPrinter.
            zprinter.InitPrinter();
        }
    }

    public void setOnImprimiuListener( onImprimiuListener onImprimiu )  { this.onImprimiu = onImprimiu; }

    public void ImprimeFaturacao(String Tipo, String Numero, String Ano, int via, String fs_rec_tipo,String fs_rec_numero,String fs_rec_ano  )
    {
        m_modelodoc_R_F_E = "F" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        m_fs_rec_tipo = fs_rec_tipo ;
        m_fs_rec_numero = fs_rec_numero ;
        m_fs_rec_ano = fs_rec_ano ;
        // Without a generated QR code the request stops here: the progress dialog is dismissed and
        // the user is warned.
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }

        // Any value other than 1, including 0, asks the user to choose original or second copy,
        // with the value passed in preselected. Cancelling dismisses the progress dialog.
        if (via != 1){
            Alert alert = new Alert(m_ctx);

            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));

            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois)
                {
                    if( btnOK != 1 )
                    {
                        pgPrint.dismiss();
                        return ;
                    }

                    // The user's choice replaces the via passed by the caller.
                    m_via = Funcoes.int_dr(viaimp) ;
                    // The product-ticket password is asked only when ImpTalaoProdutosFecho is 1
                    // and a password is configured. Printing goes ahead whether or not the
                    // password validates, and only a successful validation sets
                    // segViaImpTalProdutos.
                    if (MainMod.ImpTalaoProdutosFecho == 1) {
                        if (MainMod.config_ExportVendedores.PwdTaloesProdutos.trim().length() > 0) {//se foi definida pwd para 2ºvia talões de produtos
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
                        } else {
                            // This is the only place the flag is cleared. After one successful
                            // validation it stays true for later prints from this instance until
                            // this branch runs.
                            segViaImpTalProdutos = false;
                            new InitImpressao().execute();
                        }
                    } else {
                        new InitImpressao().execute();
                    }

                }
            });
        } else {
            // With via 1, the password is asked only when the instance was built with
            // fromSegundaVia.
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
        m_modelodoc_R_F_E = "TESTEQRCODE" ;

        new InitImpressao().execute() ;
    }


    public void ImprimeEncomenda(String Tipo, String Numero, String Ano, int via )
    {
        m_modelodoc_R_F_E = "E" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }


        if (via != 1){
            Alert alert = new Alert(m_ctx);

            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois) {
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
    public void ImprimeRecibo(String Tipo, String Numero, String Ano, int via )
    {
        m_modelodoc_R_F_E = "R" ;
        m_tipo = Tipo ;
        m_numero = Numero ;
        m_ano = Ano ;
        m_via = via ;
        if (!FuncoesVerba.QRCode_Check(m_ctx, Tipo, Numero,Ano,false))
        {
            Alert alert = new Alert(m_ctx);
            VibraSounds.Play_Fail(m_ctx);
            pgPrint.dismiss();
            alert.ShowInfoAlert("Atenção", "Não pode imprimir este documento porque não foi gerado o QR-Code!", "OK");
            return;
        }


        if (via != 1){
            Alert alert = new Alert(m_ctx);

            alert.ShowSingleSelDialog("Impressão de Documentos","Continuar","Cancelar","1:Original;0:2ºVia;", String.valueOf( via ));
            alert.setOnRetAlertListener(new Alert.RetAlertListener() {

                @Override
                public void RetAlert(Context ctx, int btnOK, String viaimp, String Ant, String Depois) {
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
     * The parameters shadow the fields of the same name, hence the explicit this.
     */
    public void ImprimeExtrato(String m_cliente, String m_vendedor, String m_dataini, String m_datafim, boolean m_impsalper, String m_sqlexcvendpront) {
        m_modelodoc_R_F_E = "EXT" ;
        this.m_cliente = m_cliente ;
        this.m_vendedor = m_vendedor;
        this.m_dataini = m_dataini ;
        this.m_datafim = m_datafim ;
        this.m_impsalper = m_impsalper ;
        this.m_sqlexcvendpront =  m_sqlexcvendpront ;

        new InitImpressao().execute();

    }

    /**
     * The diary type is stored in m_tipo, replacing any document type left by an earlier call.
     */
    public void ImprimeDiario(String m_dataini, String m_datafim, String m_tipo) {
        m_modelodoc_R_F_E = "DIA" ;
        this.m_dataini = m_dataini ;
        this.m_datafim = m_datafim ;
        this.m_tipo = m_tipo ;

        new InitImpressao().execute();

    }

    public void ImprimeRelAtrib( )
    {
        m_modelodoc_R_F_E = "ATR" ;
        new InitImpressao().execute();
    }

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
        // The single date is stored in m_datafim, while m_dataini keeps whatever an earlier call
        // left there.
        this.m_datafim = m_dataini ;
        this.m_grupo= m_grupo;
        this.m_familia = m_familia ;
        this.m_subfamilia= m_subfamilia ;
        this.m_ordenacao = m_ordenacao;
        this.m_portes = portes;
        this.m_servicos = servicos;
        new InitImpressao().execute();
    }


    /**
     * mDbe is passed on as it stands, so setDBEmpresa should be called first. Printing starts only
     * when CPrestacaoContas reports success.
     */
    public void ImprimePrestacaoContas(String dataini, String datafim, String filtrogrupo, String filtrofamilia, String filtrosubfamilia) {
        m_modelodoc_R_F_E = "PRESTCONT";

        this.m_dataini = dataini ;
        this.m_datafim = datafim;
        this.m_grupo = filtrogrupo;
        this.m_familia = filtrofamilia;
        this.m_subfamilia = filtrosubfamilia;

        m_cpc = new CPrestacaoContas(m_ctx, dataini, datafim, filtrogrupo, filtrofamilia, filtrosubfamilia);
        m_cpc._setDBEmpresa(mDbe);
        m_cpc.setonPrestacaoContasListener(new CPrestacaoContas.onPrestacaoContasListener() {
            @Override
            public void onPrestacaoContasFinished(boolean ok) {
                if( ok == true )
                {
                    new InitImpressao().execute();
                }
            }
        });
        m_cpc.execute();
    }

    public interface onImprimiuListener  { public void onImprimiu(String msg); } ;

    /**
     * The printer is built once per instance with the address read in the constructor, so later
     * changes to m_printeraddr do not reach it. On failure the progress dialog is dismissed, the
     * library's last error is shown, and the listener, if set, is told.
     */
    private void SetZPrinter()
    {
        this.zprinter = null;
        zprinter = new BluetoothPrinter(m_ctx, MainMod.config_PrinterModel, m_printeraddr);
        zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
                @Override
                public void onPrinterReady(boolean ok, int dllReturn, String message) {
                    if (ok == true) {
                    new ImprimeClass().execute();

                    } else {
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
     * This always ends the printer task and returns true.
     */
    private boolean ImprimeTesteQRCode( )
    {
        zprinter.L("Conteúdo representado pelo QR-Code" );
        zprinter.NewLine();
        zprinter.NewLine();
        // Sunmi V2 gets the short test string and 37 instead of 59 as the QR-code argument.
        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
        {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode, false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode, 59, "ATCUD 1234567");
        }else
        {
            zprinter.LMultiLine(MainMod.String_Teste_QRCode_small, false);
            zprinter.printQRCode(MainMod.String_Teste_QRCode_small, 37, "ATCUD 1234567");

        }
        zprinter.EndPrinterTask();
        return true;

    }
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


    private void PrintLogo()
    {
        try {
            float dim = zprinter.getPaperWidth();

            // The maximum logo height is scaled by 1.5 and truncated, then treated as millimetres
            // and converted to pixels with the device display metrics, not the printer's. A
            // setting of 20 gives 30 mm, about 377 px on a 320 dpi screen (30 × 320 / 25.4).
            // Despite its name, desiredHeightDip holds pixels.
            int desiredHeight = (int)(MainMod.config_ParamGeral_Div.LogotipoAlturaMaxTalao * 1.5) ;

            float desiredHeightDip = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    desiredHeight,
                    m_ctx.getResources().getDisplayMetrics()
            );

            Bitmap bmlogo = null ;

            // With no maximum height set, the paper width is passed for both dimensions.
            if( MainMod.config_ParamGeral_Div.LogotipoAlturaMaxTalao != 0 )
            {
                bmlogo = Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeByteArray(MainMod.config_ParamGeral_Div.Logotipo, 0, MainMod.config_ParamGeral_Div.Logotipo.length), (int)desiredHeightDip, (int)dim);
            } else
            {
                bmlogo = Funcoes.bitmap_getResizedBitmap(BitmapFactory.decodeByteArray(MainMod.config_ParamGeral_Div.Logotipo, 0, MainMod.config_ParamGeral_Div.Logotipo.length), (int)dim, (int)dim);
            }
            zprinter.PrintImage(bmlogo, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prints one ticket per unit of each product of the document marked to print on closing,
    // listing the lines that belong to it.
    private void ImpTaloesFecho() {
        // Only 0 skips; any other value prints tickets.
        if( MainMod.ImpTalaoProdutosFecho == 0)
            return ;

        zprinter.NewLine();
        zprinter.NewLine();
        zprinter.ShowList( true,true);

        DB_Empresa m_db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        try {
            m_db.open();

            // The inner joins keep only lines whose product has ImpTalaoFecho=1 and that have a
            // matching MovCliente header. Rows come in NumRegisto order.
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
            // The quantity is read as an integer, so a fractional quantity is truncated. For
            // example, 2.5 prints 2 tickets, and zero or a negative quantity prints none.
            int quantNormal = cursor.getInt(cursor.getColumnIndex("QuantNormal"));
            String produtoDescrAnt = cursor.getString(cursor.getColumnIndex("Descricao"));
            // A null ObsLinha throws here. The catch below then ends the whole loop, so no further
            // tickets are printed for this document.
            String produtoObsLin = cursor.getString(cursor.getColumnIndex("ObsLinha")).trim();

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
                    zprinter.L(Funcoes.string_getString("-",zprinter.getPrintCols()));
                    zprinter.PFont(1);
                    zprinter.SetBold(0);

                    zprinter.L(produtoDescrAnt);

                    if (produtoObsLin.length() > 0) {
                        zprinter.NewLine();

                        zprinter.LMultiLine(produtoObsLin, false);
                    }

                    // Lists the lines whose IdentificaProPrinc equals this line's Identifica. The
                    // query runs again for every copy of the ticket.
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
                        zprinter.R(Funcoes.string_FDNum(cursor1.getDouble(cursor1.getColumnIndex("QuantNormal")), MainMod.config_ParamGeral.CasaDecQuant), 10);
                        zprinter.L(cursor1.getString(cursor1.getColumnIndex("Descricao")), 15);

                    }
                    cursor1.close();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.NewLine();
                    zprinter.ShowList( true,true);
                }
            }
                cursor.close();

            }catch (Exception e) {

            // The exception is only printed, so the caller sees a normal return.
            System.out.println(e.getMessage());
        } finally {
            if (m_db.Database() != null && m_db.Database().isOpen())
                m_db.close();
        }

    }

}
