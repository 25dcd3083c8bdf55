/*
 * Wraps the SQLCipher calls that the rest of the app repeats. The cursor getters turn a NULL or
 * missing column into "" or 0, so callers never test for nulls. The schema helpers change nothing
 * when their change is already in place, and they swallow failures, so a full list of
 * CreateTable/AlterTable steps can run on every open. Re-keying copies the whole database into a
 * sibling file through an attached connection. The new file replaces the original only after the
 * copy has completed, and CopiaComChave drives AbreDB, CopiaConteudo and ApagaFicheiroDB in that
 * order.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Database helpers: typed cursor getters by column name, the schema steps DB_EmpresaBase and WMenu
 * run on every open (CreateTable, AlterTable, ExecStatement), closing a company database, and
 * re-keying a database file (encryptDB/decryptDB).
 */
public class FuncoesDB {

	/** Text of column Coluna in the current row; "" when the value is NULL or the column absent. */
	public static String cs(Cursor c, String Coluna) {
		int i = Indice(c, Coluna);
		if (i < 0 || c.isNull(i))
			return "";
		return c.getString(i);
	}

	/** Integer of column Coluna in the current row; 0 when the value is NULL or the column absent. */
	public static int ci(Cursor c, String Coluna) {
		int i = Indice(c, Coluna);
		if (i < 0 || c.isNull(i))
			return 0;
		return c.getInt(i);
	}

	/** Number of column Coluna in the current row; 0 when the value is NULL or the column absent. */
	public static double cd(Cursor c, String Coluna) {
		int i = Indice(c, Coluna);
		if (i < 0 || c.isNull(i))
			return 0;
		return c.getDouble(i);
	}

	/** Index of column Coluna, its case ignored as SQLite ignores it (Tabiva1 = TabIva1); -1 when absent. */
	private static int Indice(Cursor c, String Coluna) {
		// The direct lookup runs first. The linear scan over getColumnNames only runs on a miss,
		// and it returns the first name equal when case is ignored, so two columns that differ
		// only in case resolve to the earlier one.
		int i = c.getColumnIndex(Coluna);
		if (i >= 0)
			return i;
		String[] nomes = c.getColumnNames();
		for (i = 0; i < nomes.length; i++)
			if (nomes[i].equalsIgnoreCase(Coluna))
				return i;
		return -1;
	}

	/**
	 * Creates table Tabela, if it does not exist yet, with only the NumRegisto key every table has.
	 * The other columns are added afterwards with AlterTable.
	 */
	public static void CreateTable(SQLiteDatabase db, String Tabela) {
		ExecStatement(db, "CREATE TABLE IF NOT EXISTS " + Tabela + " (NumRegisto integer primary key autoincrement)");
	}

	/**
	 * Adds column Campo (declared as Tipo, e.g. "text null COLLATE NOCASE") to Tabela when the
	 * table exists and has no such column yet. Otherwise nothing is changed, so it can run on every
	 * open.
	 */
	public static void AlterTable(SQLiteDatabase db, String Tabela, String Campo, String Tipo) {
		boolean existeTabela = false;
		boolean existeCampo = false;
		// table_info yields one row per column and no rows at all for a table that does not exist.
		// That is how a missing table is told apart from a table that lacks the column.
		Cursor c = db.rawQuery("PRAGMA table_info(" + Tabela + ")", null);
		try {
			while (c.moveToNext()) {
				existeTabela = true;
				// Names are compared ignoring case, so asking for ivataxa on a table that has
				// IvaTaxa adds nothing.
				if (cs(c, "name").equalsIgnoreCase(Campo))
					existeCampo = true;
			}
		} finally {
			c.close();
		}
		if (existeTabela && !existeCampo)
			ExecStatement(db, "ALTER TABLE " + Tabela + " ADD COLUMN " + Campo + " " + Tipo);
	}

	/**
	 * Runs one statement that returns no rows. A failure (e.g. a table this company database does
	 * not have) is printed and ignored, so the remaining schema steps still run.
	 */
	public static void ExecStatement(SQLiteDatabase db, String Sql) {
		try {
			// Any exception, a syntax error in Sql included, ends here and the caller gets no sign
			// of it. Steps that depend on this one must therefore cope with it not having run.
			db.execSQL(Sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Closes a company database; a null one, or one that was never opened, is left alone. */
	public static void DbEmp_Close(DB_Empresa dbe) {
		if (dbe == null)
			return;
		try {
			dbe.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encrypts the plain database file Nome (in the app's databases folder, e.g. the company
	 * database just downloaded) under Chave, replacing the file. Throws IOException when the key is
	 * empty (that would leave it plain) or the file cannot be read or replaced.
	 */
	public static void encryptDB(Context ctx, String Nome, String Chave) throws IOException {
		// This guard is needed because CopiaComChave treats an empty ChaveDestino as a plain
		// target; without it the call would quietly produce an unencrypted copy.
		if (Chave == null || Chave.length() == 0)
			throw new IOException("Não é possível encriptar a base de dados " + Nome + " sem chave!");
		CopiaComChave(ctx, Nome, "", Chave);
	}

	/**
	 * Decrypts the database file Nome (in the app's databases folder), encrypted under Chave, into a
	 * plain file of the same name. Throws IOException when it cannot be opened with that key or
	 * cannot be replaced.
	 */
	public static void decryptDB(Context ctx, String Nome, String Chave) throws IOException {
		// ChaveDestino "" makes the new file plain. A wrong Chave shows up when origem is attached
		// or first read, and CopiaComChave wraps that failure as an IOException.
		CopiaComChave(ctx, Nome, Chave, "");
	}

	/** Opens a database file of the databases folder with a key; schema steps are the caller's. */
	private static class AbreDB extends SQLiteOpenHelper {

		/**
		 * Version 1 with empty onCreate/onUpgrade means the helper only creates and keys an empty
		 * file. The schema is copied into it afterwards from the attached database.
		 */
		AbreDB(Context ctx, String Nome) {
			super(ctx, Nome, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Copies schema, rows, sequences and user_version of database Nome (opened with ChaveOrigem)
	 * into a new file keyed with ChaveDestino, then puts the new file in place of the old one. An
	 * empty key means a plain file. The copy is the same one sqlcipher_export makes: the new file
	 * is opened as main and the old one attached with its own key.
	 */
	private static void CopiaComChave(Context ctx, String Nome, String ChaveOrigem, String ChaveDestino) throws IOException {
		File origem = ctx.getDatabasePath(Nome);
		if (!origem.exists())
			throw new IOException("A base de dados " + Nome + " não existe!");
		// The new file sits next to the old one under Nome + "_cry". Any leftover from an earlier
		// interrupted run is deleted first, so the copy always starts from an empty file.
		String nomeNovo = Nome + "_cry";
		File novo = ctx.getDatabasePath(nomeNovo);
		ApagaFicheiroDB(novo);

		AbreDB helper = new AbreDB(ctx, nomeNovo);
		try {
			// Opening the helper writable with ChaveDestino creates the new file and keys it, so
			// everything written afterwards is under the target key.
			SQLiteDatabase db = helper.getWritableDatabase(ChaveDestino);
			// The path and the key are both bound as parameters. With ChaveOrigem "" the source is
			// attached as a plain file.
			db.execSQL("ATTACH DATABASE ? AS origem KEY ?", new Object[] {origem.getAbsolutePath(), ChaveOrigem});
			try {
				CopiaConteudo(db);
			} finally {
				// origem is detached even when the copy throws, so the helper can still close the
				// new file before it is deleted.
				db.execSQL("DETACH DATABASE origem");
			}
		} catch (Exception e) {
			// On any failure the partial new file is closed and deleted; the original file has not
			// been touched at this point.
			helper.close();
			ApagaFicheiroDB(novo);
			throw new IOException("Erro ao converter a base de dados " + Nome + ": " + e.getMessage(), e);
		}
		helper.close();

		// The original and its journal files are removed only after the copy has succeeded and the
		// new file is closed. The new file is then renamed onto the original's path.
		ApagaFicheiroDB(origem);
		if (!novo.renameTo(origem))
			throw new IOException("Não foi possível substituir a base de dados " + Nome + "!");
	}

	/** Copies everything of the attached database "origem" into main, in one transaction. */
	private static void CopiaConteudo(SQLiteDatabase db) {
		ArrayList<String> tabelas = new ArrayList<String>();
		ArrayList<String> outros = new ArrayList<String>();
		int versao = 0;

		// Each table is created in main as soon as it is read, from its stored CREATE statement,
		// so main keeps the same column order and SELECT * copies line up. Indexes, views and
		// triggers are only collected here. Automatic indexes have no sql, so the filter skips
		// them, and main rebuilds them together with its tables.
		Cursor c = db.rawQuery("Select type, name, sql from origem.sqlite_master Where sql is not null", null);
		try {
			while (c.moveToNext()) {
				String nome = cs(c, "name");
				// sqlite_sequence is created with the first AUTOINCREMENT table and
				// android_metadata by the open helper.
				if (nome.toLowerCase().startsWith("sqlite_") || nome.equalsIgnoreCase("android_metadata"))
					continue;
				if (cs(c, "type").equals("table")) {
					tabelas.add(nome);
					db.execSQL(cs(c, "sql"));
				} else {
					outros.add(cs(c, "sql"));
				}
			}
		} finally {
			c.close();
		}
		boolean temSequencias = false;
		// sqlite_sequence exists only when the source has an AUTOINCREMENT table. Without this
		// check, copying the sequences would fail on a missing table.
		c = db.rawQuery("Select name from origem.sqlite_master Where type='table' and name='sqlite_sequence'", null);
		try {
			temSequencias = c.moveToFirst();
		} finally {
			c.close();
		}
		c = db.rawQuery("PRAGMA origem.user_version", null);
		try {
			if (c.moveToFirst())
				versao = c.getInt(0);
		} finally {
			c.close();
		}

		// All row copies run in one transaction, so either every table is filled or none is.
		db.beginTransaction();
		try {
			// Table names are double-quoted, so a table named like an SQL keyword still parses.
			for (String t : tabelas)
				db.execSQL("INSERT INTO main.\"" + t + "\" SELECT * FROM origem.\"" + t + "\"");
			if (temSequencias) {
				// The inserts above have already written entries into main.sqlite_sequence. They
				// are replaced by the source's entries, so the next key continues the source's
				// sequence even where its last rows were deleted.
				db.execSQL("DELETE FROM main.sqlite_sequence");
				db.execSQL("INSERT INTO main.sqlite_sequence (name, seq) SELECT name, seq FROM origem.sqlite_sequence");
			}
			// Indexes, views and triggers come after the rows, so no trigger fires on the copy.
			for (String sql : outros)
				db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// user_version is set after the transaction. It carries the source's schema version number
		// into the new file.
		db.execSQL("PRAGMA user_version = " + versao);
	}

	/** Deletes a database file with its journal files. */
	private static void ApagaFicheiroDB(File f) {
		// The -journal, -wal and -shm files are removed as well, so a stale journal is never
		// applied to a new file of the same name.
		String[] sufixos = {"", "-journal", "-wal", "-shm"};
		for (String s : sufixos) {
			File a = new File(f.getPath() + s);
			if (a.exists())
				a.delete();
		}
	}
}
