/*
 * Turns scanner broadcasts into listener calls. RegisterReceiver attaches ScannerReceiver to the
 * activity for the configured action, and each matching intent's data string and decode bytes go
 * to the ScanReceivedListener. UnregisterReceiver detaches the receiver again. SimulaScanner feeds
 * a barcode to the same listener without any broadcast.
 */
package pt.elsif.autil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class ZebraScanner
{
	public interface ScanReceivedListener
	{
		void ScanReceived(String data, ArrayList<byte[]> decodeData);
	}
	
	private Activity mActivity;
	private ScanReceivedListener onScanReceived = null;
	/**
	 * Guards both registration methods, so a repeated Register or Unregister call does nothing.
	 */
	private boolean mRegistered = false;
	
	public ZebraScanner(Activity act)
	{
		mActivity = act;
	}
	
	public void SetOnScanReceivedListener(ScanReceivedListener onScanReceived)
	{
		this.onScanReceived = onScanReceived;
	}
	
	public void SimulaScanner(String Barras)
	{
		if (onScanReceived != null)
		{
			// Simulated scans carry no raw decode bytes, so listeners must accept a null list.
			onScanReceived.ScanReceived(Barras, null);
		}
	}
	
	public void RegisterReceiver()
	{
		if (mRegistered == false)
		{
			try
			{
				IntentFilter mIntentFilter = new IntentFilter();
				mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				mIntentFilter.addAction(mActivity.getResources().getString(R.string.activity_intent_filter_action));
				
				int flags = Context.RECEIVER_EXPORTED;
				try
				{
					// From API 33 on, the overload with flags is used to declare the receiver
					// exported so that broadcasts from other apps can reach it; older versions use
					// the plain overload.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					{
						mActivity.registerReceiver(ScannerReceiver,mIntentFilter,flags);
					} else
					{	mActivity.registerReceiver(ScannerReceiver,mIntentFilter);
					}
				}catch(Exception e)
				{
					Log.e("Register Receiver", e.getMessage(), e);
				}
				
				mRegistered = true;
			}catch (Exception e)
			{
				Log.e("ZRegister", e.getMessage(), e);
			}
		}
	}
	
	public void UnregisterReceiver()
	{
		if (mRegistered == true)
		{	mActivity.unregisterReceiver(ScannerReceiver);
			mRegistered = false;
		}
	}
	
	public BroadcastReceiver ScannerReceiver = new ZebraReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only intents whose action equals the configured action string are handled; all
			// others are ignored.
			if(intent.getAction().equals(context.getResources().getString(R.string.activity_intent_filter_action)))
			{
				try
				{
					String decodedSource = intent.getStringExtra(context.getResources().getString(R.string.datawedge_intent_key_source));
					String decodedData = intent.getStringExtra(context.getResources().getString(R.string.datawedge_intent_key_data));
					@SuppressWarnings("unchecked")
					ArrayList<byte[]> decodedLabelType = (ArrayList<byte[]>) intent.getSerializableExtra("com.symbol.datawedge.decode_data");

					if (onScanReceived != null)
					{
						// The listener gets the data string and the decode byte list, and either
						// one is null when its extra is absent from the intent.
						onScanReceived.ScanReceived(decodedData, decodedLabelType);
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
}
