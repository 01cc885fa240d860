/*
 * Runs rank.refreshList on this handler's thread for each message 97 that the refresh worker
 * posts.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;
import android.os.Message;

/**
 * ランキング定期読み込み用ハンドラ
 *
 */
class OverallRankRefreshHandler extends Handler {
	
	final OverallRank rank;

	
	OverallRankRefreshHandler(OverallRank rank) {
		
		this.rank = rank;
	}


	/**
	 * 
	 * 定期的にランキングを取得
	 * 
	 */
	@Override
	public void handleMessage(Message msg) {
		
		if (msg.what == 97) {
			rank.refreshList();
		} else {
			super.dispatchMessage(msg);
		}
	}

}
