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
		// join blocks until the worker ends. Clearing workerThread afterwards makes
		// RankViewHandler ignore its result.
		if (view.workerThread != null) {
			try {
				view.workerThread.join();
			} catch (InterruptedException e) {
				// Ignored.
			}
			view.workerThread = null;
		}
		view.stopAndFinish();
	}


}
