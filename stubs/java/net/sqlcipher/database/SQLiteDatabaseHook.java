// Stand-in for SQLCipher's SQLiteDatabaseHook (its native library cannot load on the JVM that runs
// the app here). Keys are accepted and not applied: the database files are plain SQLite.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook
{
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
