/*
 * Hosts the banner in the activity's banner_block container. The constructor starts an AdView
 * request at once, and the listener objects created here receive this manager to report back
 * through its package fields. loadNextAd replaces whatever the container holds with a stamp image
 * whose tap goes to AdStampClickListener. adRequested and bannerLoaded decide whether resumeAds
 * asks for a banner again.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * バナー広告。取得に失敗したら自社のスタンプ広告を表示する
 */
public class AdManager {
	
	private Activity	activity;
	
	LinearLayout		adContainer;
	AdView				adMobView;
	Handler				adHandler;
	
	/** リクエスト中 */
	boolean				adRequested		= false;
	/** バナー表示済み */
	boolean				bannerLoaded	= false;
	
	/** 自社アプリのストアURL */
	final String		appUrls[]		= {"market://details?id=jp.co.evneren.game.stamps"};
	int					allAppsIndex	= 0;
	
	
	public AdManager(Activity activity) {
		
		this.activity = activity;
		
		// The activity's content view must already be set; before that, findViewById returns null.
		adContainer = (LinearLayout) activity.findViewById(R.id.banner_block);
		adHandler = new AdHostHandler(this);
		// Random start index into appUrls. With the single entry, it is always 0.
		allAppsIndex = (int) (Math.random() * appUrls.length);
		
		adMobView = new AdView(activity);
		adMobView.setAdListener(new AdHostListener(this));
		
		// Set before loadAd, so that a resume during the first request retries it while no banner
		// has loaded.
		adRequested = true;
		adMobView.loadAd(new AdRequest());
	}
	
	
	/**
	 * 自社のスタンプ広告を表示
	 */
	void loadNextAd() {
		
		ImageView stampAd = new ImageView(activity);
		stampAd.setImageResource(R.drawable.stamp);
		stampAd.setOnClickListener(new AdStampClickListener(this));
		
		// Clearing first keeps the container to a single child, the stamp image.
		adContainer.removeAllViews();
		adContainer.addView(stampAd);
	}
	
	
	void openUrl(String url) {
		
		try {
			// If no app handles the URL, the exception is swallowed and nothing opens.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// ストア無し
		}
	}
	
	
	void destroyAds() {
		
		adMobView.b();
	}
	
	
	/**
	 * 待ち中のリクエストを止める。再開後のリクエストは AdHostViewListener が受ける
	 */
	void pauseAds() {
		
		adMobView.a();
		adMobView.setAdListener(new AdHostViewListener(this));
	}
	
	
	/**
	 * バナー待ちのままならリクエストし直す
	 */
	void resumeAds() {
		
		// Retries only when a request has been made and bannerLoaded is still false, so a banner
		// already shown is not requested again.
		if (adRequested && !bannerLoaded) {
			adMobView.loadAd(new AdRequest());
		}
	}
	
	
	/**
	 * 停止時。バナーは表示中に読み込むので何もしない
	 */
	void startAds() {
	}
	
}
