/*
 * Gives every install a fixed random identifier that the encrypted databases use as their key.
 * open() reads the first saved row and inserts a new id only when none exists, then publishes the
 * id in the static MainMod.Device_ID. Callers must run open() before opening DB_Config, DB_Empresa
 * or DB_Transf.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.SecureRandom;

/**
 * Keeps the device id of this installation (MainMod.Device_ID) in a small database of its own.
 * The id is the key of the other databases, so this one cannot be encrypted with it and is plain.
 * The first open makes a random id; every later open reads the same one back.
 */
public class DB_DeviceID {

	/**
	 * The file name is fixed, so there is one id per install no matter which company is active.
	 */
	private static final String DATABASE_NAME = "AVVendedorDevice.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Device_ID is not null, so a saved row always carries some text; open() still treats
			// a blank value as missing.
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceID (NumRegisto integer primary key autoincrement, "
					+ "Device_ID text not null, DataSys text default '')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public DB_DeviceID(Context ctx) {
		mDbHelper = new DatabaseHelper(ctx);
	}

	/**
	 * Opens the database and sets MainMod.Device_ID from it, making and saving a new id (32 hex
	 * digits from SecureRandom) when there is none yet.
	 */
	public DB_DeviceID open() throws SQLException {
		// Opening the helper runs onCreate on a new file, so the SELECT below always finds the
		// table.
		mDb = mDbHelper.getWritableDatabase();

		String id = "";
		// Only the first row by NumRegisto is used, so later rows have no effect on the key.
		Cursor c = mDb.rawQuery("Select Device_ID from DeviceID Order by NumRegisto", null);
		if (c.moveToFirst()) id = c.getString(c.getColumnIndex("Device_ID"));
		c.close();

		if (id == null || id.trim().length() == 0) {
			byte[] b = new byte[16];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder();
			// Masking with 0xFF turns the signed byte into 0..255 before formatting, so byte -1
			// gives "FF" and not a sign-extended value; 16 bytes give exactly 32 characters.
			for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
			id = sb.toString();

			ContentValues cv = new ContentValues();
			cv.put("Device_ID", id);
			cv.put("DataSys", Funcoes.string_getCurrentDateTime());
			// insertOrThrow makes a failed save throw before MainMod.Device_ID is set, so the
			// process never uses a key that was not stored.
			mDb.insertOrThrow("DeviceID", null, cv);
		}

		// Trimming here means a value saved with spaces still gives the same key on every open.
		MainMod.Device_ID = id.trim();
		return this;
	}

	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}
}
