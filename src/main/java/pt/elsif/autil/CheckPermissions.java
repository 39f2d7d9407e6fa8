/*
 * Activity that requests the permissions listed by MainMod.checkPermissions and opens WMenu once
 * none remain. onCreate makes the first request, and each result callback either goes on to WMenu
 * or asks again. After the third refused round it shows an alert instead and closes when the user
 * dismisses it.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class CheckPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private Context mctx;
	/**
	 * conta counts requests actually made: the first from onCreate, then one from each result
	 * while conta is 1 or 2, so there are at most three rounds before the alert.
	 */
	private int conta=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mctx=this;
		RequestPermissions();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults)
	{
		if (MainMod.checkPermissions(mctx).length == 0)
		{
			Intent intent = new Intent(getApplicationContext(), WMenu.class);
			startActivity(intent);
			finish();
		}
		else
		{
			if (conta<=2)
			{
				RequestPermissions();
			}
			else
			{
				Alert alerta = new Alert(mctx);
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() 
				{
					@Override
					public void RetAlert(Context context, int op, String Titulo,String Texto, String Botao)
					{
						finish();
					}
				});
				alerta.ShowInfoAlert("Atenção", "Não concedeu todas as permissões\nA aplicação não pode funcionar corretamente!\nPara resolver, vá a definições e conceda as permissões requisitadas à aplicação!", "Ok");
			}
		}
	}

	private void RequestPermissions()
	{
		// CHECK OS PERMISSIONS
		String[] m_permissions = MainMod.checkPermissions(mctx);
		
		ArrayList<String> l_permissions = new ArrayList<String>();
		for(int k = 0; k < m_permissions.length; k++)
		{
			// Only permissions not yet granted are requested, so a permission already granted is
			// never asked for again.
			if (ActivityCompat.checkSelfPermission(mctx, m_permissions[k]) != PackageManager.PERMISSION_GRANTED)
			{
				l_permissions.add(m_permissions[k]);
			}
		}
		// IF THERE ARE PERMISSIONS MISSING, REQUEST THEM
		if (l_permissions.size() > 0)
		{
			String[] rm_permissions = new String[l_permissions.size()];
			rm_permissions = l_permissions.toArray(rm_permissions);
			// The callback does not check request code 10.
			ActivityCompat.requestPermissions(this, rm_permissions, 10);
			conta++;
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), WMenu.class);
			startActivity(intent);
			finish();
		}
	}
}
