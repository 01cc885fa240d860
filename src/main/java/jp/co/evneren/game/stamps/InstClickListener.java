/*
 * Tap handler for the instruction panel.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class InstClickListener implements View.OnClickListener {
	
	final Stamps stamps;
	

	InstClickListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * A tap hides the instructions and play goes on.
	 */
	@Override
	public void onClick(View v) {
		
		SoundManager.playSound(stamps, SoundManager.seButton);
		// The listener is detached as the panel is hidden, so the panel needs a new listener
		// before it can be tapped again.
		stamps.instView.setOnClickListener(null);
		stamps.instView.setVisibility(View.GONE);
		// Phase 0 is the same value that PauseClickListener sets when play resumes.
		stamps.phase = 0;
	}

}
