// Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android. The real
// library's AAR carries only Android-native libraries that can't load here, so this is
// android.database.sqlite.SQLiteOpenHelper with the key-taking getter added. The key is
// accepted and NOT used: the database file is plain, unencrypted SQLite.
package net.sqlcipher.database;

import android.content.Context;

/** Open helper whose callbacks and getter use the net.sqlcipher SQLiteDatabase. */
public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	@Override
	public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
		onCreate(new SQLiteDatabase(db));
	}

	@Override
	public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
	}

	/** Opens (creating or upgrading when needed) the database; the key is not used. */
	public SQLiteDatabase getWritableDatabase(String password) {
		// The password is never used here, unlike SQLCipher, which keys the file with it; so any
		// password, right or wrong, opens the same unencrypted database.
		return new SQLiteDatabase(getWritableDatabase());
	}
}
