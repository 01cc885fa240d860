/*
 * Result-panel callbacks for a time that is not a new best. Save records the time and mistakes and
 * then clears the ranking save. Back only clears it. Both then end the game, and retry does
 * nothing.
 */
package jp.co.evneren.game.stamps;

/**
 * Result panel for a time that is not a new best.
 */
class LowTimeEntryCloseListener implements RankCallbacks {
	
	final Stamps stamps;
	

	LowTimeEntryCloseListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * Adds the time to the personal records.
	 */
	@Override
	public void onSave() {
		
		SoundManager.playSound(stamps, SoundManager.seButton);
		Stamps.persistRanking(stamps, stamps.currentTime, stamps.mistakes);
		Stamps.clearRankingSave(stamps);
		stamps.finishGame();
	}

	
	@Override
	public void onBack() {
		
		Stamps.clearRankingSave(stamps);
		stamps.finishGame();
	}

	
	@Override
	public void onRetry() {
	}

}
