package pt.elsif.autil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base of the online screens. Each one registers in onCreate and unregisters in onDestroy, so
 * closeAllActivities() from any of them finishes every one that is still open.
 */
public class AppBaseActivity extends Activity {

	public static final String FINISH_ALL_ACTIVITIES = "pt.elsif.autil.FINISH_ALL_ACTIVITIES";

	private boolean mRegistered = false;

	private final BroadcastReceiver baseActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (FINISH_ALL_ACTIVITIES.equals(intent.getAction())) {
				finish();
			}
		}
	};

	public AppBaseActivity() {
		super();
	}

	protected void registerBaseActivityReceiver() {
		if (mRegistered) return;
		IntentFilter filter = new IntentFilter(FINISH_ALL_ACTIVITIES);
		// The broadcast stays inside the app: it is sent with the package set and received only
		// by this app's own receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(baseActivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(baseActivityReceiver, filter);
		}
		mRegistered = true;
	}

	protected void unRegisterBaseActivityReceiver() {
		if (!mRegistered) return;
		unregisterReceiver(baseActivityReceiver);
		mRegistered = false;
	}

	protected void closeAllActivities() {
		Intent intent = new Intent(FINISH_ALL_ACTIVITIES);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
