// Stand-in for SQLCipher's SQLiteDatabase (its native library cannot load on the JVM that runs the
// app here), handing on to Android's android.database.sqlite.SQLiteDatabase. Keys are accepted and
// not applied: the database files are plain SQLite. The SQLCipher statements the app sends through
// execSQL/rawExecSQL do the plain equivalent: PRAGMA key/rekey/cipher_* are ignored, the KEY clause
// of ATTACH is dropped, and SELECT sqlcipher_export('alias') copies the whole main database (schema,
// rows, autoincrement counters, user_version) into the attached alias.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase
{
	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

	private static final Pattern CIPHER_PRAGMA = Pattern.compile("^\\s*PRAGMA\\s+(\\w+\\.)?(key|rekey|cipher\\w*)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern ATTACH_KEY = Pattern.compile("^(\\s*ATTACH\\b.*)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern EXPORT = Pattern.compile("^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE = Pattern.compile("^CREATE\\s+(UNIQUE\\s+)?(TABLE|INDEX|VIEW|TRIGGER)\\s+", Pattern.CASE_INSENSITIVE);

	final android.database.sqlite.SQLiteDatabase mDb;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
	{
		mDb = db;
	}

	/** Nothing to load: Android's own SQLite is used. */
	public static void loadLibs(Context context)
	{
	}

	public static SQLiteDatabase openDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags)
	{
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
	}

	/** The hook runs around the (not applied) keying, after the file is open. */
	public static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook)
	{
		SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
		if (hook != null)
		{
			hook.preKey(db);
			hook.postKey(db);
		}
		return db;
	}

	public void rawExecSQL(String sql)
	{
		if (CIPHER_PRAGMA.matcher(sql).matches())
			return;
		Matcher m = EXPORT.matcher(sql);
		if (m.matches())
		{
			export(m.group(1));
			return;
		}
		m = ATTACH_KEY.matcher(sql);
		mDb.execSQL(m.matches() ? m.group(1) : sql);
	}

	public void execSQL(String sql)
	{
		rawExecSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs)
	{
		mDb.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return mDb.rawQuery(sql, selectionArgs);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit)
	{
		return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public long insert(String table, String nullColumnHack, ContentValues values)
	{
		return mDb.insert(table, nullColumnHack, values);
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException
	{
		return mDb.insertOrThrow(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs)
	{
		return mDb.delete(table, whereClause, whereArgs);
	}

	public int getVersion()
	{
		return mDb.getVersion();
	}

	public void setVersion(int version)
	{
		mDb.setVersion(version);
	}

	public void beginTransaction()
	{
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful()
	{
		mDb.setTransactionSuccessful();
	}

	public void endTransaction()
	{
		mDb.endTransaction();
	}

	public boolean isOpen()
	{
		return mDb.isOpen();
	}

	public void close()
	{
		mDb.close();
	}

	/** Copies every table (with its rows), index, view and trigger of main, and its user_version, into the attached database. */
	private void export(String alias)
	{
		String target = quote(alias) + ".";
		mDb.beginTransaction();
		try
		{
			ArrayList<String> tables = new ArrayList<String>();
			ArrayList<String> others = new ArrayList<String>();
			Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite!_%' ESCAPE '!'", null);
			try
			{
				while (c.moveToNext())
				{
					String sql = c.getString(2);
					Matcher m = CREATE.matcher(sql);
					if (!m.find())
						throw new SQLException("sqlcipher_export: cannot copy " + sql);
					String create = sql.substring(0, m.end()) + target + sql.substring(m.end());
					if ("table".equals(c.getString(0)))
					{
						mDb.execSQL(create);
						tables.add(c.getString(1));
					}
					else
						others.add(create);
				}
			}
			finally
			{
				c.close();
			}
			for (String t : tables)
				mDb.execSQL("INSERT INTO " + target + quote(t) + " SELECT * FROM main." + quote(t));
			c = mDb.rawQuery("SELECT 1 FROM main.sqlite_master WHERE name='sqlite_sequence'", null);
			boolean sequence = c.moveToNext();
			c.close();
			if (sequence)
			{
				mDb.execSQL("DELETE FROM " + target + "sqlite_sequence");
				mDb.execSQL("INSERT INTO " + target + "sqlite_sequence SELECT * FROM main.sqlite_sequence");
			}
			for (String s : others)
				mDb.execSQL(s);
			mDb.execSQL("PRAGMA " + target + "user_version = " + mDb.getVersion());
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}

	private static String quote(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
