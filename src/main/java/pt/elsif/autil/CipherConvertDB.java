/*
 * Opens the named database in the app's databases folder with SQLCipher, keyed with
 * MainMod.Device_ID, and closes it again. Because the hook runs cipher_migrate after keying,
 * opening is what converts an older SQLCipher format in place.
 */
package pt.elsif.autil;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class CipherConvertDB
{
	public static void SQLCipherConvertDB(final Context mCtx, String DBName)
	{
		final String key=MainMod.Device_ID;
		SQLiteDatabaseHook mhook = new SQLiteDatabaseHook() 
		{
				@Override
		        public void preKey(SQLiteDatabase database)
				{}

		        @Override
		        public void postKey(SQLiteDatabase database)
		        {
		            SQLiteDatabase.loadLibs(mCtx);
		            database.execSQL("PRAGMA key = '" + key + "';");
		            database.execSQL("PRAGMA cipher_migrate;");
		        }			
		};
		try
		{
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("//data/data/" + mCtx.getPackageName() + "/databases/" + DBName, key, null, mhook);
            db.close();
		}
		catch (Exception e)
		{
			// A failure is only logged at info level, so callers cannot tell whether migration
			// happened.
			Log.i("OpenOrCreate", e.getMessage());
		}

	}           
}
