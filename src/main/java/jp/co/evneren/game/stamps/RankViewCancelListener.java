package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

/**
 * 通信のキャンセル処理用
 */
class RankViewCancelListener implements DialogInterface.OnCancelListener {
	
	final RankView view;
	
	RankViewCancelListener(RankView view) {
		
		this.view = view;
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		
		dialog.dismiss();
		// The worker is interrupted, not waited for. Clearing workerThread makes
		// RankViewHandler ignore its result.
		if (view.workerThread != null) {
			view.workerThread.interrupt();
			view.workerThread = null;
		}
		view.stopAndFinish();
	}


}
