/*
 * Plays the button sound when sounds are loaded, then moves to the previous rank type, with 0
 * wrapping round to 3.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class RankViewPrevClickListener implements View.OnClickListener {
	
	final RankView view;
	
	RankViewPrevClickListener(RankView view) {
		
		this.view = view;
	}


	@Override
	public void onClick(View v) {
		
		if (SoundManager.isLoaded()) {
			SoundManager.playSound(view, SoundManager.seButton);
		}
		
		view.showRankType(view.selectedType > 0 ? view.selectedType - 1 : 3);
	}

}
