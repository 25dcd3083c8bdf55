/*
 * Wraps a plain, unencrypted SQLite file under the app's databases directory, found by name
 * through getDatabasePath. open() only opens an existing file for read and write, and Database()
 * hands that handle to the caller.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The plain copy of the company database made for an export (FuncoesDB.decryptDB of the "_seg"
 * file). It is opened as it is, without a key and without the open helper's version steps, since
 * the copy keeps the company database's version.
 */
public class DB_Decrypted {

	private final Context mCtx;
	private final String mNome;
	private SQLiteDatabase mDb;

	public DB_Decrypted(Context ctx, String nome) {
		this.mCtx = ctx;
		this.mNome = nome;
	}

	/** Opens the existing file for writing; a missing file is an error. */
	public DB_Decrypted open() throws SQLException {
		// Repeated calls keep the first open handle.
		if (mDb != null && mDb.isOpen())
			return this;
		// Without the create flag, openDatabase does not make a new file, so the file must already
		// have been written.
		mDb = SQLiteDatabase.openDatabase(mCtx.getDatabasePath(mNome).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		return this;
	}

	/** The open database; open() must have run. */
	public SQLiteDatabase Database() {
		return mDb;
	}
}
