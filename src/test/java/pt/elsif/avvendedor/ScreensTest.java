/*
 * Each test builds one screen, dialog, service or worker the way its caller does, then checks what
 * it shows, returns through its listener and writes to the company or configuration database. Work
 * that talks to the back office goes to a loopback HTTP server from ServidorLocal. That server
 * stores each request body in m_pedido and answers with m_resposta wrapped in a SOAP reply. A test
 * can change m_resposta between calls and inspect what was sent. Inicia resets the static MainMod
 * fields before every test, and Termina stops the server afterwards. Espera idles the main looper
 * so results posted from background work reach the listeners under test.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens, dialogs and workers the first commit lacked, each reached as its caller reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Context m_ctx;
	private HttpServer m_srv;
	/**
	 * Read by the handler at each request, so changing it before a call changes that call's
	 * answer.
	 */
	private String m_resposta = "ok";
	/**
	 * Overwritten by every request, so it holds only the last body sent.
	 */
	private String m_pedido = "";

	@Before
	public void Inicia() {
		m_ctx = RuntimeEnvironment.getApplication();
		// DeviceRegSoPassaComOk checks that this value travels in the request body.
		MainMod.Device_ID = "0123456789ABCDEF0123456789ABCDEF";
		MainMod.DB_EmpresaName = "ScreensTest.db";
		// No alert sound (Configura.TocaAlertas 0): the host has no media player for it.
		VibraSounds.TocaSonsAlerta = 0;
	}

	@After
	public void Termina() {
		// The server exists only in tests that called ServidorLocal; it is stopped with no delay.
		if (m_srv != null) m_srv.stop(0);
	}

	/** A back office on loopback that answers every operation with m_resposta. */
	private void ServidorLocal() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when building the service
		// address.
		m_srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_srv.createContext("/", ex -> {
			// Runs on the server's own thread for every path under "/".
			m_pedido = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<OpResponse xmlns=\"http://tempuri.org/\"><OpResult>" + m_resposta + "</OpResult></OpResponse>"
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The content length is the byte count of the UTF-8 reply, not its character count.
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		m_srv.start();
		// The service address points at the chosen loopback port, so the code under test talks to
		// this server.
		MainMod.WS_Service_ServerAddress = "http://127.0.0.1:" + m_srv.getAddress().getPort() + "/AndroidImportService";
		MainMod.WS_Service_SQLServer = "SRV";
		MainMod.WS_Service_SQLDataBase = "VerbaTeste";
		MainMod.WS_Service_SQLLogin = "sa";
		MainMod.WS_Service_SQLPassword = "pw";
		MainMod.config_Vendedor = "01";
	}

	private DB_Empresa Empresa() {
		DB_Empresa dbe = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		dbe.open();
		return dbe;
	}

	/** Idles the main looper until the condition holds (background tasks post back to it). */
	private void Espera(Condicao c) throws Exception {
		// Up to 300 tries with a 10 ms sleep, about three seconds. The condition is checked after
		// each idle so that posted callbacks have already run.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.ok()) return;
			Thread.sleep(10);
		}
		fail("timeout");
	}

	/**
	 * A single-method interface so the tests can pass lambdas as the wait condition.
	 */
	private interface Condicao {
		boolean ok();
	}

	@Test
	public void QRCodeConfigLeOsValoresDaEtiqueta() {
		// Items split at ';' and at line breaks, and only the first '=' separates key from value,
		// so "a=b" and the backslash survive. An unknown key throws IllegalArgumentException. A
		// code whose first item is not the name given to the constructor yields no values and
		// throws IllegalStateException.
		QRCodeConfig qr = new QRCodeConfig("Verba");
		qr.Init("Verba;WS_Address=servidor;WS_Port=8080\nWS_SQLServer=SRV\\SQL;WS_SQLLogin=sa;WS_SQLPassword=a=b;WS_SQLDB=VerbaEmp");
		assertEquals("servidor", qr.getValue("WS_Address"));
		assertEquals("8080", qr.getValue("WS_Port"));
		assertEquals("SRV\\SQL", qr.getValue("WS_SQLServer"));
		assertEquals("a=b", qr.getValue("WS_SQLPassword"));
		assertEquals("VerbaEmp", qr.getValue("WS_SQLDB"));
		try {
			qr.getValue("Outra");
			fail();
		} catch (IllegalArgumentException e) {
			// key not in the code
		}
		// A code of something else gives no values.
		qr.Init("http://exemplo;WS_Address=x");
		try {
			qr.getValue("WS_Address");
			fail();
		} catch (IllegalStateException e) {
			// not a configuration
		}
	}

	@Test
	public void SelEmpresaListaDuasEActivaAEscolhida() throws Exception {
		DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		db.open();
		// Configura is emptied and refilled with two companies, A active and B not.
		db.Database().execSQL("Delete from Configura");
		db.Database().execSQL("Insert into Configura (NomeEmpresa, SQLServer, SQLDatabase, Vendedor, Activo, LastActivo) values ('Empresa A','SRV','VerbaA','01',1,0)");
		db.Database().execSQL("Insert into Configura (NomeEmpresa, SQLServer, SQLDatabase, Vendedor, Activo, LastActivo) values ('Empresa B','SRV','VerbaB','02',0,0)");
		db.close();

		frmSelEmpresa frm = Robolectric.buildActivity(frmSelEmpresa.class, new Intent(m_ctx, frmSelEmpresa.class)).setup().get();
		ListViewManager lvw = (ListViewManager) frm.findViewById(R.id.frmSelEmpresa_lvwEmpresas);
		assertEquals(2, lvw._getRecordCount());
		// The list opens on the active company, row 0.
		assertEquals(0, lvw._getSelectedRecordIndex());
		assertEquals("Empresa B", lvw._getStringColumnValue(1, "NomeEmpresa"));

		lvw._setSelectedItemIndex(1, false);
		frm.findViewById(R.id.frmSelEmpresa_butSelecionar).performClick();
		assertTrue(frm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(frm).getResultCode());

		db.open();
		Cursor c = db.Database().rawQuery("Select NomeEmpresa, Activo, LastActivo from Configura Order By NumRegisto", null);
		c.moveToFirst();
		// After choosing B, A has Activo 0 and LastActivo 1, so the previously active company is
		// remembered. B has Activo 1.
		assertEquals(0, c.getInt(1));
		assertEquals(1, c.getInt(2));
		c.moveToNext();
		assertEquals(1, c.getInt(1));
		c.close();
		db.close();

		// Alterar opens frmConfig on the chosen company.
		frm = Robolectric.buildActivity(frmSelEmpresa.class, new Intent(m_ctx, frmSelEmpresa.class)).setup().get();
		frm.findViewById(R.id.frmSelEmpresa_butAlterar).performClick();
		Intent next = shadowOf(frm).getNextStartedActivityForResult().intent;
		assertEquals(frmConfig.class.getName(), next.getComponent().getClassName());
		assertEquals("A", next.getExtras().getString("modo"));
	}

	@Test
	public void GuiaManualGravaEChamaDeVolta() {
		DB_Empresa dbe = Empresa();
		// The table is created if missing and reset to a single GT row. The dialog is built with
		// type GT, number 1, an empty AT code and year 2023.
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS ConfiguraExportVendedores (NumRegisto integer primary key autoincrement, LastGuiaTipo text, LastGuiaNum text, LastGuiaAno text, LastGuiaATDocCodeID text)");
		dbe.Database().execSQL("Delete from ConfiguraExportVendedores");
		dbe.Database().execSQL("Insert into ConfiguraExportVendedores (LastGuiaTipo, LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID) values ('GT','1','2023','')");
		dbe.close();

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		DlgGuiaManual dlg = new DlgGuiaManual(act, "GT", "1", "", "2023");
		final String[] ret = {null};
		dlg.setOnGuiaManualListener(new DlgGuiaManual.onGuiaManualDialogListener() {
			@Override
			public void onGuiaManual(boolean Guardada, String Tipo, String Num, String Ano, String ATCode) {
				ret[0] = Guardada + "|" + Tipo + "|" + Num + "|" + Ano + "|" + ATCode;
			}
		});
		dlg.show();
		((TextView) dlg.findViewById(R.id.dlgGuiaManual_txtNumero)).setText("57");
		((TextView) dlg.findViewById(R.id.dlgGuiaManual_txtATCode)).setText("AT123");
		((TextView) dlg.findViewById(R.id.dlgGuiaManual_txtAno)).setText("2024");
		dlg.findViewById(R.id.dlgGuiaManual_butGravar).performClick();
		// Gravar passes true, the unchanged type and the typed number, year and AT code to the
		// listener, then closes. The stored row holds the same three values.
		assertEquals("true|GT|57|2024|AT123", ret[0]);
		assertFalse(dlg.isShowing());

		dbe = Empresa();
		Cursor c = dbe.Database().rawQuery("Select LastGuiaNum, LastGuiaAno, LastGuiaATDocCodeID from ConfiguraExportVendedores", null);
		assertTrue(c.moveToFirst());
		assertEquals("57", c.getString(0));
		assertEquals("2024", c.getString(1));
		assertEquals("AT123", c.getString(2));
		c.close();
		dbe.close();
	}

	@Test
	public void TabacoRegistaLeituraDoDocumento() throws Exception {
		DB_Empresa dbe = Empresa();
		// Only the columns used are created, and only if the tables are missing. MovCliente ties
		// the document to client C1, and TBC_RegistosEO ties C1 to EO999, which the record must
		// carry as EO_ID.
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS Tbc_Movimentos (NumRegisto integer primary key autoincrement, Estado text, Evento text, Code text, EO_ID text, F_ID text, Tipo text, Numero text, Ano text, Leitura text, EAN text, Utilizador text, DataSys text, EnviadoServer integer, RegistoServer integer, ProcVend_Evento2 text)");
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS MovCliente (NumRegisto integer primary key autoincrement, Tipo text, Numero text, Ano text, Codigo text)");
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS TBC_RegistosEO (NumRegisto integer primary key autoincrement, Cliente text, EO_ID text)");
		dbe.Database().execSQL("Delete from Tbc_Movimentos");
		dbe.Database().execSQL("Insert into MovCliente (Tipo, Numero, Ano, Codigo) values ('FT','00000001','2024','C1')");
		dbe.Database().execSQL("Insert into TBC_RegistosEO (Cliente, EO_ID) values ('C1','EO999')");
		dbe.close();
		// Events are listed as code:description pairs separated by ';'. EUD and EUE are passed as
		// the two events of the record.
		MainMod.Lista_EventosTabaco = "EUD:Expedição;EUE:Chegada;";

		Intent intent = frmTabaco.GetBaseIntent(m_ctx, "FT", "00000001", "2024", "EUD", "EUE");
		final frmTabaco frm = Robolectric.buildActivity(frmTabaco.class, intent).setup().get();
		TextView leitura = (TextView) frm.findViewById(R.id.frmTabaco_txtLeitura);
		// A unit code as a scanner sends it: GTIN, a group separator, then the serial.
		leitura.setText("0105601234567893\u001D21ABC123");
		frm.findViewById(R.id.frmTabaco_butRegistar).performClick();
		final ListViewManager lvw = (ListViewManager) frm.findViewById(R.id.frmTabaco_lvwLeituras);
		// The row appears only after work posted back to the main looper, so the test waits for
		// one list row.
		Espera(() -> lvw._getRecordCount() == 1);
		assertEquals("", leitura.getText().toString());
		assertEquals("5601234567893", lvw._getStringColumnValue(0, "EAN"));

		dbe = Empresa();
		Cursor c = dbe.Database().rawQuery("Select Evento, ProcVend_Evento2, Code, EAN, EO_ID, RegistoServer from Tbc_Movimentos Where Tipo='FT' and Numero='00000001' and Ano='2024'", null);
		assertTrue(c.moveToFirst());
		assertEquals("EUD", c.getString(0));
		assertEquals("EUE", c.getString(1));
		// Code is the scanned text without the group separator, EAN holds the value extracted from
		// it, and RegistoServer 0 marks the row as not yet sent.
		assertEquals("010560123456789321ABC123", c.getString(2));
		assertEquals("5601234567893", c.getString(3));
		assertEquals("EO999", c.getString(4));
		assertEquals(0, c.getInt(5));
		c.close();
		dbe.close();

		// The same code again is refused.
		leitura.setText("0105601234567893\u001D21ABC123");
		frm.findViewById(R.id.frmTabaco_butRegistar).performClick();
		dbe = Empresa();
		// A second read of the same code leaves the table with its single row.
		c = dbe.Database().rawQuery("Select Count(*) from Tbc_Movimentos", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		dbe.close();
	}

	@Test
	public void PermissoesSoComTodasConcedidasAbremOMenu() throws Exception {
		// The camera as Android declares it: a dangerous permission, not granted yet.
		PermissionInfo camara = new PermissionInfo();
		camara.name = Manifest.permission.CAMERA;
		camara.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		// Declaring CAMERA as dangerous, together with the denial, makes checkPermissions report
		// it as missing: one entry.
		shadowOf(m_ctx.getPackageManager()).addPermissionInfo(camara);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		String[] falta = MainMod.checkPermissions(m_ctx);
		assertEquals(1, falta.length);

		// Asked at once; a refusal grants nothing and keeps the screen.
		CheckPermissions frm = Robolectric.buildActivity(CheckPermissions.class).setup().get();
		// The screen asks at once on creation. The system request intent is consumed here, so the
		// later check for a started activity sees only what follows.
		assertEquals(Manifest.permission.CAMERA, shadowOf(frm).getLastRequestedPermission().requestedPermissions[0]);
		// (Android's permission dialog.)
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(frm).getNextStartedActivity().getAction());
		// A denial leaves the screen open, starts nothing and names CAMERA in the message.
		frm.onRequestPermissionsResult(1, falta, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(frm.isFinishing());
		assertNull(shadowOf(frm).getNextStartedActivity());
		assertTrue(((TextView) frm.findViewById(R.id.checkpermissions_txtMensagem)).getText().toString().contains("CAMERA"));

		// Granted: WMenu opens again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		frm.onRequestPermissionsResult(1, falta, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent next = shadowOf(frm).getNextStartedActivity();
		assertEquals(WMenu.class.getName(), next.getComponent().getClassName());
		assertTrue(frm.isFinishing());
	}

	@Test
	public void ImpressorasListaAsEmparelhadasEDevolveOEndereco() {
		PackageManager pm = m_ctx.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(m_ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Every permission the manifest requests is granted, so Bluetooth calls are not
			// refused.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			fail();
		}
		BluetoothAdapter adapter = ((BluetoothManager) m_ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> devs = new HashSet<BluetoothDevice>();
		devs.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		devs.add(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
		shadowOf(adapter).setBondedDevices(devs);

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog is built with the second address, and that address's row is the one selected.
		PrintersDialog dlg = new PrintersDialog(act, "66:77:88:99:AA:BB");
		final String[] ret = {null};
		dlg.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
			@Override
			public void OnPrintersDialog(Boolean Resultado, String Endereco) {
				ret[0] = Resultado + "|" + Endereco;
			}
		});
		dlg.show();
		ListViewManager lvw = (ListViewManager) dlg.findViewById(R.id.printersDialog_lvwDispositivos);
		assertEquals(2, lvw._getRecordCount());
		// With no row index, the column is read from the selected row, which confirms the
		// preselection.
		assertEquals("66:77:88:99:AA:BB", lvw._getStringColumnValue("Endereco"));
		dlg.findViewById(R.id.printersDialog_butSelecionar).performClick();
		// Selecionar returns true with the selected address.
		assertEquals("true|66:77:88:99:AA:BB", ret[0]);
	}

	@Test
	public void ValidaPasswordSoComAPasswordCerta() {
		// Both dialogs check against this stored password. "12345" differs only by an extra digit,
		// so the match must be exact, not a prefix.
		MainMod.config_ExportVendedores.PwdTaloesProdutos = "1234";
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<Boolean> ret = new ArrayList<Boolean>();
		Dlg_ValidaPassword dlg = new Dlg_ValidaPassword(act, "", "");
		dlg.setOnValidouPasswordListener(r -> ret.add(r));
		dlg.show();
		((TextView) dlg.findViewById(R.id.dlgValidaPassword_txtPassword)).setText("12345");
		dlg.findViewById(R.id.dlgValidaPassword_butOK).performClick();
		dlg = new Dlg_ValidaPassword(act, "", "");
		dlg.setOnValidouPasswordListener(r -> ret.add(r));
		dlg.show();
		((TextView) dlg.findViewById(R.id.dlgValidaPassword_txtPassword)).setText("1234");
		dlg.findViewById(R.id.dlgValidaPassword_butOK).performClick();
		// One list collects both results in call order.
		assertEquals("[false, true]", ret.toString());
	}

	@Test
	public void AlertDeleteMostraSeEPedeOMotivo() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] ret = {null};
		// No show call is made: the constructor shows the dialog itself, so it is the latest
		// dialog.
		new Dlg_AlertDelete(act, "FT", "00000003", "2024", "Cliente X", "Documento com reflexão em Caixa!", false)
				.setOnDeleteAlertListener((ok, tipo, numero, ano, motivo) -> ret[0] = ok + "|" + tipo + "|" + numero + "|" + ano + "|" + motivo);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof Dlg_AlertDelete);
		assertTrue(dlg.isShowing());
		// An annulment without a reason is not accepted.
		dlg.findViewById(R.id.dlgAlertDelete_butConfirmar).performClick();
		// Confirming with an empty reason does not call the listener.
		assertNull(ret[0]);
		((TextView) dlg.findViewById(R.id.dlgAlertDelete_txtMotivo)).setText("Erro no preço");
		dlg.findViewById(R.id.dlgAlertDelete_butConfirmar).performClick();
		assertEquals("true|FT|00000003|2024|Erro no preço", ret[0]);
	}

	@Test
	public void MotivoIseDescPPAbreComOMotivoDoTipo() {
		DB_Empresa dbe = Empresa();
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS TabTipoMov (NumRegisto integer primary key autoincrement, Codigo text, Descricao text, MotivoIseIva text)");
		dbe.Database().execSQL("CREATE TABLE IF NOT EXISTS TabMotivosIseIva (NumRegisto integer primary key autoincrement, Codigo text, Mencao text)");
		dbe.Database().execSQL("Delete from TabTipoMov");
		// Type DPP names motive M99, and the dialog opens on it, so OK returns M99.
		dbe.Database().execSQL("Insert into TabTipoMov (Codigo, Descricao, MotivoIseIva) values ('DPP','Desconto PP','M99')");
		dbe.Database().execSQL("Insert into TabMotivosIseIva (Codigo, Mencao) values ('M99','Não sujeito')");
		dbe.close();

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] ret = {null};
		Dlg_MotivoIse_DescPP dlg = new Dlg_MotivoIse_DescPP(act, "DPP");
		dlg.setOnSelMotivoIseListener((ok, motivo) -> ret[0] = ok + "|" + motivo);
		dlg.ShowDialog();
		assertTrue(dlg.isShowing());
		dlg.findViewById(R.id.dlgMotivoIseDescPP_butOK).performClick();
		assertEquals("true|M99", ret[0]);
	}

	@Test
	public void PagMBWAYSemFormaMBWAYPassaLogo() throws Exception {
		DB_Empresa dbe = Empresa();
		dbe.Database().execSQL("Delete from ECU4_EPagamentos_Configura");
		dbe.Database().execSQL("Delete from ECU4_EPagamentos_Transactions");
		// The payment configuration is reset to a single row whose Lista_PagaComo is 'MB;MBW'.
		dbe.Database().execSQL("Insert into ECU4_EPagamentos_Configura (Chave, Lista_PagaComo) values ('','MB;MBW')");
		dbe.close();
		ServidorLocal();

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<CTabFormasPagSelRec> formas = new ArrayList<CTabFormasPagSelRec>();
		formas.add(new CTabFormasPagSelRec("NUM", 10));
		final String[] ret = {null};
		Dlg_PagMBWAY dlg = new Dlg_PagMBWAY(act, "", 10, formas);
		dlg.setOnPagMBWAYAlertListener((ok, id, msg) -> ret[0] = ok + "|" + id + "|" + msg);
		// With only a NUM payment, Processa calls the listener at once with true and an empty id
		// and message, and no dialog is shown.
		dlg.Processa();
		assertEquals("true||", ret[0]);
		assertFalse(dlg.isShowing());

		// Part paid by MB WAY: the number is asked and the server's transaction id comes back.
		formas.add(new CTabFormasPagSelRec("MBW", 5.5));
		m_resposta = "TX-42";
		dlg = new Dlg_PagMBWAY(act, "912345678", 15.5, formas);
		dlg.setOnPagMBWAYAlertListener((ok, id, msg) -> ret[0] = ok + "|" + id + "|" + msg);
		// Cleared so that Espera waits for the second result, not the first.
		ret[0] = null;
		dlg.Processa();
		assertTrue(dlg.isShowing());
		dlg.findViewById(R.id.dlgPagMBWAY_butPedir).performClick();
		Espera(() -> ret[0] != null);
		assertEquals("true|TX-42|", ret[0]);
		assertTrue(m_pedido.contains("912345678"));
		dbe = Empresa();
		Cursor c = dbe.Database().rawQuery("Select Valor from ECU4_EPagamentos_Transactions Where TransactionID='TX-42'", null);
		assertTrue(c.moveToFirst());
		// The stored transaction holds 5.5, the MB WAY part, not the 15.5 total.
		assertEquals(5.5, c.getDouble(0), 0.001);
		c.close();
		dbe.close();
	}

	@Test
	public void DeviceRegSoPassaComOk() throws Exception {
		ServidorLocal();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] ret = {null};
		// Only the exact reply "ok" registers the device. Replies starting "ex0_" or "exp_", and
		// any other text such as "sim", are refused.
		String[][] casos = {{"ok", "true"}, {"ex0_Dispositivo não autorizado", "false"}, {"exp_Falha SQL", "false"}, {"sim", "false"}};
		for (String[] caso : casos) {
			m_resposta = caso[0];
			ret[0] = null;
			// A new checker for each case, so no result carries over.
			VerificaDeviceReg v = new VerificaDeviceReg(act);
			v.setOnVerifiedListener((reg, msg) -> ret[0] = reg + "|" + msg);
			v.Verifica();
			Espera(() -> ret[0] != null);
			assertTrue(caso[0] + " -> " + ret[0], ret[0].startsWith(caso[1] + "|"));
		}
		assertTrue(m_pedido.contains("AVVendedor_DeviceRegistado"));
		assertTrue(m_pedido.contains(MainMod.Device_ID));
		// The last case, a plain refusal, still passes a message.
		assertTrue(ret[0].length() > "false|".length());
	}

	@Test
	public void GetDevKGuardaAsPartesNoNK_CRY() throws Exception {
		ServidorLocal();
		// The eight ';'-separated parts are stored as par1 to par8 of NK_CRY. The wait ends once
		// par8 holds the last part.
		m_resposta = "p1;p2;p3;p4;p5;p6;p7;p8";
		new GetDevK().execute(m_ctx);
		DB_Config db = new DB_Config(m_ctx, MainMod.DB_ConfigName);
		Espera(() -> {
			db.open();
			Cursor c = db.Database().rawQuery("Select par1, par8 from NK_CRY", null);
			boolean ok = c.moveToFirst() && "p8".equals(c.getString(1));
			c.close();
			db.close();
			return ok;
		});

		// A refusal leaves the key as it was.
		m_resposta = "exp_sem chave";
		// get() waits for the task to finish, so the table can be read right after.
		new GetDevK().execute(m_ctx).get();
		db.open();
		Cursor c = db.Database().rawQuery("Select par1 from NK_CRY", null);
		// Still one row with par1 unchanged: the refusal neither adds nor overwrites a key.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("p1", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void FaturacaoTouchAbreNaEscolhaDoCliente() {
		// The company database is opened and closed once before the screen is built.
		Empresa().close();
		ActivityController<frmFacturaTouch_0> ctl = Robolectric.buildActivity(frmFacturaTouch_0.class, frmFacturaTouch_0.getBaseIntent(m_ctx)).setup();
		frmFacturaTouch_0 frm = ctl.get();
		assertNotNull(frm.findViewById(R.id.frmFacturaTouch_0_butProdutos));
		// The screen opens with Produtos disabled and the client selection dialog showing.
		assertFalse(frm.findViewById(R.id.frmFacturaTouch_0_butProdutos).isEnabled());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof frmFacturaTouch_DlgSelClientes);
		assertTrue(dlg.isShowing());
	}

	@Test
	public void UsbServiceLigaEDizSemUsb() {
		UsbService svc = Robolectric.buildService(UsbService.class).create().get();
		// Creating the service sets the static SERVICE_CONNECTED flag, and onDestroy clears it.
		assertTrue(UsbService.SERVICE_CONNECTED);
		UsbService.UsbBinder b = (UsbService.UsbBinder) svc.onBind(new Intent(m_ctx, UsbService.class));
		// The binder hands back the same service instance that was created.
		assertTrue(b.getService() == svc);
		boolean semUsb = false;
		// Creation broadcasts the NO_USB action when no USB device is found, and the application
		// records every broadcast.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.felhr.usbservice.NO_USB".equals(i.getAction())) semUsb = true;
		}
		assertTrue(semUsb);
		svc.onDestroy();
		assertFalse(UsbService.SERVICE_CONNECTED);
	}
}
