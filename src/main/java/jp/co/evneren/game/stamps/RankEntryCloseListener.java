/*
 * Result-panel callbacks for a new best time.
 */
package jp.co.evneren.game.stamps;

/**
 * Result panel for a new best time.
 */
class RankEntryCloseListener implements RankCallbacks {
	
	final Stamps stamps;
	

	RankEntryCloseListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * Keeps the new best, adds the time to the personal records and enters it in the world
	 * ranking.
	 */
	@Override
	public void onSave() {
		
		SoundManager.playSound(stamps, SoundManager.seButton);
		// The record and the ranking are saved before the ranking screen opens, and finishGame
		// comes last.
		stamps.trySaveRecord();
		Stamps.persistRanking(stamps, stamps.currentTime, stamps.mistakes);
		stamps.openRankingScreen();
		stamps.finishGame();
	}

	
	@Override
	public void onBack() {
		
		// Back drops the ranking save without keeping the time, and retry does nothing.
		Stamps.clearRankingSave(stamps);
		stamps.finishGame();
	}

	
	@Override
	public void onRetry() {
	}

}
