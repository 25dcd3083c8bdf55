package pt.elsif.avvendedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;
import stubs.server.BackOffice;

/**
 * Test helper: the device as a user leaves it before a job. The back-office stand-in runs on a
 * loopback port, the device has a company pointing at it (PDF printer, every access) and is
 * registered for seller 01, and WMenu imports the company's data as the app does on its first start.
 */
public class AppTeste {

	/** Starts the back office and sets up the company; call BackOffice.stop() after the test. */
	public static Application Empresa() throws Exception {
		int porta = BackOffice.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		MainMod.SQLCipherLoadLibs = false;
		DB_DeviceID d = new DB_DeviceID(app);
		d.open();
		d.close();
		DB_Config cfg = new DB_Config(app, MainMod.DB_ConfigName);
		cfg.open();
		ContentValues v = new ContentValues();
		v.put("FileName", "AVVendedorTeste.db");
		v.put("ServerAddress", "http://127.0.0.1:" + porta + "/AndroidImportService");
		v.put("SQLServer", "localhost");
		v.put("SQLDatabase", "VerbaDemo");
		v.put("SQLLogin", "avvendedor");
		v.put("SQLPassword", "demo2024");
		v.put("Vendedor", "01");
		v.put("Activo", 1);
		v.put("LastActivo", 1);
		for (String a : new String[] {"Acc_Fact", "Acc_Enc", "Acc_Rec", "Acc_Fic", "Acc_SegVia", "Acc_ListDiv"})
			v.put(a, 1);
		v.put("PrinterModel", BluetoothPrinter.modPDFDocument);
		cfg.Database().insert("Configura", null, v);
		cfg.close();
		BackOffice.registaDevice("01", MainMod.Device_ID);
		return app;
	}

	/** Starts the app, which imports the data on its first start, and returns the menu. */
	public static WMenu Importa() throws Exception {
		Application app = Empresa();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WMenu menu = Robolectric.buildActivity(WMenu.class, launcher).setup().get();
		Confirma(80);
		return menu;
	}

	/** Lets the app's tasks run for about n tenths of a second. */
	public static void Corre(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** As Corre, answering each alert with its positive button, as a user going ahead does. */
	public static void Confirma(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
			if (ad != null && ad.isShowing()) {
				Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				if (b != null) b.performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
