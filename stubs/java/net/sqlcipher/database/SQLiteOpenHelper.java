// Stand-in for SQLCipher's SQLiteOpenHelper (its native library cannot load on the JVM that runs
// the app here), handing on to Android's android.database.sqlite.SQLiteOpenHelper. Keys are
// accepted and not applied: the database files are plain SQLite.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper
{
	private final android.database.sqlite.SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	/** name: a file name in the app's databases folder, or an absolute path. */
	public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version)
	{
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version)
		{
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db)
			{
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
			{
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/** Opens (creating or upgrading it first if needed) or returns the open database; the key is not applied. */
	public synchronized SQLiteDatabase getWritableDatabase(String password)
	{
		return wrap(mHelper.getWritableDatabase());
	}

	public synchronized void close()
	{
		mHelper.close();
	}

	private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db)
	{
		if (mDatabase == null || mDatabase.mDb != db)
			mDatabase = new SQLiteDatabase(db);
		return mDatabase;
	}
}
