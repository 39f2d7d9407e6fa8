/*
 * Handles broadcasts whose action is MainMod.ServiceBroadcast_UpdateParamGeral. It reads the sync
 * date from the "DateUpdate" extra and writes it to ParamGeral.LastSync only when the
 * "InsertedRecs" extra is true. It then stores the same calendar in MainMod.LastSyncProdutos.
 */
package pt.elsif.autil;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.GregorianCalendar;

public class CSyncProdReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
	    if(intent.getAction().equals(MainMod.ServiceBroadcast_UpdateParamGeral)) 
		{
			DB_Empresa DB=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			try
			{
				GregorianCalendar gLastSync=(GregorianCalendar) intent.getSerializableExtra("DateUpdate");
				String szData=Funcoes.getCalendarDate(gLastSync);
				boolean bInsertedRecords=intent.getBooleanExtra("InsertedRecs", false);  //verifica se foram inseridos registos
        		if (bInsertedRecords)
        		{
					ContentValues agendaTemp = new ContentValues();
					agendaTemp.put("LastSync", szData);
					// The null where clause updates every row of ParamGeral.
					DB.Database().update("ParamGeral", agendaTemp, null, null);
        		}
				MainMod.LastSyncProdutos=gLastSync;
			}
			catch (Exception e)
			{
    			Log.e("SyncProSrv_Update",e.getMessage(),e);
			}
			finally
			{
				// Closing in finally means a failed read or update does not leave the database
				// open.
				if (DB.Database().isOpen()) DB.close();
			}
		}
	}
}
