/*
 * Reacts to banner ad callbacks for AdManager, and only while a request is pending and no banner
 * is shown yet. The one-argument a moves adMobView into adContainer and sets bannerLoaded. The
 * two-argument a, which gets an error code, hides the failing ad, clears adRequested and posts
 * message 1 so that AdHostHandler loads the next ad. The remaining callbacks do nothing.
 */
package jp.co.evneren.game.stamps;

import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

class AdHostViewListener implements AdListener {
	
	final AdManager owner;

	
	AdHostViewListener(AdManager owner) {
		
		this.owner = owner;
	}

	
	@Override
	public void a(Ad adobj) {
		
		if (this.owner.adRequested && !this.owner.bannerLoaded) {
			this.owner.adContainer.removeAllViews();
			this.owner.adContainer.addView(this.owner.adMobView);
			this.owner.bannerLoaded = true;
		}
	}

	
	@Override
	public void a(Ad adobj, AdRequest.ErrorCode errorCode) {
		
		if (this.owner.adRequested && !this.owner.bannerLoaded) {
			adobj.a();
			((AdView)adobj).setVisibility(View.GONE);
			this.owner.adRequested = false;
			this.owner.adHandler.sendEmptyMessage(1);
		}
	}

	
	@Override
	public void b(Ad adobj) {

	}


	@Override
	public void c(Ad adobj) {

	}


	@Override
	public void d(Ad adobj) {

	}


}
