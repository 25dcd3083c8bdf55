/*
 * Covers company setup and app update through the screens a user reaches them from: the menu,
 * frmSelEmpresa, frmConfig, the scanner and the printer dialog. The first test starts from an
 * install with no company and starts the stub server itself. The others start from AppTeste's
 * company, through Empresas or AppTeste.Importa. Robolectric records started activities instead of
 * launching them, so each step builds the next activity from the captured intent and hands results
 * back with receiveResult. What gets saved is checked directly in the Configura table of the
 * config database and in SaveSettings.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackOffice;

/**
 * Jobs J01-J06: the app's start, the companies on the device, their configuration (by hand, by QR
 * code, the printer) and the app update, each reached from where the user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmpresasTest {

	@After
	public void Termina() {
		BackOffice.stop();
	}

	/**
	 * Cast to TextView, so it reads any text field, edit fields included.
	 */
	private static String Texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void Escreve(Activity a, int id, String texto) {
		((TextView) a.findViewById(id)).setText(texto);
	}

	/**
	 * J01+J02+J03 on a fresh install: with no company the menu opens the companies screen; the user
	 * adds one in frmConfig (all access but orders), selects it, and the menu imports its data and
	 * shows the company, seller and guide, with the buttons the access flags allow.
	 */
	@Test
	public void ArranqueSemEmpresaCriaSelecionaEImporta() throws Exception {
		// start(0) returns the port in use, which goes into the typed server address.
		int porta = BackOffice.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, as read back through GET_PERMISSIONS.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		MainMod.SQLCipherLoadLibs = false;
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WMenu menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		ShadowActivity.IntentForResult sel = null;
		// Waits up to 300 rounds for the menu to ask for a company. It must start frmSelEmpresa
		// with the FRMSELEMPRESAS request code.
		for (int i = 0; i < 300 && sel == null; i++) {
			AppTeste.Corre(1);
			sel = shadowOf(menu).getNextStartedActivityForResult();
		}
		assertEquals(frmSelEmpresa.class.getName(), sel.intent.getComponent().getClassName());
		assertEquals(MainMod.FRMSELEMPRESAS, sel.requestCode);

		frmSelEmpresa frmSel = Robolectric.buildActivity(frmSelEmpresa.class, sel.intent).setup().get();
		ListViewManager lvw = (ListViewManager) frmSel.findViewById(R.id.frmSelEmpresa_lvwEmpresas);
		// A fresh install has no company in the list.
		assertEquals(0, lvw._getRecordCount());
		frmSel.findViewById(R.id.frmSelEmpresa_butAdicionar).performClick();
		ShadowActivity.IntentForResult cfg = shadowOf(frmSel).getNextStartedActivityForResult();
		// Adicionar opens frmConfig in mode N.
		assertEquals("N", cfg.intent.getExtras().getString("modo"));

		frmConfig frm = Robolectric.buildActivity(frmConfig.class, cfg.intent).setup().get();
		Escreve(frm, R.id.conf_txtServerAddress, "http://127.0.0.1:" + porta + "/AndroidImportService");
		Escreve(frm, R.id.conf_txtSQLServer, "localhost");
		Escreve(frm, R.id.conf_txtSQLLogin, "avvendedor");
		Escreve(frm, R.id.conf_txtSQLPassword, "demo2024");
		Escreve(frm, R.id.conf_txtSQLDatabase, "VerbaDemo");
		Escreve(frm, R.id.conf_txtVendedor, "01");
		// Five access boxes are ticked and the orders box is left unticked. That is why Acc_Enc
		// reads 0 below and the orders button is disabled.
		for (int id : new int[] {R.id.conf_chkAcc_Fact, R.id.conf_chkAcc_Rec, R.id.conf_chkAcc_Fic, R.id.conf_chkAcc_SegVia, R.id.conf_chkAcc_ListDiv})
			((CheckBox) frm.findViewById(id)).setChecked(true);
		frm.findViewById(R.id.conf_butGravar).performClick();
		assertTrue(frm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(frm).getResultCode());

		// The screen size the device never saved shows as the list's first and is saved so.
		assertEquals("0", SaveSettings.getStringSetting(app, "ecra", ""));
		DB_Config db = new DB_Config(app, MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select FileName, Activo, Vendedor, Acc_Fact, Acc_Enc from Configura", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The new company gets a database file named AVVendedor followed by digits.
		assertTrue(c.getString(0).matches("AVVendedor\\d+\\.db"));
		assertEquals(1, c.getInt(1));
		assertEquals("01", c.getString(2));
		assertEquals(1, c.getInt(3));
		assertEquals(0, c.getInt(4));
		c.close();
		db.close();

		// The result makes the companies screen reload, so the new company is listed.
		shadowOf(frmSel).receiveResult(cfg.intent, Activity.RESULT_OK, null);
		assertEquals(1, lvw._getRecordCount());
		frmSel.findViewById(R.id.frmSelEmpresa_butSelecionar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(frmSel).getResultCode());

		// The device is registered for seller 01 at the stub before the menu gets the selection
		// result.
		BackOffice.registaDevice("01", MainMod.Device_ID);
		shadowOf(menu).receiveResult(sel.intent, Activity.RESULT_OK, null);
		// Waits for the seller line to fill, which ends the import, answering confirmations for up
		// to 60 rounds.
		for (int i = 0; i < 60 && Texto(menu, R.id.WMenu_txtVendedor).isEmpty(); i++)
			AppTeste.Confirma(5);
		assertEquals("Distribuidora Exemplo, Lda.", Texto(menu, R.id.WMenu_txtEmpresa));
		assertTrue(Texto(menu, R.id.WMenu_txtVendedor), Texto(menu, R.id.WMenu_txtVendedor).startsWith("Vendedor: [01] João Silva"));
		assertTrue(Texto(menu, R.id.WMenu_txtGuia), Texto(menu, R.id.WMenu_txtGuia).startsWith("Guia de Transporte : GT1 "));
		assertTrue(menu.findViewById(R.id.WMenu_butFaturas).isEnabled());
		assertFalse(menu.findViewById(R.id.WMenu_butEncomendas).isEnabled());
		assertTrue(menu.findViewById(R.id.WMenu_butRecibos).isEnabled());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.WMenu_loBotes1).getVisibility());
		assertTrue(app.getDatabasePath(MainMod.DB_EmpresaName).exists());
	}

	/** Waits for an alert whose message holds the text, and closes it. */
	private static void Aviso(String texto) throws Exception {
		// Polls up to 300 rounds for a showing alert whose message contains the text and dismisses
		// it. If none appears, the test fails with the text.
		for (int i = 0; i < 300; i++) {
			AppTeste.Corre(1);
			AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
			if (ad != null && ad.isShowing() && String.valueOf(shadowOf(ad).getMessage()).contains(texto)) {
				ad.dismiss();
				return;
			}
		}
		fail("sem o aviso: " + texto);
	}

	/** The companies screen as reached from the menu's "Manutenção de Empresas", on AppTeste's company. */
	private frmSelEmpresa Empresas() throws Exception {
		// Returns the companies screen started directly, as the menu's maintenance option would,
		// with AppTeste's company already in place.
		AppTeste.Empresa();
		// The company's alerts without sound (TocaAlertas 0): the host has no media player for them.
		VibraSounds.TocaSonsAlerta = 0;
		frmSelEmpresa frm = Robolectric.buildActivity(frmSelEmpresa.class, new Intent(RuntimeEnvironment.getApplication(), frmSelEmpresa.class)).setup().get();
		return frm;
	}

	/**
	 * Presses Adicionar or Alterar and builds frmConfig from the recorded intent.
	 */
	private static frmConfig AbreConfig(frmSelEmpresa sel, int botao) {
		sel.findViewById(botao).performClick();
		return Robolectric.buildActivity(frmConfig.class, shadowOf(sel).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * Counts the rows of Configura, one per company on the device.
	 */
	private static int ContaEmpresas() {
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Count(*) from Configura", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * J03 rules: an edit loads the record, a change of seller asks first (Cancelar puts it back),
	 * a second company on the same server and database is refused, and so is a database that is
	 * not the app's.
	 */
	@Test
	public void ConfigAvisaVendedorERecusaDuplicadaEBaseAlheia() throws Exception {
		frmSelEmpresa sel = Empresas();
		// Alterar loads the active company's record into the form.
		frmConfig frm = AbreConfig(sel, R.id.frmSelEmpresa_butAlterar);
		assertEquals("VerbaDemo", Texto(frm, R.id.conf_txtSQLDatabase));
		assertTrue(((CheckBox) frm.findViewById(R.id.conf_chkAcc_Fact)).isChecked());
		Escreve(frm, R.id.conf_txtVendedor, "02");
		frm.findViewById(R.id.conf_butGravar).performClick();
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(aviso).getMessage().toString().contains("alteração de vendedor"));
		// Cancelar puts the old seller back and leaves the form open.
		aviso.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTeste.Corre(1);
		assertEquals("01", Texto(frm, R.id.conf_txtVendedor));
		assertFalse(frm.isFinishing());
		Escreve(frm, R.id.conf_txtVendedor, "02");
		frm.findViewById(R.id.conf_butGravar).performClick();
		// Confirming the change saves it and closes the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTeste.Corre(1);
		assertTrue(frm.isFinishing());
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Vendedor, Activo, FileName, Acc_Fact from Configura", null);
		assertTrue(c.moveToFirst());
		assertEquals("02", c.getString(0));
		assertEquals(1, c.getInt(1));
		// A new seller keeps the same database file and access flags.
		assertEquals("AVVendedorTeste.db", c.getString(2));
		assertEquals(1, c.getInt(3));
		c.close();
		db.close();

		frm = AbreConfig(sel, R.id.frmSelEmpresa_butAdicionar);
		Escreve(frm, R.id.conf_txtServerAddress, "http://127.0.0.1:1/AndroidImportService");
		Escreve(frm, R.id.conf_txtSQLServer, "localhost");
		Escreve(frm, R.id.conf_txtSQLLogin, "sa");
		Escreve(frm, R.id.conf_txtSQLDatabase, "VerbaDemo");
		Escreve(frm, R.id.conf_txtVendedor, "03");
		frm.findViewById(R.id.conf_butGravar).performClick();
		// A second company on the same server and database is refused by name before anything is
		// saved.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Já existe a empresa VerbaDemo"));
		Escreve(frm, R.id.conf_txtSQLDatabase, "Outra");
		frm.findViewById(R.id.conf_butGravar).performClick();
		// Another database name is refused with the toast. The form stays open, and the count
		// still shows one company.
		assertEquals("A Base de Dados tem que pertencer ao aplicativo Verb@ !", ShadowToast.getTextOfLatestToast());
		assertFalse(frm.isFinishing());
		assertEquals(1, ContaEmpresas());
	}

	/** J04: frmConfig's QR button opens the scanner; its code fills the connection, which is then saved. */
	@Test
	public void ConfigPreencheDoQRCode() throws Exception {
		frmSelEmpresa sel = Empresas();
		frmConfig frm = AbreConfig(sel, R.id.frmSelEmpresa_butAdicionar);
		frm.findViewById(R.id.butQRConfig).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(frm).getNextStartedActivityForResult();
		assertEquals(frmScanner.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(MainMod.FRMSCANNER, scan.requestCode);
		// The scanner opens without finishing at once.
		assertFalse(Robolectric.buildActivity(frmScanner.class, scan.intent).setup().get().isFinishing());
		// A code that is not a configuration fills nothing.
		shadowOf(frm).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "https://exemplo.pt"));
		assertEquals("Não foi possível ler o conteúdo do QRCode", ShadowToast.getTextOfLatestToast());
		assertEquals("VerbaXXXX", Texto(frm, R.id.conf_txtSQLDatabase));
		shadowOf(frm).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode",
				"Verba;WS_Address=servidor.local;WS_Port=8090;WS_SQLServer=SRV\\SQL2019;WS_SQLLogin=vend;WS_SQLPassword=p=1;WS_SQLDB=VerbaNorte"));
		// The address is built from http, the host, the port and the service path. The SQL server
		// keeps its backslash.
		assertEquals("http://servidor.local:8090/AndroidImportService", Texto(frm, R.id.conf_txtServerAddress));
		assertEquals("SRV\\SQL2019", Texto(frm, R.id.conf_txtSQLServer));
		Escreve(frm, R.id.conf_txtVendedor, "02");
		frm.findViewById(R.id.conf_butGravar).performClick();
		assertTrue(frm.isFinishing());
		DB_Config db = new DB_Config(RuntimeEnvironment.getApplication(), MainMod.DB_ConfigName);
		db.open();
		Cursor c = db.Database().rawQuery("Select ServerAddress, SQLServer, SQLLogin, SQLPassword, SQLDatabase, Activo From Configura Where Vendedor='02'", null);
		assertTrue(c.moveToFirst());
		// Every field read from the code is saved, and the new company becomes the active one.
		assertEquals("http://servidor.local:8090/AndroidImportService|SRV\\SQL2019|vend|p=1|VerbaNorte|1",
				c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getInt(5));
		c.close();
		db.close();
	}

	/**
	 * J05: frmConfig's printer button lists the paired devices; the chosen address goes to the field
	 * and is kept on save. Choosing the Sunmi V2 model puts its built-in printer's address instead.
	 */
	@Test
	public void ConfigEscolheImpressora() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Two paired devices on an enabled adapter make up the list the dialog shows.
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> devs = new HashSet<BluetoothDevice>();
		devs.add(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:01"));
		devs.add(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:02"));
		shadowOf(adapter).setBondedDevices(devs);
		frmSelEmpresa sel = Empresas();
		frmConfig frm = AbreConfig(sel, R.id.frmSelEmpresa_butAlterar);
		frm.findViewById(R.id.butPrintersDialog).performClick();
		PrintersDialog dlg = (PrintersDialog) ShadowDialog.getLatestDialog();
		ListViewManager lvw = (ListViewManager) dlg.findViewById(R.id.printersDialog_lvwDispositivos);
		assertEquals(2, lvw._getRecordCount());
		// A HashSet keeps no order, so the chosen address is read from row 1 instead of being
		// assumed.
		lvw._setSelectedItemIndex(1, false);
		String escolhido = lvw._getStringColumnValue(1, "Endereco");
		dlg.findViewById(R.id.printersDialog_butSelecionar).performClick();
		assertEquals(escolhido, Texto(frm, R.id.conf_txtBlueAddr));
		frm.findViewById(R.id.conf_butGravar).performClick();
		assertTrue(frm.isFinishing());
		// The address is saved in the zprinter setting, and the form shows it when it is opened
		// again.
		assertEquals(escolhido, SaveSettings.getStringSetting(app, "zprinter", ""));

		frm = AbreConfig(sel, R.id.frmSelEmpresa_butAlterar);
		assertEquals(escolhido, Texto(frm, R.id.conf_txtBlueAddr));
		Esel modelo = (Esel) frm.findViewById(R.id.conf_eselModeloImpressora);
		((ViewGroup) modelo).getChildAt(1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("1", modelo._getChave());
		assertEquals("00:11:22:33:44:55", Texto(frm, R.id.conf_txtBlueAddr));
	}

	/**
	 * J06: the menu's update button asks the back office for a newer version: none newer is said
	 * so; while there are unsent movements it is refused; a newer package is downloaded and handed
	 * to Android's installer.
	 */
	@Test
	public void ActualizaAAplicacao() throws Exception {
		WMenu menu = AppTeste.Importa();
		// The update button is the second child of updClientMenu.
		View butUpdate = ((ViewGroup) menu.findViewById(R.id.updClientMenu)).getChildAt(1);
		butUpdate.performClick();
		// With no package in the stub's updates folder, the back office reports no newer version.
		Aviso("Não existe uma versão mais recente");

		File pasta = new File(BackOffice.pasta(), "actualizacoes");
		pasta.mkdirs();
		// A 300000-byte package, so the downloaded file can be compared byte for byte.
		byte[] apk = new byte[300000];
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
		// Version 1.10 must win over 1.2, so the parts are compared as numbers: as text, "1.2"
		// would sort after "1.10". The other package's file must be ignored.
		Files.write(new File(pasta, menu.getPackageName() + "_1.10.apk").toPath(), apk);
		Files.write(new File(pasta, menu.getPackageName() + "_1.2.apk").toPath(), new byte[] {1, 2});
		Files.write(new File(pasta, "outro.pacote_9.0.apk").toPath(), new byte[] {1});

		DB_Empresa dbe = new DB_Empresa(menu, MainMod.DB_EmpresaName);
		dbe.open();
		// A movement with RegistoServer 0 counts as unsent and blocks the update. Its year 2099
		// makes it easy to delete again.
		dbe.Database().execSQL("Insert into MovCliente (Tipo, Numero, Ano, RegistoServer) values ('FT1','00000099','2099',0)");
		dbe.close();
		butUpdate.performClick();
		Aviso("A actualização não é possível neste momento");
		dbe.open();
		dbe.Database().execSQL("Delete from MovCliente Where Ano='2099'");
		dbe.close();

		// FileProvider keeps the folders of the first data directory it saw in a static cache; each
		// test here has a new one (a device keeps one), so the cache is emptied as a new process would.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		// The cache is cleared while holding the lock on the map itself.
		synchronized (cache.get(null)) {
			((Map<?, ?>) cache.get(null)).clear();
		}
		butUpdate.performClick();
		Intent inst = null;
		// Waits up to 300 rounds for the installer intent.
		for (int i = 0; i < 300 && inst == null; i++) {
			AppTeste.Corre(1);
			inst = shadowOf(menu).getNextStartedActivity();
		}
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// If no intent came, the last alert's message becomes the failure text.
		assertNotNull(ad == null ? "" : String.valueOf(shadowOf(ad).getMessage()), inst);
		assertEquals(Intent.ACTION_VIEW, inst.getAction());
		assertEquals("application/vnd.android.package-archive", inst.getType());
		Uri uri = inst.getData();
		assertEquals(menu.getPackageName() + ".fileprovider", uri.getAuthority());
		// The download lands in the cache's updates folder and is served through the app's file
		// provider with the 1.10 package's name and bytes.
		File f = new File(new File(menu.getCacheDir(), "updates"), uri.getLastPathSegment());
		assertEquals(menu.getPackageName() + "_1.10.apk", f.getName());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(f.toPath())));
	}
}
