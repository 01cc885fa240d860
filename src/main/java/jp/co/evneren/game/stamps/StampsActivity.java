/*
 * Main menu screen. On create it migrates ranking data, loads the sounds, starts the ad icon
 * loader and wires three buttons: play and ranking are handled by onClick here, while personal
 * records go through a separate listener. The ranking screen class is picked by screen size. The
 * personal-records panel is layered into menu_frame, and the back key closes that panel before it
 * can close the menu.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * メインメニュー
 */
public class StampsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Large and extra-large screens use the tablet layouts.
	 */
	static boolean isTablet(Context context) {
		
		// The mask drops the other screenLayout flags so only the size bucket is compared, and the
		// size constants rise with screen size.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Stamps.migrateRankingVersion(this);
		SoundManager.load(this);
		new AdIconLoader(this);
		
		findViewById(R.id.btn_play).setOnClickListener(this);
		findViewById(R.id.btn_personal).setOnClickListener(new StampsActivityClickListener(this));
		findViewById(R.id.btn_ranking).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		
		// While SoundManager reports its samples unloaded, the click sound is skipped, not queued.
		if (SoundManager.isLoaded()) SoundManager.playSound(this, SoundManager.seButton);
		if (v.getId() == R.id.btn_play) {
			startActivity(new Intent(this, Stamps.class));
		} else if (isTablet(this)) {
			startActivity(new Intent(this, RankView_l.class));
		} else {
			startActivity(new Intent(this, RankView.class));
		}
	}
	
	
	/**
	 * 個人記録を表示する
	 */
	void showPersonalDialog() {
		
		// The panel is added to menu_frame on each call, so two calls stack two panels, as
		// ResultPanelTest checks.
		new PersonalRankView(
				this
				, R.string.label_personal
				, 0
				, 0
				, 0
				, false
				, new StampsActivityCallbacks(this))
			.showIn((ViewGroup) findViewById(R.id.menu_frame), true, true);
	}
	
	
	/**
	 * The back key closes the personal records first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The && short-circuits, so detachShown runs only for the back key; when it returns true
		// the key is consumed and the menu stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && PersonalRankView.detachShown(this)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
