/*
 * Opens a downloaded transfer file with the device key and encrypts it in place the first time, so
 * it can later be attached to the company database. The helper creates no tables, because the file
 * arrives with its tables. open() must run before Database(); close() releases the helper.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The transfer database of a stock top-up (MainMod.DB_TransfName), downloaded plain from the
 * server. It is attached to the company database without a key, which reuses the company key, so
 * it is kept encrypted with MainMod.Device_ID like the company database: the first open encrypts
 * the downloaded file.
 */
public class DB_Transf {

	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;
	private final String mNome;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/** The server builds the tables; nothing is created here. */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String nome) {
			super(context, nome, null, DATABASE_VERSION);
		}

		/**
		 * A new empty file gets no tables, so a missing download shows up only as failing queries.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		/**
		 * Version changes are ignored, so the file's schema stays as downloaded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DB_Transf(Context ctx, String nome) {
		this.mCtx = ctx;
		this.mNome = nome;
	}

	/**
	 * Opens with the key MainMod.Device_ID. A plain file is encrypted by CipherConvertDB and
	 * opened again; a second failure is thrown.
	 */
	public DB_Transf open() throws SQLException {
		// A second open() on an instance that is still open keeps the existing handle.
		if (mDbHelper != null && mDb != null && mDb.isOpen())
			return this;

		mDbHelper = new DatabaseHelper(mCtx, mNome);
		try {
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
		} catch (Exception e) {
			// The helper is closed before CipherConvertDB rewrites the file, and a new helper is
			// built for the keyed retry; an exception from the retry reaches the caller.
			mDbHelper.close();
			CipherConvertDB.SQLCipherConvertDB(mCtx, mNome);
			mDbHelper = new DatabaseHelper(mCtx, mNome);
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
		}
		return this;
	}

	/** The open database; open() must have run. */
	public SQLiteDatabase Database() {
		// Returns the helper's cached handle while it is open.
		return mDbHelper.getWritableDatabase(MainMod.Device_ID);
	}

	public void close() {
		mDbHelper.close();
	}
}
