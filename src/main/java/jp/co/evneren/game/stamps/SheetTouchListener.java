/*
 * Touch handler for the current sheet. It acts only on ACTION_DOWN while input is enabled, and
 * consumes every event.
 */
package jp.co.evneren.game.stamps;

import android.view.MotionEvent;
import android.view.View;

class SheetTouchListener implements View.OnTouchListener {
	
	final Stamps stamps;
	

	SheetTouchListener(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * A blank sheet is stamped where touched and turned. Touching a sheet that already bears a
	 * stamp is a mistake.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getAction() != MotionEvent.ACTION_DOWN || !stamps.inputEnabled) {
			return true;
		}
		if (stamps.isCurrentBlank()) {
			// The stamp is centred on the touch, kept inside the sheet.
			int x = (int) event.getX() - stamps.stampWidth / 2;
			int y = (int) event.getY() - stamps.stampHeight / 2;
			// Example: a 200 px sheet, a 60 px stamp and a touch at x 190 give 160, clamped to
			// 140; a touch at x 10 gives -20, clamped to 0.
			stamps.stampParams.leftMargin =
				Math.max(0, Math.min(x, stamps.sheetWidth - stamps.stampWidth));
			stamps.stampParams.topMargin =
				Math.max(0, Math.min(y, stamps.sheetHeight - stamps.stampHeight));
			// Position and drawable are set before stampSheet, and the calls that follow keep the
			// same order as in NextButtonTouchListener.
			stamps.stampBg.setLayoutParams(stamps.stampParams);
			stamps.stampBg.setBackgroundResource(R.drawable.stamp);
			stamps.stampSheet();
			stamps.placeStamp();
			stamps.refreshHistory();
		} else {
			stamps.addMistake();
		}
		return true;
	}

}
