/*
 * Plays the button sound when sounds are loaded, then opens the overall ranking with the rank view
 * as context. It uses OverallRank_l when StampsActivity.isTablet says the device is a tablet, and
 * OverallRank otherwise.
 */
package jp.co.evneren.game.stamps;

import android.content.Intent;
import android.view.View;

class RankViewRankingClickListener implements View.OnClickListener {
	
	final RankView view;
	
	RankViewRankingClickListener(RankView view) {
		
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		
		if (SoundManager.isLoaded()) {
			SoundManager.playSound(view, SoundManager.seButton);
		}
		
		if (StampsActivity.isTablet(view)) {
			view.startActivity(new Intent(view, OverallRank_l.class));
		} else {
			view.startActivity(new Intent(view, OverallRank.class));
		}
	}

}
