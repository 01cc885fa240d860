/*
 * Main-thread end of the frame tick. Each message advances effectLevel and runs one frame, but
 * only while stamps.active is set.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;
import android.os.Message;

class FrameHandler extends Handler {
	
	final Stamps stamps;
	

	FrameHandler(Stamps stamps) {
		
		this.stamps = stamps;
	}


	/**
	 * One frame. effectLevel counts the frames, so its bit 3 blinks the start button.
	 */
	@Override
	public void handleMessage(Message msg) {
		
		if (stamps.active) {
			stamps.effectLevel++;
			stamps.onFrame();
		}
	}

}
