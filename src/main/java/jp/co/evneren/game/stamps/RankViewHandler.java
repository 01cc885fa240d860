/*
 * Receives the rank fetch result and always dismisses the progress dialog first. For what 0 it
 * returns to the stamps screen when entryMode is non-zero, then shows rank type 0; for what -1 it
 * shows the connect error.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;
import android.os.Message;

class RankViewHandler extends Handler {
	
	final RankView view;
	

	RankViewHandler(RankView view) {
		
		this.view = view;
	}
	

	@Override
	public void handleMessage(Message msg) {

		// 通信中ダイアログは必ず消す
		view.dismissProgress();
		
		// workerThread is null once RankViewCancelListener has cancelled, so a late result is
		// dropped.
		if (view.workerThread != null) {
			if (msg.what == 0) {
				// 正常に取得できた
				if (view.entryMode != 0) {
					view.returnToStamps();
				}
				view.showRankType(0);
				
			} else if (msg.what == -1) {
				// 失敗
				view.showConnectError();
			}
		}
	}

}
