/*
 * Creates or opens a plain SQLite file by name that holds only the ProdutosVendas table. open() is
 * called to make sure the file and table exist, then callers write through Database() and close()
 * releases the helper.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sales file sent to the server before a stock top-up (one ProdutosVendas row per stock row
 * sold since the import). The server reads it as it is, like the export copy, so it is plain.
 */
public class DB_EnviaVendas {

	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String nome) {
			super(context, nome, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// COLLATE NOCASE makes comparisons and sorting on these text columns ignore letter
			// case, so codes that differ only in case match.
			db.execSQL("CREATE TABLE IF NOT EXISTS ProdutosVendas (NumRegisto integer primary key autoincrement, "
					+ "Codigo text null COLLATE NOCASE, Localizacao text null COLLATE NOCASE, Ref0 text null COLLATE NOCASE, "
					+ "Ref1 text null COLLATE NOCASE, RefDtValidade text null COLLATE NOCASE, QuantVendida real null)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The table is created with IF NOT EXISTS, so running onCreate again leaves existing
			// rows in place.
			onCreate(db);
		}
	}

	public DB_EnviaVendas(Context ctx, String nome) {
		mDbHelper = new DatabaseHelper(ctx, nome);
	}

	/** Opens the file, creating it with table ProdutosVendas. */
	public DB_EnviaVendas open() throws SQLException {
		// The result is not kept; the call exists to force creation, so a new file already has its
		// table before the first write.
		mDbHelper.getWritableDatabase();
		return this;
	}

	public SQLiteDatabase Database() {
		// Returns the helper's cached handle while it is open, so repeated calls do not open the
		// file again.
		return mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}
}
