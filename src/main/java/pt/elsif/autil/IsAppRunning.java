package pt.elsif.autil;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class IsAppRunning {

	/**
	 * True when the app's process is in the foreground or visible, i.e. the user has one of its
	 * screens open. A process kept alive only by a service (CEventosSync) does not count.
	 */
	public static boolean isAppRunning(Context ctx, String packageName) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return false;

		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		if (procs == null) return false;

		for (ActivityManager.RunningAppProcessInfo p : procs) {
			if (p.processName.equals(packageName)
					&& p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				return true;
			}
		}
		return false;
	}
}
