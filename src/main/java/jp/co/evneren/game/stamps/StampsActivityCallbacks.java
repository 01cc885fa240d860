/*
 * Ranking panel callbacks for StampsActivity: save only plays the button sound, while back and
 * retry do nothing beyond the panel removing itself.
 */
package jp.co.evneren.game.stamps;

class StampsActivityCallbacks implements RankCallbacks {
	
	final StampsActivity activity;
	

	StampsActivityCallbacks(StampsActivity activity) {
		
		this.activity = activity;
	}
	
	
	@Override
	public void onSave() {
		SoundManager.playSound(activity, SoundManager.seButton);
	}

	
	@Override
	public void onBack() {
	}

	
	@Override
	public void onRetry() {
	}
	
}
