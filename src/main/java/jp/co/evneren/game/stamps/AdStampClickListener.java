/*
 * Each click hands the entry of appUrls at the current allAppsIndex to the owner's openUrl.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

class AdStampClickListener implements View.OnClickListener {
	
	final AdManager owner;

	
	AdStampClickListener(AdManager owner) {
		
		this.owner = owner;
	}

	
	@Override
	public void onClick(View v) {
		
		this.owner.openUrl(this.owner.appUrls[this.owner.allAppsIndex]);
	}


}
