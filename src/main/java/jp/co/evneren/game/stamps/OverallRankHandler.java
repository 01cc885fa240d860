/*
 * Receives the ranking worker's result on this handler's thread. The progress dialog is always
 * dismissed first; then what 0 shows and updates the list, and what -1 shows the connect error.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;
import android.os.Message;

class OverallRankHandler extends Handler {
	
	final OverallRank rank;
	
	
	OverallRankHandler(OverallRank rank) {
		
		this.rank = rank;
	}


	@Override
	public void handleMessage(Message msg) {

		// 通信中ダイアログは必ず消す
		rank.dismissProgress();
		
		// workerThread is null once OverallRankCancelListener has cancelled, so a late result is
		// dropped after the dialog closes.
		if (rank.workerThread != null) {
			if (msg.what == 0) {
				// 正常に取得できた
				rank.showRankList();
				rank.updateList();

			} else if (msg.what == -1) {
				// 失敗
				rank.showConnectError();
			}
		}
	}

}
