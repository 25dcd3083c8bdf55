/*
 * Signals a failure with a sound and a vibration. Each is enabled only while its static flag
 * equals 1.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds {
	public static int TocaSonsAlerta = 1;
	public static int VibraAlerta = 1;	

	
	public static void Play_Fail(Context ct){
		if(TocaSonsAlerta==1){
			// Plays at full volume and releases the player when playback ends.
			MediaPlayer mp = MediaPlayer.create(ct, R.raw.falha);
			mp.setVolume(1.0f, 1.0f);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer p) {
					p.release();
				}
			});
			mp.start();
		}
		if(VibraAlerta==1){
			Vibrator v = (Vibrator) ct.getSystemService(Context.VIBRATOR_SERVICE);	
		 	// Vibrates for 1000 ms.
		 	v.vibrate(1000);
		}
	}
}
