/*
 * Runs the app's main menu screen. It lays out the module buttons and the options menu, loads the
 * active company's configuration into MainMod's static fields, and drives the server flows for a
 * full data import, a stock top-up import and sending movements. onCreate sets up the views and
 * ends with CheckBaseDados, whose DBCrypt step must finish before LoadDados reads the
 * configuration and company databases in the background and then shows or hides the button rows.
 * Each server action is a chain of listener callbacks (service check, device registration,
 * pending-movement check, user confirmation) that ends in an AsyncTask making ksoap2 calls and
 * downloading or uploading files in chunks. After a finished import or send the screen is
 * reloaded, so the labels and button rows show the state just written.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.avvendedor.Alert.RetAlertListener;
import pt.elsif.avvendedor.Alert.RetAlertListenerWithTag;
import pt.elsif.avvendedor.DBCrypt.onTerminouListener;
import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

/**
 * The activity keeps no data of its own beyond view references and a few flags. The configuration
 * it reads and writes lives in MainMod's static fields, which the module screens opened from here
 * read as well.
 */
public class WMenu extends Activity {

	/**
	 * mctx and m_activity are both set to this in onCreate. mctx serves as the Context for
	 * dialogs, databases and intents, and m_activity is handed to ServiceConnect.
	 */
	private Context mctx;
	private TextView txtEmpresa;
	private TextView txtGuia;
	private TextView txtVendedor;
	/**
	 * Set by the doInBackground of the two permission-check tasks and read by their onPostExecute.
	 * The import tasks declare their own lastErrorMsg, which hides this one inside them.
	 */
	private String lastErrorMsg = "";
	Esel eselVendedores;
	Esel eselUtilizadores;
	Activity m_activity;
	        
	private MenuItem mnuImporta;
	private MenuItem mnuImportaReforco;
	private MenuItem mnuExporta;
	private MenuItem mnuImpGuia;
	private MenuItem mnuGuiaManual;
	private MenuItem mnuTesteQRCode;

	/**
	 * Bound in onCreate to the UpdateClient view R.id.updClientMenu. It is initialised in
	 * LoadDados.onPostExecute, once the server settings are known.
	 */
	private UpdateClient updClient;
	
	/**
	 * Copied from Funcoes.boolean_IsBigDisplay after the layout is chosen. It selects the 128 or
	 * 64 pixel button drawables and the 64 or 48 pixel menu icons.
	 */
	private boolean bigscr=false;
		
    /**
     * Options menu item ids. Menu.FIRST is 1, so these are 1 to 7, and onOptionsItemSelected
     * compares item ids against them.
     */
    private static int mnuManutEmpresas = Menu.FIRST+0;
	private static int mnuImportaDados = Menu.FIRST+1;
	private static int mnuExportaDados = Menu.FIRST+2;
	private static int mnuImportaDadosReforco = Menu.FIRST+3;
	private static int mnuGuiaMan = Menu.FIRST+4;
	private static int mnuImpGuiaServer= Menu.FIRST+5;
	private static int mnuQRCode= Menu.FIRST+6;

	LinearLayout lo_Botoes1;
	LinearLayout lo_Botoes2;
	LinearLayout lo_Botoes11;
	LinearLayout lo_BotoesImportarDados;
	LinearLayout lo_Botoes3;
	LinearLayout lo_RelatorioAtrib;
	
	EButton butClientes;
	EButton butEncomendas;
	EButton butFaturacao;
	EButton butFaturacaoTouch;
	EButton butRecibos;
	EButton butListagens;
	EButton butImportarDados;
	EButton butTabaco;
	EButton but2Vias;
	
	EButton butImpRelAtrib;
	
	ListViewManager lvwTeste;
	VerticalScrollView vsc;
	
	/**
	 * Progress dialog used only by printGuiaServer. Its print listeners dismiss it when printing
	 * ends.
	 */
	ProgressDialog m_pgDialog;
	private boolean mNaoExistemEmpresas = false;
	/**
	 * isLoading is true while an import task runs. During that time onConfigurationChanged
	 * reapplies temporientation, the requested orientation saved when the task started.
	 */
	private boolean isLoading= false;
	private int temporientation= 0;
	
	
	/**
	 * Shared progress dialog for the attribution report and the QRCode test print. It is
	 * reassigned on each print, and the print listener dismisses whichever dialog is current at
	 * that moment.
	 */
	ProgressDialog dialog;
	/**
	 * appname, apppackage and appversion are filled in onCreate and passed to
	 * updClient.InitUpdateClient once the data has loaded.
	 */
	private String appname = "";
	private String apppackage = "";
	private String appversion = "";
	
	/**
	 * Listings dialog, rebuilt on every tap of the listings button. It is kept in a field so its
	 * Cancel handler can dismiss it.
	 */
	Dialog dlg_mnuList;

    /**
     * Closes the shared company and configuration databases when the activity goes away.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	try{
    		// Each close has its own try, so a failure on the first database, such as a null
    		// handle, does not stop the second from closing.
    		if (MainMod.dbEmp.Database().isOpen()) MainMod.dbEmp.close();
    	} catch (Exception e){}
    	try{
    		if (MainMod.dbConfig.Database().isOpen()) MainMod.dbConfig.close();
    	} catch (Exception e){}
    	
    }
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen. It checks permissions, loads the SQLCipher libraries once,
        // works out the app version, picks a layout, wires every button, and finally starts the
        // database check that leads to the data load.
        super.onCreate(savedInstanceState);
        mctx= this;
        m_activity = this;
        
		// The screen density is stored first because MainMod.Medidas_Densi scales the button sizes
		// below with it.
		MainMod.Densidade_Display = getResources().getDisplayMetrics().density;
		MainMod.BAZ_HeightBig = 60;
		MainMod.BAZ_WidthBig = 70;
		MainMod.BAZ_Height = 60;
		MainMod.BAZ_Width = 70;
		// The base sizes of 60 and 70 are assigned just above, and only then scaled by density. On
		// a density of 2.0 the 60 becomes 120 if Medidas_Densi multiplies by the stored density.
		MainMod.BAZ_HeightBig = MainMod.Medidas_Densi(MainMod.BAZ_HeightBig); 
		MainMod.BAZ_WidthBig = MainMod.Medidas_Densi(MainMod.BAZ_WidthBig);
		MainMod.BAZ_Height = MainMod.Medidas_Densi(MainMod.BAZ_Height); 
		MainMod.BAZ_Width = MainMod.Medidas_Densi(MainMod.BAZ_Width);
        // If any permission is still missing, the CheckPermissions screen is started and this
        // activity finishes at once. None of the setup below runs in that case.
        if (MainMod.checkPermissions(mctx).length>0){
        	Intent intent = new Intent(mctx, CheckPermissions.class);
        	startActivity(intent);
        	this.finish();
        	return ;
        }

        apppackage = mctx.getPackageName();
        appversion = "";
        MainMod.MsgAvisoAlteraClientesServer = false;
        // MainMod.SQLCipherLoadLibs is a process-wide flag, so SQLiteDatabase.loadLibs runs only
        // for the first menu created in the process.
        if (!MainMod.SQLCipherLoadLibs)
        {
			SQLiteDatabase.loadLibs(mctx);
			MainMod.SQLCipherLoadLibs = true;
	    	// Opens and closes DB_DeviceID once, right after the libraries load. An open failure
	    	// is only printed, and the finally block still closes the handle if it did open.
	    	DB_DeviceID abertura = new DB_DeviceID(mctx);
	    	try
	    	{
	    		abertura.open();
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	finally
	    	{
	        	if (abertura.Database().isOpen()) abertura.close();
	    	}

        }
    	
        // Builds MainMod.Mov_AppVersion from the manifest versionName. The part before the first
        // dot and the part after it are each passed through Funcoes.string_Zerar with width 4,
        // then joined with "0000" between them.
        try {
        	appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        	// For versionName "3.12", v1 is "3" and v2 is "12"; for "1.2.3", v2 is "2.3". A name
        	// with no dot makes substring(0, -1) throw, which lands in the catch below.
        	String v1=appversion.substring(0, appversion.indexOf("."));
        	String v2=appversion.substring(appversion.indexOf(".")+1);
        	v2 = Funcoes.string_Zerar(v2,4);
        	MainMod.Mov_AppVersion = Funcoes.string_Zerar(v1,4)+"0000"+v2;
        	
        } catch (Exception e) {
        	// On any failure the title shows no version. Mov_AppVersion keeps whatever value it
        	// had before.
        	appversion ="";
        }
        
	    appname = getResources().getString(R.string.app_name);
	    setTitle(appname+" - v"+appversion);

	    
	    // Display size comes from the "ecra" setting, default "1". A non-numeric value is printed
	    // and the default 1 is kept.
	    int displaysize = 1;
		try {
			displaysize= Integer.valueOf(SaveSettings.getStringSetting(mctx, "ecra", "1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainMod.displaySize= displaysize;
		// Value 2 selects the small layout, 0 the normal one, and 1 the tablet layout with the
		// big-display flag set. Any other value sets no layout at all.
		if(MainMod.displaySize == 2)
		{
			Funcoes.SetIsBigDisplay_(false);
	        setContentView(R.layout.frmwmenu_peq);	
		}
		else if( MainMod.displaySize == 0)
		{
			Funcoes.SetIsBigDisplay_(false);
	        setContentView(R.layout.frmwmenu);	
		}
		else if( MainMod.displaySize == 1)
		{
			Funcoes.SetIsBigDisplay_(true);
	        setContentView(R.layout.frmwmenu_tab);	
		}


        
        // Read after SetIsBigDisplay_ so that bigscr matches the layout chosen just above.
        bigscr = Funcoes.boolean_IsBigDisplay();
        
        // These lookups need the layout set above. All view ids are resolved against whichever of
        // the three layouts was loaded.
        txtEmpresa = (TextView)findViewById(R.id.WMenu_txtEmpresa);
        txtVendedor = (TextView)findViewById(R.id.WMenu_txtVendedor);
        txtGuia = (TextView)findViewById(R.id.WMenu_txtGuia);
        
       	lo_BotoesImportarDados = (LinearLayout)findViewById(R.id.WMenu_loImportarDados);
       	lo_Botoes1 = (LinearLayout)findViewById(R.id.WMenu_loBotes1);
       	lo_Botoes2 = (LinearLayout)findViewById(R.id.WMenu_loBotes2);
       	lo_Botoes3 = (LinearLayout)findViewById(R.id.WMenu_loBotes3);
       	lo_Botoes11 = (LinearLayout)findViewById(R.id.WMenu_loBotes11);
       	lo_RelatorioAtrib = (LinearLayout)findViewById(R.id.WMenu_loRelatorioAtrib);

       	vsc= (VerticalScrollView) findViewById(R.id.scrollview1);
       	butTabaco = (EButton)findViewById(R.id.WMenu_butTabaco);
       	butTabaco._setAutoResizeImgs(false);
       	if (bigscr) 
       		butTabaco.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.cigarettes_128, 0, 0);
       		else
       		butTabaco.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.cigarettes_64, 0, 0);
       		
       	// Opens the tobacco module after the three gates shared by every module button. The app
       	// version must be current, a company database must exist (otherwise the server import
       	// starts instead), and movements must not be blocked.
       	butTabaco.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
				        // MainMod.CheckLastVersion fails when the stored LastVersion does not
				        // accept this app version. The user then only sees the warning text and
				        // nothing opens.
				        if (!MainMod.CheckLastVersion())
				        {
				        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
				        	return ;
				        }
				        
						// With no company database yet, a tap turns into the server import flow
						// instead of opening the module.
						if (!MainMod.ExisteEmpresa(mctx))
						{
							ImportarDadosServidor();
							return;
						}

						// BloqMovDepoisTransf is set to -1 after a send made while it was 1. From
						// then on every module stays blocked until data is imported again.
						if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
						{
							VibraSounds.Play_Fail(mctx);
							new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
							return;
						}

						

						Intent intent= frmTabaco.GetBaseIntent(mctx,"","","","","");
						// Started for a result, but onActivityResult only reacts to
						// FRMSELEMPRESAS, so returning from this form changes nothing on the menu.
						startActivityForResult(intent, MainMod.FRMTABACO);

						
					}
					
				});

       	butImpRelAtrib = (EButton)findViewById(R.id.WMenu_butImpRelatorioAtrib);
       	butImpRelAtrib._setAutoResizeImgs(false);
       	// Reprints the last attribution report, whose id and date LoadDados found in the settings
       	// UltRelAtrib and UltRelAtribData. This button only checks the app version, not the
       	// company or block gates.
       	butImpRelAtrib.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View arg0) {
		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				// The dialog is shown before choosing a printer path. The PDF listener, the
				// Bluetooth listener and Funcoes.TostaBluetooth each receive it, so it is
				// dismissed on every path.
				dialog = ProgressDialog.show(mctx, "Imprimindo!", "Aguarde por Favor!", true);	
				
				// With the PDF document model nothing goes over Bluetooth. ImprimePDF writes a
				// file and the listener hands it on.
				if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument )
				{
					ImprimePDF tmpImp = new ImprimePDF(mctx, dialog);
					tmpImp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener()
						{

							@Override
							public void onImprimiu(String erro, String filename) {
								dialog.dismiss();
								// An empty error string means success. The produced file name is
								// then handed to the external app named by the package string,
								// through Funcoes.void_SendPDF2App.
								if (erro.trim().length()>0)
								{
									VibraSounds.Play_Fail(mctx);
									new Alert(mctx).ShowInfoAlert("Atenção", erro, "OK");
									return ;
								}
								else
								{
							        Funcoes.void_SendPDF2App((Activity) mctx, "com.happy2print.premium", filename);
								}
							}
						});
					tmpImp.ImprimeRelAtrib(SaveSettings.getStringSetting(mctx,"UltRelAtrib",""),SaveSettings.getStringSetting(mctx,"UltRelAtribData",""));					
				}
				else if (Funcoes.CheckBluetoothEnabled((Activity)mctx))
				{
					ImprimeDocs tmpImp = new ImprimeDocs(mctx, dialog, false);
					tmpImp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener()
					{

						@Override
						public void onImprimiu(String erro) {
							dialog.dismiss();
						}
					});
					// Bluetooth printing path. It is reached only when
					// Funcoes.CheckBluetoothEnabled returns true; otherwise TostaBluetooth handles
					// the dialog.
					tmpImp.ImprimeRelAtrib();					
				}
				else
					Funcoes.TostaBluetooth(mctx, dialog);			
			}
       	});
       	
       	
       	
       	butImportarDados = (EButton)findViewById(R.id.WMenu_butImportarDados);
       	butImportarDados._setAutoResizeImgs(false);
       	butImportarDados.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.pda_into_128, 0, 0);
       	// The import button has no gates. It shows on its own when movements are blocked, which is
       	// exactly when a new import is needed.
       	butImportarDados.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ImportarDadosServidor();

				
			}
       		
       	});
       	

       	
       	
       	
       	butFaturacao = (EButton)findViewById(R.id.WMenu_butFaturas);
       	
       	if (bigscr) 
       		butFaturacao.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.fatura_128, 0, 0);
       		else
       		butFaturacao.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.fatura_64, 0, 0);
       	butFaturacao._setAutoResizeImgs(false);
       	// Opens invoicing after the same three gates as the tobacco button.
       	butFaturacao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				if (!MainMod.ExisteEmpresa(mctx))
				{
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
				{
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
					return;
				}
				

				Intent intent= frmFacturaCli0.GetBaseIntent(mctx);
				startActivityForResult(intent, MainMod.FRMFACTURACLI0);
				
			}
       		
       	});

       	butClientes = (EButton)findViewById(R.id.WMenu_butClientes);
       	butClientes._setAutoResizeImgs(false);
       	if (bigscr) 
       		butClientes.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.clientes_128, 0, 0);
       		else
       		butClientes.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.clientes_64, 0, 0);
       		
       	// Opens the customer file after the same version, company and block gates.
       	butClientes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				if (!MainMod.ExisteEmpresa(mctx))
				{
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
				{
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
					return;
				}
				
				Intent intent= frmClientes.GetBaseIntent(mctx);
				startActivityForResult(intent, MainMod.FRMCLIENTES);
			}
		});
       	
       	butListagens = (EButton)findViewById(R.id.WMenu_butListagens);
       	butListagens._setAutoResizeImgs(false);
       	if (bigscr) 
       		butListagens.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.printer_128, 0, 0);
       		else
       		butListagens.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.printer_64, 0, 0);
       	// Shows the listings dialog after the usual gates. Each report button inside loads the
       	// user linked in config_ExportVendedores.UtilAssoc and opens the matching report form.
       	butListagens.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				if (!MainMod.ExisteEmpresa(mctx))
				{
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
				{
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
					return;
				}
				
				// A new Dialog is built on every tap, and its listeners are wired against the
				// layout just set.
				dlg_mnuList= new Dialog(mctx);
				dlg_mnuList.setTitle("Listagens do Vendedor");
				// Themes without a title TextView give null here, so the centring and the text
				// size are skipped.
				TextView t = (TextView)dlg_mnuList.findViewById(android.R.id.title);
				if (t != null)
				{
					t.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
					t.setTextSize(20);
				}
				// Displays 0 and 1 share the regular listings layout; only size 2 uses the compact
				// one.
				if(MainMod.displaySize == 2)
				{
					dlg_mnuList.setContentView(R.layout.frmmenulistagens_peq);	
				}
				else if( MainMod.displaySize == 0)
				{
					dlg_mnuList.setContentView(R.layout.frmmenulistagens);	
				}
				else if( MainMod.displaySize == 1)
				{
					dlg_mnuList.setContentView(R.layout.frmmenulistagens);	
				}
				Button Extrato = (Button)dlg_mnuList.findViewById(R.id.frmmenuListagens_Extrato);
				Extrato.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Each report gets its own freshly loaded CTabUtilizador. This way a
						// change of user association since the last tap is picked up.
						CTabUtilizador uttmp=new CTabUtilizador();
						uttmp.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent i= frmImpExtratoCliente.GetBaseIntent(mctx, uttmp);
						startActivityForResult(i,MainMod.FRMIMPEXTRATOCLIENTE);

					}
				});

				Extrato = (Button)dlg_mnuList.findViewById(R.id.frmmenuListagens_ExisteStk);
				Extrato.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						CTabUtilizador uttmp=new CTabUtilizador();
						uttmp.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent i= frmImpMapaExisteStk.GetBaseIntent(mctx, uttmp);
						startActivityForResult(i,MainMod.FRMIMPMAPAEXISTESTK);
					}
				});

				Extrato = (Button)dlg_mnuList.findViewById(R.id.frmmenuListagens_DiarioMov);
				Extrato.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						CTabUtilizador uttmp=new CTabUtilizador();
						uttmp.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent i= frmImpDiarioMov.GetBaseIntent(mctx, uttmp);
						startActivityForResult(i,MainMod.FRMIMPDIARIOMOV);
					}
				});

				Extrato = (Button)dlg_mnuList.findViewById(R.id.frmmenuListagens_PrestCont);
				Extrato.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						CTabUtilizador uttmp=new CTabUtilizador();
						uttmp.LoadDB(mctx, MainMod.config_ExportVendedores.UtilAssoc);
						Intent i= frmImpMapaPrestacaoContas.GetBaseIntent(mctx, uttmp);
						startActivityForResult(i,MainMod.FRMIMPMAPAPRESTACAOCONTAS);
					}
				});

				// Cancel only dismisses the dialog. The report buttons leave it open behind the
				// report form.
				EButton ExtrCancelar = (EButton)dlg_mnuList.findViewById(R.id.frmmenuListagens_Cancelar);
				ExtrCancelar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						dlg_mnuList.dismiss();
					}
				});

				dlg_mnuList.show();
			}			
		});

       	butEncomendas = (EButton)findViewById(R.id.WMenu_butEncomendas);
       	butEncomendas._setAutoResizeImgs(false);
       	if (bigscr) 
       		butEncomendas.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.package_128, 0, 0);
       		else
       		butEncomendas.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.package_64, 0, 0);
       		
       	// Opens orders after the same three gates as the other module buttons.
       	butEncomendas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				if (!MainMod.ExisteEmpresa(mctx))
				{
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
				{
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
					return;
				}
				Intent intent = frmEncomendas.GetBaseIntent(mctx);
				startActivityForResult(intent, MainMod.FRMENCOMENDAS);				
			}       		
       	});
       	
       	butRecibos = (EButton)findViewById(R.id.WMenu_butRecibos);
       	butRecibos._setAutoResizeImgs(false);
       	if (bigscr) 
       		butRecibos.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.payment2_128, 0, 0);
       		else
       		butRecibos.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.payment2_64, 0, 0);
       	
       	// Opens receipts after the same three gates.
       	butRecibos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        if (!MainMod.CheckLastVersion())
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
		        	return ;
		        }
				
				if (!MainMod.ExisteEmpresa(mctx))
				{
					ImportarDadosServidor();
					return;
				}

				if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
				{
					VibraSounds.Play_Fail(mctx);
					new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
					return;
				}
				
				Intent intent = frmRecibos.GetBaseIntent(mctx);
				startActivityForResult(intent, MainMod.FRMRECIBOS);
			}
		});
       	
       	but2Vias = (EButton)findViewById(R.id.WMenu_but2Vias);
       	but2Vias._setAutoResizeImgs(false);
       	if (bigscr) 
       		but2Vias.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.vias2_128, 0, 0);
       		else
       		but2Vias.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.vias2_64, 0, 0);
       	

       	// Opens second copies of invoices after the same three gates.
       	but2Vias.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

			        if (!MainMod.CheckLastVersion())
			        {
			        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
			        	return ;
			        }
					
					if (!MainMod.ExisteEmpresa(mctx))
					{
						ImportarDadosServidor();
						return;
					}

					if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
					{
						VibraSounds.Play_Fail(mctx);
						new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
						return;
					}
					

					Intent intent= frmFacturaCli_2Via.GetBaseIntent(mctx);
					startActivityForResult(intent, MainMod.FRMFACTURAS_2VIAS);
					
				}
		       		
		       	});

		       	
		       	butFaturacaoTouch = (EButton)findViewById(R.id.WMenu_butFaturasTouch);
		       	butFaturacaoTouch._setAutoResizeImgs(false);

		       	if (bigscr) 
		       		butFaturacaoTouch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.fatura_touch_128, 0, 0);
		       		else
		       		butFaturacaoTouch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.fatura_touch_64, 0, 0);


		       	// Opens the touch invoicing screen after the same three gates.
		       	butFaturacaoTouch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

				        if (!MainMod.CheckLastVersion())
				        {
				        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
				        	return ;
				        }
						
						if (!MainMod.ExisteEmpresa(mctx))
						{
							ImportarDadosServidor();
							return;
						}

						if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
						{
							VibraSounds.Play_Fail(mctx);
							new Alert(mctx).ShowInfoAlert("Atenção",MainMod.MsgBloqMovDepoisTransf,"OK");
							return;
						}
						

						Intent intent= frmFacturaTouch_0.getBaseIntent(mctx);
						startActivityForResult(intent, MainMod.FRMFACTURATOUCH_0);
						
					}
		       		
		       	});       	
       	UpdateClient upd = (UpdateClient)findViewById(R.id.updClientMenu);
       	updClient= upd;
       	// An app update is allowed only when VerificaExistenciaMovimentos reports neither unsent
       	// movements nor open documents. Otherwise its message is shown with the reasons appended.
       	updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() {

				@Override
				public void onButUpdate(Context ctx) {
					
					VerificaExistenciaMovimentos vrf = new VerificaExistenciaMovimentos(mctx);
					vrf.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener()
					{
						@Override
						public void onVerified(boolean movimentos, boolean temdocabertos, String Message) {
							
							// With both conditions true, both reason lines are added after the
							// fixed refusal line.
							if (temdocabertos || movimentos)
							{
								String msg = Message;
								
								msg+="\r\nA actualização não é possível neste momento";
								if(temdocabertos) msg +="\r\nTem documentos em aberto";
								if(movimentos)        msg +="\r\n" + " Tem documentos por enviar para o servidor";
								
								new Alert(mctx).ShowInfoAlert("Atenção", msg, "OK");
							}
							else
							{
								// BeginUpdate runs only on the clear path. updClient must already
								// have been initialised by LoadDados, which happens after the
								// first data load.
								updClient.BeginUpdate();					
							}
					
						}							
					});
					vrf.Verifica();
 				}
       		});

       	
    	// Started last, so every view reference above is set before LoadDados.onPostExecute writes
    	// into them.
    	CheckBaseDados();

    	vsc._setScrollableListviews(false);
    }

    /**
     * Runs DBCrypt and only then loads the configuration. LoadDados opens the company database, so
     * it must wait for DBCrypt's onTerminou callback.
     */
    private void CheckBaseDados(){
       	DBCrypt deCrypt = new DBCrypt(mctx);
       	deCrypt.setOnTerminouListener(new onTerminouListener()
		{
			@Override
			public void onTerminou(boolean sucesso, String erro) {
				// On success the configuration load starts straight away, in the background.
				if (sucesso)
				{
			    	LoadDados lddados = new LoadDados();
			    	lddados.execute();
				}
				else 
				{
					String emsg2mostrar = erro;
					emsg2mostrar += "\n\nNão foi possível abrir a base de dados.\nProvavelmente está danificada!\nPretende Importar Novos Dados?";
					VibraSounds.Play_Fail(mctx);
					Alert al=new Alert(mctx);
					// On failure the user sees DBCrypt's error plus a question. "Sim" (result 1)
					// only runs LoadDados again, and any later import is offered by LoadDados
					// itself.
					al.Show2ButtonAlert("Atenção!", emsg2mostrar, "Sim", "Não");
					al.setOnRetAlertListener(new Alert.RetAlertListener()
					{
						@Override
						public void RetAlert(Context ctx, int result, String text1,
								String text2, String text3) {
							if (result==1)
							{
						    	LoadDados lddados = new LoadDados();
						    	lddados.execute();
							}
						}
					});
				}
			}
		});
		// Processa starts the work. The listener above must be set first or the result would be
		// lost.
		deCrypt.Processa();   	
    }
    
	
    /**
     * Back does not call super. The activity finishes only when the user confirms with "Sim"
     * (result 1), and "Não" leaves it running.
     */
    public void onBackPressed() {
		Alert al = new Alert(mctx);
		al.Show2ButtonAlert("Atenção!", "Confirma a saida da aplicação?", "Sim", "Não");
		al.setOnRetAlertListener(new RetAlertListener()
		{
			@Override
			public void RetAlert(Context ctx, int result, String text1,
					String text2, String text3) {
				if (result==1)
				{
					finish();
				}
			}

		});
	}

    
	@Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig); 
        // Mantém a orientação enquanto os dados estão a ser carregados
        if (isLoading){
        	setRequestedOrientation(temporientation);        
        } 
	}
    
    /**
     * Adds seven items in group Menu.FIRST with orders 1 to 7. The MenuItem references are kept in
     * fields, and the icon sizes follow bigscr.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

    		MenuItem m = menu.add(Menu.FIRST,mnuManutEmpresas,1,"Manutenção de Empresas");
    		if (bigscr)
    			m.setIcon(R.drawable.data_64);
    		else
    			m.setIcon(R.drawable.data_48);
    		
        	m = menu.add(Menu.FIRST,mnuImportaDados,2,"Importação de Dados");
        	mnuImporta = m;
    		if (bigscr)
    			mnuImporta.setIcon(R.drawable.pda_into_64);
    		else
    			mnuImporta.setIcon(R.drawable.pda_into_48);
        	
       		m = menu.add(Menu.FIRST,mnuImportaDadosReforco,3,"Efetuar Reforço de Stock");
        	mnuImportaReforco = m;
    		if (bigscr)
    			mnuImportaReforco.setIcon(R.drawable.pda_into_64);
    		else
    			mnuImportaReforco.setIcon(R.drawable.pda_into_48);
    		
    		
    		m = menu.add(Menu.FIRST,mnuExportaDados,4,"Enviar os Dados para o Servidor");
    		mnuExporta = m;
    		if (bigscr)
    			mnuExporta.setIcon(R.drawable.pda_out_64);
    		else
    			mnuExporta.setIcon(R.drawable.pda_out_48);	

    		
    		m = menu.add(Menu.FIRST,mnuImpGuiaServer,5,"Impressão da Guia Global");
    		mnuImpGuia = m;
    		if (bigscr)
    			mnuImpGuia.setIcon(R.drawable.printer_64);
    		else
    			mnuImpGuia.setIcon(R.drawable.printer_48);	

    		
       		m = menu.add(Menu.FIRST,mnuGuiaMan,6,"Guia Manual");
       		mnuGuiaManual = m;
    		if (bigscr)
    			mnuGuiaManual.setIcon(R.drawable.document_connection_64);
    		else
    			mnuGuiaManual.setIcon(R.drawable.document_connection_48);	
    		
    		
        m = menu.add(Menu.FIRST,mnuQRCode,7,"Teste Impressão QRCode");
        mnuTesteQRCode = m;
		if (bigscr)
			mnuTesteQRCode.setIcon(R.drawable.printer_64);
		else
			mnuTesteQRCode.setIcon(R.drawable.printer_48);	

    		
    		
    	// Returning true makes the menu show.
    	return true;
    }

    
    
    /**
     * Checks a chain of conditions before a full import. A vendor must be configured, the server
     * service must answer, this device must be registered, and no movements may be waiting to be
     * sent. Only then, after the user confirms, does Verifica_AVendedorPodeImportar run.
     */
    private void ImportarDadosServidor()
    {
			// Without a vendor code the server cannot pick this seller's data, so the flow stops
			// before any network call.
			if (MainMod.config_Vendedor.trim().length()==0)
			{
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("ERRO", "Não tem o vendedor configurado na definição da empresa no dispositivo","OK").show();
				return;
			}

			
			//Primeiro verificar se o serviço do servidor está activo
			VerificaServico ser = new VerificaServico(mctx);
			ser.setOnVerifiedListener(new VerificaServico.onVerifiedListener()
			{
				@Override
				public void onVerified(boolean bservico) {

					//Se existe o serviço, procurar pelo Device ID no servidor
					if (bservico)
					{
						// Registration is checked only after the service answered. A failure shows
						// the message returned by VerificaDeviceReg.
						VerificaDeviceReg device = new VerificaDeviceReg(mctx);
						device.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener()
						{

							@Override
							public void onVerified(boolean bdevice,String msg) {
								if (bdevice)
								{
									// Only the movements flag blocks an import here. Open
									// documents alone do not stop it, unlike the send flow.
									VerificaExistenciaMovimentos vrf = new VerificaExistenciaMovimentos(mctx);
									vrf.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener()
									{
										@Override
										public void onVerified(boolean movimentos, boolean temdocabertos, String Message) {
											
											if ( !movimentos) {
												Alert al = new Alert(mctx);
												al.Show2ButtonAlert("Importar Dados", "Confirma a importação dos dados?", "Importar", "Cancelar");
												al.setOnRetAlertListenerWithTag(new RetAlertListenerWithTag() {
													
													@Override
													public void RetAlertWithTag(Context arg0, int result,
															String arg2, String arg3, String arg4, Object mytag) {
														if (result == 1){															
															// Result 1 is the "Importar" button. The server-side
															// permission check runs in the background before any
															// data is replaced.
															Verifica_AVendedorPodeImportar tryimport = new Verifica_AVendedorPodeImportar();
															tryimport.execute();
														}
														
													}
												});
												
											}
											else{
												// Unsent movements would be lost when the company
												// database is overwritten, so the import is refused
												// and the user is told to send first.
												Alert al = new Alert(mctx);
												VibraSounds.Play_Fail(mctx);
												al.ShowInfoAlert("Atenção!", Message+"\nNão pode Importar.\nEnvie primeiro os movimentos para o servidor e tente novamente a importação", "OK");
												
											}
									
										}							
									});
									vrf.Verifica();
	
								}
								else
								{
									Alert in = new Alert(mctx);
									in.ShowInfoAlert("Atenção!", msg , "OK").show();
								}
							}
						});
						device.Verifica();
					}
					else
					{
						VibraSounds.Play_Fail(mctx);
						Alert al= new Alert(mctx);
						// The empty listener below only closes the alert; nothing further runs on
						// this path.
						al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\nVerifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.", "OK").show();						
						al.setOnRetAlertListener(new RetAlertListener()
						{
							@Override
							public void RetAlert(Context arg0, int arg1,
									String arg2, String arg3, String arg4) {
								
								
							}
						});
					}

				}
			});
			// Verifica starts the chain. Every later step runs inside the callbacks above, so this
			// method returns before any check has finished.
			ser.Verifica();
			
    }

    /**
     * Top-up import flow: the same vendor, service and device checks as ImportarDadosServidor,
     * then a confirmation. There is no pending-movement check, because the top-up keeps local
     * movements and merges them.
     */
    private void ImportarDadosServidorReforco()
    {
			if (MainMod.config_Vendedor.trim().length()==0)
			{
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("ERRO", "Não tem o vendedor configurado na definição da empresa no dispositivo","OK").show();
				return;
			}

			
			//Primeiro verificar se o serviço do servidor está activo
			VerificaServico ser = new VerificaServico(mctx);
			ser.setOnVerifiedListener(new VerificaServico.onVerifiedListener()
			{
				@Override
				public void onVerified(boolean bservico) {

					//Se existe o serviço, procurar pelo Device ID no servidor
					if (bservico)
					{
						VerificaDeviceReg device = new VerificaDeviceReg(mctx);
						device.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener()
						{

							@Override
							public void onVerified(boolean bdevice,String msg) {
								if (bdevice)
								{
												Alert al = new Alert(mctx);
												al.Show2ButtonAlert("Reforço de Stock", "Confirma a importação dos reforço de Stock?", "Importar", "Cancelar");
												al.setOnRetAlertListenerWithTag(new RetAlertListenerWithTag() {
													
													@Override
													public void RetAlertWithTag(Context arg0, int result,
															String arg2, String arg3, String arg4, Object mytag) {
														if (result == 1){															
															// The reforço task checks permission with the
															// server, uploads the local sales, and then
															// downloads and applies the top-up.
															Verifica_AVendedorPodeImportar_Reforco tryimport = new Verifica_AVendedorPodeImportar_Reforco();
															tryimport.execute();
														}
														
													}
												});
										
	
								}
								else
								{
									Alert in = new Alert(mctx);
									in.ShowInfoAlert("Atenção!", msg , "OK").show();
								}
							}								
						});
						device.Verifica();
					}
					else
					{
						VibraSounds.Play_Fail(mctx);
						Alert al= new Alert(mctx);
						al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\nVerifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.", "OK").show();						
						al.setOnRetAlertListener(new RetAlertListener()
						{
							@Override
							public void RetAlert(Context arg0, int arg1,
									String arg2, String arg3, String arg4) {
								
								
							}
						});
					}

				}
			});
			ser.Verifica();
			
    }

    /**
     * Dispatches the seven menu ids. It returns false on every path, including the early returns
     * when the version check fails.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Company maintenance opens frmSelEmpresa. onActivityResult then closes the shared company
    	// database and reloads.
    	if (item.getItemId() == mnuManutEmpresas){
			final Intent intent=new Intent(mctx, frmSelEmpresa.class);
			startActivityForResult(intent, MainMod.FRMSELEMPRESAS);    		
    	} else if(item.getItemId() == mnuQRCode) {
			// Same PDF or Bluetooth split as the attribution report button. Every branch ends by
			// dismissing the shared dialog.
			dialog = ProgressDialog.show(mctx, "Imprimindo Teste QRCode!", "", true);
			if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument )
			{
				ImprimePDF tmpImp = new ImprimePDF(mctx, dialog);
				tmpImp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener()
					{

						@Override
						public void onImprimiu(String erro, String filename) {
							dialog.dismiss();
							if (erro.trim().length()>0)
							{
								VibraSounds.Play_Fail(mctx);
								new Alert(mctx).ShowInfoAlert("Atenção", erro, "OK");
								return ;
							}
							else
							{
						        Funcoes.void_SendPDF2App((Activity) mctx, "com.happy2print.premium", filename);
							}
						}
					});
					tmpImp.ImprimeTesteQRCode();
					
			}
			else if (Funcoes.CheckBluetoothEnabled((Activity)mctx))
			{
				ImprimeDocs tmp = new ImprimeDocs(mctx, dialog, false);
				tmp.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
					
					@Override
					public void onImprimiu(String erro) {
						dialog.dismiss();						
						
					}
				});
				tmp.ImprimirTesteQRCode();
			}
    		else
    			Funcoes.TostaBluetooth(mctx, dialog);
    	}    	
    	else if (item.getItemId() == mnuImportaDados){
    		// The menu import takes the same route as the import button, with no version or
    		// company gate before it.
    		ImportarDadosServidor();
    	}
    	else if (item.getItemId() == mnuGuiaMan){
    		
	        if (!MainMod.CheckLastVersion())
	        {
	        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
	        	return false;
	        }
    		
    		
    		// The dialog starts with the last guide's type, number, AT code and year from
    		// config_ExportVendedores.
    		DlgGuiaManual dlg = new DlgGuiaManual(mctx, MainMod.config_ExportVendedores.LastGuiaTipo,MainMod.config_ExportVendedores.LastGuiaNum, MainMod.config_ExportVendedores.LastGuiaATDocCodeID,MainMod.config_ExportVendedores.LastGuiaAno);
    		dlg.setOnGuiaManualListener(new DlgGuiaManual.onGuiaManualDialogListener() {
				
				@Override
				public void onGuiaManual(boolean Guardada, String Tipo, String Num,
						String Ano, String ATCode) {
					// A saved manual guide changes config_ExportVendedores, so LoadDados reruns to
					// refresh the guide label and the in-memory settings.
					if (Guardada)
				    	new LoadDados().execute();
				}
			});
    		dlg.show();
    		
    	}
    	else if (item.getItemId() == mnuImpGuiaServer){
    		
	        if (!MainMod.CheckLastVersion())
	        {
	        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
	        	return false;
	        }
    		
    		// printGuiaServer reads the last guide straight from the company database.
    		printGuiaServer();
    	}
    	else if (item.getItemId() == mnuImportaDadosReforco){
    		
	        if (!MainMod.CheckLastVersion())
	        {
	        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
	        	return false;
	        }
    		
    		// Version-gated, unlike the main import entry points.
    		ImportarDadosServidorReforco();
    	}
    	else if (item.getItemId() == mnuExportaDados)
    	{
    		// Verificar se há vendedor definido. Se não houver não deixa enviar.
			if (MainMod.config_Vendedor.trim().length()==0)
			{
				// Sending needs a configured vendor, just as importing does.
				VibraSounds.Play_Fail(mctx);
				new Alert(mctx).ShowInfoAlert("ERRO", "Não tem o vendedor configurado na definição da empresa no dispositivo","OK").show();
				return false;
			}
    		// Verificar primeiro se o servidor tem o serviço activo.
			VerificaServico ser = new VerificaServico(mctx);
			// Send flow: service check, then the pending-movement check, then device registration,
			// then confirmation, then EnviaMovimentosToSQL. Open documents block the send
			// outright; no movements shows an informational alert.
			ser.setOnVerifiedListener(new VerificaServico.onVerifiedListener()
			{
				@Override
				public void onVerified(boolean bservico) {

					//Se existe o serviço, procura movimentos para tentar enviar
					if (bservico)
					{
						VerificaExistenciaMovimentos mov = new VerificaExistenciaMovimentos(mctx);
						mov.setOnVerifiedListener(new VerificaExistenciaMovimentos.onVerifiedListener()
						{
							@Override
							public void onVerified(boolean bexportar, boolean btemdocabertos, String Message) {

								// Open documents are checked before the movements flag, so they
								// block the send even when there are movements to go.
								if(btemdocabertos)
								{
									VibraSounds.Play_Fail(mctx);
									new Alert(mctx).ShowInfoAlert("Atenção!", "Não pode enviar os movimentos porque tem documentos em aberto lançados!\nFeche-os ou elimine-os para poder enviar os dados!","OK").show();
									return ;
									
								}
								else
								{
									if (bexportar)
									{
										VerificaDeviceReg device = new VerificaDeviceReg(mctx);
										device.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener()
										{

											@Override
											public void onVerified(boolean bdevice,String msg) {
												if (bdevice)
												{
													Alert al=new Alert(mctx);

													// When BloqMovDepoisTransf is 1 the confirmation
													// also shows the block message. After this send the
													// modules will be locked until the next import.
													if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1)
														al.Show2ButtonAlert("Envio dos Dados", MainMod.MsgBloqMovDepoisTransf+"\n\nConfirma o envio dos dados para o servidor?", "Enviar", "Cancelar");
													else
														al.Show2ButtonAlert("Envio dos Dados", "Confirma o envio dos dados para o servidor?", "Enviar", "Cancelar");
													al.setOnRetAlertListenerWithTag(new RetAlertListenerWithTag() {
														
														@Override
														public void RetAlertWithTag(Context ctx, int result,
																String text1, String text2, String text3,
																Object tag) {
															if (result==1){
						
																EnviaMovimentosToSQL mExportar = new EnviaMovimentosToSQL(mctx);
																mExportar.setOnTerminouListener(new EnviaMovimentosToSQL.onTerminouListener()
																{
																	@Override
																	public void onTerminou( boolean sucesso , String msg) {
																		
																		// Reload without the version warning, whether the
																		// send succeeded or failed. The labels then show the
																		// state after the attempt.
																		LoadDados reload = new LoadDados(false);
																		reload.execute();
																		
																		Alert tmpAlert = new Alert(mctx);
																		if (sucesso)
																		{
																			// Successful send with BloqMovDepoisTransf 1: the
																			// flag becomes -1 in every ConfiguraExportVendedores
																			// row, since the update has no where clause, and in
																			// memory as well. LoadDados then shows only the
																			// import row.
																			if (MainMod.config_ExportVendedores.BloqMovDepoisTransf == 1){
																				DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
																				db.open();
																				ContentValues cv = new ContentValues();
																				cv.put("BloqMovDepoisTransf", -1);
																				db.Database().update("ConfiguraExportVendedores", cv, null, null);																																				
																				db.close();
																				// The in-memory copy is set to match the database,
																				// so the module button gates see the block at once,
																				// even before the second reload finishes.
																				MainMod.config_ExportVendedores.BloqMovDepoisTransf = -1;
																				tmpAlert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído com sucesso!","OK").show();
																				// A second reload starts after the flag change,
																				// because the first one may already have read the
																				// old value.
																				reload = new LoadDados(false);
																				reload.execute();																				
																			}
																			else
																				tmpAlert.ShowInfoAlert("Envio dos Dados","Envio dos dados concluído com sucesso","OK").show();
																		}
																		else
																			tmpAlert.ShowInfoAlert("Atenção", msg, "OK").show();
																			
																	}
																});
																// StartEnvio begins the upload. Its result arrives
																// only through the onTerminou listener set above.
																mExportar.StartEnvio();
															}
						
														}
													});
												}
												else
												{
													Alert in = new Alert(mctx);
													in.ShowInfoAlert("Atenção!", msg , "OK").show();
												}
											}
										});
										device.Verifica();
									}
									else
									{
										new Alert(mctx).ShowInfoAlert("Atenção!", "Não tem nenhum movimento para enviar !", "OK").show();
									}
								}
							}
						});
						mov.Verifica();
					}
					else
					{
						VibraSounds.Play_Fail(mctx);
						Alert al= new Alert(mctx);
						al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\nVerifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.", "OK").show();						
						al.setOnRetAlertListener(new RetAlertListener()
						{
							@Override
							public void RetAlert(Context arg0, int arg1,
									String arg2, String arg3, String arg4) {
								
								
							}
						});
						
					}
				}
            });
			ser.Verifica();
    		
    	}
		
    	// false on the normal path too. Every menu action is handled entirely inside the branches
    	// above.
    	return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only company selection is acted on. The shared company handle is closed first so that
    	// LoadDados opens the file of the newly active company.
    	if (requestCode == MainMod.FRMSELEMPRESAS)
    	{
    		if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
    		new LoadDados().execute();
    	}
    }
    
	/**
	 * Background task that reads the active company's configuration into MainMod and upgrades the
	 * company database schema. Back on the UI thread it fills the labels, sets which button rows
	 * and buttons are shown, and decides whether to ask for company setup or an import.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Void>{
		
		private ProgressDialog pgDial;
		
		/**
		 * Set by ActDados: true when the configuration database has no active row, or when opening
		 * it throws.
		 */
		private	boolean mNaoExistemEmpresas=false;
		private boolean mJaImportouEmpresa= false;
		private String mNomeEmpresa = "";
		private String mtxtGuia = "";
		private String mtxtVendedor= "";
		/**
		 * Row count of ImgAux. A value above zero, together with config_ImportaImagens 1, shows
		 * the lo_Botoes11 row.
		 */
		private int mTemImagens = 0;
		/**
		 * When true, onPostExecute warns if the app version is below the stored LastVersion. The
		 * send flow passes false so no warning appears after sending.
		 */
		private boolean mcontrolaver;

		/**
		 * The default constructor turns the version warning on.
		 */
		public LoadDados()
		{
			super();
			mcontrolaver=true;
		}
		
		public LoadDados(boolean controlaver)
		{
			super();

			mcontrolaver=controlaver;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	       	pgDial = new ProgressDialog(mctx);
	       	pgDial.setIndeterminate(true);
	       	pgDial.setCancelable(false);
	       	pgDial.setTitle("Aguarde por Favor");
	       	pgDial.setMessage("Carregando Configurações");
	       	pgDial.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// All database reading happens off the UI thread. The results reach the UI through the
			// task's fields and MainMod.
			ActDados();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// GetDevK starts with the application context, after the load and before the dialog
			// closes.
			new GetDevK().execute(getApplicationContext());

			pgDial.dismiss();

			txtEmpresa.setText(mNomeEmpresa);
			txtGuia.setText(mtxtGuia);
			txtVendedor.setText(mtxtVendedor);
			
			// The attribution report row appears only when a report id is stored; its date goes
			// into the button text. A successful full import clears both settings, which hides the
			// row.
			String ultimoatrib = SaveSettings.getStringSetting(mctx, "UltRelAtrib", "");
			String ultdataatrib = SaveSettings.getStringSetting(mctx, "UltRelAtribData", "");
			if (ultimoatrib.length()>0)
			{
				butImpRelAtrib.setText("Imprimir relatório de passagem de atribuições incompletas\n"+ultdataatrib);
				lo_RelatorioAtrib.setVisibility(View.VISIBLE);
			}
			else
				lo_RelatorioAtrib.setVisibility(View.GONE);
			
			if (MainMod.config_ActivaTabaco == 1){
				butTabaco.setVisibility(View.VISIBLE);
			} else {
				butTabaco.setVisibility(View.GONE);
			}
			// -1 means movements are blocked after a send. Only the import row stays visible, and
			// the module rows are hidden.
			if (MainMod.config_ExportVendedores.BloqMovDepoisTransf==-1)
			{

				lo_BotoesImportarDados.setVisibility(View.VISIBLE);
				lo_Botoes1.setVisibility(View.GONE);
				lo_Botoes11.setVisibility(View.GONE);
				lo_Botoes2.setVisibility(View.GONE);
				lo_Botoes3.setVisibility(View.GONE);
			}
			else
			{

				lo_BotoesImportarDados.setVisibility(View.GONE);
				lo_Botoes1.setVisibility(View.VISIBLE);
				lo_Botoes2.setVisibility(View.VISIBLE);
				lo_Botoes3.setVisibility(View.VISIBLE);
				// The images row needs both images in ImgAux and the import-images option set to
				// 1.
				if (mTemImagens>0){
					if (MainMod.config_ImportaImagens ==1){
						lo_Botoes11.setVisibility(View.VISIBLE);
					} else {
						lo_Botoes11.setVisibility(View.GONE);
					}
				} else {
					lo_Botoes11.setVisibility(View.GONE);					
				}
			
			}

			// Access flags from the active configuration row enable or disable each module button.
			// Funcoes.boolean_IntToBool turns the stored integers into booleans.
			butFaturacao.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fact));
			butEncomendas.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Enc));
			butRecibos.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Rec));
			butClientes.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_Fic));
			but2Vias.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_SegVia));
			butListagens.setEnabled(Funcoes.boolean_IntToBool(MainMod.Acc_ListDiv));
			
			// The server settings are only known after ActDados, so the update client is
			// initialised here on every reload.
			updClient.InitUpdateClient((Activity) mctx, MainMod.WS_Service_ServerAddress, MainMod.WS_Service_SQLServer, MainMod.WS_Service_SQLLogin, MainMod.WS_Service_SQLPassword, MainMod.WS_Service_SQLDataBase, appname, apppackage, appversion);
			if (mcontrolaver)
				if (!MainMod.CheckLastVersion())
				{
		        	new Alert(mctx).ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning, "Ok");
				}
				
			// No active company in the configuration database sends the user to company selection.
			// The later checks are skipped, and onActivityResult reloads afterwards.
			if (!MainMod.ExisteEmpresaConfig(mctx)){
				final Intent intent=new Intent(mctx, frmSelEmpresa.class);
				startActivityForResult(intent, MainMod.FRMSELEMPRESAS);
				return;
			} else {
				// Same selection screen, but only after a welcome alert is dismissed; the alert's
				// listener opens it.
				if (mNaoExistemEmpresas){
					
					Alert a = new Alert(mctx);
					a.setOnRetAlertListener(new RetAlertListener()
					{
						@Override
						public void RetAlert(Context ctx, int result, String text1, String text2, String text3) {
							final Intent intent=new Intent(mctx, frmSelEmpresa.class);
							startActivityForResult(intent, MainMod.FRMSELEMPRESAS);
						}
					});
					a.ShowInfoAlert("Bem Vindo ao AVVendedor Android", "Para começar a trabalhar, crie uma empresa.", "Ok");
				} 
				else
				{
					// A configured company without its company database starts the server import
					// flow automatically.
					if (!MainMod.ExisteEmpresa(mctx))
						ImportarDadosServidor();
				}
				
			}
			// The Bluetooth state is checked on every load unless printing goes to PDF.
			if (MainMod.config_PrinterModel != BluetoothPrinter.modPDFDocument )
				Funcoes.CheckBluetoothEnabled((Activity)mctx);
		}
		
		/**
		 * Fills MainMod from the active Configura row, then opens the company database file named
		 * there. It adds missing columns and tables, and loads the configuration objects and the
		 * label texts. Any exception closes the configuration database and leaves the remaining
		 * fields at their earlier values.
		 */
		private void ActDados(){
			
			// Starts as true, so a failure in db.open below leaves it true, which is the same
			// outcome as having no active company.
			mNaoExistemEmpresas = true ;
			mJaImportouEmpresa = false;
			DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName);
		       
			try{
				String mnomeempresaactiva = "";
				// Server settings are cleared before the query. With no active row they stay empty
				// rather than keeping the previous company's values.
				MainMod.WS_Service_ServerAddress = "";
				MainMod.WS_Service_SQLServer ="";
				MainMod.WS_Service_SQLLogin = "";
				MainMod.WS_Service_SQLPassword = "";
				MainMod.WS_Service_SQLDataBase = "";
				MainMod.LastUserSelected = "";
				db.open();
				mNaoExistemEmpresas = false;
			    // IFNull turns the printer and print option columns to 0 when they are null. The
			    // other columns are read as stored.
			    Cursor ret = db.Database().rawQuery(	" Select "+
		    			"NomeEmpresa, "+
                        "ServerAddress, "+
                        "SQLServer, "+
		    			"SQLLogin, "+
		    			"SQLPassword, "+
		    			"SQLDatabase, "+
		    			"LastUserSelected, "+
		    			"FileName, "+
		    			"Vendedor, "+
		    			"MaxRegGrelhas, "+
		    			"VibraAlertas, "+
		    			"TocaAlertas, "+
		    			"IFNull(PrinterModel,0) as PrinterModel, "+
		    			"IFNull(ImpFatura,0) as ImpFatura, "+
		    			"IFNull(ImpRecibo,0) as ImpRecibo, "+
		    			"IFNull(ImpEncomenda,0) as ImpEncomenda, "+
		    			"IfNull(ImportaImagens,0) as ImportaImagens, "+
		    			"IfNull(ImpLote,0) as ImpLote , "+
		    			"Acc_Fact, "+
		    			"Acc_Enc, "+
		    			"Acc_Rec, "+
		    			"Acc_Fic, "+
		    			"Acc_SegVia, "+
		    			"Acc_ListDiv, "+
		    			"PesqProTresNiveis , "+
		    			"TalaoImpCodBarras, "+
		    			"TalaoImpCodBarrasTexto, "+
		    			"TalaoImpCodBarrasFormato, "+
		    			"LastVersion, "+
		    			"ImpTalaoProdutosFecho , "+
		    			"ImgSize, "+
		    			"FontSize "+
		    			"From Configura "
		    			
		    			+ " where activo=1 ",null);
				// Only the first row with activo=1 is used.
				if (ret.moveToNext()){
					mnomeempresaactiva = ret.getString(ret.getColumnIndex("NomeEmpresa"));
					MainMod.WS_Service_ServerAddress = ret.getString(ret.getColumnIndex("ServerAddress"));
					MainMod.WS_Service_SQLServer = ret.getString(ret.getColumnIndex("SQLServer"));
					MainMod.WS_Service_SQLLogin = ret.getString(ret.getColumnIndex("SQLLogin"));
					MainMod.WS_Service_SQLPassword = ret.getString(ret.getColumnIndex("SQLPassword"));
					MainMod.WS_Service_SQLDataBase = ret.getString(ret.getColumnIndex("SQLDatabase"));
					MainMod.LastUserSelected = ret.getString(ret.getColumnIndex("LastUserSelected"));
					// DB_EmpresaName chooses the company database file opened below. Every later
					// company read in this class uses it.
					MainMod.DB_EmpresaName = ret.getString(ret.getColumnIndex("FileName"));
					VibraSounds.TocaSonsAlerta= ret.getInt(ret.getColumnIndex("TocaAlertas"));
					VibraSounds.VibraAlerta= ret.getInt(ret.getColumnIndex("VibraAlertas"));
					MainMod.config_MaxRegGrelhas=ret.getInt(ret.getColumnIndex("MaxRegGrelhas"));
					MainMod.config_Vendedor=ret.getString(ret.getColumnIndex("Vendedor"));
					
					MainMod.config_ImpFatura=ret.getInt(ret.getColumnIndex("ImpFatura"));
					MainMod.config_ImpRecibo=ret.getInt(ret.getColumnIndex("ImpRecibo"));
					MainMod.config_ImpEncomenda=ret.getInt(ret.getColumnIndex("ImpEncomenda"));
					MainMod.config_PrinterModel=ret.getInt(ret.getColumnIndex("PrinterModel"));

					MainMod.config_ImportaImagens=ret.getInt(ret.getColumnIndex("ImportaImagens"));

					MainMod.config_ImpLote=ret.getInt(ret.getColumnIndex("ImpLote"));

					
					MainMod.Acc_Fact=ret.getInt(ret.getColumnIndex("Acc_Fact"));
					MainMod.Acc_Enc=ret.getInt(ret.getColumnIndex("Acc_Enc"));
					MainMod.Acc_Rec=ret.getInt(ret.getColumnIndex("Acc_Rec"));
					MainMod.Acc_Fic=ret.getInt(ret.getColumnIndex("Acc_Fic"));
					MainMod.Acc_SegVia=ret.getInt(ret.getColumnIndex("Acc_SegVia"));
					MainMod.Acc_ListDiv=ret.getInt(ret.getColumnIndex("Acc_ListDiv"));

					MainMod.PesqProTresNiveis = ret.getInt(ret.getColumnIndex("PesqProTresNiveis"));

					MainMod.ImpTalaoCodBarras = ret.getInt(ret.getColumnIndex("TalaoImpCodBarras"));
					MainMod.ImpTalaoCodBarrasTexto = ret.getInt(ret.getColumnIndex("TalaoImpCodBarrasTexto"));
					MainMod.ImpTalaoCodBarrasFormato = ret.getString(ret.getColumnIndex("TalaoImpCodBarrasFormato"));

					MainMod.lastVersion = ret.getString(ret.getColumnIndex("LastVersion"));
					
					MainMod.ImpTalaoProdutosFecho= ret.getInt(ret.getColumnIndex("ImpTalaoProdutosFecho"));

					MainMod.config_ImgSize = ret.getInt(ret.getColumnIndex("ImgSize"));
					MainMod.config_FontSize = ret.getInt(ret.getColumnIndex("FontSize"));
										
				} else
					mNaoExistemEmpresas=true;	    		    
			    ret.close();
			    db.close();

			    // The shared company handle is closed and nulled, so nothing keeps a connection to
			    // a previous company's file.
			    if(MainMod.dbEmp_IsOpen())
			    {
			    	MainMod.dbEmp.close();
			    	MainMod.dbEmp=null;
			    }
			    	
				// A stored 0 means unset. Font size then defaults to 1 and image size to 120, and
				// these values are also sent with the next import request.
				if (MainMod.config_FontSize == 0)
					MainMod.config_FontSize=1;
				if (MainMod.config_ImgSize==0)
					MainMod.config_ImgSize=120;
			    
				// Opens the company database named in the active row. With no active row the file
				// name is whatever DB_EmpresaName held before.
				DB_Empresa dbemp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			    dbemp.open();
			    
			    // Schema additions run before any query that might need the new columns.
			    ActDbBuracos_FalhasAct(dbemp);

			    
				// Reset to 0 first, so a company without Tbc_Config, whose query throws, ends with
				// the tobacco button hidden.
				MainMod.config_ActivaTabaco = 0;
				try {
					Cursor cr_tbcact = dbemp.Database().rawQuery("Select ActivaTabaco from Tbc_Config ", null);
					if (cr_tbcact != null){
						if (cr_tbcact.moveToFirst()){
							MainMod.config_ActivaTabaco = cr_tbcact.getInt(cr_tbcact.getColumnIndex("ActivaTabaco"));
						}
						cr_tbcact.close();
					}
				} catch (Exception e) {
					
				}
				
				
			    // The code of the row marked CAEPrinc=1 is stored. With no such row, or no table,
			    // it stays empty.
			    MainMod.CAEPrinc = "";
			    try {
				    Cursor crcae = dbemp.Database().rawQuery("Select Codigo from TabCAE Where CAEPrinc=1",null);
					if (crcae.moveToNext())
						MainMod.CAEPrinc = crcae.getString(crcae.getColumnIndex("Codigo"));
					crcae.close();
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}

				// The payment timeout starts at 0. Provider 1 takes the SIBS column, provider 2
				// the IFTP column, and any other provider keeps 0.
				MainMod.MBWay_Timeout_Pagamento_Secs=0;
				
			    try {
				    Cursor crpag = dbemp.Database().rawQuery("Select Provider,Payment_Timeout_Secs_SIBS,Payment_Timeout_Secs_IFTP from ECU4_EPagamentos_Configura Where Chave=''",null);
					if (crpag.moveToNext()){
						int provider = crpag.getInt(crpag.getColumnIndex("Provider"));
						if (provider == 1)
							MainMod.MBWay_Timeout_Pagamento_Secs=crpag.getInt(crpag.getColumnIndex("Payment_Timeout_Secs_SIBS"));
						else if (provider == 2)
							MainMod.MBWay_Timeout_Pagamento_Secs=crpag.getInt(crpag.getColumnIndex("Payment_Timeout_Secs_IFTP"));
						
					}
					crpag.close();
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			    
			    // SQLite rejects ADD COLUMN for a column that already exists, so after the first
			    // run these statements throw and the exception is ignored.
			    try {
					dbemp.ExecSQL("Alter Table ParamGeralDiv Add Column ClassificaRGPD_FT integer null");
				} catch (Exception e) {
				}

			    try {
					dbemp.ExecSQL("Alter Table Clientes Add Column RGPD integer null");
				} catch (Exception e) {
				}
			    
				// A blank company name falls back to "server.database" built from the connection
				// settings.
				if (mnomeempresaactiva.trim().length()==0)
					mNomeEmpresa = MainMod.WS_Service_SQLServer + "." + MainMod.WS_Service_SQLDataBase;
				else
					mNomeEmpresa = mnomeempresaactiva;
				
				// config_ExportVendedores must load before config_UtilConfGeral, because its
				// UtilAssoc picks the user whose settings are read.
				MainMod.config_ParamGeral.LoadDB(dbemp);
				
				MainMod.config_ParamGeral_Div.LoadDB(dbemp);
				
				MainMod.config_ExportVendedores.LoadDB(dbemp);
				
				MainMod.config_UtilConfGeral.LoadDB(dbemp,MainMod.config_ExportVendedores.UtilAssoc);
				MainMod.config_UtilConfGeral.DocAberto=MainMod.config_UtilConfGeral.DocAberto.trim();
				
				MainMod.config_SIBS.LoadDB(dbemp);
				
				MainMod.config_Enc.LoadDB(dbemp);
				
				MainMod.config_Actualiza.LoadDB(dbemp);
				
				// The tobacco event list loads through the Context, not through dbemp.
				MainMod.Lista_EventosTabaco= MainMod.config_Tbc_EventType.Lista(mctx);
					
				// A decimal setting of 0 for quick customer document totals falls back to the
				// general decimal places value.
				if (MainMod.config_ParamGeral.DocCliRapidNumDecTotal==0) MainMod.config_ParamGeral.DocCliRapidNumDecTotal= MainMod.config_ParamGeral.CasaDec;
				
				String str = "";
				
				
				// Guide label. For type "GT", year "2024" and number "15" it reads "Guia de
				// Transporte : GT 2024/15", with an AT line added only when an AT code exists.
				try{
					if(MainMod.config_ExportVendedores.LastGuiaTipo.trim().length()>0)
						str = "Guia de Transporte : "+MainMod.config_ExportVendedores.LastGuiaTipo+" "+MainMod.config_ExportVendedores.LastGuiaAno+"/"+MainMod.config_ExportVendedores.LastGuiaNum;
					else
						str = "";
					
					if (MainMod.config_ExportVendedores.LastGuiaATDocCodeID.trim().length()>0)
						str+="\nRegisto AT: "+MainMod.config_ExportVendedores.LastGuiaATDocCodeID;
					
				}catch(Exception e){
					e.printStackTrace();
				}

				mtxtGuia = str;

				String mstnomevendedor= "";
				
				CTabVendedor mvendedor = new CTabVendedor();
				// The vendor line appears only when the vendor code from the export configuration
				// is found. The import date line can still be appended without it.
				if (mvendedor.LoadDB(dbemp, MainMod.config_ExportVendedores.Vendedor)){
					mstnomevendedor = "Vendedor: ["+ mvendedor.Codigo +"] " + mvendedor.Descricao; 
				}
				
				if (MainMod.config_ExportVendedores.DataUltExport.trim().length()>0)
				{
					mstnomevendedor += "\nImportado em "+ Funcoes.string_gData(MainMod.config_ExportVendedores.DataUltExport) + " às "+MainMod.config_ExportVendedores.HoraUltExport;
				}
				
				mtxtVendedor=mstnomevendedor;
				
				// A model set for the associated user in ConfigEncUtil takes precedence over the
				// default model in ConfigEnc.
				String mnomemodelo =Funcoes.string_getFieldValue(dbemp, "Select ModeloDefault from ConfigEnc ", null, "ModeloDefault");				
				String mnomemodelo2 =Funcoes.string_getFieldValue(dbemp, "Select Modelo from ConfigEncUtil Where Utilizador=?", new String[]{MainMod.config_ExportVendedores.UtilAssoc}, "Modelo");				
				if (mnomemodelo2.trim().length()>0)
					MainMod.config_EncModelos.LoadDB(dbemp, mnomemodelo2);
				else
					MainMod.config_EncModelos.LoadDB(dbemp, mnomemodelo);
				
				// The images count is read only when a company file name is set. A missing ImgAux
				// table leaves mTemImagens at 0.
				if (MainMod.DB_EmpresaName.trim().length()!=0){
					
					try {
						Cursor cr = dbemp.Database().rawQuery("Select Count(NumRegisto) as Contagem from ImgAux",null);
						if (cr.moveToNext())
							mTemImagens=cr.getInt(cr.getColumnIndex("Contagem"));
						cr.close();
					} catch (Exception e) {
					}
					
				}

				// Se a tabela MovProdutoOutrosDados não existir, é criada
				try {
					// The count only probes whether MovProdutoOutrosDados exists; its value is
					// discarded. A failure of the probe triggers the CREATE TABLE below.
					Cursor cr = dbemp.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovProdutoOutrosDados",null);
					if (cr.moveToNext())
						cr.getInt(cr.getColumnIndex("Contagem"));
					cr.close();
					
				} catch (Exception e2) {
					try {
						// Schema created when the probe fails. Its NumRegisto autoincrement key is
						// left out of the column lists when the top-up merge copies rows.
						dbemp.ExecSQL("CREATE TABLE MovProdutoOutrosDados (NumRegisto integer primary key autoincrement, Tipo text null COLLATE NOCASE , Numero text null COLLATE NOCASE , Ano text null COLLATE NOCASE , IdentificaMP text null COLLATE NOCASE , SAFT_SerialNumber text null COLLATE NOCASE , SAFT_ArcNo text null COLLATE NOCASE , Utilizador text null COLLATE NOCASE , DataSys datetime null  , SAFT_Reason text null COLLATE NOCASE ,RegistoServer integer null )");
					} catch (Exception e3) {
					}
				}
				
				
			}catch(Exception ex){
		    	// Only the configuration handle is closed here. A failure part-way leaves the
		    	// MainMod fields read so far in place.
		    	if (db.Database().isOpen()) db.close();
		    	ex.printStackTrace();
			}
			System.out.println("Acabou");
			// The scanner setting is read even when the configuration load failed.
			MainMod.UsaScannerCom=SaveSettings.getIntSetting(mctx, "UsaScannerCom", 0);
			
			
		}

		/**
		 * Brings the company database up to the current schema. It creates Tbc_Movimentos if
		 * needed, adds each of its columns, adds ATCUD to MovCliente and MovEnc, and turns null
		 * ATCUD values into empty strings.
		 */
		private void ActDbBuracos_FalhasAct(DB_Empresa dbemp){
			// The table is created before the column additions, so they have a table to alter on a
			// company database that never had it.
			FuncoesDB.CreateTable(dbemp.Database(), "Tbc_Movimentos");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Estado", "text null COLLATE NOCASE ");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Evento", "text null COLLATE NOCASE  ");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Code", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "EO_ID", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "F_ID", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Tipo", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Numero", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Ano", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Order_Number", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Order_Date", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "TipoUI", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Leitura", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "ProdutoWEuroGest", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Palete", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "EAN", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "CProduto", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "NumSerie", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Lote", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "EventoEstado", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "TipoDesactivacao", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "TipoDesactivacaoOutro", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Status", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Req_Status", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "ProcVend_Estado", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "ProcVend_Evento2", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "ProductReturn", "integer null");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "DocCorrecao", "integer null");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Recall_CODE", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Recall_Motivo", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Recall_MotivoOutro", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "EnviadoServer", "integer null");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "Utilizador", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "DataSys", "datetime null");
			FuncoesDB.AlterTable(dbemp.Database(), "Tbc_Movimentos", "RegistoServer", "integer null");
			FuncoesDB.AlterTable(dbemp.Database(), "MovCliente", "ATCUD", "text null COLLATE NOCASE");
			FuncoesDB.AlterTable(dbemp.Database(), "MovEnc", "ATCUD", "text null COLLATE NOCASE");
			// After these updates no MovCliente or MovEnc row keeps a null ATCUD. Existing rows
			// get an empty string, which keeps string comparisons on that column from meeting
			// nulls.
			FuncoesDB.ExecStatement(dbemp.Database(), "Update MovCliente set ATCUD='' Where ATCUD Is Null");
			FuncoesDB.ExecStatement(dbemp.Database(), "Update MovEnc set ATCUD='' Where ATCUD Is Null");
		}
		
		
	}

	
	
	/**
	 * Asks the server whether this vendor and device may import, and maps the reply to a code. 0
	 * starts the import, 1 is a warning the user may override, 2 is a refusal, and -1 is a server
	 * or connection failure.
	 */
	private class Verifica_AVendedorPodeImportar extends AsyncTask<Void, Void, Integer>
	{
		
		/**
		 * Built when the task is constructed, on the UI thread, and shown in onPreExecute. It
		 * stays up while the override alert is open and is dismissed on each outcome.
		 */
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);
		
		@Override
	    protected Integer doInBackground(Void... params) {
	        // Cleared so that a message from an earlier run never shows on a clean reply.
	        lastErrorMsg = "";
	        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AVVendedor_PodeImportar";
	        final String NAMESPACE = "http://tempuri.org/";
	        final String METHOD_NAME = "AVVendedor_PodeImportar";
	        final String URL = MainMod.WS_Service_ServerAddress;
	        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
	        PropertyInfo pInfo= new PropertyInfo();
	        
	        // The request carries the SQL server, database, login and password, then the vendor
	        // and device id. They are named s, db, u, p, vendedor and deviceid as the service
	        // expects.
	        pInfo.setName("s");
	        pInfo.setValue(MainMod.WS_Service_SQLServer);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("db");
	        pInfo.setValue(MainMod.WS_Service_SQLDataBase);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("u");
	        pInfo.setValue(MainMod.WS_Service_SQLLogin);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("p");
	        pInfo.setValue(MainMod.WS_Service_SQLPassword);
	        Request.addProperty(pInfo);
	        
	        pInfo= new PropertyInfo();
	        pInfo.setName("vendedor");
	        pInfo.setValue(MainMod.config_Vendedor);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("deviceid");
	        pInfo.setValue(MainMod.Device_ID);
	        Request.addProperty(pInfo);
	        
	        // Keep-alive is switched off for the Java HTTP stack before the call.
	        System.setProperty("http.keepAlive", "false");
	        // 110 is ksoap2's SoapEnvelope.VER11 value, SOAP 1.1. dotNet = true makes the
	        // serialisation fit a .NET service.
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(Request);
	        // The timeout is 600000 ms, ten minutes, for this single check.
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);

                boolean lExiste = true;
	        try {
	            androidHttpTransport.call(SOAP_ACTION, envelope);
	            String ret = envelope.getResponse().toString();
	            // Prefixes are compared in lower case, so "EXP_", "Ex0_" and "ex0_" all match. The
	            // whole reply, prefix included, becomes the message that FiltraMsgExcep later
	            // filters.
	            if (ret.toLowerCase().startsWith("exp_")){
	            	lastErrorMsg = ret;
	            	return -1;
	            }
	            else{

	            	// An "ex0_" reply refuses the import and returns 2. An "ex1_" reply is a
	            	// warning and returns 1.
	            	if(ret.toLowerCase().startsWith("ex0_"))
	            	{
	            		lastErrorMsg = ret;	            		
	            		return 2;
	            	}
	            	else if (ret.toLowerCase().startsWith("ex1_"))
	            	{
	            		lastErrorMsg = ret;	            		
	            		return 1;
	            	}
	            	else
	            		lExiste=false;
	            }

	        } catch (ConnectException e) {

	        	// A refused connection gets a fixed hint about the connection settings instead of
	        	// the exception text.
	        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                lExiste=true;
	        } catch (Exception e){
	        	lastErrorMsg = e.getMessage();
	            lExiste= true;
	        }
	        
	        // lExiste is false only when the reply had none of the three prefixes, which gives 0.
	        return lExiste ? -1 : 0;
	    }	

	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("Aguarde por Favor");
	        dialog.show();
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	        // The message is filtered before any alert shows it.
	        lastErrorMsg = MainMod.FiltraMsgExcep(lastErrorMsg);
	        // 0 dismisses the wait dialog and starts the full import, which overwrites the company
	        // database.
	        if (result == 0) {
	            dialog.dismiss();
	            new ImportaDados().execute();
	            
	            
	        } else 
	        	if (result ==1) 
	        	{
		        	// 1 shows the server warning with "Continuar" and "Cancelar". Continuar
		        	// (result 1) starts the import, and either answer dismisses the wait dialog.
		        	Alert al= new Alert(mctx);
		        	al.Show2ButtonAlert("Atenção!", lastErrorMsg, "Continuar", "Cancelar");
		        	al.setOnRetAlertListener(new RetAlertListener() {
						@Override
						public void RetAlert(Context arg0, int result, String arg2,
								String arg3, String arg4) {
							if (result ==1)
							{
					            dialog.dismiss();
					            new ImportaDados().execute();
							}
							else{
					            dialog.dismiss();
							}
							
						}
					});
	        	}
				else if(result ==2 )
				{
		        	 // 2 is a refusal: fail sound and the server's message.
		        	 dialog.dismiss();
		        	 VibraSounds.Play_Fail(mctx);
		        	 new Alert(mctx).ShowInfoAlert("ERRO", lastErrorMsg, "OK").show();
								
				} 
        		else
        		{
		        	 // -1 and any other code get a generic error prefix plus the message.
		        	 dialog.dismiss();
		        	 VibraSounds.Play_Fail(mctx);
		        	 Alert al= new Alert(mctx);
		        	 al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"+lastErrorMsg, "OK").show();
		        	 al.setOnRetAlertListener(new RetAlertListener()
	        		 {
						@Override
						public void RetAlert(Context arg0, int arg1, String arg2,
								String arg3, String arg4) {
							
							
						}	        			 
	        		 });
        		}

	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * The top-up version of the permission check. After a 0 reply it builds a sales database of
	 * every product whose initial and current stock differ, uploads it in chunks, and then starts
	 * ImportaDados_Reforco with that file name.
	 */
	private class Verifica_AVendedorPodeImportar_Reforco extends AsyncTask<Void, Void, Integer>
	{
		
		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);
		/**
		 * Name of the uploaded sales database. onPostExecute passes it to ImportaDados_Reforco so
		 * the server can find the uploaded file.
		 */
		private String mDBVendasName="";
		
		@Override
	    protected Integer doInBackground(Void... params) {
	        lastErrorMsg = "";
	        final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/AVVendedor_PodeImportar";
	        final String NAMESPACE = "http://tempuri.org/";
	        final String METHOD_NAME = "AVVendedor_PodeImportar";
	        final String URL = MainMod.WS_Service_ServerAddress;
	        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
	        PropertyInfo pInfo= new PropertyInfo();
	        
	        pInfo.setName("s");
	        pInfo.setValue(MainMod.WS_Service_SQLServer);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("db");
	        pInfo.setValue(MainMod.WS_Service_SQLDataBase);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("u");
	        pInfo.setValue(MainMod.WS_Service_SQLLogin);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("p");
	        pInfo.setValue(MainMod.WS_Service_SQLPassword);
	        Request.addProperty(pInfo);
	        
	        pInfo= new PropertyInfo();
	        pInfo.setName("vendedor");
	        pInfo.setValue(MainMod.config_Vendedor);
	        Request.addProperty(pInfo);

	        pInfo= new PropertyInfo();
	        pInfo.setName("deviceid");
	        pInfo.setValue(MainMod.Device_ID);
	        Request.addProperty(pInfo);
	        
	        System.setProperty("http.keepAlive", "false");
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(Request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);

                boolean lExiste = true;
	        try {
	            androidHttpTransport.call(SOAP_ACTION, envelope);
	            String ret = envelope.getResponse().toString();
	            if (ret.toLowerCase().startsWith("exp_")){
	            	lastErrorMsg = ret;
	            	return -1;
	            }
	            else{

	            	if(ret.toLowerCase().startsWith("ex0_"))
	            	{
	            		lastErrorMsg = ret;	            		
	            		return 2;
	            	}
	            	else if (ret.toLowerCase().startsWith("ex1_"))
	            	{
	            		lastErrorMsg = ret;	            		
	            		return 1;
	            	}
	            	else
	            		lExiste=false;
	            }

	        } catch (ConnectException e) {

	        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
                lExiste=true;
	        } catch (Exception e){
	        	lastErrorMsg = e.getMessage();
	            lExiste= true;
	        }
	        
	        // The sales file is built only when the reply had no prefix. The 1 and 2 replies
	        // return before this point.
	        if (!lExiste)
	        {
	        	// The name is "VEN_", then the company file name without its last four characters,
	        	// then the current date and time. A company name of length 10 keeps its first 6
	        	// characters.
	        	String vendasdbname = "VEN_" + MainMod.DB_EmpresaName.substring(0, MainMod.DB_EmpresaName.length()-4) + Funcoes.string_getCurrentDateTime();
	        	// Spaces and colons are removed from the date and time part so the result can
	        	// serve as a file name.
	        	vendasdbname = vendasdbname.replace(" ", "").replace(":","");
	        	mDBVendasName = vendasdbname;
	        	DB_Empresa empIni = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
	        	DB_EnviaVendas empsai = new DB_EnviaVendas(mctx, vendasdbname);

    	
	        	try
	        	{
	        		empIni.open();
	        		empsai.open();

	        		// QuantVendida is QuantIni minus QuantExiste per product row. A row with 100
	        		// initial and 70 current gives 30.
	        		Cursor crInv = empIni.Database().rawQuery("select Codigo, Localizacao, Ref0, Ref1, RefDtValidade,  QuantIni - QuantExiste as QuantVendida from ProdutosExistencias ", null);
	        		while (crInv.moveToNext())
	        		{
	        			// Rows where the difference is exactly 0 are skipped, so the file holds
	        			// only products with sales or other changes; a negative difference is kept
	        			// as well.
	        			if (crInv.getDouble(crInv.getColumnIndex("QuantVendida"))!=0)
	        			{
	        				ContentValues cins= new ContentValues();
	        				cins.put("Codigo", crInv.getString(crInv.getColumnIndex("Codigo")));
	        				cins.put("Localizacao",crInv.getString(crInv.getColumnIndex("Localizacao")));
	        				cins.put("Ref0", crInv.getString(crInv.getColumnIndex("Ref0")));
	        				cins.put("Ref1", crInv.getString(crInv.getColumnIndex("Ref1")));
	        				cins.put("RefDtValidade", crInv.getString(crInv.getColumnIndex("RefDtValidade")));
	        				cins.put("QuantVendida", crInv.getDouble(crInv.getColumnIndex("QuantVendida")));
	        				// insertOrThrow makes a failed insert reach the catch below, so the
	        				// task returns -1 with the database error as its message.
	        				empsai.Database().insertOrThrow("ProdutosVendas", null, cins);
	        			}
	        		}
	        		crInv.close();
	        		

	        		
	        		// Returns -1 if the upload fails; otherwise 0 lets onPostExecute start the
	        		// top-up.
	        		if (!sendDatabaseInv(vendasdbname)) return -1;
	        		return 0;
	        		
	        	}
	        	catch (Exception e)
	        	{
	        		lastErrorMsg = e.getMessage();
	        		return -1;
	        	}
	        	finally
	        	{
	        		// Both databases are closed in finally, on success and on failure alike,
	        		// before the code leaves this block.
	        		if (empIni.Database().isOpen()) empIni.close();
	        		if (empsai.Database().isOpen()) empsai.close();
	        	}
	        }
	        
	        return lExiste ? -1 : 0;
	    }	

	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("Aguarde por Favor");
	        dialog.show();
	        super.onPreExecute();
	    }

	    /**
	     * Uploads the sales database through ServiceConnect. Any earlier server file with the same
	     * name is removed first, then the file goes up in chunks with their offsets. The local
	     * copy is deleted at the end whatever the outcome, and true is returned only when no chunk
	     * reply carried an error.
	     */
	    private boolean sendDatabaseInv(String DatabaseNameSuf)
	    {
	    	boolean lexito=false;
	    	
	    	ServiceConnect svc = new ServiceConnect((Activity)mctx, mctx, MainMod.WS_Service_ServerAddress);
	    	
	    	String filename = DatabaseNameSuf;
	    	// KillFile first, so chunks appended from offset 0 do not mix with an older upload of
	    	// the same name.
	    	svc.KillFile(filename);
	    	
	    	try
	    	{
	    		File transdb = mctx.getDatabasePath(filename);
	    		byte retbyte[]; 
	    		// The buffer holds one chunk or the whole file, whichever is smaller. A 2500-byte
	    		// file with a 1000-byte chunk size is sent as 1000, 1000 and 500 bytes at offsets
	    		// 0, 1000 and 2000.
	    		if (transdb.length()>MainMod.FileGet_ChunkSize)
	    		{
	    				retbyte= new byte[MainMod.FileGet_ChunkSize];
	    		}
	    		else
	    		{
	    				retbyte= new byte[(int) transdb.length()];
	    		}

	    		long bytesopen = 0;

	    		FileInputStream in = new FileInputStream(transdb);

	    		int nbytesread=0;
	    		while(true)
	    		{	    			
	    			nbytesread = in.read(retbyte);
	    			// -1 from read means the end of the file, which ends the loop normally.
	    			if (nbytesread==-1) break;
	    			// Each chunk reply is stored as the error message. The offset advances by the
	    			// bytes actually read.
	    			lastErrorMsg = svc.SendFileChuk(filename, bytesopen, nbytesread, retbyte);
	    			bytesopen += nbytesread;
	    			
	    			// A reply longer than one character after trimming counts as an error and
	    			// stops the upload. Empty or single-character replies count as accepted.
	    			if (lastErrorMsg.trim().length()>1) break;
	    		}	    		
	    		in.close();
	    		// Success is judged from the last chunk reply only, which is the same test the
	    		// loop uses.
	    		lexito = lastErrorMsg.trim().length()<=1;
	    		
	    		
	    	} catch (Exception e){
	    		lastErrorMsg = e.getMessage();
	    		lexito=false;
	    	}	    	
	    	
	    	try
	    	{
	    		File ftemp = mctx.getDatabasePath(filename);
	    		// The local sales file is always deleted, even after a failed upload.
	    		ftemp.delete();
	    	} catch (Exception ex) {	    		
	    	}

	    	return lexito;
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	        lastErrorMsg = MainMod.FiltraMsgExcep(lastErrorMsg);
	        // Same outcome handling as the full-import check, except that both start paths run
	        // ImportaDados_Reforco with the uploaded file's name.
	        if (result == 0) {
	            dialog.dismiss();
	            new ImportaDados_Reforco(mDBVendasName).execute();
	        } else 
	        	if (result ==1) 
	        	{
		        	Alert al= new Alert(mctx);
		        	al.Show2ButtonAlert("Atenção!", lastErrorMsg, "Continuar", "Cancelar");
		        	al.setOnRetAlertListener(new RetAlertListener() {
						@Override
						public void RetAlert(Context arg0, int result, String arg2,
								String arg3, String arg4) {
							if (result ==1)
							{
					            dialog.dismiss();
					            new ImportaDados_Reforco(mDBVendasName).execute();
							}
							else{
					            dialog.dismiss();
							}
							
						}
					});
	        	}
				else if(result ==2 )
				{
		        	 dialog.dismiss();
		        	 VibraSounds.Play_Fail(mctx);
		        	 new Alert(mctx).ShowInfoAlert("ERRO", lastErrorMsg, "OK").show();
										
				} 
        		else
        		{
		        	 dialog.dismiss();
		        	 VibraSounds.Play_Fail(mctx);
		        	 Alert al= new Alert(mctx);
		        	 al.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n"+lastErrorMsg, "OK").show();
		        	 al.setOnRetAlertListener(new RetAlertListener()
	        		 {
						@Override
						public void RetAlert(Context arg0, int arg1, String arg2,
								String arg3, String arg4) {
							
							
						}	        			 
	        		 });
        		}

	        super.onPostExecute(result);
	    }
	}

	/**
	 * Downloads the server-built top-up database and applies it to the current company without
	 * replacing it. It copies the guide fields, raises each product's stock by the change in
	 * initial quantity, and appends the document tables. On success the menu reloads; on failure
	 * the filtered error is shown.
	 */
	public class ImportaDados_Reforco extends AsyncTask<Void, String, Boolean>{
		public Context Ctx;
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";
		/**
		 * Name of the sales database uploaded just before. It is sent to the server as
		 * dbvendasname.
		 */
		private String m_dbVendasName="";
			
			public ImportaDados_Reforco(String m_dbVendasName){
				super();
				this.m_dbVendasName= m_dbVendasName;
			}
			
			
					/**
					 * Each published string replaces the progress dialog's message; result[0] is
					 * the only value ever published.
					 */
					@Override
					protected void onProgressUpdate(String... result) {
						pgdial.setMessage(result[0]);
							
						super.onProgressUpdate(result);
					}
					
					/**
					 * The current requested orientation is saved and isLoading set, so
					 * onConfigurationChanged holds that orientation while the task runs.
					 */
					@Override
					protected void onPreExecute() {
						pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);
						temporientation=getRequestedOrientation();
						isLoading = true;
						super.onPreExecute();						
					}
					
					/**
					 * isLoading is cleared only after the result is handled. A success reloads
					 * through LoadDados; a failure shows the filtered message.
					 */
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						pgdial.dismiss();
						if (!result){
							VibraSounds.Play_Fail(mctx);
			    	       	Alert alert = new Alert(mctx);
			    	       	alert.ShowInfoAlert("Atenção", MainMod.FiltraMsgExcep(lastErrorMsg), "Ok").show();
						} else new LoadDados().execute();
						
						isLoading = false;
						
					}

					/**
					 * Calls SQLToSQLite_AVVendedor_Reforco, then polls for the prepared file and
					 * downloads it into DB_TransfName. It applies the transfer database to the
					 * company database and returns false with lastErrorMsg set on any failure.
					 */
					@Override
					protected Boolean doInBackground(Void... params) {
						
						lastErrorMsg = "";
						final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_AVVendedor_Reforco";
						final String NAMESPACE = "http://tempuri.org/";
				        final String METHOD_NAME = "SQLToSQLite_AVVendedor_Reforco";
				        final String URL = MainMod.WS_Service_ServerAddress;
				        
				        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				        PropertyInfo pInfo= new PropertyInfo();
				        
				        // The i_pp parameter is a fixed literal. The connection settings, vendor,
				        // device id and sales file name follow it.
				        pInfo.setName("i_pp");
				        pInfo.setValue("SERVICE_PIN");
				        Request.addProperty(pInfo);
				        
				       pInfo= new PropertyInfo();
				        pInfo.setName("i_ser");
				        pInfo.setValue(MainMod.WS_Service_SQLServer);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_db");
				        pInfo.setValue(MainMod.WS_Service_SQLDataBase);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_l");
				        pInfo.setValue(MainMod.WS_Service_SQLLogin);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_p");
				        pInfo.setValue(MainMod.WS_Service_SQLPassword);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("vendedor");
				        pInfo.setValue(MainMod.config_Vendedor);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("deviceid");
				        pInfo.setValue(MainMod.Device_ID);
				        Request.addProperty(pInfo);
				        
				        pInfo= new PropertyInfo();
				        pInfo.setName("dbvendasname");
				        pInfo.setValue(m_dbVendasName);
				        Request.addProperty(pInfo);
				        
				        
				        
				        System.setProperty("http.keepAlive", "false");
				        // This envelope is built with the named SOAP 1.1 constant and a 120-second
				        // transport timeout, 1000*120 ms.
				        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				                SoapEnvelope.VER11);
				        envelope.dotNet = true;
				        HttpTransportSE androidHttpTransport;
				        envelope.setOutputSoapObject(Request);
				        try {
				        	androidHttpTransport = new HttpTransportSE(URL,1000*120);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        	return false;
				        }
				        
				        try {
				        	// The server prepares the data during this call; the dialog shows
				        	// "Preparando dados!" meanwhile.
				        	publishProgress("Preparando dados!");
				            androidHttpTransport.call(SOAP_ACTION, envelope);
				            String ret = envelope.getResponse().toString();

				            // An "exp_" reply is a server error; any other reply is used as the
				            // handle of the prepared file.
				            if (ret.toLowerCase().startsWith("exp_")){
				            	lastErrorMsg = ret;
				            	return false;
				            }
				            else {

				            	ServiceConnect service= new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
				        		
				            	// Polls the server for the prepared file. An empty reply fails
				            	// with the service's own error, a one-character reply means not
				            	// ready (wait two seconds and ask again), and a longer reply means
				            	// ready.
				            	while(true)
				            	{
		        					String srespostachk = service.CheckFile(ret);
		        					if (srespostachk.length()==0){
		        						lastErrorMsg = service.lastErrorMsg;
		        						return false;
		        					} else if(srespostachk.length()>1)
		        					{
		        						// Get file size
		        						long fsize = service.GetFileSize(ret);
		        						publishProgress("Copiando dados!");
		        						
		        						// A ready reply has the form "name|size": the part before
		        						// the first "|" is the file to download and the part after
		        						// it is the compact size that limits chunk requests.
		        						String sfile2download = srespostachk.substring(0,srespostachk.indexOf("|"));
		        						String sfilecompact= srespostachk.substring(srespostachk.indexOf("|")+1);
		            	        		
		            	        		try {
		            	        			// The download always goes to DB_TransfName.
		            	        			// FileOutputStream truncates any earlier transfer
		            	        			// file.
		            	        			File scopydb= mctx.getDatabasePath(MainMod.DB_TransfName);
		            	        			FileOutputStream fout= new FileOutputStream(scopydb);
		            	        			
		            	        			// intchuck starts at the configured chunk size.
		            	        			// ini_download counts compact units requested so far,
		            	        			// and totdown counts decoded bytes written, compared
		            	        			// against fsize from GetFileSize.
		            	        			long intchuck= MainMod.FileGet_ChunkSize;
		            	        			long totdown= 0;
						    				double d_percent= 0;
						    				long ini_download=0;
											int errcount = 0;
		            	        			while(totdown<fsize)
		            	        			{
		            	        				byte retbyte[]; 
		            	        				// The last request is shortened to what remains.
		            	        				// With a compact size of 2500 and a chunk of 1000
		            	        				// the requests are (0,1000), (1000,1000) and
		            	        				// (2000,500).
		            	        				if (ini_download + intchuck > Funcoes.int_Parse(sfilecompact))
		            	        				{
		            	        					intchuck = Funcoes.int_Parse(sfilecompact) - ini_download;
		            	        				}

		            	        				String sachk = service.GetFileChuk(sfile2download, ini_download, intchuck);
											
												// A chunk reply starting with "exp_" is retried at
												// the same offset. errcount is never reset, so it
												// counts failures over the whole download and the
												// fourth one aborts.
												if (sachk.trim().startsWith("exp_"))
												{
													errcount++;
													if (errcount>3){
														lastErrorMsg = sachk;
														fout.close();
														return false;
													}
												}
												else{
													// The offset advances only after a good chunk, so a
													// retried chunk is requested again from the same
													// position.
													ini_download+=intchuck;
													
			            	        				retbyte =Base64.decode(sachk);
			            	        				fout.write(retbyte);
			            	        				totdown+=retbyte.length;

			            	        				// totdown*100/fsize is long division before it
			            	        				// becomes a double. 2500 of 10000 bytes shows 25.0
			            	        				// and 2599 also shows 25.0.
			            	        				d_percent= (totdown*100) / fsize; 
			            	        				publishProgress("Copiando dados ("+d_percent+"%)");
												}
		            	        			}
		            	        			
		            	        			fout.close();
		            	        			
		            	            			// The server copy is removed once the whole file is
		            	            			// written.
		            	            			service.KillFile(sfile2download);
		            	            		
		            	        		} catch (Exception e) {
		            	        			lastErrorMsg = e.getMessage();
		            	        			return false;
		            	        		}
		        						// Leaves the polling loop after a complete download.
		        						// Failures return from inside the inner try instead.
		        						break;
		        					} else {						
		        						// Not ready yet: wait two seconds before asking CheckFile
		        						// again.
		        						Thread.sleep(2000);
		        					}
				            		
				            	}

				    			String stmp="";
								DB_Empresa d_emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				    			DB_Transf e_trf = new DB_Transf(mctx, MainMod.DB_TransfName);
				    			
				    			// Um erro ao aplicar o reforço fica em lastErrorMsg e a importação é dada como falhada
				    			try{
				    				d_emp.open();
				    				e_trf.open();
									// Only the first row of the transfer ConfiguraExportVendedores
									// is used. When it has none, empty strings are written to the
									// company below.
									Cursor c = e_trf.Database().rawQuery("Select LastGuiaTipo, LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID, DataAltIva from ConfiguraExportVendedores",null);
									String numguia = "";
									String anoguia = "";
									String lastguiacode = "";
									String dataupdate = "";
									if (c.moveToFirst())
									{

										stmp = FuncoesDB.cs(c, "LastGuiaTipo");
										numguia = FuncoesDB.cs(c, "LastGuiaNum");
										anoguia = FuncoesDB.cs(c, "LastGuiaAno");
										lastguiacode = FuncoesDB.cs(c, "LastGuiaATDocCodeID");
										dataupdate = FuncoesDB.cs(c, "DataAltIva");
									}
									c.close();

									ContentValues cvudt = new ContentValues();
									cvudt.put("LastGuiaTipo",stmp);
									cvudt.put("LastGuiaNum",numguia);
									cvudt.put("LastGuiaAno",anoguia);
									cvudt.put("LastGuiaATDocCodeID",lastguiacode);
									cvudt.put("DataAltIva",dataupdate);
									// NumRegisto>0 matches every row with a positive key, so all
									// export configuration rows get the new guide fields and
									// DataAltIva.
									d_emp.Database().update("ConfiguraExportVendedores", cvudt, "NumRegisto>?", new String[] {String.valueOf(0)});
											
									// Every product stock row of the transfer database is merged
									// into the matching local row, matched by code, both
									// references and the expiry date.
									Cursor crprodexist= e_trf.Database().rawQuery("Select * from ProdutosExistencias ",null);
									while (crprodexist.moveToNext())
									{

										// obter o stock real
										String scodpro= FuncoesDB.cs(crprodexist, "Codigo");
										String sref0 =FuncoesDB.cs(crprodexist, "Ref0");
										String sref1 = FuncoesDB.cs(crprodexist, "Ref1");
										String sdtval=FuncoesDB.cs(crprodexist, "RefDtValidade");
										
										// QuantIni here is the new initial stock sent by the
										// server for this product row.
										double dstkinicial = FuncoesDB.cd(crprodexist, "QuantIni");
										
										// Ler para a classe o produto para ler os movimentos
										CTabProdutos produto = new CTabProdutos();
										produto.LoadDB(mctx, scodpro);
										
										// The increment is the new initial stock minus the local
										// initial existence. With new 50, local initial 40 and
										// local current 25, the increment is 10, so QuantIni
										// becomes 50 and QuantExiste 35.
										double dExistInicial= produto.get_ExistenciaInicial(sref0, sref1, sdtval);
										double dincremento = dstkinicial - dExistInicial;											
										double dexist = produto.get_Existencia(sref0, sref1, sdtval) ;
										
										// Adding the increment to the current existence keeps the
										// local sales: what was sold since the last import stays
										// deducted.
										dexist+= dincremento;
										
										ContentValues cv_upexist = new ContentValues();
										cv_upexist.put("QuantIni",dstkinicial);
										cv_upexist.put("QuantExiste",dexist);
										// The update matches on all four keys. A product row
										// present only in the transfer database has no local row
										// and is not inserted.
										d_emp.Database().update("ProdutosExistencias", cv_upexist, "Codigo=? and Ref0=? and Ref1=? and RefDtValidade=?", new String[]{scodpro,sref0,sref1,sdtval});
											
									}
									crprodexist.close();
								
									// The transfer handle is closed before the file is attached to
									// the company connection below.
									e_trf.close();
											
									// The in-memory guide fields match what was just written, so
									// the label and the manual guide dialog use the new guide.
									// LoadDados after the task reloads them anyway.
									MainMod.config_ExportVendedores.LastGuiaTipo=stmp;
									MainMod.config_ExportVendedores.LastGuiaNum=numguia;
									MainMod.config_ExportVendedores.LastGuiaAno=anoguia;
									MainMod.config_ExportVendedores.LastGuiaATDocCodeID=lastguiacode;
											
									// Copiar os documentos para a empresa alvo
									StringBuilder sb_fldinserirMovCliente= new StringBuilder();
									StringBuilder sb_fldinserirMovProduto= new StringBuilder();
									StringBuilder sb_fldinserirDadosTransporte= new StringBuilder();
									StringBuilder sb_fldinserirMovProdutoOutrosDados= new StringBuilder();
									StringBuilder sb_fldinserirImpostosMovProduto= new StringBuilder();
									StringBuilder sb_fldinserirImpostosMovTerceiro= new StringBuilder();

									// The column names are read from the result of a one-row
									// query on the local table. They are available even when the
									// local table is empty.
									Cursor crflds = d_emp.Database().rawQuery("Select * from MovCliente Limit 1",null);
									// Each column list is built from the local table, NumRegisto
									// excluded. The copied rows then get new local keys, and the
									// transfer table must have every listed column.
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											// The key column is matched case-insensitively after
											// trimming, so "NumRegisto" and "numregisto" are both
											// left out.
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirMovCliente.length()>0) sb_fldinserirMovCliente.append(", ");
											sb_fldinserirMovCliente.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();

									crflds = d_emp.Database().rawQuery("Select * from MovProduto Limit 1",null);
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirMovProduto.length()>0) sb_fldinserirMovProduto.append(", ");
											sb_fldinserirMovProduto.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();


									crflds = d_emp.Database().rawQuery("Select * from DadosTransporte Limit 1",null);
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirDadosTransporte.length()>0) sb_fldinserirDadosTransporte.append(", ");
											sb_fldinserirDadosTransporte.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();
									
									crflds = d_emp.Database().rawQuery("Select * from MovProdutoOutrosDados Limit 1",null);
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirMovProdutoOutrosDados.length()>0) sb_fldinserirMovProdutoOutrosDados.append(", ");
											sb_fldinserirMovProdutoOutrosDados.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();

									
									crflds = d_emp.Database().rawQuery("Select * from ImpostosMovProduto Limit 1",null);
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirImpostosMovProduto.length()>0) sb_fldinserirImpostosMovProduto.append(", ");
											sb_fldinserirImpostosMovProduto.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();
									
									crflds = d_emp.Database().rawQuery("Select * from ImpostosMovTerceiro Limit 1",null);
									if (crflds.getColumnCount()>0)
									{
										for(int ifld=0; ifld<crflds.getColumnCount();ifld++)
										{
											if (crflds.getColumnName(ifld).trim().toLowerCase().equals("numregisto")) continue;
											
											if (sb_fldinserirImpostosMovTerceiro.length()>0) sb_fldinserirImpostosMovTerceiro.append(", ");
											sb_fldinserirImpostosMovTerceiro.append(crflds.getColumnName(ifld));
											
										}
									}
									crflds.close();
									
									String sSQL="";
									// The transfer file is attached to the company connection as
									// trfDB. The INSERT ... SELECT statements then copy straight
									// across the two databases.
									d_emp.AttachDatabase( MainMod.DB_TransfName, "trfDB");

									Log.w("DB_Name", MainMod.DB_TransfName);
									
									// Each table is copied only when its column list is not empty.
									// The INSERT names the same columns on both sides, so column
									// order does not matter.
									if (sb_fldinserirMovCliente.length()>0){
										sSQL= "Insert Into MovCliente (" + sb_fldinserirMovCliente.toString()+") "
											+ "Select " + sb_fldinserirMovCliente.toString()+" "
											+ "from trfDB.MovCliente";
										
										d_emp.Database().execSQL(sSQL);
										
									}

									if (sb_fldinserirMovProduto.length()>0){
										sSQL= "Insert Into MovProduto (" + sb_fldinserirMovProduto.toString()+") "
											+ "Select " + sb_fldinserirMovProduto.toString()+" "
											+ "from trfDB.MovProduto";
										d_emp.Database().execSQL(sSQL);
									}

									if (sb_fldinserirDadosTransporte.length()>0){
										sSQL= "Insert Into DadosTransporte (" + sb_fldinserirDadosTransporte.toString()+") "
											+ "Select " + sb_fldinserirDadosTransporte.toString()+" "
											+ "from trfDB.DadosTransporte";
										d_emp.Database().execSQL(sSQL);
									}
									
									if (sb_fldinserirMovProdutoOutrosDados.length()>0){
										sSQL= "Insert Into MovProdutoOutrosDados (" + sb_fldinserirMovProdutoOutrosDados.toString()+") "
											+ "Select " + sb_fldinserirMovProdutoOutrosDados.toString()+" "
											+ "from trfDB.MovProdutoOutrosDados";
										d_emp.Database().execSQL(sSQL);
									}

									if (sb_fldinserirImpostosMovProduto.length()>0){
										sSQL= "Insert Into ImpostosMovProduto (" + sb_fldinserirImpostosMovProduto.toString()+") "
											+ "Select " + sb_fldinserirImpostosMovProduto.toString()+" "
											+ "from trfDB.ImpostosMovProduto";
										d_emp.Database().execSQL(sSQL);
									}
									
									if (sb_fldinserirImpostosMovTerceiro.length()>0){
										sSQL= "Insert Into ImpostosMovTerceiro (" + sb_fldinserirImpostosMovTerceiro.toString()+") "
											+ "Select " + sb_fldinserirImpostosMovTerceiro.toString()+" "
											+ "from trfDB.ImpostosMovTerceiro";
										d_emp.Database().execSQL(sSQL);
									}

									// The transfer database is detached after the last copy; it
									// would otherwise stay attached to the company handle until it
									// closes.
									sSQL = "Detach trfDB";					
									d_emp.Database().execSQL(sSQL);
				    			} catch(Exception ex){
				    				lastErrorMsg = ex.getMessage();
				    				try{ d_emp.close(); } catch(Exception ex2){}
				    				try{ e_trf.close(); } catch(Exception ex2){}
				    				return false;
				    			}
				    			
				    			// Normal path: both handles are closed and the task reports
				    			// success.
				    			try{
					    			d_emp.close();
				    			} catch(Exception ex){}
				    			try{
				    				e_trf.close();
				    			} catch(Exception ex){}
				    			
				    			return true;
				            }									
						} catch (ConnectException e) {
				        	
				        	// A refused connection gets the fixed hint text. Timeouts and other
				        	// socket errors keep their exception message.
				        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				        	return false;
				        } catch (SocketTimeoutException e){
							lastErrorMsg = e.getMessage();
							return false;
				        } catch (SocketException e) {
							lastErrorMsg = e.getMessage();
							return false;
						} catch (Exception e){
				        	lastErrorMsg = e.getMessage();
				        	return false;
				        }
					
						
				}
				
	}
	
	/**
	 * Full import: calls SQLToSQLite_AVVendedor and downloads the prepared company database over
	 * the current company file. It encrypts the file with the device id, then updates the active
	 * configuration row and the stored list kept between the ParamGeral "Comando" column and the
	 * configuration NV table. Both outcomes return through CheckBaseDados, which reopens and
	 * reloads.
	 */
	public class ImportaDados extends AsyncTask<Void, String, Boolean>{
		public Context Ctx;
		private ProgressDialog pgdial;
		/**
		 * Hides the activity's lastErrorMsg; only this task's onPostExecute reads it.
		 */
		private String lastErrorMsg = "";
			
			public ImportaDados(){
				super();
			}
			
			
					@Override
					protected void onProgressUpdate(String... result) {
						pgdial.setMessage(result[0]);
							
						super.onProgressUpdate(result);
					}
					
					/**
					 * The screen is kept on during the download and the current orientation saved,
					 * so the long transfer is not interrupted by sleep or rotation.
					 */
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);
						temporientation=getRequestedOrientation();
						isLoading = true;
					}
					
					/**
					 * The keep-screen-on flag is cleared before either result is handled.
					 * isLoading is cleared after.
					 */
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						pgdial.dismiss();
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// On failure the error shows, and CheckBaseDados runs only when the alert
						// is answered, reloading whatever database is now on disk.
						if (!result){
							VibraSounds.Play_Fail(mctx);
			    	       	Alert alert = new Alert(mctx);
			    	       	alert.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			    	       	alert.setOnRetAlertListener(new RetAlertListener() {
								
								@Override
								public void RetAlert(Context arg0, int arg1, String arg2,
										String arg3, String arg4) {
									CheckBaseDados();
								}
							});
			    	       	
						} 
						else 
						{
							// A successful import clears the stored attribution report, so its
							// reprint row is hidden after the reload.
							SaveSettings.setStringSetting(mctx,"UltRelAtrib","");
							SaveSettings.setStringSetting(mctx,"UltRelAtribData","");
							CheckBaseDados();
						}
						isLoading = false;
						
					}

					/**
					 * Same request, polling and chunked download as the top-up, but the download
					 * overwrites the company database file itself. Encryption, the configuration
					 * row update and the NV and ParamGeral sync follow.
					 */
					@Override
					protected Boolean doInBackground(Void... params) {
						
						lastErrorMsg = "";
						final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_AVVendedor";
						final String NAMESPACE = "http://tempuri.org/";
				        final String METHOD_NAME = "SQLToSQLite_AVVendedor";
				        final String URL = MainMod.WS_Service_ServerAddress;
				        
				        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				        PropertyInfo pInfo= new PropertyInfo();
				        
				        pInfo.setName("i_pp");
				        pInfo.setValue("SERVICE_PIN");
				        Request.addProperty(pInfo);
				        
				       pInfo= new PropertyInfo();
				        pInfo.setName("i_ser");
				        pInfo.setValue(MainMod.WS_Service_SQLServer);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_db");
				        pInfo.setValue(MainMod.WS_Service_SQLDataBase);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_l");
				        pInfo.setValue(MainMod.WS_Service_SQLLogin);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("i_p");
				        pInfo.setValue(MainMod.WS_Service_SQLPassword);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("vendedor");
				        pInfo.setValue(MainMod.config_Vendedor);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("deviceid");
				        pInfo.setValue(MainMod.Device_ID);
				        Request.addProperty(pInfo);
				        
				        // Besides the connection settings, the request carries the image option,
				        // image and font sizes, and the app and Android versions. LoadDados has
				        // already defaulted image size to 120 and font size to 1 when they were 0.
				        pInfo= new PropertyInfo();
				        pInfo.setName("img");
				        pInfo.setValue(MainMod.config_ImportaImagens);
				        Request.addProperty(pInfo);
				        
				        pInfo= new PropertyInfo();
				        pInfo.setName("imgSize");
				        pInfo.setValue(MainMod.config_ImgSize);
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("ftSize");
				        pInfo.setValue(MainMod.config_FontSize);
				        Request.addProperty(pInfo);



				        pInfo= new PropertyInfo();
				        pInfo.setName("appversion");
				        pInfo.setValue(Funcoes.String_getManifestVersion(mctx));
				        Request.addProperty(pInfo);

				        pInfo= new PropertyInfo();
				        pInfo.setName("androidversion");
				        pInfo.setValue(Funcoes.String_getAndroidVersion());
				        Request.addProperty(pInfo);
				        
				        
				        // SOAP 1.1 envelope with a 120-second transport timeout, the same as the
				        // top-up.
				        System.setProperty("http.keepAlive", "false");
				        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				                SoapEnvelope.VER11);
				        envelope.dotNet = true;
				        HttpTransportSE androidHttpTransport;
				        envelope.setOutputSoapObject(Request);
				        try {
				        	androidHttpTransport = new HttpTransportSE(URL,1000*120);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        	return false;
				        }
				        
				        try {
				        	publishProgress("Preparando dados!");
				            androidHttpTransport.call(SOAP_ACTION, envelope);
				            String ret = envelope.getResponse().toString();

				            if (ret.toLowerCase().startsWith("exp_")){
				            	lastErrorMsg = ret;
				            	return false;
				            }
				            else {

				            	ServiceConnect service= new ServiceConnect(m_activity, mctx, MainMod.WS_Service_ServerAddress);
				        		
				            	while(true)
				            	{
		        					String srespostachk = service.CheckFile(ret);
		        					// Here an empty CheckFile reply fails without setting a
		        					// message, so the alert shows an empty error.
		        					if (srespostachk.length()==0){
		        						return false;
		        					} else if(srespostachk.length()>1)
		        					{
		        						// Get file size
		        						long fsize = service.GetFileSize(ret);
		        						publishProgress("Copiando dados!");
		        						String sfile2download = srespostachk.substring(0,srespostachk.indexOf("|"));
		        						String sfilecompact= srespostachk.substring(srespostachk.indexOf("|")+1);
		            	        		
		            	        		
		            	        		
		            	        		try {
		            	        			// The shared company handle is closed before its file
		            	        			// is overwritten.
		            	        			if (MainMod.dbEmp_IsOpen())
		            	        				MainMod.dbEmp.close();
		            	        			// The download is written straight over the active
		            	        			// company file, truncating it.
		            	        			File scopydb= mctx.getDatabasePath(MainMod.DB_EmpresaName);
		            	        			FileOutputStream fout= new FileOutputStream(scopydb);
		            	        			
		            	        			long intchuck= MainMod.FileGet_ChunkSize;
		            	        			long totdown= 0;
						    				double d_percent= 0;
						    				long ini_download=0;
											int errcount = 0;
		            	        			while(totdown<fsize)
		            	        			{
		            	        				byte retbyte[]; 
		            	        				// Chunk requests are limited by the compact size
		            	        				// from the ready reply. With a compact size of 2500
		            	        				// and a chunk of 1000 the last request asks for 500.
		            	        				if (ini_download + intchuck > Funcoes.long_Parse(sfilecompact))
		            	        				{
		            	        					intchuck = Funcoes.long_Parse(sfilecompact) - ini_download;
		            	        				}

		            	        				String sachk = service.GetFileChuk(sfile2download, ini_download, intchuck);
											
												// Chunk errors follow the top-up rule: errcount is
												// never reset and the fourth "exp_" reply aborts.
												if (sachk.trim().startsWith("exp_"))
												{
													errcount++;
													if (errcount>3){
														lastErrorMsg = sachk;
														fout.close();
														return false;
													}
												}
												else{
													ini_download+=intchuck;
													
			            	        				retbyte =Base64.decode(sachk);
			            	        				fout.write(retbyte);
			            	        				totdown+=retbyte.length;

			            	        				// Long division before the double conversion, so
			            	        				// progress shows whole percentages such as 25.0.
			            	        				d_percent= (totdown*100) / fsize; 
			            	        				publishProgress("Copiando dados ("+d_percent+"%)");
												}
		            	        			}
		            	        			
		            	        			fout.close();
		            	        			
		            	            			service.KillFile(sfile2download);
		            	            		
		            	        		} catch (Exception e) {
		            	        			lastErrorMsg = e.getMessage();
		            	        			return false;
		            	        		}
		        						break;
		        					} else {						
		        						Thread.sleep(2000);
		        					}
				            		
				            	}

								// The dialog message changes before encryption, which runs on the
								// whole downloaded file.
								publishProgress("Verificando base de dados !");
				            	
								// Criptar a base de dados por causa do SQLCipher
			    				try{
				    				// FuncoesDB.encryptDB uses MainMod.Device_ID as the key. An
				    				// IOException is rethrown to the outer catch, which returns
				    				// false with its message.
				    				FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
				    			}catch(IOException exception){
				    				throw exception;
				    			}

				    			String snomeempresa= "";
			    				// The company name is read from the first ParamGeral row. A
			    				// failure only records the message, and the import goes on with an
			    				// empty name.
			    				DB_Empresa emp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			    				try
			    				{
			    					emp.open();					
			    					Cursor cr = emp.Database().rawQuery("Select NomeEmpresa from ParamGeral",null);
			    					if (cr.moveToFirst())
			    					{
			    						snomeempresa = cr.getString(cr.getColumnIndex("NomeEmpresa"));
			    					}
		        					cr.close();
		        					emp.close();
			    				}
			    				catch(Exception e)
			    				{
			    					lastErrorMsg = e.getMessage();
			    				}
			    					
			    					
								
								// The active Configura row gets the new company name and
								// MainMod.Mov_AppVersion as LastVersion, which CheckLastVersion
								// later compares against.
								DB_Config config_atualiza = new DB_Config(mctx, MainMod.DB_ConfigName);
								config_atualiza.open();
				               
								Funcoes.string_getCalendarDate(new GregorianCalendar());
								ContentValues val = new ContentValues();
								val.put("NomeEmpresa", snomeempresa);
								val.put("LastVersion", MainMod.Mov_AppVersion);
								config_atualiza.Database().update("Configura", val, "activo=1", null);

								config_atualiza.close();

								// Syncs the ParamGeral "Comando" value with the NV row in the
								// configuration database. Only rows with numregisto>0 count, and
								// the cursor is read only when one exists.
								DB_Empresa emperd = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								emperd.open();
								Cursor crcle = emperd.Database().rawQuery("Select * from ParamGeral where numregisto>0 ", null);
										
								if(crcle != null && crcle.getCount() > 0)
								{
										crcle.moveToFirst();
										
										// A null Comando becomes an empty string, which skips the
										// sync below.
										String Emp_ComClearObj = crcle.getString(crcle.getColumnIndex("Comando"));
										
										crcle.close();
										
										if(Emp_ComClearObj == null)
											Emp_ComClearObj = "";
										
										DB_Config clerobjs = new DB_Config(mctx, MainMod.DB_ConfigName);
										clerobjs.open();
										clerobjs.GetNumRegistoEmpresaActiva();

										// Only the first ";"-separated part is compared with the
										// date stored in NV.
										String[] emps = Emp_ComClearObj.split(";");
							                    
										String Config_ClrObjDataStr = "";
										String Config_CLearObjs = "";

										String SQL = "Select * from nv";
										
										// Only the first nv row is read. With no row the stored
										// date and list stay empty.
										Cursor crnv = clerobjs.Database().rawQuery(SQL, null);

										if (crnv.moveToNext())
										{
											Config_ClrObjDataStr = crnv.getString(crnv.getColumnIndex("Date"));
											Config_CLearObjs = crnv.getString(crnv.getColumnIndex("lista"));
										}
										crnv.close();
														
										// An empty Comando leaves both NV and ParamGeral
										// unchanged.
										if (!Emp_ComClearObj.equals(""))
										{
											if (Config_ClrObjDataStr.trim().length() != 0)
											{
												// compareTo is a plain string order. "2024-05-01" is
												// after "2024-04-30", so the newer Comando and its
												// first part replace the NV row.
												if ((emps[0].compareTo(Config_ClrObjDataStr))>0)
												{
											        ContentValues Config_Values = new ContentValues();
												        Config_Values.put("Date", emps[0]);
										        	Config_Values.put("lista", Emp_ComClearObj);
										        	clerobjs.Database().update("NV", Config_Values, null, null);
												}
												else
												{
													// When the stored date is the same or later, the
													// stored list is written back into Comando on all
													// ParamGeral rows, since the update has no where
													// clause.
													ContentValues Emp_Values = new ContentValues();
													Emp_Values.put("Comando", Config_CLearObjs);
												 	emperd.Database().update("ParamGeral", Emp_Values, null, null);
												}									
											}
											else
											{
												// With no stored date an NV row is inserted from the
												// imported Comando.
												ContentValues Config_Values = new ContentValues();
												Config_Values.put("Date", emps[0]);
												Config_Values.put("lista", Emp_ComClearObj);
												clerobjs.Database().insert("NV", null, Config_Values);
											}
										}
										clerobjs.close();
									}
									emperd.close();



									
			    				// Returning true sends onPostExecute down the success path, which
			    				// clears the attribution settings and calls CheckBaseDados.
			    				return true;
				            }									
						} catch (ConnectException e) {
				        	
				        	// Same exception handling as the top-up: a fixed hint for refused
				        	// connections, the exception message otherwise.
				        	lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				        	return false;
				        } catch (SocketTimeoutException e){
							lastErrorMsg = e.getMessage();
							return false;
				        } catch (SocketException e) {
							lastErrorMsg = e.getMessage();
							return false;
						} catch (Exception e){
				        	lastErrorMsg = e.getMessage();
				        	return false;
				        }
					
						
				}
				
	}

	/**
	 * Prints the last guide recorded in config_ExportVendedores. It counts the guide's MovProduto
	 * lines in state 'N' and asks MainMod.PodeImprimirDoc for permission, then prints as a PDF or
	 * over Bluetooth like the other print actions.
	 */
	private void printGuiaServer(){
        String tipo= MainMod.config_ExportVendedores.LastGuiaTipo;
        String numero= MainMod.config_ExportVendedores.LastGuiaNum;
        String ano= MainMod.config_ExportVendedores.LastGuiaAno;
        
        // pode starts false and NumRegs at 0, so a database failure before they are set ends with
        // the "not on the device" alert.
        boolean pode=false;
        
        DB_Empresa empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        int NumRegs = 0;
        try
        {
	        empresa.open();
	        // The permission check runs before the line count. Its result is used only after
	        // NumRegs is checked.
	        pode = MainMod.PodeImprimirDoc(empresa,mctx,tipo,true);
	        
	        // Only lines in state 'N' are counted; a guide with none is treated as missing or
	        // cancelled.
	        String SQLcount ="Select count(NumRegisto) as Contagem from MovProduto Where Tipo=? and Numero=? and Ano=? and Estado='N'" ;
	        
	        Cursor crs = empresa.Database().rawQuery(SQLcount, new String[] {tipo,numero,ano});
	        if (crs.moveToNext()){
	        	NumRegs = crs.getInt(crs.getColumnIndex("Contagem"));
	        }
	        
	        crs.close();
	        
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (empresa.Database().isOpen()) empresa.close();
        }		
		        // Zero counted lines stops the print with an explanation before the permission
		        // result is looked at.
		        if (NumRegs==0)
		        {
		        	new Alert(mctx).ShowInfoAlert("Atenção:", "A Impressão da guia não é possível por a mesma não se encontrar no equipamento ou a mesma se encontrar no estado anulado!", "Ok");
		        	return ;
		        }

        
        	// A refused permission returns without any message from this method.
        	if (!pode)
        		return ; 
        	
        	 
			// m_pgDialog is shown before the branch. Each path, the PDF listener, the Bluetooth
			// listener or TostaBluetooth, takes care of it.
			m_pgDialog= ProgressDialog.show(mctx, "Imprimindo !", "", true);
			if (MainMod.config_PrinterModel == BluetoothPrinter.modPDFDocument )
			{
				ImprimePDF tmpImp = new ImprimePDF(mctx, m_pgDialog);
				tmpImp.setOnImprimiuListener(new ImprimePDF.onImprimiuListener()
					{

						@Override
						public void onImprimiu(String erro, String filename) {
							m_pgDialog.dismiss();
							if (erro.trim().length()>0)
							{
								VibraSounds.Play_Fail(mctx);
								new Alert(mctx).ShowInfoAlert("Atenção", erro, "OK");
								return ;
							}
							else
							{
						        Funcoes.void_SendPDF2App((Activity) mctx, "com.happy2print.premium", filename);
							}
						}
					});
					// The guide prints through ImprimeFatura with its type, number and year. The
					// PDF listener hands the file to the external app as the other print actions
					// do.
					tmpImp.ImprimeFatura(tipo, numero, ano, 0, "", "", "");					
			}
			else if (Funcoes.CheckBluetoothEnabled((Activity)mctx))
			{
	        	ImprimeDocs tmpD = new ImprimeDocs(mctx, m_pgDialog, false);
	        	 tmpD.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener()
				 {
					@Override
					public void onImprimiu(String ret) {
						m_pgDialog.dismiss();
					}
				});
	        	 
	        	// The Bluetooth path prints the same guide through ImprimeFaturacao with the same
	        	// arguments.
	        	tmpD.ImprimeFaturacao(tipo, numero, ano, 0, "", "", "");
			}
    		else
    			Funcoes.TostaBluetooth(mctx, m_pgDialog);			
	}

}
