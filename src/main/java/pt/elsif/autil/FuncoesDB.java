/*
 * Static helpers for the app's SQLite files, with paired overloads taking Android's SQLiteDatabase
 * or SQLCipher's, so either handle works. The table, column and statement helpers wrap execSQL and
 * return false instead of throwing. getDatabaseState, decryptDB and encryptDB act on the file
 * named dbName in the app's databases folder. The two converters export into a cache temp file
 * with sqlcipher_export, carry the version over, then swap the result in for the original.
 * getTableScript reads a table's CREATE statement through one of three wrapper classes, chosen by
 * database name.
 */
package pt.elsif.autil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;

public class FuncoesDB {
	
	/**
	 * Raised for the duration of decryptDB and encryptDB, then cleared in their finally blocks and
	 * again before they return.
	 */
	public static boolean isEncrypting_Decrypting = false;
	/**
	 * Creates a table holding only the autoincrement key NumRegisto; columns are added later with
	 * AlterTable. For "Artigos" it runs "create table Artigos(NumRegisto integer primary key
	 * autoincrement)"; any failure, such as an existing table, gives false.
	 */
	public static boolean CreateTable(SQLiteDatabase db, String TableName){
		try {
			db.execSQL("create table " + TableName + "(NumRegisto integer primary key autoincrement)");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public static boolean CreateTable(net.sqlcipher.database.SQLiteDatabase db, String TableName){
		try {
			db.execSQL("create table " + TableName + "(NumRegisto integer primary key autoincrement)");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * COLLATE NOCASE is appended whatever tipo is, so ("Artigos", "Ref", "text") runs "Alter Table
	 * Artigos Add Column Ref text COLLATE NOCASE"; a duplicate column or any other failure gives
	 * false.
	 */
	public static boolean AlterTable(SQLiteDatabase db, String TableName, String FieldName, String tipo){
		try {
			db.execSQL("Alter Table " + TableName + " Add Column " + FieldName + " " + tipo + " COLLATE NOCASE");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public static boolean AlterTable(net.sqlcipher.database.SQLiteDatabase db, String TableName, String FieldName, String tipo){
		try {
			db.execSQL("Alter Table " + TableName + " Add Column " + FieldName + " " + tipo + " COLLATE NOCASE");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Errors are printed and reported only as false, so callers must check the result.
	 */
	public static boolean ExecStatement(SQLiteDatabase db, String Stmt){
		try {	
			db.execSQL(Stmt);
			return true;
		}catch (SQLiteException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
	public static boolean ExecStatement(net.sqlcipher.database.SQLiteDatabase db, String Stmt){
		try {	
			db.execSQL(Stmt);
			return true;
		}catch (SQLiteException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Opens the file read-only with an empty key and reads its version to force access: success
	 * gives 0, any exception gives 1, and a missing file gives -1 without opening anything.
	 */
	public static int getDatabaseState(Context ctx, String dbName){//1 - Encrypted // 0 - Decrypted // -1 - Do not Exist
		File fl = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
		if(fl.exists()){			
			net.sqlcipher.database.SQLiteDatabase db = null;
			try {
				db = net.sqlcipher.database.SQLiteDatabase.openDatabase(fl.getAbsolutePath(), "", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY);
				db.getVersion();
				return 0;
			}catch (Exception e) {
				return 1;
			}finally{
				if(db != null){
					db.close();
				}
			}
		}else{
			return -1;
		}
	}
	public static boolean decryptDB(Context ctx, String dbName, String dbPass){
		boolean result = true;
		isEncrypting_Decrypting = true;
		// Native libraries must be loaded before any SQLCipher database is opened.
		net.sqlcipher.database.SQLiteDatabase.loadLibs(ctx); 
        final File dbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
        // A missing file is left untouched and true is returned.
        if(dbFile.exists()){
	        final File decryptedDbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
	        net.sqlcipher.database.SQLiteDatabase db = null;
	        try {
				// The export goes to a temp file first, so the original is only deleted after the
				// export and the version copy have succeeded.
				final File tempTargetFile = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
				    db = net.sqlcipher.database.SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), dbPass, null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
				    db.rawExecSQL("ATTACH DATABASE '" + tempTargetFile.getAbsolutePath() + "' AS plaintext KEY ''");
				    db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
				    db.rawExecSQL("DETACH DATABASE plaintext");
				    // The source's version is written on the target so the swapped-in file reports
				    // the same number.
				    int version = db.getVersion();
				    db.close();
				    
				    db = net.sqlcipher.database.SQLiteDatabase.openDatabase(tempTargetFile.getAbsolutePath(), "", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
				    db.setVersion(version);
				    db.close();
				
				    // Copy, delete, rename: the result is the rename's success, since by then the
				    // original is already gone.
				    final File copyFile = new File(dbFile.getAbsolutePath() + "-copy");
				    Funcoes.fileCopy(tempTargetFile, copyFile);
				    dbFile.delete();
				    result = copyFile.renameTo(decryptedDbFile);
				    tempTargetFile.delete();
			} catch (IOException e) {
				result = false;
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
				isEncrypting_Decrypting = false;
			}			    
		}
        isEncrypting_Decrypting = false;
        return result;
	}
	/**
	 * Mirror of decryptDB: the source opens with an empty key and is exported into a temp file
	 * keyed with newPass. IOException goes to the caller, and the rename's outcome is not
	 * returned.
	 */
	public static void encryptDB(Context ctx, String dbName, String newPass) throws IOException{
		isEncrypting_Decrypting = true;
		net.sqlcipher.database.SQLiteDatabase.loadLibs(ctx); 
        final File dbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
        if(dbFile.exists()){
	        final File decryptedDbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
	        net.sqlcipher.database.SQLiteDatabase db = null;
	        try {
			final File tempTargetFile = File.createTempFile("sqlcipherutils", "tmp", ctx.getCacheDir());
			    db = net.sqlcipher.database.SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
			    // quotes in the key are doubled so the SQL literal keeps the exact key
			    db.rawExecSQL("ATTACH DATABASE '" + tempTargetFile.getAbsolutePath() + "' AS encrypted KEY '" + newPass.replace("'", "''") + "'");
			    db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
			    db.rawExecSQL("DETACH DATABASE encrypted");
			    int version = db.getVersion();
			    db.close();
			    
			    db = net.sqlcipher.database.SQLiteDatabase.openDatabase(tempTargetFile.getAbsolutePath(), newPass, null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
			    db.setVersion(version);
			    db.close();
			    
			    final File copyFile = new File(dbFile.getAbsolutePath() + "-copy");
			    Funcoes.fileCopy(tempTargetFile, copyFile);
			    dbFile.delete();
			    copyFile.renameTo(decryptedDbFile);
			    tempTargetFile.delete();
	        } finally {
	        	if (db != null && db.isOpen()) {
	        		db.close();
	        	}
	        	isEncrypting_Decrypting = false;
	        }
        }
		isEncrypting_Decrypting = false;
	}
	/**
	 * Returns the sql column of sqlite_master for TableName, or "" if no row matches or anything
	 * fails. The company and config names pick their own wrappers; any other name goes to the
	 * transfer database.
	 */
	public static String getTableScript(Context ctx, String db, String TableName){
		String Result = "";
		DB_Empresa _db_drs = null;
		DB_Transf _db_trf = null;
		DB_Config _db_cfg = null;
		try{
			Cursor rsTableSript;
			String[] param = new String[]{TableName};
			if(db.equals(MainMod.DB_EmpresaName)){
				_db_drs = new DB_Empresa(ctx,db);
				_db_drs.open();
				rsTableSript = _db_drs.Database().rawQuery("Select sql from sqlite_master where name=?", param);
			}else if(db.equals(MainMod.DB_ConfigName)){
				_db_cfg = new DB_Config(ctx, db);
				_db_cfg.open();
				rsTableSript = _db_cfg.Database().rawQuery("Select sql from sqlite_master where name=?", param);
			}else{
				_db_trf = new DB_Transf(ctx,db);
				_db_trf.open();
				rsTableSript = _db_trf.Database().rawQuery("Select sql from sqlite_master where name=?", param);							
			}
			if (rsTableSript.moveToNext()) {
				Result = rsTableSript.getString(rsTableSript.getColumnIndex("sql"));
			}
			rsTableSript.close();			
		} catch (Exception e) {
		}finally{
			// Only one wrapper is ever created, so this chain closes the one that was opened.
			if(_db_drs!=null){
				if(_db_drs.Database().isOpen()){
					_db_drs.close();
				}
			}else if(_db_cfg!=null){
				if(_db_cfg.Database().isOpen()){
					_db_cfg.close();
				}
			}else{
				if(_db_trf!=null && _db_trf.Database().isOpen()){
					_db_trf.close();
				}
			}
		}
		return Result;
	}
	
}
