package jp.co.evneren.game.stamps;

import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

class AdHostListener implements AdListener {
	
	final AdManager owner;

	
	AdHostListener(AdManager owner) {
		
		this.owner = owner;
	}

	
	/**
	 * Acts only while a request is pending and no banner is shown yet. It hides adMobView, clears
	 * adRequested and posts message 1 so AdHostHandler calls loadNextAd.
	 */
	@Override
	public void a(Ad xad, AdRequest.ErrorCode errorCode) {
		
		if (this.owner.adRequested && !this.owner.bannerLoaded) {
			this.owner.adMobView.a();
			this.owner.adMobView.setVisibility(View.GONE);
			this.owner.adMobView.b();
			this.owner.adRequested = false;
			this.owner.adHandler.sendEmptyMessage(1);
		}
	}

	
	/**
	 * Puts adMobView into adContainer once. Setting bannerLoaded makes later calls to this method
	 * and to the other listener methods do nothing.
	 */
	@Override
	public void a(Ad xad) {
		
		if (this.owner.adRequested && !this.owner.bannerLoaded) {
			this.owner.adContainer.removeAllViews();
			this.owner.adContainer.addView(this.owner.adMobView);
			this.owner.bannerLoaded = true;
		}
	}

	
	@Override
	public void b(Ad xad) {

	}


	@Override
	public void c(Ad xad) {

	}


	@Override
	public void d(Ad xad) {

	}


}
