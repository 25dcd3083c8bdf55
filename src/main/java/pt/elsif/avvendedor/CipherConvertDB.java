/*
 * Encrypts an app database file in place with the device key through FuncoesDB.encryptDB, when the
 * file exists.
 */
package pt.elsif.avvendedor;

import android.content.Context;

import java.io.IOException;

/**
 * Turns a plain SQLite database file of the app into one encrypted with MainMod.Device_ID, so
 * that the DB classes can open it (DB_EmpresaBase calls it when the first open with the key
 * fails). A file encrypted with another key cannot be read as plain and is left as it is, so
 * opening it keeps failing.
 */
public class CipherConvertDB {

	/** Encrypts database file Nome (in the app's databases folder) with Device_ID, in place. */
	public static void SQLCipherConvertDB(Context ctx, String Nome) {
		// A name with no file behind it has nothing to convert, so the method returns at once.
		if (!ctx.getDatabasePath(Nome).exists()) return;
		try {
			FuncoesDB.encryptDB(ctx, Nome, MainMod.Device_ID);
		} catch (IOException e) {
			// The caller opens the file again and reports that failure.
			e.printStackTrace();
		}
	}
}
