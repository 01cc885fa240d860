/*
 * Static sound-effect player shared across the game. load builds one SoundPool with up to four
 * streams, queues nine effects and counts their load completions. Every play uses the volume
 * cached by the last refreshVolume call. An id of 0 is ignored.
 */
package jp.co.evneren.game.stamps;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Sound effects. The se* fields hold the SoundPool ids once load has run.
 */
class SoundManager {
	
	static int seButton;
	static int seDialog;
	static int seDspRound;
	static int seGood;
	static int seMistake;
	static int seModeDisp;
	static int seMsgOpen;
	static int seSheetTurn;
	static int seTimeCount;
	
	static SoundPool soundPool;
	private static int loadedCount = 0;
	private static float volume = 1.0f;
	
	
	/**
	 * Loads every effect once; isLoaded turns true when all have finished loading.
	 */
	static void load(Context context) {
		
		// Later calls keep the existing pool, so the effects are loaded only once per process.
		if (soundPool != null) {
			return;
		}
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				// Counted whatever the status is, so a failed load still counts toward the nine.
				loadedCount++;
			}
		});
		seButton = soundPool.load(context, R.raw.se_button, 1);
		seDialog = soundPool.load(context, R.raw.se_dialog, 1);
		seDspRound = soundPool.load(context, R.raw.se_dsp_round, 1);
		seGood = soundPool.load(context, R.raw.se_good, 1);
		seMistake = soundPool.load(context, R.raw.se_mistake, 1);
		seModeDisp = soundPool.load(context, R.raw.se_mode_disp, 1);
		seMsgOpen = soundPool.load(context, R.raw.se_msg_open, 1);
		seSheetTurn = soundPool.load(context, R.raw.se_sheet_turn, 1);
		seTimeCount = soundPool.load(context, R.raw.se_time_count, 1);
		refreshVolume(context);
	}
	
	
	static boolean isLoaded() {
		
		// 9 equals the number of load calls in load, so it must change when an effect is added or
		// removed.
		return soundPool != null && loadedCount >= 9;
	}
	
	
	/**
	 * Follows the media volume of the device.
	 */
	static void refreshVolume(Context context) {
		
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of the current to the maximum media volume; 5 of 15, for example, gives 0.33. A
		// maximum of 0 gives silence instead of a division by zero.
		volume = max > 0 ? (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0f;
	}
	
	
	static void playSound(Context context, int id) {
		
		playSoundRepeat(context, id, 0);
	}
	
	
	/**
	 * Plays the effect once and then repeat more times. Does nothing before load.
	 */
	static void playSoundRepeat(Context context, int id, int repeat) {
		
		if (soundPool != null && id != 0) {
			// Priority 1 at normal rate. A repeat of 0 plays once, and SoundPool treats -1 as an
			// endless loop.
			soundPool.play(id, volume, volume, 1, repeat, 1.0f);
		}
	}
	
}
