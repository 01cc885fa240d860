/*
 * Plays the button sound when its dialog button is pressed, and changes no game state.
 */
package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

/**
 * The round goes on; the dialog closes by itself.
 */
class ExitCancelListener implements DialogInterface.OnClickListener {
	
	final Stamps stamps;
	

	ExitCancelListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		SoundManager.playSound(stamps, SoundManager.seButton);
	}

}
