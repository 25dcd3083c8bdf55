// Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android. The real library's
// AAR carries only Android-native libraries that can't load here, so every call is handed on to
// android.database.sqlite.SQLiteDatabase. The key given when opening is accepted and NOT used:
// the database file is plain, unencrypted SQLite.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/** Wraps an android.database.sqlite.SQLiteDatabase. */
public class SQLiteDatabase {

	/**
	 * Every call below goes straight to this plain Android database, so its file opens in any
	 * SQLite reader without the key; a file SQLCipher writes can't be read that way.
	 */
	private final android.database.sqlite.SQLiteDatabase m_db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		m_db = db;
	}

	/** The real library loads its native code here; this stand-in has none to load. */
	public static void loadLibs(Context context) {
	}

	/** Runs a statement that returns no rows, e.g. a PRAGMA. */
	public void rawExecSQL(String sql) {
		m_db.execSQL(sql);
	}

	public void execSQL(String sql) {
		m_db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		m_db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return m_db.rawQuery(sql, selectionArgs);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return m_db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return m_db.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		return m_db.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return m_db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return m_db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		m_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		m_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		m_db.endTransaction();
	}

	public boolean inTransaction() {
		return m_db.inTransaction();
	}

	public boolean isOpen() {
		return m_db.isOpen();
	}
}
