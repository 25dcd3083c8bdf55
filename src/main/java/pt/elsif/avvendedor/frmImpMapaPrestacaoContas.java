/*
 * Screen that collects a date range and optional client group, family and subfamily filters for
 * the seller's accounts report, then either opens a preview or prints it. onCreate opens the
 * company database, wires the three buttons and gives the same DB_Empresa to each lookup field. It
 * also sets the end date to today and starts BuscaDataIniMov to fill the start date in the
 * background. ProcessaListagem reads the current filter values and sends them to the preview
 * activity, the PDF printer or the Bluetooth printer. The database handle is closed on pause, back
 * and cancel, and reopened on resume and on return from the preview, so every use of m_dbe expects
 * it to be open.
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

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImpMapaPrestacaoContas extends Activity {
	Context m_ctx;
	CTabUtilizador m_utilizador;
    DB_Empresa m_dbe;
    /**
     * Closing here pairs with the open in onResume, so the connection is released whenever the
     * screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        FuncoesDB.DbEmp_Close(m_dbe);
    }
    /**
     * Reopens the database when the preview started by ProcessaListagem returns, because onPause
     * closed it while that activity was in front.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_dbe.open();
    }
    protected void onResume() {
        super.onResume();
        m_dbe.open();
    }
    public void onBackPressed() {
        FuncoesDB.DbEmp_Close(m_dbe);
        super.onBackPressed();
    }
    
    /**
     * True when Funcoes reports a big display; it only decides which layout onCreate inflates.
     */
    private boolean bigscr = false;
    
    EButton butVer;
    EButton butImprimir;
    EButton butCancelar;
    
    Edata edatDataInicial;
    Edata edatDataFinal;
    CTabPesqDefault ctabGrupoCli;
    CTabPesqDefault ctabFamCli;
    CTabPesqDefault ctabSubFamCli;
    
    /**
     * Builds the launch intent, storing the user as a serializable extra under the key Utilizador.
     */
    public static Intent GetBaseIntent(Context ctx, CTabUtilizador pUser) {
        Intent it = new Intent(ctx, frmImpMapaPrestacaoContas.class);
        Bundle b = new Bundle();
        b.putSerializable("Utilizador", pUser);
        it.putExtras(b);
        return it;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        m_ctx = this;
        
        // Ler Database 
        m_dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        // Opened before the lookup fields are set up, because each of them receives this same
        // handle.
        m_dbe.open();
        
        super.setTitle("Mapa de Prestação de Contas do Vendedor");
        
        bigscr = Funcoes.boolean_IsBigDisplay();     
        // Both layouts must define the same view ids, since the findViewById calls below do not
        // depend on which one was inflated.
        if (bigscr)
        	super.setContentView(R.layout.frm_imp_mapaprestacaocontas_tab);
        else
        	super.setContentView(R.layout.frm_imp_mapaprestacaocontas);
        
        Bundle ex = getIntent().getExtras();
        if (ex != null) {
            if (ex.containsKey("utilizador")) {
                m_utilizador = (CTabUtilizador)ex.getSerializable("utilizador");
            }
        }
        
        butVer = (EButton) findViewById(R.id.frmMapaPrestacaoContas_butVer);
        butVer._setAutoResizeImgs(false);
        butVer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessaListagem("V");
			}
		});
        
        butImprimir = (EButton) findViewById(R.id.frmMapaPrestacaoContas_butImprimir);
        butImprimir._setAutoResizeImgs(false);
        butImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessaListagem("I");
			}
		});
        
        
        
        butCancelar = (EButton) findViewById(R.id.frmMapaPrestacaoContas_butCancelar);
        butCancelar._setAutoResizeImgs(false);
        butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                FuncoesDB.DbEmp_Close(m_dbe);
                finish();
			}
		});
        
        edatDataInicial = (Edata) findViewById(R.id.frmMapaPrestacaoContas_edatDataInicial);
        edatDataFinal = (Edata) findViewById(R.id.frmMapaPrestacaoContas_edatDataFinal);
		
		ctabGrupoCli = (CTabPesqDefault) findViewById(R.id.frmMapaPrestacaoContas_ctabGrupoCli);
		ctabGrupoCli._setDBEmpresa(m_dbe);
        ctabGrupoCli._Init(m_ctx, "TabGrupoCli", "", false);
        ctabGrupoCli._setInicialText("Todos os Grupos - Clique para selecionar");
        
        ctabFamCli = (CTabPesqDefault) findViewById(R.id.frmMapaPrestacaoContas_ctabFamCli);
        ctabFamCli._setDBEmpresa(m_dbe);
        ctabFamCli._Init(m_ctx, "TabFamCli", "", false);
        ctabFamCli._setInicialText("Todas as Famílias - Clique para selecionar");
        
        ctabSubFamCli = (CTabPesqDefault) findViewById(R.id.frmMapaPrestacaoContas_ctabSubFamCli);
        ctabSubFamCli._setDBEmpresa(m_dbe);
        ctabSubFamCli._Init(m_ctx, "TabSubFamCli", "", false);
        ctabSubFamCli._setInicialText("Todas as Subfamílias - Clique para selecionar");

        // The end date is set to today at once, but the start date is filled only when the
        // background task finishes, so until then it holds whatever Edata starts with.
        edatDataFinal._setDataNow();
        new BuscaDataIniMov().execute(new Void[]{});

        super.onCreate(savedInstanceState);
       
    } 
    
    private void ProcessaListagem(String ModoTTransferencia) {
        if (ModoTTransferencia.equals("V")) {
        	Intent intent = frmImpMapaPrestacaoContasPreview.GetBaseIntent(m_ctx, edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), ctabGrupoCli._getConteudo().Codigo, ctabFamCli._getConteudo().Codigo, ctabSubFamCli._getConteudo().Codigo);
            // Started for a result so that onActivityResult runs on return and reopens the
            // database.
            startActivityForResult(intent, MainMod.FRMIMPMAPAEXISTESTKPREVIEW);
        }
        else if (ModoTTransferencia.equals("I")) {
            // Kept in m_dialog so the completion listeners can dismiss it. It is shown before the
            // printer type or Bluetooth is checked, so the Bluetooth-off branch passes it to
            // Funcoes.TostaBluetooth.
            m_dialog = ProgressDialog.show(m_ctx, "Imprimindo!", "Aguarde por Favor!", true);
        	if(MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument) {
        		ImprimePDF pdf = new ImprimePDF(m_ctx, m_dialog);
            	pdf.setDBEmpresa(m_dbe);
                pdf.setOnImprimiuListener(new ImprimePDF.onImprimiuListener() {
					@Override
					public void onImprimiu(String msg, String fileName) {
						m_dialog.dismiss();
						// A non-blank message means failure: play the fail sound and show the
						// message. A blank one means the PDF was produced, and its file name is
						// handed to an external app by package name.
						if(msg.trim().length() > 0) {
							VibraSounds.Play_Fail(m_ctx);
							new Alert(m_ctx).ShowInfoAlert("Atenção", msg, "OK");
						} else {
							Funcoes.void_SendPDF2App((Activity) m_ctx, "com.happy2print.premium", fileName);
						}
					}
				});
                pdf.ImprimePrestacaoContas(edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), ctabGrupoCli._getConteudo().Codigo, ctabFamCli._getConteudo().Codigo, ctabSubFamCli._getConteudo().Codigo);
        	}
        	else {
	            // Printing on a physical printer needs Bluetooth on; this check runs after the
	            // progress dialog is already visible.
	            if (Funcoes.CheckBluetoothEnabled((Activity) m_ctx)) {        	
	            	ImprimeDocs docImp = new ImprimeDocs(m_ctx, m_dialog, false);
	            	docImp.setDBEmpresa(m_dbe);
	                docImp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
						@Override
						public void onImprimiu(String closeMsg) {
							m_dialog.dismiss();
						}
					});
	                docImp.ImprimePrestacaoContas(edatDataInicial._getDataAMD(), edatDataFinal._getDataAMD(), ctabGrupoCli._getConteudo().Codigo, ctabFamCli._getConteudo().Codigo, ctabSubFamCli._getConteudo().Codigo);
	            } else {
	        		Funcoes.TostaBluetooth(m_ctx, m_dialog);
	        	}
        	}
        }
    }

    private class BuscaDataIniMov extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Fallback start date, worked out from the current year and month; it is kept when the
            // query finds no row or fails.
            String dataBase = Funcoes.string_getDataIniFimParaMovs("I", Funcoes.int_getCurrentYear(), Funcoes.int_getCurrentMonth());
            // Any exception is swallowed, so a failed query silently leaves the fallback date.
            try {
                // Gets the earliest Data among movements not yet registered on the server
                // (registoserver null or 0) across the client, product and order-line tables.
                // Product movements count only when Fechado is S. For example, if the oldest
                // unsent client movement is older than any unsent product or order line, its date
                // becomes the start date.
                Cursor c = m_dbe.Database().rawQuery(" Select Data from MovCliente Where ifnull(registoserver,0)=0 " +
                        " union " +
                        " Select Data from MovProduto Where ifnull(registoserver,0)=0 and Fechado='S' " +
                        " union " +
                        " Select Data from MovEncLin Where ifnull(registoserver,0)=0 " +
                        " Order By Data Limit 1", null);
                if (c != null) {
                    // moveToFirst is false on an empty result, which leaves dataBase at the
                    // fallback.
                    if (c.moveToFirst())
                        dataBase = FuncoesDB.cs(c, "Data");
                    c.close();
                }
            } catch (Exception err) {

            }
            return dataBase;
        }

        @Override
        protected void onPostExecute(String dataBase) {
            // Runs on the UI thread, which is why the Edata is updated here and not in
            // doInBackground.
            edatDataInicial._setDataAMD(dataBase);
            super.onPostExecute(dataBase);
        }
    }
    /**
     * Shared by ProcessaListagem and the print listeners; it holds the dialog of the latest print
     * request.
     */
    ProgressDialog m_dialog;
}
