/*
 * Handles the personal ranking panel's buttons: tag 0, 1 or 2 calls onBack, onRetry or onSave on
 * the panel's listener. After that, for any tag, the panel removes itself from its parent and
 * clears PersonalRankView.current.
 */
package jp.co.evneren.game.stamps;

import android.view.View;
import android.view.ViewGroup;

class PersonalRankButtonListener implements View.OnClickListener {
	
	final PersonalRankView rank;
	

	PersonalRankButtonListener(PersonalRankView rank) {
		
		this.rank = rank;
	}

	
	@Override
	public void onClick(View v) {
		
		switch(Integer.parseInt(String.valueOf(v.getTag()))){
		case 0:
			rank.listener.onBack();
			break;
			
		case 1:
			rank.listener.onRetry();
			break;
			
		case 2:
			rank.listener.onSave();
			break;
		}
		
		if (rank.getParent() != null) {
			((ViewGroup) rank.getParent()).removeView(rank);
		}
		PersonalRankView.current = null;
	}


}
