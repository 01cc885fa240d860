/*
 * Worker loop that calls pollRankings for as long as running stays true, and posts message 97 to
 * refreshHandler whenever refreshPending is set afterwards.
 */
package jp.co.evneren.game.stamps;

/**
 * ランキング定期読み込み用スレッド
 *
 */
class OverallRankRefreshRunnable implements Runnable {
	
	final OverallRank rank;

	
	OverallRankRefreshRunnable(OverallRank rank) {
		
		this.rank = rank;
	}


	/**
	 * 
	 * 定期的にランキングを取得
	 * 
	 */
	@Override
	public void run() {
		
		while (rank.running) {
			
			rank.pollRankings();

			if (rank.refreshPending) {
				rank.refreshHandler.sendEmptyMessage(97);
			}
		}
	}

}
