package pt.elsif.autil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps this device's id in a small plain database of its own and puts it in MainMod.Device_ID,
 * the key of every encrypted database. The id is worked out once, by
 * MainMod.getDeviceID_SoUsarNoDB_DeviceID, and then always read back from here, so the key stays
 * the same even if the sources of that id change later.
 */
public class DB_DeviceID {

	private static final String DATABASE_NAME = "AUtilDeviceID.db";
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;
	private final DatabaseHelper mDbHelper;

	public DB_DeviceID(Context ctx) {
		mCtx = ctx;
		mDbHelper = new DatabaseHelper(ctx);
	}

	public DB_DeviceID open() {
		SQLiteDatabase db = Database();

		String id = "";
		Cursor c = db.rawQuery("Select DeviceID from DeviceID", null);
		if (c.moveToFirst() && !c.isNull(0)) {
			id = c.getString(0);
		}
		c.close();

		// A blank id is not stored, so it is worked out again on the next open.
		if (id.trim().length() == 0) {
			id = MainMod.getDeviceID_SoUsarNoDB_DeviceID(mCtx);
			if (id.trim().length() > 0) {
				ContentValues v = new ContentValues();
				v.put("DeviceID", id);
				db.insert("DeviceID", null, v);
			}
		}

		MainMod.Device_ID = id;
		return this;
	}

	public SQLiteDatabase Database() {
		return mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE DeviceID (DeviceID text null)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
