/*
 * Tap handler for the pause message.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class PauseClickListener implements View.OnClickListener {
	
	final Stamps stamps;
	

	PauseClickListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * A tap on the pause message clears it and play goes on.
	 */
	@Override
	public void onClick(View v) {
		
		// Plays the sound first, then clears the message and slides both dimmed halves out.
		SoundManager.playSound(stamps, SoundManager.seButton);
		stamps.clearPauseMessage();
		// The dimmed halves slide out and stay out; showPauseMessage clears the animations.
		stamps.halfMsgLayout0.startAnimation(stamps.leagueUpAnim);
		stamps.halfMsgLayout1.startAnimation(stamps.leagueDownAnim);
		// Phase 0 is the same value that InstClickListener sets when the instructions close.
		stamps.phase = 0;
	}

}
