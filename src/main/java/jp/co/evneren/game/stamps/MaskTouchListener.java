/*
 * Touch handler on the shuffle mask.
 */
package jp.co.evneren.game.stamps;

import android.view.MotionEvent;
import android.view.View;

class MaskTouchListener implements View.OnTouchListener {
	
	final Stamps stamps;
	

	MaskTouchListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * A touch stops the shuffle; stateReady then opens the sheets and statePlaying starts the clock.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stamps.shuffling = false;
		}
		// Every touch is consumed, so views beneath the mask never receive it; only ACTION_DOWN
		// has any effect.
		return true;
	}

}
