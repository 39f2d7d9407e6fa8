/*
 * Runs a database check on a background AsyncTask while a non-cancelable progress dialog is shown.
 * The config database and then the company database are each passed to FuncoesDB.encryptDB when
 * FuncoesDB.getDatabaseState reports 0 for them. If no company database name is set yet, it is
 * first read from the active row of the Configura table. onPostExecute closes the dialog and
 * reports the result and last error to the optional listener, while Processa(true) skips the task
 * and reports success directly.
 */
package pt.elsif.autil;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.IOException;

public class DBCrypt extends AsyncTask<Void, Void, Boolean> 
{

	private Context mctx; 
	private ProgressDialog m_dialog;
	private boolean m_skipcrypt;
	/**
	 * Set when reading the company file name fails; doInBackground then returns false before
	 * touching the company database.
	 */
	private boolean m_iniErro = false;
	/**
	 * Holds the message of the latest failure and stays empty when nothing fails.
	 */
	String lastError = "";
	
	DBCrypt thisInstance = this;
    private onTerminouListener onTerminou =null;
    
	public DBCrypt (Context ctx) 
	{
		super();
		m_skipcrypt = false;
		mctx=ctx;
	}

    public void setOnTerminouListener(onTerminouListener listener) 
    {
         this.onTerminou =listener;
    }	
	
	@Override
	protected void onPreExecute() 
	{
        m_dialog = new ProgressDialog(mctx);
        m_dialog.setTitle("Verificando base de dados ! ");
        m_dialog.setMessage("Aguarde por Favor!");
        m_dialog.setCancelable(false);
        m_dialog.show();

	    super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
        // A failure on the config database is recorded but does not stop the company step, so the
        // result is false if either step failed.
        boolean result = true;

        int ret = FuncoesDB.getDatabaseState(mctx, MainMod.DB_ConfigName);
        if ( ret == 0 )
        {
        	try 
        	{
				FuncoesDB.encryptDB(mctx, MainMod.DB_ConfigName, MainMod.Device_ID);
			} 
        	catch (IOException e) 
        	{
        		lastError = e.getMessage();
				e.printStackTrace();
				result = false;
			}
        }

        // The company name is needed before that database's state can be checked, so it is loaded
        // here when empty.
        if (MainMod.DB_EmpresaName.trim().length() == 0 )
        	IniDBEmpresaName(); 

        if (m_iniErro)
        	return false;

        ret = FuncoesDB.getDatabaseState(mctx, MainMod.DB_EmpresaName);
        if ( ret == 0 )
        {
        	try 
        	{
				FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);
			} 
        	catch (IOException e) 
        	{
        		lastError = e.getMessage();
				e.printStackTrace();
				result = false;
			}
        }
	     return result;
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
        m_dialog.dismiss();

        if (thisInstance.onTerminou != null)
        	thisInstance.onTerminou.onTerminou(result, lastError);
	}
	
	public void Processa()
	{
		m_skipcrypt = false;
		// An AsyncTask can run only once, so a second call to either Processa overload that
		// executes on the same instance throws IllegalStateException.
		thisInstance.execute(new Void[0]);
	}
	
	public void Processa(boolean skipcrypt)
	{
		m_skipcrypt = skipcrypt;

		// Skipping reports success with an empty error on the calling thread, without showing a
		// dialog.
		if (m_skipcrypt)
		{
			// O diálogo só existe depois de onPreExecute
			if (m_dialog != null)
				m_dialog.dismiss();

        	if (thisInstance.onTerminou != null)
	        	thisInstance.onTerminou.onTerminou(true, "");
		}
		else
			thisInstance.execute(new Void[0]);
	}
	
	private void IniDBEmpresaName()
	{
	    DB_Config Db= new DB_Config(mctx , MainMod.DB_ConfigName);  		
	    
	    try 
	    {
	    	Db.open();
	    	// Only the first active row is used; if there is none, the name stays empty and no
	    	// error is flagged.
	    	Cursor cursor = Db.Database().rawQuery("Select Filename  From Configura  where activo=1 ",null);
	            if (cursor.moveToNext() ) 
	            {
	            	MainMod.DB_EmpresaName = cursor.getString(cursor.getColumnIndex("FileName"));
	            }
	        cursor.close();
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    	lastError = e.getMessage();
	    	m_iniErro = true;
	    } 
	    finally
	    {
	    	// DB_Config.close() does nothing, so the shared config connection stays open.
	    	Db.close();
	    }
	}
	
	
    //eventos
    public interface onTerminouListener 
    {
    	/**
    	 * result is false if any step failed, and error carries the last exception message.
    	 */
    	public abstract void onTerminou(boolean result, String error);
    }
	
}
