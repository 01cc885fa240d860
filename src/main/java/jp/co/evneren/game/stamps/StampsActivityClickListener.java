/*
 * Plays the button sound when sounds are loaded, then asks the activity to show its personal
 * dialog.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class StampsActivityClickListener implements View.OnClickListener {
	
	final StampsActivity activity;
	

	StampsActivityClickListener(StampsActivity activity) {
		
		this.activity = activity;
	}
	
	
	@Override
	public void onClick(View v) {
		if (SoundManager.isLoaded()) SoundManager.playSound(activity, SoundManager.seButton);
		activity.showPersonalDialog();
	}
	
}
