/*
 * Runs the sqlcipher classes' open path end to end: loadLibs, a helper whose onCreate makes the
 * Clientes table, a keyed writable open, one insert, and a query for that row by the id the insert
 * returned.
 */
package pt.elsif.avvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A database opened through the sqlcipher stand-in with a key stores and reads a row. */
@RunWith(RobolectricTestRunner.class)
public class StubsSqlCipherTest {

	@Test
	public void GravaELeLinha() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase.loadLibs(ctx);
		SQLiteOpenHelper helper = new SQLiteOpenHelper(ctx, "stubs_cipher.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("Create Table Clientes (NumRegisto integer primary key, Nome text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// The first open of a new file runs onCreate at version 1.
		SQLiteDatabase db = helper.getWritableDatabase("chave");
		ContentValues cv = new ContentValues();
		cv.put("Nome", "Maria");
		// NumRegisto is an integer primary key, so it aliases the rowid and the returned id is the
		// new row's NumRegisto.
		long id = db.insertOrThrow("Clientes", null, cv);
		Cursor c = db.rawQuery("Select Nome From Clientes Where NumRegisto=?", new String[] { String.valueOf(id) });
		assertTrue(c.moveToFirst());
		assertEquals("Maria", c.getString(0));
		c.close();
		helper.close();
	}
}
