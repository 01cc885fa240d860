/*
 * Posted to scroll the overall ranking so that the current row sits near the middle of the scroll
 * view.
 */
package jp.co.evneren.game.stamps;

import android.widget.ScrollView;

class OverallRankScrollRunnable implements Runnable {


	final OverallRank rank;
	
	
	OverallRankScrollRunnable(OverallRank rank) {
		
		this.rank = rank;
	}


	@Override
	public void run() {

		// 現在の行が画面の中央付近に来るようにスクロールする
		int lines = (int) Math.ceil((rank.scrollView.getHeight() / rank.rowHeight + 1) / 2);
		// Integer division makes the ceil a no-op. For example, height 500 and rowHeight 60 give
		// (8 + 1) / 2 = 4. With currentIndex 10 and totalRows 20, 10 < 16, so the view scrolls to
		// (10 - 4) * 60 = 360.
		if (rank.currentIndex < rank.totalRows - lines) {
			rank.scrollView.smoothScrollTo(0, (rank.currentIndex - lines) * rank.rowHeight);
		} else {
			rank.scrollView.smoothScrollTo(0, rank.currentIndex * rank.rowHeight);
		}
	}

}
