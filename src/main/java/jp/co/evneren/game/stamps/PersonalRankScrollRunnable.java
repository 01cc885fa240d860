/*
 * Posted from showIn so that the scroll view already has a height when this runs. It scrolls to
 * the highlighted row minus about half a screen of rows.
 */
package jp.co.evneren.game.stamps;

import android.widget.ScrollView;

/**
 * ハイライト行が画面の中央付近に来るようにスクロールする
 */
class PersonalRankScrollRunnable implements Runnable {
	
	private final ScrollView scrollView;
	final PersonalRankView rankView;
	private final int rowHeight;
	
	PersonalRankScrollRunnable(PersonalRankView rankView,
			ScrollView scrollView, int rowHeight) {
		
		this.rankView = rankView;
		this.scrollView = scrollView;
		this.rowHeight = rowHeight;
	}

	
	@Override
	public void run() {
		
		// Integer division makes the ceil a no-op: height 480 and rowHeight 40 give (12 + 1) / 2 =
		// 6, so highlightIndex 10 scrolls to (10 - 6) * 40 = 160.
		int lines = (int) Math.ceil((this.scrollView.getHeight() / this.rowHeight + 1) / 2);
		this.scrollView.smoothScrollTo(0, (this.rankView.highlightIndex - lines) * this.rowHeight);
	}

}
