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
		// join blocks this thread until the worker ends. Clearing workerThread afterwards makes
		// OverallRankHandler ignore its result.
		if (rank.workerThread != null) {
			try {
				rank.workerThread.join();
			} catch (InterruptedException e) {
				// Ignored.
			}
			rank.workerThread = null;
		}
		rank.stopAndFinish();
	}


}
