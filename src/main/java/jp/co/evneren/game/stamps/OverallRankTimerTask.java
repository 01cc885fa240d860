/*
 * On each timer run, advances rank.tickCount only if tickFlag has been set since the last run,
 * then clears the flag, so each set of the flag adds at most one.
 */
package jp.co.evneren.game.stamps;

import java.util.TimerTask;

class OverallRankTimerTask extends TimerTask {
	
	final OverallRank rank;
	

	OverallRankTimerTask(OverallRank rank) {
		
		this.rank = rank;
	}


	/**
	 * フラグが立っていればカウンタを1進める（0〜255で循環）
	 */
	@Override
	public void run() {

		if (rank.tickFlag) {
			rank.tickCount++;
			rank.tickCount &= 0x000000ff;
			rank.tickFlag = false;
		}
	}
}
