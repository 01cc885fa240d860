package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

class OverallRankCancelListener implements DialogInterface.OnCancelListener {
	
	final OverallRank rank;
	

	OverallRankCancelListener(OverallRank rank) {
		
		this.rank = rank;
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		
		dialog.dismiss();
		// The worker is interrupted, not waited for. Clearing workerThread makes
		// OverallRankHandler ignore its result.
		if (rank.workerThread != null) {
			rank.workerThread.interrupt();
			rank.workerThread = null;
		}
		rank.stopAndFinish();
	}


}
