/*
 * Opens the device's encrypted configuration database and gives callers an insert and a raw-query
 * entry point plus the lookup of the active company. open() must run before Insert, Query or
 * GetNumRegistoEmpresaActiva, which all use the cached mDb. The key is MainMod.Device_ID, so
 * DB_DeviceID.open() has to have set it first. The helper creates all three tables on a new file.
 * A file that cannot be opened with the key is handed once to CipherConvertDB and then reopened.
 */
package pt.elsif.avvendedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The device's own configuration database (MainMod.DB_ConfigName), encrypted with
 * MainMod.Device_ID and created on first use: the companies set up on the device (Configura, one
 * of them Activo=1), the last clear-objects list (NV) and the device's key parts (NK_CRY).
 */
public class DB_Config {

	/**
	 * Only one schema version exists, so onUpgrade is reached only if a file records a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;
	private final String mNome;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String nome) {
			super(context, nome, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column has a default, so an insert with only some ContentValues still gives a
			// full row; a new company starts with Activo=0, MaxRegGrelhas=100 and ImgSize=120.
			db.execSQL("CREATE TABLE IF NOT EXISTS Configura (NumRegisto integer primary key autoincrement, "
					+ "NomeEmpresa text default '', ServerAddress text default '', SQLServer text default '', "
					+ "SQLLogin text default '', SQLPassword text default '', SQLDatabase text default '', "
					+ "Vendedor text default '', LastUserSelected text default '', FileName text default '', "
					+ "LastVersion text default '', Activo integer default 0, LastActivo integer default 0, "
					+ "MaxRegGrelhas integer default 100, VibraAlertas integer default 0, TocaAlertas integer default 0, "
					+ "PrinterModel integer default 0, ImpFatura integer default 0, ImpRecibo integer default 0, "
					+ "ImpEncomenda integer default 0, ImpLote integer default 0, ImportaImagens integer default 0, "
					+ "Acc_Fact integer default 0, Acc_Enc integer default 0, Acc_Rec integer default 0, "
					+ "Acc_Fic integer default 0, Acc_SegVia integer default 0, Acc_ListDiv integer default 0, "
					+ "PesqProTresNiveis integer default 0, TalaoImpCodBarras integer default 0, "
					+ "TalaoImpCodBarrasTexto integer default 0, TalaoImpCodBarrasFormato text default '', "
					+ "ImpTalaoProdutosFecho integer default 0, ImgSize integer default 120, FontSize integer default 1)");
			db.execSQL("CREATE TABLE IF NOT EXISTS NV (NumRegisto integer primary key autoincrement, "
					+ "Date text default '', lista text default '')");
			db.execSQL("CREATE TABLE IF NOT EXISTS NK_CRY (NumRegisto integer primary key autoincrement, "
					+ "par1 text default '', par2 text default '', par3 text default '', par4 text default '', "
					+ "par5 text default '', par6 text default '', par7 text default '', par8 text default '')");
		}

		/**
		 * Every statement is CREATE TABLE IF NOT EXISTS, so running onCreate again keeps existing
		 * tables and their rows and only adds missing tables; it does not add columns to a table
		 * that already exists.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public DB_Config(Context ctx, String nome) {
		this.mCtx = ctx;
		this.mNome = nome;
	}

	/**
	 * Opens (creating on first use) with the key MainMod.Device_ID. A plain file is encrypted by
	 * CipherConvertDB and opened again; a second failure is thrown.
	 */
	public DB_Config open() throws SQLException {
		// A second open() on an instance that is still open reuses the same handle instead of
		// building another helper.
		if (mDbHelper != null && mDb != null && mDb.isOpen())
			return this;

		mDbHelper = new DatabaseHelper(mCtx, mNome);
		try {
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
		} catch (Exception e) {
			// The failed helper is released before CipherConvertDB rewrites the file, and a fresh
			// helper is built for the retry; an exception from the retry is not caught and reaches
			// the caller.
			mDbHelper.close();
			CipherConvertDB.SQLCipherConvertDB(mCtx, mNome);
			mDbHelper = new DatabaseHelper(mCtx, mNome);
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
		}
		return this;
	}

	/** The open database; open() must have run. */
	public SQLiteDatabase Database() {
		// Goes through the helper, which returns its cached database while it is open.
		return mDbHelper.getWritableDatabase(MainMod.Device_ID);
	}

	public void close() {
		mDbHelper.close();
	}

	/** Inserts a row; returns its row id, -1 on failure. */
	public long Insert(String TBName, ContentValues dados) {
		return mDb.insert(TBName, null, dados);
	}

	/** Runs a query without parameters; the caller closes the cursor. */
	public Cursor Query(String StrConsulta) {
		return mDb.rawQuery(StrConsulta, null);
	}

	/** NumRegisto of the active company (Configura.Activo=1), 0 when none is active. */
	public int GetNumRegistoEmpresaActiva() {
		int numreg = 0;
		// Ordering by NumRegisto means that if several rows have Activo=1, the lowest NumRegisto
		// is returned.
		Cursor c = mDb.rawQuery("Select NumRegisto from Configura Where Activo=? Order by NumRegisto", new String[] {"1"});
		// The 0 set above remains when no row matches, so a caller can test for 0 to see that no
		// company is active.
		if (c.moveToFirst()) numreg = c.getInt(c.getColumnIndex("NumRegisto"));
		c.close();
		return numreg;
	}
}
