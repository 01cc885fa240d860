/*
 * Plays the button sound when sounds are loaded, then moves to the next of rank types 0 to 3, with
 * 3 wrapping round to 0.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class RankViewNextClickListener implements View.OnClickListener {
	
	final RankView view;
	

	RankViewNextClickListener(RankView view) {
		
		this.view = view;
	}


	@Override
	public void onClick(View v) {
		
		if (SoundManager.isLoaded()) {
			SoundManager.playSound(view, SoundManager.seButton);
		}
		
		view.showRankType(view.selectedType < 3 ? view.selectedType + 1 : 0);
	}


}
