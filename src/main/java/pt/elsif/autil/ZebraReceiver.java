/*
 * Provides a receiver base whose onReceive ignores every broadcast; ZebraScanner subclasses it
 * anonymously and supplies the real handling.
 */
package pt.elsif.autil;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressLint("Registered")
public class ZebraReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
