/*
 * Handler for the Next button. It acts only on ACTION_DOWN, and only while input is enabled.
 */
package jp.co.evneren.game.stamps;

import android.view.MotionEvent;
import android.view.View;

class NextButtonTouchListener implements View.OnTouchListener {
	
	final Stamps stamps;
	

	NextButtonTouchListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * Next passes a sheet that already bears a stamp. On a blank sheet it is a mistake.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getAction() != MotionEvent.ACTION_DOWN || !stamps.inputEnabled) {
			// Ignored events are consumed as well, so no click follows from them.
			return true;
		}
		if (stamps.isCurrentBlank()) {
			stamps.addMistake();
		} else {
			// The same three calls, in the same order, that SheetTouchListener makes after placing
			// a stamp.
			stamps.stampSheet();
			stamps.placeStamp();
			stamps.refreshHistory();
		}
		return true;
	}

}
