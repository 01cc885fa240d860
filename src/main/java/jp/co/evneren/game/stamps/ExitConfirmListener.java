/*
 * Dialog button listener that ends the game through Stamps.finishGame, without a sound.
 */
package jp.co.evneren.game.stamps;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
	
	final Stamps stamps;
	

	ExitConfirmListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		stamps.finishGame();
	}

}
