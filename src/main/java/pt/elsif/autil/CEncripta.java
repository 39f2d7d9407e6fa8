package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;

/**
 * Decrypts the user passwords kept in UtilConfGeral. The key comes from the parameters that
 * GetDevK_CRY stores in the config table NK_CRY: par1 is the Blowfish key used with
 * CryptBlowFish. It is read once and kept until ClearKeys(), which GetDevK_CRY calls after
 * storing new parameters.
 */
public class CEncripta {

	private static String mKey = null;

	private Context mctx;

	public CEncripta(Context ctx) {
		mctx = ctx;
	}

	public static void ClearKeys() {
		mKey = null;
	}

	private static synchronized String getKey(Context ctx) {
		if (mKey == null) {
			DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
			db.open();
			Cursor c = db.Database().rawQuery("Select par1 from NK_CRY", null);
			if (c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0) {
				mKey = c.getString(0);
			}
			c.close();
			db.close();
		}
		return mKey;
	}

	/**
	 * Returns the clear text, "" for an empty or null cipher text. Throws when no key has been
	 * received yet (GetDevK_CRY runs after a full data import) or when the text does not decrypt.
	 */
	public String Desencripta_Throw(String texto) throws Exception {
		if (texto == null || texto.length() == 0) return "";

		String key = getKey(mctx);
		if (key == null) {
			throw new Exception("Não existem chaves de encriptação neste equipamento. Importe os dados da empresa.");
		}
		return CryptBlowFish.decrypt(texto, key);
	}
}
