/*
 * Signals a failure to the user by playing the bundled failure sound and vibrating for one second,
 * each part switched on separately by a static flag.
 */
package pt.elsif.autil;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds {
	/**
	 * Sound and vibration run only when their flag is exactly 1; any other value skips that part.
	 */
	public static int TocaSonsAlerta = 1;
    public static int VibraAlerta = 1;
    
	public static void Play_Fail(Context context) {
		if (TocaSonsAlerta == 1) {
	   		MediaPlayer mp = MediaPlayer.create(context, R.raw.falha);
	   		if (mp != null) {
	   			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	   				@Override
	   				public void onCompletion(MediaPlayer player) {
	   					player.release();
	   				}
	   			});
	   			mp.setVolume(1.0f, 1.0f);
	   			mp.start();
	   		}
		}
   		
   		if (VibraAlerta == 1) {
    		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    		v.vibrate(1000);
   		}
	}
	
}
