/*
 * Scroll task run for RankView.
 */
package jp.co.evneren.game.stamps;

/**
 * ハイライト行が画面の中央付近に来るようにスクロールする
 */
class RankViewScrollTask implements Runnable {
	
	final RankView view;
	
	
	RankViewScrollTask(RankView view) {
		
		this.view = view;
	}

	
	@Override
	public void run() {
		
		// 76位以降は75行と区切り行の後、準ランカー行（最大3行）の最後に表示される
		int row = Math.min(view.highlightRank - 1, 75 + 3);
		// Example: a 600 px view with 60 px rows gives lines = 5, so rank 20 (row 19) scrolls to
		// (19 - 5) * 60 = 840 px. The row index is capped at 78.
		int lines = (int) Math.ceil((view.scrollView.getHeight() / view.rowHeight + 1) / 2);
		view.scrollView.smoothScrollTo(0, (row - lines) * view.rowHeight);
	}

}
