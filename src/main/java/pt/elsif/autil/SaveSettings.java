/*
 * Reads and writes string and int values in one private SharedPreferences file named by the
 * app_name string resource, so every method here shares the same store. The setters call commit,
 * which writes to disk before returning.
 */
package pt.elsif.autil;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSettings {

	public static String getStringSetting(Context ctx, String item, String Default) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Returns Default when item has never been stored.
		return prefs.getString(item, Default);
	}

	public static void setStringSetting(Context ctx, String item, String value) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putString(item, value);
		edt.commit();
	}
	
	public static int getIntSetting(Context ctx, String item, int Default) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		// SharedPreferences.getInt throws ClassCastException if item was stored as a string.
		return prefs.getInt(item, Default);
	}

	public static void setIntSetting(Context ctx, String item, int value) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putInt(item, value);
		edt.commit();
	}
	
}
