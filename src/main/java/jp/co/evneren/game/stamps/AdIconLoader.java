/*
 * Fills an activity's adicon_block with one icon ad block, chosen when the loader is built. The
 * stored adi_id picks the provider: 0 shows three Adlantis icons, 1 shows the imobile icon, and
 * any other value picks at random. Outside the Japan locale the id is forced to 0. After the block
 * is shown, the id is advanced modulo 2 and written back, so the next loader tries the other
 * provider.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.Locale;

import jp.adlantis.android.AdlantisIconView;
import jp.co.imobile.android.AdIconView;

public class AdIconLoader {
	
	private Activity activity;
	
	private LinearLayout adBlock;
	
	
	public AdIconLoader(Activity activity) {
		
		this.activity = activity;
		
		adBlock = (LinearLayout) this.activity.findViewById(R.id.adicon_block);
		
		int adID = AppSettings.readInt(activity, "adi_id", 0);
		
		// Locale.JAPAN is ja_JP, so any other language or country gets the Adlantis icons, and the
		// id written below becomes 1.
		if (!Locale.getDefault().equals(Locale.JAPAN)) {
			adID = 0;
		}
		
		switch (adID) {
		case 0:
			showAdlantisIcons();
			break;
			
		case 1:
			showImobileIcon();
			break;
			
		default:
			if ((int) (Math.random() * 2) == 0) {
				showImobileIcon();
			} else {
				showAdlantisIcons();
			}
			break;
		}
		
		// Examples: a stored 1 shows imobile and writes 0, a stored 0 writes 1, and a stored 5
		// picks at random and writes 6 % 2 = 0.
		adID ++;
		adID %= 2;
		
		AppSettings.writeInt(activity, "adi_id", adID);
	}
	
	
	private void showAdlantisIcons() {
		
		@SuppressWarnings("deprecation")
		LinearLayout adView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.ad_icon_adlantis, null);

		AdlantisIconView view1 = (AdlantisIconView) adView.findViewById(R.id.iconAdView1);
		AdlantisIconView view2 = (AdlantisIconView) adView.findViewById(R.id.iconAdView2);
		AdlantisIconView view3 = (AdlantisIconView) adView.findViewById(R.id.iconAdView3);
		
		adBlock.addView(adView);

		jp.adlantis.android.at adl =
		    new jp.adlantis.android.at(activity, "Mjg0MTk%3D%0A");

		// All three icon views are registered with the same object before b() is called on it.
		adl.a(view1);
		adl.a(view2);
		adl.a(view3);

		adl.b();
	}
	
	
	private void showImobileIcon() {

		@SuppressWarnings("deprecation")
		AdIconView adIconView = (AdIconView) activity.getLayoutInflater().inflate(R.layout.ad_icon_imobile, null);

		adBlock.addView(adIconView);
	}
	
}
