/*
 * Calls rank.stopAndFinish for any button of the dialog it is set on, whatever the button index.
 */
package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

class OverallRankDialogClickListener implements DialogInterface.OnClickListener {
	
	final OverallRank rank;
	
	
	OverallRankDialogClickListener(OverallRank rank) {
		
		this.rank = rank;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		rank.stopAndFinish();
	}

}
