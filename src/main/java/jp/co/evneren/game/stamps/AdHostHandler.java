/*
 * Turns message 1, which the ad listeners post after a failed request, into a loadNextAd call on
 * owner.
 */
package jp.co.evneren.game.stamps;

import android.os.Handler;
import android.os.Message;

class AdHostHandler extends Handler {
	
	final AdManager owner;
	

	AdHostHandler(AdManager owner) {
		
		this.owner = owner;
	}


	@Override
	public void handleMessage(Message msg) {
		
		if (msg.what == 1) {
			owner.loadNextAd();
		}
	}

}
