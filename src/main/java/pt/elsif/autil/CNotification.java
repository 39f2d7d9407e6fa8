/*
 * Posts the app's notifications on the single channel "AUtil". On API 26 and later,
 * createNotificationChannel must run before ShowNotification, because a notification whose channel
 * is not registered is not shown there. ShowNotification builds a high-priority, auto-cancelling
 * notification stamped with the current time and two drawable icons. It attaches the Intent as an
 * activity launch only when the Intent is non-null.
 */
package pt.elsif.autil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.GregorianCalendar;

public class CNotification
{
    /**
     * The same id registers the channel and builds each notification, so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "AUtil";

	public static void ShowNotification(Context mContext,Intent myIntent1, String szTitle, String szMessage)
	{
		try
		{
    		NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(mContext,NOTIFICATION_CHANNEL_ID);
    		mBuilder.setContentTitle(szTitle).setDefaults(Notification.DEFAULT_ALL);
    		GregorianCalendar gc= new GregorianCalendar();
    		mBuilder.setWhen(gc.getTimeInMillis());
            mBuilder.setSmallIcon(R.drawable.pda_into_24);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
    		Bitmap bimap;
    		bimap=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.box_white_closed_48);
    		mBuilder.setLargeIcon(bimap);
    		
    		mBuilder.setContentText(szMessage);

			if (myIntent1!=null)
			{
				// With FLAG_UPDATE_CURRENT and the fixed request code 0, a matching pending intent
				// is reused and gets the newest Intent's extras. From API 30, FLAG_IMMUTABLE is
				// added, because Android 12 and later require a mutability flag.
				int iflags=PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
				{
					iflags|=PendingIntent.FLAG_IMMUTABLE;
				}
				PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, myIntent1, iflags);
		  
        		mBuilder.setContentIntent(mPendingIntent);
        		
			}            		

    		mBuilder.setAutoCancel(true);

    		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		// The id is always 1, so each call replaces the notification already shown instead of
    		// adding another.
    		mNotificationManager.notify(1, mBuilder.build());		
		}
		catch (Exception e)
		{			
    		// Any failure while building or posting is logged and swallowed, so callers never
    		// receive an exception.
    		Log.e("notif", e.getMessage(),e);
		}
		
	}
	
	public static void createNotificationChannel(Context context)
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notificações AUtil";
            String description = "Notificações do AUtil";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
