/*
 * Checks two things done when the app starts. Arranca repeats the start-up steps and returns the
 * device id they set; running it twice must give the same 32-hex-digit value, so the id is kept
 * between starts. The second test watches the config database appear on its first query, saves a
 * configuration through the frmConfig screen and reads it back from the Configura table. It then
 * feeds the stored LastVersion to MainMod.CheckLastVersion before and after an update.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device id is set and stays the same across starts of the app; the config database is
 * created on first use, and a Configura row written by frmConfig reads back through MainMod.
 */
@RunWith(RobolectricTestRunner.class)
public class MainModTest {

	/** What WMenu.onCreate does once per process before any database is opened. */
	private static String Arranca(Context ctx) {
		MainMod.SQLCipherLoadLibs = false;
		// Cleared first, so the value returned is the one the opening just set, not one left by an
		// earlier call.
		MainMod.Device_ID = "";
		SQLiteDatabase.loadLibs(ctx);
		MainMod.SQLCipherLoadLibs = true;
		DB_DeviceID abertura = new DB_DeviceID(ctx);
		abertura.open();
		if (abertura.Database().isOpen()) abertura.close();
		return MainMod.Device_ID;
	}

	@Test
	public void DeviceIdEstavelEntreArranques() {
		Context ctx = RuntimeEnvironment.getApplication();
		String primeiro = Arranca(ctx);
		// Thirty-two upper-case hexadecimal digits.
		assertTrue(primeiro.matches("[0-9A-F]{32}"));
		String segundo = Arranca(ctx);
		// A second start returns the first id rather than making a new one.
		assertEquals(primeiro, segundo);
	}

	@Test
	public void ConfiguraGravadaPeloFrmConfigLeViaMainMod() {
		Context ctx = RuntimeEnvironment.getApplication();
		Arranca(ctx);
		// The file does not exist yet; the ExisteEmpresaConfig query below creates it while still
		// answering false.
		assertFalse(ctx.getDatabasePath(MainMod.DB_ConfigName).exists());
		assertFalse(MainMod.ExisteEmpresaConfig(ctx));
		assertTrue(ctx.getDatabasePath(MainMod.DB_ConfigName).exists());

		// A screen size chosen before (WMenu reads it as setting "ecra").
		SaveSettings.setStringSetting(ctx, "ecra", "1");
		// "N" and 0 are passed as WMenu passes them when a new configuration is added.
		Activity frm = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(ctx, "N", 0)).setup().get();
		((EditText) frm.findViewById(R.id.conf_txtServerAddress)).setText("http://127.0.0.1:8081/AndroidImportService");
		((EditText) frm.findViewById(R.id.conf_txtSQLServer)).setText("SRVSQL");
		((EditText) frm.findViewById(R.id.conf_txtSQLLogin)).setText("sa");
		((EditText) frm.findViewById(R.id.conf_txtSQLPassword)).setText("pw");
		((EditText) frm.findViewById(R.id.conf_txtSQLDatabase)).setText("VerbaTeste");
		((EditText) frm.findViewById(R.id.conf_txtVendedor)).setText("V01");
		frm.findViewById(R.id.conf_butGravar).performClick();
		// Saving ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(frm).getResultCode());

		assertTrue(MainMod.ExisteEmpresaConfig(ctx));
		DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
		db.open();
		// Saving leaves an active company row, whose NumRegisto is looked up here.
		int numreg = db.GetNumRegistoEmpresaActiva();
		assertTrue(numreg > 0);
		Cursor c = db.Database().rawQuery("Select SQLServer, SQLDatabase, Vendedor, FileName, LastVersion from Configura Where NumRegisto=?",
				new String[] {String.valueOf(numreg)});
		assertTrue(c.moveToFirst());
		assertEquals("SRVSQL", c.getString(0));
		assertEquals("VerbaTeste", c.getString(1));
		assertEquals("V01", c.getString(2));
		// The file name is generated with this prefix rather than typed on the screen.
		assertTrue(c.getString(3).startsWith("AVVendedor"));
		MainMod.lastVersion = c.getString(4);
		c.close();

		// No import yet: an empty LastVersion never passes the version check.
		MainMod.Mov_AppVersion = "000100000000";
		// Here lastVersion is empty while Mov_AppVersion is set, and the check answers false.
		assertFalse(MainMod.CheckLastVersion());

		// An import stores the app version in the active row, as WMenu does.
		ContentValues val = new ContentValues();
		val.put("LastVersion", MainMod.Mov_AppVersion);
		// Only the active row gets the version.
		db.Database().update("Configura", val, "activo=1", null);
		c = db.Database().rawQuery("Select LastVersion from Configura Where activo=1", null);
		assertTrue(c.moveToFirst());
		MainMod.lastVersion = c.getString(0);
		c.close();
		db.close();
		// Once lastVersion matches Mov_AppVersion the check passes.
		assertTrue(MainMod.CheckLastVersion());
	}
}
