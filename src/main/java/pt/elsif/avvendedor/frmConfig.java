/*
 * Creates or edits one row of the local Configura table and a few device-wide settings.
 * GetBaseIntent packs the mode and record number into the launching intent. onCreate picks a
 * layout, binds the widgets, reads those extras and calls LoadDados, which fills the form from the
 * row (or from defaults) and from device settings. A QR scan can fill the server fields. The save
 * button passes through a seller-change confirmation, then SaveDados0 and SaveDados, which
 * validate, write everything in one transaction and end the screen with RESULT_OK.
 */
package pt.elsif.avvendedor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmConfig extends Activity {

	// Inicializar variaveis para o Menu 
	private static int mnuGravar = 1;

	//VISUAL
	private EditText txtServerAddress; 
	private EditText txtSQLServer;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private EditText txtVendedor;
	private EditText txtTalaoImpCodBarrasFormato;
	private EditText txtBlueAddr;

	private Esel 		 eselTamanhoEcra;
	private Esel 		 eselModeloImpressora;  
	private CheckBox     chkTocaAlertas;
	private CheckBox     chkVibraAlertas;

	private CheckBox	chkTalaoImpCodBarrasTexto;
	private CheckBox	chkTalaoImpCodBarras;
	private CheckBox	chkImpLote;
	private CheckBox	chkImpFatura;
	private CheckBox	chkImpRecibo;
	private CheckBox	chkImpEncomenda;
	private CheckBox	chkImportaImagens;
	private CheckBox	chkUsaScannerCom;

	//Alt.Ecrans
	private CheckBox conf_chkAcc_Fact;
	private CheckBox conf_chkAcc_Enc;
	private CheckBox conf_chkAcc_Rec;
	private CheckBox conf_chkAcc_Fic;
	private CheckBox conf_chkAcc_SegVia;
	private CheckBox conf_chkAcc_ListDiv;
	private CheckBox conf_PesqProTresNiveis;

	private CheckBox chkImpTalaoProdutosFecho;

	private MinMaxSeekBar	mmMaxRegGrelhas;

	private Inteiro eintImgSize;
	private Inteiro eintFontSize;

	private EButton	butGravar; 
	private ImageButton butQRConfig; 
	private Button butPrintersDialog;

	// DADOS
	private Context mctx;
	/**
	 * Holds the mode from the intent. At save, "N" inserts a new row and "A" updates the row
	 * m_numreg; LoadDados reads the stored row in any mode other than "N", including the empty
	 * default.
	 */
	private String m_modo="";
	/**
	 * Key of the row being edited. The duplicate check at save excludes this key, so a row never
	 * clashes with itself; in new mode it stays 0 unless the intent supplies another value.
	 */
	private int    m_numreg=0;

	private boolean bigscr;

	/**
	 * Seller code as loaded from the row. The save button compares the current text against it to
	 * decide whether to show the confirmation; in new mode it stays "" and the confirmation is
	 * skipped anyway.
	 */
	private String tempvendedor="";


	/**
	 * Base para inicializaacao
	 * @param Ctx		Contexto
	 * @param Modo		Indicar o modo (N)ovo, (A)lterar
	 * @param NumRegisto	NumRegisto da configura a alterar
	 * @return	Intent para depois ser usado no StartActivity
	 */
	public static Intent GetBaseIntent(Context Ctx,String Modo, int NumRegisto){
		// The mode is uppercased here and again in onCreate, so callers may pass "n" or "a".
		Intent myIntent = new Intent(Ctx,frmConfig.class);
		Bundle b = new Bundle();
		b.putString("modo", Modo.toUpperCase()); 
		b.putInt("numreg",NumRegisto);
		myIntent.putExtras(b);
		return myIntent;
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// Both layouts are expected to contain every view ID looked up below; a missing one leaves
		// a null field that fails at its first use.
		bigscr=Funcoes.boolean_IsBigDisplay();


		mctx=this;

		if (bigscr) {
			setContentView(R.layout.frmconfig_tab);
		} else {
			setContentView(R.layout.frmconfig);
		} 


		butQRConfig = (ImageButton) findViewById(R.id.butQRConfig);
		// Starts the scanner for a result; the reply arrives in onActivityResult under request
		// code MainMod.FRMSCANNER.
		butQRConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = frmScanner.GetBaseIntent(mctx,"Scan");
				startActivityForResult(myIntent, MainMod.FRMSCANNER);
			}
		});


		txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
		txtSQLServer = (EditText) findViewById(R.id.conf_txtSQLServer);
		txtSQLLogin = (EditText) findViewById(R.id.conf_txtSQLLogin);
		txtSQLPassword = (EditText) findViewById(R.id.conf_txtSQLPassword);
		txtSQLDatabase = (EditText) findViewById(R.id.conf_txtSQLDatabase);
		txtVendedor = (EditText) findViewById(R.id.conf_txtVendedor);

		chkVibraAlertas = (CheckBox) findViewById(R.id.conf_chkVibraAlertas);
		chkTocaAlertas = (CheckBox) findViewById(R.id.conf_chkTocaAlertas);

		chkImpFatura = (CheckBox) findViewById(R.id.conf_chkImpFatura);
		chkImpRecibo = (CheckBox) findViewById(R.id.conf_chkImpRecibo);
		chkImpEncomenda = (CheckBox) findViewById(R.id.conf_chkImpEncomenda);
		chkImportaImagens = (CheckBox) findViewById(R.id.conf_chkImportaImagens);
		chkImpLote = (CheckBox) findViewById(R.id.conf_chkImpLote);

		eselTamanhoEcra = (Esel) findViewById(R.id.conf_eselTamanhoEcra);
		eselTamanhoEcra._setLista(MainMod.Lista_TamanhoEcra);
		eselTamanhoEcra._setTitle("Tamanho do Ecrã",false);

		eselModeloImpressora = (Esel) findViewById(R.id.conf_eselModeloImpressora);
		// The model list is the concatenation of two list strings from the printer library, so
		// keys from both appear in one selector.
		eselModeloImpressora._setLista(BluetoothPrinter.ListaModeloImpressora + BluetoothPrinter.ListaModeloImpressora_Adic1);
		eselModeloImpressora._setTitle("Modelo de Impressora",false);

		eintFontSize = (Inteiro) findViewById(R.id.eintFontSize);
		// Font size is limited to 1..10 and image size to 120..480. Both start at their minimum,
		// and LoadDados overwrites them from the stored row when editing.
		eintFontSize._setMinimo(1);
		eintFontSize._setMaximo(10);
		eintFontSize._setValor(1);

		eintImgSize = (Inteiro) findViewById(R.id.eintImgSize);
		eintImgSize._setMinimo(120);
		eintImgSize._setMaximo(480);
		eintImgSize._setValor(120);


		// When the chosen model's key equals the constant tested below, the address field is
		// replaced with a fixed address. Integer.valueOf throws if the key is not numeric.
		// txtBlueAddr is assigned later in onCreate, but this listener reads the field only at
		// click time, after that assignment.
		eselModeloImpressora.setOnClicouListener(new Esel.onClicouListener() {
			public void onClicou(Esel.Record c) {
				if (Integer.valueOf(c.key)==BluetoothPrinter.modSunmiV2) {

					txtBlueAddr.setText("00:11:22:33:44:55");

				}
			}
		});


		mmMaxRegGrelhas = (MinMaxSeekBar) findViewById(R.id.conf_MaxRegGrelhas);
		// Record limit range is 10..2000, seeded from the current global value so that new mode
		// shows the value in use.
		mmMaxRegGrelhas._setMinMax(10, 2000);
		mmMaxRegGrelhas._setTexto("Mostrar o máximo de", "registos nas listas.");
		mmMaxRegGrelhas._setValue(MainMod.config_MaxRegGrelhas);

		txtBlueAddr=(EditText) findViewById(R.id.conf_txtBlueAddr);

		// Botão Gravar //
		butGravar = (EButton) findViewById(R.id.conf_butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				//Se Modificar Vendedor perguntar se continua

				if (!tempvendedor.equals(txtVendedor.getText().toString()))
				{
					if (!m_modo.equals("N")){
						Alert myalert = new Alert(mctx);
						myalert.Show2ButtonAlert("Atenção", "A alteração de vendedor só terá efeito depois da próxima importação de dados.\nAté nova importação prevalecem os dados do vendedor que fez a ultima importação!", "Continuar", "Cancelar").show();
						myalert.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int Id, String Titulo, String Texto, String BtnText) {
								if (Id==1) {
									SaveDados0();
								} else if (Id==2) {
									txtVendedor.setText(tempvendedor);
								}
							}
						});

					} else {
						SaveDados0();
					}
				}else{    		
					SaveDados0();
				}
			}
		});


		butPrintersDialog = (Button) findViewById(R.id.butPrintersDialog);
		butPrintersDialog.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 

				// The dialog receives the current address; only a true result writes the chosen
				// address back, so cancelling keeps the old text.
				PrintersDialog pdialog = new PrintersDialog(mctx,txtBlueAddr.getText().toString());
				pdialog.setTitle("Dispositivos disponíveis:"); 
				pdialog.setCancelable(true); 
				pdialog.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener(){ 
					public void OnPrintersDialog(Boolean Resultado, String Endereco) { 
						if(Resultado) 
							txtBlueAddr.setText(Endereco);

					} 
				}); 
				pdialog.show(); 


			}
		});

		chkTalaoImpCodBarras = (CheckBox) findViewById(R.id.chkTalaoImpCodBarras);
		chkTalaoImpCodBarrasTexto = (CheckBox) findViewById(R.id.chkTalaoImpCodBarrasTexto);
		txtTalaoImpCodBarrasFormato = (EditText) findViewById(R.id.txtTalaoImpCodBarrasFormato);

		// DADOS //
		// Recuperar dados se existirem (Alterar ou Detalhe) //
		Bundle extras = getIntent().getExtras();         
		// Extras are read before LoadDados, which depends on m_modo and m_numreg. With no "modo"
		// key the mode stays "", and loading and saving behave as described on the fields above.
		if (extras != null) {         
			if (extras.containsKey("modo")) {
				m_modo=extras.getString("modo");
				m_modo=m_modo.toUpperCase();
			}         
			if (extras.containsKey("numreg")) m_numreg=extras.getInt("numreg");
		}

		conf_chkAcc_Fact = (CheckBox) findViewById(R.id.conf_chkAcc_Fact);
		conf_chkAcc_Enc = (CheckBox) findViewById(R.id.conf_chkAcc_Enc);
		conf_chkAcc_Rec = (CheckBox) findViewById(R.id.conf_chkAcc_Rec);
		conf_chkAcc_Fic = (CheckBox) findViewById(R.id.conf_chkAcc_Fic);
		conf_chkAcc_SegVia = (CheckBox) findViewById(R.id.conf_chkAcc_SegVia);
		conf_chkAcc_ListDiv = (CheckBox) findViewById(R.id.conf_chkAcc_ListDiv);
		conf_PesqProTresNiveis = (CheckBox) findViewById(R.id.conf_PesqProTresNiveis);

		chkImpTalaoProdutosFecho = (CheckBox) findViewById(R.id.chkImpTalaoProdutosFecho);

		chkUsaScannerCom = (CheckBox) findViewById(R.id.conf_chkUsaScannerCom);
		
		// Called last because it writes into every widget bound above.
		LoadDados();    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK replies to the scanner request are handled, and the scanned text comes
		// from the "barcode" extra.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MainMod.FRMSCANNER) {
				Bundle extras = data.getExtras();
				String TextoRegisto = extras.getString("barcode");


			QRCodeConfig qrconfig=new QRCodeConfig("Verba");

			qrconfig.Init(TextoRegisto);

			try {
			txtServerAddress.setText("http://" + qrconfig.getValue("WS_Address") + ":" + qrconfig.getValue("WS_Port") + "/AndroidImportService");
			txtSQLServer.setText( qrconfig.getValue("WS_SQLServer")  ) ;
			txtSQLLogin.setText(qrconfig.getValue("WS_SQLLogin") );
			txtSQLPassword.setText(qrconfig.getValue("WS_SQLPassword") );
			txtSQLDatabase.setText(qrconfig.getValue("WS_SQLDB") );

			} catch (Exception e) {
				Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
			}




			}
		}
	}

	/**
	 * A SQL server name containing "/" asks for confirmation first. Only Id 1 proceeds; any other
	 * answer leaves the screen open unchanged. The activity finishes with RESULT_OK only when
	 * SaveDados returns true, so a validation failure keeps the form open for correction.
	 */
	private void SaveDados0() {
		if (txtSQLServer.getText().toString().contains("/")){
			Alert aviso = new Alert(mctx);
			aviso.Show2ButtonAlert("Atenção", "A definição do servidor de SQL contêm / no seu nome.\nO que normalmente é usado para várias instâncias de SQL seria \\" , "Continuar", "Cancelar").show();
			aviso.setOnRetAlertListener(new Alert.RetAlertListener() {
				public void RetAlert(Context ctx, int Id, String Titulo, String Texto, String BtnText) {
					if (Id==1) {
						if (SaveDados()){
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			});
		} else {
			if (SaveDados()){
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * In new mode, only placeholder text for the address and database name is set and no row is
	 * read. Otherwise the row with NumRegisto = m_numreg is queried, and IFNull turns NULL printer
	 * model and print flags into 0, i.e. model key "0" and unchecked boxes. The printer address,
	 * screen size and scanner flag come from device settings in every mode. Any exception ends
	 * loading silently, leaving later fields at their defaults.
	 */
	private void LoadDados() {
		DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName); 
		try {
			db.open();

			if (m_modo.equals("N")) {
				txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
				txtSQLDatabase.setText("VerbaXXXX");
			} else {
				Cursor cli = db.Database().rawQuery("Select ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, Vendedor, MaxRegGrelhas, VibraAlertas, TocaAlertas, IFNull(PrinterModel,0) as PrinterModel, IFNull(ImpFatura,0) as ImpFatura, IFNull(ImpRecibo,0) as ImpRecibo, IFNull(ImpLote,0) as ImpLote,IFNull(ImpEncomenda,0) as ImpEncomenda, IfNull(ImportaImagens,0) as ImportaImagens , Acc_Fact, Acc_Enc, Acc_Rec, Acc_Fic, Acc_SegVia, Acc_ListDiv, PesqProTresNiveis , TalaoImpCodBarras, TalaoImpCodBarrasTexto, TalaoImpCodBarrasFormato, ImpTalaoProdutosFecho, FontSize, ImgSize  From Configura  Where NumRegisto=?", new String[] {String.valueOf(m_numreg)});

				// When no row matches, moveToFirst is false and every field keeps the default set
				// in onCreate.
				if (cli.moveToFirst()) { 
					txtServerAddress.setText(cli.getString(cli.getColumnIndex("ServerAddress")));
					txtSQLServer.setText(cli.getString(cli.getColumnIndex("SQLServer"))); 
					txtSQLLogin.setText(cli.getString(cli.getColumnIndex("SQLLogin")));  
					txtSQLPassword.setText(cli.getString(cli.getColumnIndex("SQLPassword")));
					txtSQLDatabase.setText(cli.getString(cli.getColumnIndex("SQLDatabase")));
					txtVendedor.setText(cli.getString(cli.getColumnIndex("Vendedor")));
					mmMaxRegGrelhas._setValue(cli.getInt(cli.getColumnIndex("MaxRegGrelhas")));

					// Only a stored 1 checks these boxes; 0 or any other number leaves them
					// unchecked.
					chkVibraAlertas.setChecked((cli.getInt(cli.getColumnIndex("VibraAlertas")) ==1 )? true : false);
					chkTocaAlertas.setChecked((cli.getInt(cli.getColumnIndex("TocaAlertas"))==1 )? true : false);

					// The model number is passed as a string key, so it must match a key in the
					// list set in onCreate.
					eselModeloImpressora._setChave(String.valueOf(cli.getString(cli.getColumnIndex("PrinterModel"))));

					chkImpFatura.setChecked((cli.getInt(cli.getColumnIndex("ImpFatura"))==1 )? true : false);
					chkImpRecibo.setChecked((cli.getInt(cli.getColumnIndex("ImpRecibo"))==1 )? true : false);
					chkImpEncomenda.setChecked((cli.getInt(cli.getColumnIndex("ImpEncomenda"))==1 )? true : false);
					chkImportaImagens.setChecked((cli.getInt(cli.getColumnIndex("ImportaImagens"))==1 )? true : false);
					chkImpLote.setChecked((cli.getInt(cli.getColumnIndex("ImpLote"))==1 )? true : false);

					// Captured after the seller field is filled, so the save button compares
					// against the stored value, not the default empty text.
					tempvendedor=txtVendedor.getText().toString();

					conf_chkAcc_Fact.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_Fact"))) );
					conf_chkAcc_Enc.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_Enc"))));
					conf_chkAcc_Rec.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_Rec"))));
					conf_chkAcc_Fic.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_Fic"))));
					conf_chkAcc_SegVia.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_SegVia"))));
					conf_chkAcc_ListDiv.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("Acc_ListDiv"))));
					conf_PesqProTresNiveis.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("PesqProTresNiveis"))));
					chkTalaoImpCodBarras.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("TalaoImpCodBarras"))));
					chkTalaoImpCodBarrasTexto.setChecked (Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("TalaoImpCodBarrasTexto"))));
					txtTalaoImpCodBarrasFormato.setText(cli.getString(cli.getColumnIndex("TalaoImpCodBarrasFormato")));

					chkImpTalaoProdutosFecho.setChecked(Funcoes.boolean_IntToBool(cli.getInt(cli.getColumnIndex("ImpTalaoProdutosFecho"))));

					eintImgSize._setValor(cli.getInt(cli.getColumnIndex("ImgSize")));
					eintFontSize._setValor(cli.getInt(cli.getColumnIndex("FontSize")));

				}
				// Closed inside the edit branch because new mode opens no cursor.
				cli.close();
			}
			db.close();

			// Printer address, screen size and scanner flag live in device settings, not in the
			// Configura row, so they are shared by all configurations. The screen-size key
			// defaults to "-1" when never saved.
			txtBlueAddr.setText(SaveSettings.getStringSetting(mctx,"zprinter",""));

			eselTamanhoEcra._setChave(SaveSettings.getStringSetting(mctx, "ecra","-1"));
 
			int usaScannerCzebra;
			usaScannerCzebra=SaveSettings.getIntSetting(mctx, "UsaScannerCom", 0);

			chkUsaScannerCom.setChecked((usaScannerCzebra == 1) ? true: false);

		} catch (Exception ex) { 
		}
	} // End of LoadDados

	/**
	 * Checks run in a fixed order: SQL server, database, database prefix, login, server address,
	 * seller. The first failure focuses the field, plays the fail sound, shows a toast and returns
	 * false. Checks use trimmed text, but the untrimmed strings are what get stored.
	 */
	private boolean SaveDados() {
		// Recolher dados do caixa de texto //
		String vendedor 	= txtVendedor.getText().toString();

		String database 	= txtSQLDatabase.getText().toString();
		String sqlserver 	= txtSQLServer.getText().toString();

		String SQLLogin		= txtSQLLogin.getText().toString();
		String ServerAddress	= txtServerAddress.getText().toString();

		if (sqlserver.trim().equals("")) { // Verificar se escolheu um Servidor
			txtSQLServer.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
			return false; 
		} 
		if (database.trim().equals("")) { 
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
			return false;
		}  
		// The database name must start with the fixed prefix, ignoring case and surrounding
		// spaces: the default placeholder set in LoadDados passes, while a name such as "Empresa"
		// is rejected.
		if (! database.trim().toLowerCase().startsWith("verba")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "A Base de Dados tem que pertencer ao aplicativo Verb@ !", Toast.LENGTH_SHORT).show();
			return false; 
		}
		if (SQLLogin.trim().equals("")) { 
			VibraSounds.Play_Fail(mctx);
			txtSQLLogin.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
			return false; 
		} 
		if (ServerAddress.trim().equals("")) { 
			VibraSounds.Play_Fail(mctx);
			txtServerAddress.setText("http://" + sqlserver + ":porta/androidimportservice");
			Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
			txtServerAddress.requestFocus();
			return false; 
		} 
		if (vendedor.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtVendedor.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Código do Vendedor!", Toast.LENGTH_SHORT).show();
			return false; 
		} 

		// The local names are crossed: vibra holds the sound checkbox and toca the vibration one.
		// The puts below cross them again, so each column receives its own checkbox.
		int vibra = (chkTocaAlertas.isChecked()) ? 1 : 0; 
		int toca  = (chkVibraAlertas.isChecked()) ? 1 : 0; 

		int imprecibo=chkImpRecibo.isChecked() ? 1 : 0;
		int impfatura=chkImpFatura.isChecked() ? 1 : 0;
		// The lote checkbox value is held under this name and stored in the ImpLote column.
		int imporcamento=chkImpLote.isChecked() ? 1 : 0;
		int impencomenda=chkImpEncomenda.isChecked() ? 1 : 0;
		int importaimagens=chkImportaImagens.isChecked() ? 1 : 0;

		int impTalaoFecho=chkImpTalaoProdutosFecho.isChecked() ? 1 : 0;

		// tipomodelo impressora
		int printermod;
		printermod=Funcoes.int_dr(eselModeloImpressora._getChave());

		boolean gravado=false;

		DB_Config db = new DB_Config(mctx,MainMod.DB_ConfigName);
		db.open();

		try {
			// Verificar se não existe ja uma configuração para este servidor//
			Cursor cc = db.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?", new String[] {sqlserver, database,String.valueOf(m_numreg)});
			if (cc.getCount()!=0){
				cc.close();
				db.close();
				txtSQLServer.requestFocus();

				VibraSounds.Play_Fail(mctx);
				Alert alerta = new Alert(mctx);
				alerta.ShowInfoAlert("Atenção:", "Já existe a empresa "+database+" para o servidor "+sqlserver+"!", "Ok");

				return false;
			}else cc.close();

			// The updates below and the row write commit or roll back together, so a failure
			// cannot leave every row inactive.
			db.Database().beginTransaction();

			// After these three statements, each row's LastActivo equals its previous Activo and
			// every Activo is 0. The row written below, with Activo 1 and LastActivo 0, is then
			// the only active one, and the one active before it is marked LastActivo 1. Copying
			// must happen before Activo is cleared.
			db.Database().execSQL("Update Configura Set LastActivo=0");
			db.Database().execSQL("Update Configura Set LastActivo=Activo");
			db.Database().execSQL("Update Configura Set Activo=0");

			// Inserir ou Alterar ? Gravar //
			ContentValues cv = new ContentValues(); 
			cv.put("Activo", 1);
			// NomeEmpresa is set only for a new row; an update leaves the stored name alone
			// because the column is absent from the values.
			if (m_modo.equals("N")) cv.put("NomeEmpresa", "");

			cv.put("ServerAddress", ServerAddress);
			cv.put("SQLServer", sqlserver);
			cv.put("SQLLogin", SQLLogin);
			cv.put("SQLPassword", txtSQLPassword.getText().toString());
			cv.put("SQLDatabase", database);
			cv.put("Vendedor", vendedor);
			cv.put("LastActivo", 0);  
			cv.put("VibraAlertas", toca);
			cv.put("TocaAlertas", vibra);
			cv.put("MaxRegGrelhas", mmMaxRegGrelhas._getValue());

			cv.put("ImpFatura", impfatura);
			cv.put("ImpRecibo", imprecibo);
			cv.put("ImpEncomenda", impencomenda);
			cv.put("ImportaImagens",importaimagens);

			cv.put("PrinterModel",printermod);

			cv.put("ImpLote", imporcamento);

			cv.put("Acc_Fact", Funcoes.int_BoolToInt(conf_chkAcc_Fact.isChecked()));
			cv.put("Acc_Enc", Funcoes.int_BoolToInt(conf_chkAcc_Enc.isChecked()));
			cv.put("Acc_Rec", Funcoes.int_BoolToInt(conf_chkAcc_Rec.isChecked()));
			cv.put("Acc_Fic", Funcoes.int_BoolToInt(conf_chkAcc_Fic.isChecked()));
			cv.put("Acc_SegVia", Funcoes.int_BoolToInt(conf_chkAcc_SegVia.isChecked()));
			cv.put("Acc_ListDiv", Funcoes.int_BoolToInt(conf_chkAcc_ListDiv.isChecked()));
			cv.put("PesqProTresNiveis", Funcoes.int_BoolToInt(conf_PesqProTresNiveis.isChecked()));
			cv.put("TalaoImpCodBarras", Funcoes.int_BoolToInt(chkTalaoImpCodBarras.isChecked()));
			cv.put("TalaoImpCodBarrasTexto", Funcoes.int_BoolToInt(chkTalaoImpCodBarrasTexto.isChecked()));
			cv.put("TalaoImpCodBarrasFormato", txtTalaoImpCodBarrasFormato.getText().toString());  

			cv.put("ImpTalaoProdutosFecho", impTalaoFecho);

			cv.put("ImgSize", eintImgSize._getValor());
			cv.put("FontSize", eintFontSize._getValor());

			if (m_modo.equals("N")) {
				// Only new rows get a file name: the prefix, then the current date without dashes
				// and the time without colons, then ".db". An update keeps the existing name.
				cv.put("FileName", "AVVendedor" + Funcoes.string_getCurrentDateAMD().replace("-","") + Funcoes.string_getCurrentTimeMS().replace(":","") + ".db"); 
				db.Insert("Configura", cv); 
			}  
			else if (m_modo.equals("A")) db.Database().update("Configura",cv, "numregisto=?", new String[] {String.valueOf(m_numreg)}); 

			// Reached only when no exception was thrown above. Without this mark, endTransaction
			// below rolls back the Activo resets together with the row write.
			db.Database().setTransactionSuccessful(); 
			gravado=true;

		} catch (SQLiteException e) { 
			e.printStackTrace();
		} catch (Exception ex) { 
			ex.printStackTrace();
		} 

		// The catches above swallow exceptions, so the transaction always ends here and the
		// database is always closed, whether or not the write succeeded.
		db.Database().endTransaction();
		db.close();

		if (!gravado) {
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não foi possível gravar a configuração!", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Device settings are written only after the row commits; a failed write returns above and
		// leaves them unchanged.
		SaveSettings.setStringSetting(mctx, "zprinter", txtBlueAddr.getText().toString());
		SaveSettings.setStringSetting(mctx, "ecra", eselTamanhoEcra._getChave().toString());

		int usaScannerCzebra;
		usaScannerCzebra = chkUsaScannerCom.isChecked() ? 1 : 0;
		SaveSettings.setIntSetting(mctx, "UsaScannerCom", usaScannerCzebra);

		// The global display size takes the selected screen-size key as an integer, e.g. the
		// default "-1" gives -1; a non-numeric key makes Integer.valueOf throw.
		MainMod.displaySize=Integer.valueOf(eselTamanhoEcra._getChave().toString());

		return true;
	} // End of SaveDados()

} // End of Activity
