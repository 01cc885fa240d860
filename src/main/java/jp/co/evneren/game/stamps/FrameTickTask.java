/*
 * Timer task that sends one empty message per tick to the Stamps UI handler.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;

import java.util.TimerTask;

class FrameTickTask extends TimerTask {
	
	final Stamps stamps;
	

	FrameTickTask(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * Runs on the timer thread; the frame itself runs on the UI thread through FrameHandler.
	 * onResume starts the timer before it creates the handler, so the first tick may find none.
	 */
	@Override
	public void run() {
		
		// Read once into a local, so the value checked against null is the same one used to send.
		Handler handler = stamps.uiHandler;
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}

}
