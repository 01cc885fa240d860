/*
 * Builds a personal ranking panel from the locally stored ranking list. The constructor inflates
 * personal_rank into the panel itself and inserts the new time and misses through
 * Stamps.insertRankEntry. It then adds one row per entry, blinks the row at the returned index and
 * wires either two result buttons or one back button to a shared PersonalRankButtonListener.
 * showIn must be called next: it attaches the panel, records it in the static current, adds ad
 * icons and scrolls to the highlighted row. detachShown and clearShown use current and autoRemove
 * to remove the shown panel without holding a reference to it.
 */
package jp.co.evneren.game.stamps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.adlantis.android.AdlantisIconView;
import jp.co.imobile.android.AdIconView;

/**
 * 個人戦セーブ済みランキングビュー
 */
public class PersonalRankView extends LinearLayout {
	
	/**
	 * Used for the ad-id setting, for the Adlantis constructor, which casts it to Activity, and
	 * for the animations and dimensions in showIn.
	 */
	private Context context;
	
	/**
	 * Gets the button callbacks through PersonalRankButtonListener, so it must be non-null by the
	 * time a button is pressed.
	 */
	RankCallbacks listener;
	
	/**
	 * Set from insertRankEntry's return value. A row whose index matches it blinks, and showIn
	 * scrolls to that row only when the value is above -1; otherwise it scrolls to the top.
	 */
	int highlightIndex = -1;
	
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("m':'ss'.'SSS");
	private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("ss'.'SSS");
	
	private LayoutInflater inflater;
	private LinearLayout adBlock;
	
	/**
	 * The view attached by showIn, shared by all instances. detachShown, clearShown and
	 * PersonalRankButtonListener clear it.
	 */
	public static PersonalRankView current = null;

	/**
	 * Set on each showIn call; decides whether detachShown removes current.
	 */
	private static boolean autoRemove = true;
	

	/**
	 * Times of 60000 ms or more use the minute format. In a whole-hour time zone, 75250 ms shows
	 * as 1:15.250 and 9500 ms as 09.500.
	 */
	private static String formatTime(long time) {
		
		if (time >= 60 * 1000) {
			return timeFormat.format(time);
		} else {
			return shortTimeFormat.format(time);
		}
	}


	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param titleRes タイトルのストリングリソースID
	 * @param time 時間（0は表示しない）
	 * @param misses ミス数
	 * @param regMsgRes 登録メッセージのストリングリソースID（0は表示しない）
	 * @param resultMode true: 2ボタン表示、false: 1ボタン表示
	 * @param listener コールバックリスナ
	 */
	@SuppressLint("InflateParams")
	public PersonalRankView(Context context, int titleRes,
			int time, int misses, int regMsgRes, boolean resultMode,
			RankCallbacks listener) {
		super(context);
		
		this.context = context;
		// Building a panel resets the shared current and autoRemove before showIn sets them, so a
		// previous panel that is still attached stops being tracked by detachShown and clearShown.
		current = null;
		autoRemove = true;
		this.listener = listener;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflating with this panel as the root attaches the layout to it and returns the panel,
		// so findViewById in showIn finds these same children.
		final LinearLayout top = (LinearLayout) inflater.inflate(R.layout.personal_rank, this);

		final LinearLayout scrlLayout = (LinearLayout) top.findViewById(R.id.scrl_layout); 
		final Button rsltBtn = (Button) top.findViewById(R.id._btn2_0);
		final Button menuBtn = (Button)	top.findViewById(R.id._btn2_1);
		final Button backBtn = (Button)	top.findViewById(R.id._btn1_0);
		final Animation anim  = AnimationUtils.loadAnimation(context, R.anim.rank_frame);
		
		// These two formats render each entry's record timestamp as a date and a clock time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
		
		// タイトルを反映
		((TextView) top.findViewById(R.id._title)).setText(titleRes);

		// 時間を反映
		((TextView) top.findViewById(R.id.time)).setText(formatTime(time));
		
		// A time of 0 is still formatted above, but its whole row is hidden.
		if (time == 0) {
			top.findViewById(R.id.time_layout).setVisibility(View.GONE);
		}
		
		// 登録メッセージを反映
		TextView regMessage = (TextView) top.findViewById(R.id.reg_msg);
		if (regMsgRes != 0) {
			regMessage.setText(regMsgRes);
		} else {
			regMessage.setVisibility(View.GONE);
		}
		
		// The list is loaded fresh on each construction, and the new result is inserted before any
		// rows are built.
		ArrayList<long[]> rankingList = Stamps.loadRankingList(context);
		highlightIndex = Stamps.insertRankEntry(rankingList, time, misses);

		// A list that is still empty after the insertion switches the title to the no-data text
		// and adds no rows.
		if (rankingList.size() == 0) {
			((TextView) top.findViewById(R.id.rank_title)).setText(R.string.personl_no_data);
		}
		
		// ランキングを表示
		for (int i = 0; i < rankingList.size(); i++) {
			final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.personal_rank_list_layout, null);
			
			// Only the first 30 positions get a number; the 31st row and later show --.
			if (i + 1 <= 30) {
				((TextView) row.findViewById(R.id.txt_rank))
					.setText(String.valueOf(i + 1));	// 数
			} else {
				((TextView) row.findViewById(R.id.txt_rank))
					.setText("--");	// 数
			}
			((TextView) row.findViewById(R.id.txt_time))
				.setText(formatTime(rankingList.get(i)[0]));	// タイム
			// Each entry holds the time, the misses and a record timestamp in that order. Any miss
			// greys the perfect label.
			if (rankingList.get(i)[1] != 0) {
				((TextView) row.findViewById(R.id.txt_perfect))
					.setTextColor(0xff606060);	// カラー灰色
			}
			((TextView) row.findViewById(R.id.txt_r_date))
				.setText(sdf.format(rankingList.get(i)[2]));	// 記録日
			((TextView) row.findViewById(R.id.txt_r_time))
				.setText(stf.format(rankingList.get(i)[2]));	// 記録時間
			
			// スクロールリスト最終段にテーブルを追加
			scrlLayout.addView(row);
			
			// エントリを点滅
			if (i == highlightIndex) {
				// Only the highlighted row keeps its frame, which blinks with rank_frame; every
				// other row's frame is hidden.
				row.findViewById(R.id.list_frame).startAnimation(anim);
			} else {
				row.findViewById(R.id.list_frame).setVisibility(View.GONE);
			}
		}

		// Result mode shows the two-button bar and hides back; otherwise only back shows. The tags
		// of the visible buttons decide which callback PersonalRankButtonListener runs.
		if (resultMode) {
			backBtn.setVisibility(View.GONE);
			rsltBtn.setVisibility(View.VISIBLE);
			menuBtn.setVisibility(View.VISIBLE);
			rsltBtn.setOnClickListener(clickListener);
			menuBtn.setOnClickListener(clickListener);
		} else {
			backBtn.setVisibility(View.VISIBLE);
			rsltBtn.setVisibility(View.GONE);
			menuBtn.setVisibility(View.GONE);
			backBtn.setOnClickListener(clickListener);
		}

	}
	
	
	/**
	 * Chooses an ad provider from the shared adi_id, in the same way as AdIconLoader, but writes
	 * the id back only when it was 0 or was forced to 0 by locale. So a stored 1 keeps showing
	 * imobile icons on later panels, and any other value stays random.
	 */
	@SuppressLint("InflateParams")
	private void chooseAdIcon() {
		
		int adID = AppSettings.readInt(context, "adi_id", 0);
		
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
		
		if (adID == 0) {
			adID ++;
			adID %= 2;
			
			AppSettings.writeInt(context, "adi_id", adID);
		}
	}
	
	
	/**
	 * 表示中のビューがあればtrueを返す。自動削除が有効なら親から取り外す。
	 * 
	 * @param context コンテキスト
	 * @return 表示中のビューがあった場合true
	 */
	public static boolean detachShown(Context context) {
		
		boolean ok = false;
		
		if (current != null) {
			// A tracked panel that is no longer shown is dropped, and false is returned.
			if (!current.isShown()) {
				current = null;
			} else {
				// With autoRemove off, the shown panel stays attached and tracked, and true is
				// still returned.
				if (autoRemove) {
					if (current.getParent() != null) {
						((ViewGroup) current.getParent()).removeView(current);
					}
					current = null;
				}
				ok = true;
			}
		}
		return ok;
	}
	
	
	/**
	 * 広告用ビューの用意
	 */
	@SuppressWarnings("deprecation")
	private void showAdlantisIcons() {
		
		// adBlock is looked up in showIn, so this only works after showIn has attached the panel.
		LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_icon_adlantis4, null);

		AdlantisIconView view1 = (AdlantisIconView) adView.findViewById(R.id.iconAdView1);
		AdlantisIconView view2 = (AdlantisIconView) adView.findViewById(R.id.iconAdView2);
		AdlantisIconView view3 = (AdlantisIconView) adView.findViewById(R.id.iconAdView3);
		AdlantisIconView view4 = (AdlantisIconView) adView.findViewById(R.id.iconAdView4);

		adBlock.addView(adView);

		jp.adlantis.android.at adl =
		    new jp.adlantis.android.at((Activity)context, "Mjg0MTk%3D%0A");

		adl.a(view1);
		adl.a(view2);
		adl.a(view3);
		adl.a(view4);

		adl.b();
	}
	

	/**
	 * このビューを消す。
	 */
	public static void clearShown(Context context) {
		
		// Unlike detachShown, this ignores isShown and autoRemove and always drops the tracked
		// panel.
		if (current != null) {
			if (current.getParent() != null) {
				((ViewGroup) current.getParent()).removeView(current);
			}
			current = null;
		}
	}


	/**
	 * 広告用ビューの用意
	 */
	private void showImobileIcon() {

		AdIconView adIconView = 
				(AdIconView) inflater.inflate(R.layout.ad_icon_imobile4, null);

		adBlock.addView(adIconView);
	}
	
	
	/**
	 * Attaches the panel to parent and records it as current, together with whether detachShown
	 * may remove it. adBlock is found only after the panel is attached, and the ad icons depend on
	 * it. The scroll to the highlighted row is posted because the scroll view has no height until
	 * layout has run.
	 */
	void showIn(ViewGroup parent, boolean showAd, boolean remove) {
		
		current = this;
		autoRemove = remove;
		parent.addView(this);
		
		adBlock = (LinearLayout) findViewById(R.id.adicon_block);
		
		if (showAd) {
			chooseAdIcon();
		} else {
			adBlock.setVisibility(View.GONE);
		}
		
		startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_fade_in));
		
		final ScrollView scroll = (ScrollView) findViewById(R.id.rank_scroll);
		final int rowHeight =
				(int) context.getResources().getDimension(R.dimen.rslt_rank_cell_h);
		
		if (highlightIndex > -1) {
			scroll.post(
					new PersonalRankScrollRunnable(this, scroll, rowHeight));
		} else {
			scroll.scrollTo(0, 0);
		}
	}


	/**
	 * This field initializer runs right after super(context) and before the constructor body, so
	 * the listener already exists when the buttons are wired.
	 */
	OnClickListener clickListener = new PersonalRankButtonListener(this);

}
