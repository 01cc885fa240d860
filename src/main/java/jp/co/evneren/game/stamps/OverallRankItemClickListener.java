/*
 * Handles a tap in the overall ranking's app list. It plays the button sound and uses the view's
 * tag as an index into installed, packageSuffixes and marketSuffixes. An installed app is launched
 * by basePackage plus its package suffix. When the app is not installed, has no launch intent or
 * fails to launch, the Market details page for basePackage plus the market suffix opens instead. A
 * missing Market app is silently ignored.
 */
package jp.co.evneren.game.stamps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

class OverallRankItemClickListener implements View.OnClickListener {
	
	final OverallRank rank;
	

	OverallRankItemClickListener(OverallRank rank) {
		
		this.rank = rank;
	}
	

	@Override
	public void onClick(View v) {
		
		SoundManager.playSound(rank, SoundManager.seButton);
		
		// The tag must hold a decimal index; a missing or non-numeric tag makes parseInt throw
		// NumberFormatException.
		int index = Integer.parseInt(String.valueOf(v.getTag()));
		
		Intent intent = null;

		if (rank.installed[index]) {
			// アプリを開く
			try {
				PackageManager manager = rank.getPackageManager();
				intent = manager.getLaunchIntentForPackage(rank.basePackage + rank.packageSuffixes[index]);
				// A null launch intent leaves intent null, and the code falls through to the
				// Market branch.
				if (intent != null) rank.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				intent = null;
			} catch (NullPointerException e) {
				intent = null;
			}
		}
		
		if (intent == null) {
			// Android Marketを開くIntent
			Uri uri = Uri.parse("market://details?id=" + rank.basePackage + rank.marketSuffixes[index]);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				rank.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Android Market無し
			}
		}
	}

}
