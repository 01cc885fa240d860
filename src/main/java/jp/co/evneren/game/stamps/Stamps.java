/*
 * Runs a timed game of 100 sheets, each either blank or stamped, and keeps the mistake count, the
 * final time and a ranking in AppSettings. onResume starts a Timer task every frameDelay
 * milliseconds and a loop thread that runs runGameLoop, and onFrame steps a state machine in which
 * each state method uses stepCount and stepTimer to move through its steps frame by frame. The
 * loop thread keeps permuting shuffleOrder while shuffling is true, and shuffleOrder decides the
 * kind of each sheet. Touch and click listeners call back into stampSheet, addMistake,
 * clearPauseMessage and similar methods. A result is saved only together with an MD5 hash of its
 * time, mistakes and cheat flag, and a stored value whose hash does not match is discarded or
 * replaced by the capped time 3599999.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Stamps extends Activity
implements DialogInterface.OnDismissListener, Animation.AnimationListener {
	/**
	 * Play ends when the number of finished sheets, stampCount >> 2, reaches this value.
	 */
	private static final int totalStamps = 100;
	private static final int gridSize = 10;
	/**
	 * stopTiming replaces any final time below this many milliseconds with the capped 3599999.
	 * startTiming also uses it as the first lastRecordedTime.
	 */
	private static final int minValidTime = 9000;
	/**
	 * Ranking slots 0 to 29 are read and written. insertRankEntry trims the list toward this size.
	 */
	private static final int rankLimit = 30;
	/**
	 * The length of shuffleOrder and the number of history cells, so sheet n uses slot and cell n
	 * % 10.
	 */
	private static final int gridCount = 10;

	/**
	 * addMistake stops counting at this value.
	 */
	private static final int maxMistakes = 99;

	/**
	 * Timer period in milliseconds. The mistake pause of 1000 / 33 = 30 frames and the
	 * minimum-time check in computeElapsed both depend on it.
	 */
	private static final int frameDelay = 33;

	/**
	 * Key that stores the hash of the pending result. verifyRecord compares against it.
	 */
	private static final String trialFlagKey = "ttrial_rnd";
	/**
	 * Ranking slots use the keys rankingSaveKey + "_" + i for the time, and rankingSavePrefix +
	 * "ms_" + i and "dt_" + i for mistakes and the save time.
	 */
	private static final String rankingSaveKey = "prs_tm";
	private static final String rankingSavePrefix = "prs_";
	/**
	 * Ranking format marker that migrateRankingVersion reads and sets to 2.
	 */
	private static final String boardVerKey = "ver_numb";

	/**
	 * These three keys hold a result waiting to be shown. verifyResultHash writes them, onCreate
	 * restores them, and clearRankingSave resets them.
	 */
	private static final String saveTimeKey = "save_ranking_time";
	private static final String saveMissKey = "save_ranking_miss";
	private static final String saveCheatKey = "save_ranking_betr";

	/**
	 * The best time and its mistakes. The hash of both is kept under bestTimeKey.
	 */
	private static final String bestTimeEverKey = "best_time_all";
	private static final String missCountAllKey = "miss_cnt_all";

	private static final String bestTimeKey = "best_rnd";

	private static SimpleDateFormat timeFormat =
		new SimpleDateFormat("m':'ss'.'SSS");
	// Durations are formatted as times of day, so no zone offset may shift them.
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	@SuppressWarnings ("unused")
	private static SimpleDateFormat trialTimeFormat =
		new SimpleDateFormat("ss'.'SSS");

	boolean loopRunning = false;
	/**
	 * Passed to both effect views each frame. stateReady tests bit 3 (value 8) of it to pick
	 * between two button text colours.
	 */
	int effectLevel = 1 << 2;

	private static boolean rooted = false;
	/**
	 * Either 0 or 8. It is folded into every record hash, so a result from a flagged session
	 * hashes differently.
	 */
	private static int cheatFlag = 0;

	/**
	 * True from onResume until onPause. runGameLoop exits when it turns false.
	 */
	boolean active = false;
	/**
	 * Counts the animations that were started and have not yet ended. stateFinish and
	 * stateComplete wait for it to reach zero.
	 */
	private int pendingAnims = 0;

	/**
	 * Cleared while the mistake mask is shown and once all sheets are done.
	 */
	boolean inputEnabled = false;
	/**
	 * Dispatched in onFrame. Values 0 to 8 select init, intro, ready, playing, finish, wait, idle,
	 * complete and restored-result handling.
	 */
	private int state = 0x00;

	/**
	 * Holds 3599999 when no best is stored or its hash fails in loadBestTime.
	 */
	private int bestTime = 0;
	int currentTime = 0;
	long startTime = 0;

	/**
	 * Frames counted during play, capped at 109090. That is 109090 × 33 = 3,599,970 ms, which is
	 * just under the time cap.
	 */
	private int elapsedTicks = 0;
	// Stamps done, kept times four.
	int stampCount = 0;
	/**
	 * Sheets remaining of each kind, indexed by the 0 or 1 value in shuffleOrder. Each kind starts
	 * at 50.
	 */
	private int[] sheetCounts = new int[2];
	/**
	 * A positive value counts down the mistake pause frame by frame. A negative value sends
	 * statePlaying to the idle state 6.
	 */
	int pauseFrames = 0;
	int mistakes = 0;

	/**
	 * While true, the loop thread keeps permuting shuffleOrder. stateReady holds the game until
	 * the flag is cleared.
	 */
	boolean shuffling = false;
	private boolean finished = false;

	/**
	 * Two effect views that get the same level, colour and flash calls.
	 */
	private EffectView[] effectViews = new EffectView[2];

	/**
	 * Ring of ten history cells. Cell n % 10 shows sheet n, and a colour overlay on top fades
	 * older sheets.
	 */
	private View[] sheetBgViews = new View[10];
	private View[] sheetColorViews = new View[10];

	private Resources resources;

	private FrameLayout mainFrame;

	private ImageView backSheet;
	private TextView backMsg;

	ImageView stampBg;

	LinearLayout frontSheetLayout;
	ImageView frontSheet;
	TextView frontMsg;

	ImageView frontStampBg;
	LinearLayout.LayoutParams stampParams;
	LinearLayout.LayoutParams frontStampParams;

	private Button nextButton;

	private TextView togoText;
	private TextView lastSheetsText0;
	private TextView lastSheetsText1;

	private TextView timeText;
	private final String titleText = "100 Stamps";

	private TextView bestTimeText;

	private final int[] histIds = new int[] {
			R.id.hist_0, R.id.hist_1, R.id.hist_2, R.id.hist_3, R.id.hist_4,
			R.id.hist_5, R.id.hist_6, R.id.hist_7, R.id.hist_8, R.id.hist_9
	};

	private final int[] histDrawables = new int[] {
			R.drawable.hist_blank,
			R.drawable.hist_stamp
	};

	private final int[] histMarkIds = new int[] {
			R.id.hist_0m, R.id.hist_1m, R.id.hist_2m, R.id.hist_3m, R.id.hist_4m,
			R.id.hist_5m, R.id.hist_6m, R.id.hist_7m, R.id.hist_8m, R.id.hist_9m
	};

	private LinearLayout msgLayout;

	LinearLayout halfMsgLayout0;
	LinearLayout halfMsgLayout1;
	private LinearLayout halfMsgLayout;
	private TextView halfMsgText0;
	private TextView halfMsgText1;
	private TextView halfMsgText2;

	private LinearLayout bigMsgLayout;
	private TextView bigMsgText;

	private TextView fullMask;
	TextView instView;

	/**
	 * Taken from the layout and then removed, so the mask draws only between showMask and
	 * hideMask.
	 */
	private Drawable fullMaskBackground;

	/**
	 * Random stamp position chosen in placeStamp. The margin is a quarter of the stamp width.
	 */
	int stampMargin;
	int stampX;
	int stampY;

	/**
	 * Measured once in stateInit, on the first frame.
	 */
	int stampWidth;
	int stampHeight;
	int sheetWidth;
	int sheetHeight;

	private Animation frontTurnAnim;
	private Animation modeScaleAnim;
	Animation leagueUpAnim;
	Animation leagueDownAnim;
	private Animation fadeOutAnim;
	private Animation scaledFadeInAnim;
	private Animation scaledFadeOutAnim;
	private Animation clearAnim;

	/**
	 * Each frame checkClockTamper moves nowTime into prevTime before sampling the clock again.
	 * lastTime keeps the previously displayed elapsed time.
	 */
	private long prevTime;
	long nowTime = 0;
	private long lastTime;
	private long stampEndTime;

	Handler uiHandler;

	private Thread loopThread;
	private Timer frameTimer;
	private String messageText;

	/**
	 * Ten entries of 0 or 1. Entry n % 10 gives the kind of sheet n: 0 is blank and anything else
	 * is stamped.
	 */
	int[] shuffleOrder;

	private Runnable loopTask = new GameLoopTask(this);

	/**
	 * Hex text derived from stampCount. stampSheet checks it before changing the counters.
	 */
	private String stateCode = "abcd";
	/**
	 * stepCount is the current step inside a state, and stepTimer counts the frames left in a
	 * timed step. Both must be reset to 0 whenever state changes.
	 */
	private int stepCount = 0;
	private int stepTimer = 0;

	/**
	 * At 33 ms per frame, these are about 0.53 s, 0.17 s and 2 s.
	 */
	private final static int turnFrames = 16;
	private final static int flashFrames = 5;
	private final static int waitFrames = 60;
	@SuppressWarnings ("unused")
	private final static int shortFrames = 10;
	@SuppressWarnings ("unused")
	private final static int mediumFrames = 15;
	@SuppressWarnings ("unused")
	private final static int blinkFrames = 6;

	/**
	 * Starts at -1, so the first swap in shuffleSheets uses slot 0. After that it cycles through 0
	 * to 9.
	 */
	private int shuffleIndex = -1;

	/**
	 * 0 is running, 1 shows the pause message and 2 shows the instructions. The clock check,
	 * effects and the time display run only in phase 0.
	 */
	int phase = 0x00;

	/**
	 * Set from the result when play finishes. verifyResultHash accepts the result only if it still
	 * hashes to this value.
	 */
	private String expectedHash;

	View.OnTouchListener sheetTouchListener = new SheetTouchListener(this);
	View.OnTouchListener nextTouchListener = new NextButtonTouchListener(this);
	View.OnTouchListener maskTouchListener = new MaskTouchListener(this);

	View.OnClickListener pauseClickListener = new PauseClickListener(this);
	View.OnClickListener instClickListener = new InstClickListener(this);

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clamped at zero, so an end event from an animation that was never counted cannot push
		// the counter negative.
		pendingAnims = pendingAnims > 0 ? pendingAnims - 1 : 0x00;
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	private void captureResultHash() {
		expectedHash =
			computeRecordHash(
				currentTime, mistakes, cheatFlag);
	}
	/**
	 * Returns true as soon as any one of the three listed packages is installed.
	 */
	private boolean checkRooted() {
		String[] rootPkgList = new String[] {
				"com.noshufou.android.su",
				"c0m.noshufou.android.su",
				"root.android.su"
		};
		boolean result = false;
		for (int idx = 0x00; idx < rootPkgList.length; idx++) {
			if (isPackageInstalled(rootPkgList[idx])) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * The package manager throws NameNotFoundException for a package that is not installed, so
	 * reaching the return means the package was found.
	 */
	private boolean isPackageInstalled(String pkgName) {
		try {
			this.getPackageManager().getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
		return true;
	}
	/**
	 * Looks for each keyword as a substring of every running process name. It returns 8 on the
	 * first match found and 0 otherwise, and the outer break ends the search early.
	 */
	private int detectCheatTool() {
		int flag = 0x0000;
		String[] keywordArray = new String[] {
				"com.cih.",
				".gamecih",
				".game_cih",
				"aqua.gg",
				"aqua.qq",
				"aqua.bulldog",
				".sai.stuff",
				".android.ggjb",
				".android.xxx",
				".gameguardian",
				".gamekiller",
				".gameki11er",
				"cn.mc1.sq",
				"cn.mc.sq",
				"Nyki.DaX",
				"nyki.dax",
				"hax.atk"
		};
		ActivityManager actMgr =
			(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList =
			actMgr.getRunningAppProcesses();
		for (int kidx = 0x00; kidx < keywordArray.length; kidx++) {
			for (int aidx = 0x00; aidx < appList.size(); aidx++) {
				ActivityManager.RunningAppProcessInfo appInfo =
					appList.get(aidx);
				if (appInfo.processName.indexOf(keywordArray[kidx]) != -0x01) {
					flag = 0x08;
					break;
				}
			}
			if (flag > 0x00) {
				break;
			}
		}
		return flag;
	}
	/**
	 * Copies the back sheet's message and stamp onto the front layer, then clears the back. The
	 * turn animation then reveals the next sheet underneath. The copy must happen before the
	 * clear, or the front would show empty content.
	 */
	private void flipFrontSheet() {
		frontSheet.setVisibility(View.VISIBLE);
		frontMsg.setText(backMsg.getText());
		backMsg.setText(" ");
		frontStampParams.leftMargin =
			stampParams.leftMargin;
		frontStampParams.topMargin =
			stampParams.topMargin;
		frontStampBg.setLayoutParams(frontStampParams);
		frontStampBg.setBackgroundDrawable(stampBg.getBackground());
		stampBg.setBackgroundDrawable(null);
		frontSheetLayout.startAnimation(frontTurnAnim);
		SoundManager.playSound(this, SoundManager.seSheetTurn);
	}
	final void stampSheet() {
		// stateCode mirrors stampCount; a mismatch means tampering, so the counters restart.
		if (!stateCode.equals(Integer.toHexString(43981 + stampCount))) {
			stampCount = 0;
			sheetCounts[0] = sheetCounts[0x01] = 50;
		}
		// Takes one sheet from the count of the current sheet's kind, then moves ahead one sheet
		// (4 units). For example, stampCount 12 means sheet 3, whose kind is shuffleOrder[3];
		// afterwards stampCount is 16.
		sheetCounts[shuffleOrder[(stampCount >> 2) % 10]]--;
		stampCount += 4;
		// At 100 sheets, the count is clamped to 400 and input stops, so extra taps cannot push
		// past the end.
		if ((stampCount >> 2) >= totalStamps) {
			stampCount = totalStamps * 4;
			inputEnabled = false;
		}
		// Recomputed after every change, so the check at the top of the next call passes.
		stateCode = Integer.toHexString(43981 + stampCount);
		refreshCounters();
		flipFrontSheet();
	}
	/**
	 * True when the current sheet's kind in shuffleOrder is 0, which is the blank kind.
	 */
	final boolean isCurrentBlank() {
		return (shuffleOrder[(stampCount >> 2) % 10] == 0);
	}
	/**
	 * After the last sheet the back sheet is hidden. Otherwise a stamped sheet gets the stamp at a
	 * random position that keeps a margin of a quarter stamp width from every edge.
	 */
	final void placeStamp() {
		if ((stampCount >> 2) >= totalStamps) {
			backSheet.setVisibility(View.GONE);
			stampBg.setBackgroundDrawable(null);
		} else {
			if (shuffleOrder[(stampCount >> 2) % 10] == 0) {
				stampBg.setBackgroundDrawable(null);
			} else {
				stampMargin = stampBg.getWidth() / 4;
				// Example: a sheet 400 wide and a stamp 80 wide give a margin of 20, so x falls in
				// [20, 300). The stamp's right edge then stays at least 20 from the sheet edge.
				stampX =
					(int) (Math.random()
					* (backSheet.getWidth() - stampBg.getWidth() - stampMargin * 0x02)
					+ stampMargin);
				stampY =
					(int) (Math.random()
					* (backSheet.getHeight() - stampBg.getHeight() - stampMargin * 0x02)
					+ stampMargin);
				stampParams.leftMargin = stampX;
				stampParams.topMargin = stampY;
				stampBg.setLayoutParams(stampParams);
				stampBg.setBackgroundResource(R.drawable.stamp);
			}
		}
	}
	/**
	 * Makes 10 to 19 swaps. Each swaps the slot after the last one used with a random slot. Since
	 * only swaps are done, there are still five of each kind.
	 */
	private void shuffleSheets() {
		int swapIndex;
		int swapTemp;
		if (shuffling) {
			int swapCount = 10 + (int) (Math.random() * 10);
			while (swapCount > 0x00) {
				shuffleIndex = (shuffleIndex + 0x01) % 10;
				swapIndex = (int) (Math.random() * 10);
				swapTemp = shuffleOrder[shuffleIndex];
				shuffleOrder[shuffleIndex] = shuffleOrder[swapIndex];
				shuffleOrder[swapIndex] = swapTemp;
				swapCount--;
			}
		}
	}
	final void addMistake() {
		mistakes =
			mistakes < maxMistakes
				? mistakes+1 : maxMistakes;
		messageText = mistakes + " ";
		if (mistakes > 1) {
			messageText += resources.getString(R.string.mistakes_cnt);
		} else {
			messageText += resources.getString(R.string.mistake_cnt);
		}
		// 1000 / 33 = 30 frames, about one second during which the mask covers the game and input
		// is off.
		pauseFrames = 1000 / frameDelay;
		fullMask.setText("\n\n"+messageText);
		showMask();
		SoundManager.playSound(this, SoundManager.seMistake);
		inputEnabled = false;
	}
	/**
	 * finished is set before finish(), so onStop shows no toast and showPauseMessage ignores later
	 * calls.
	 */
	final void finishGame() {
		finished = true;
		finish();
	}
	/**
	 * Fills the ring backward from the latest finished sheet. The newest gets overlay alpha 0, and
	 * each older one adds 30. Example: stampCount 12 gives currentIdx 2, so cells 2, 1 and 0 show
	 * sheets 2, 1 and 0, and cells 3 to 9 are cleared because their offsets are negative.
	 */
	final void refreshHistory() {
		int alpha = 0;
		int currentIdx =
			(stampCount>>2) - 0x01;
		for (int idx = 0x00; idx < gridCount; idx++) {
			int realIdx =
				(currentIdx - idx + 10) % 10;
			if (((currentIdx - idx) < 0x00)
					|| ((currentIdx - idx) >= totalStamps)) {
				sheetBgViews[realIdx].setBackgroundDrawable(null);
			} else {
				int imgResId =
					histDrawables[shuffleOrder[(currentIdx - idx) % 10]];
				sheetBgViews[realIdx].setBackgroundResource(imgResId);
			}
			sheetColorViews[realIdx]
				.setBackgroundColor(
						(alpha << (3 * 8))
						| (resources.getColor(R.color.game_bg_color)
						& 0x00ffffff));
			// The alpha sequence runs 0, 30, ..., 240, and the tenth cell gets 255 instead of 270.
			if (alpha + 30 <= 255) {
				alpha += 30;
			} else {
				alpha = 255;
			}
		}
	}
	/**
	 * The view is added only when it is detached, so repeated calls do not add it twice.
	 */
	private void showMask() {
		if (fullMask.getParent() == null) {
			mainFrame.addView(fullMask);
		}
		fullMask.setBackgroundDrawable(fullMaskBackground);
	}
	private void hideMask() {
		if (fullMask.getParent() != null) {
			((FrameLayout) fullMask.getParent()).removeView(fullMask);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		// Both checks run once per creation. The static cheatFlag can later be raised by
		// checkClockTamper.
		rooted = checkRooted();
		cheatFlag = detectCheatTool();
		pauseFrames = 0x00;
		mistakes = 0x00;
		// A result left pending by verifyResultHash is read and then wiped at once. It is restored
		// only when its hash matches and its time is positive, and the game then skips straight to
		// state 8 to show it again.
		int tempTime =
			AppSettings.readInt(this, saveTimeKey, 0);
		int tempMiss =
			AppSettings.readInt(this, saveMissKey, -1);
		int tempFlag =
			AppSettings.readInt(this, saveCheatKey, 0);
		clearRankingSave(this);
		if (!verifyRecord(tempTime, tempMiss, tempFlag) || tempTime <= 0x00) {
		} else {
			currentTime = tempTime;
			mistakes = tempMiss;
			cheatFlag = tempFlag;
			captureResultHash();
			state = 0x08;
			stepCount = 0x00;
		}
		bestTime = loadBestTime(this);
		// stampCount and stateCode are reset together, so stampSheet's consistency check holds
		// from the first sheet.
		stateCode = Integer.toHexString(43981 + (stampCount = 0x00));
		sheetCounts[0] = sheetCounts[0x01] = 50;
		inputEnabled = false;
		initViews();
		loadAnimations();
		initShuffleOrder();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	/**
	 * The views must be found here, before refreshCounters, refreshBestTime and the history cells
	 * use them.
	 */
	private void initViews() {
		setContentView(R.layout.stamps);
		mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		backSheet = (ImageView) findViewById(R.id.back_sheet);
		backMsg = (TextView) findViewById(R.id.back_msg);
		stampBg = (ImageView) findViewById(R.id.stamp_bg);
		stampBg.setBackgroundDrawable(null);
		frontSheetLayout = (LinearLayout) findViewById(R.id.front_sheet_layout);
		frontSheet = (ImageView) findViewById(R.id.front_sheet);
		frontStampBg = (ImageView) findViewById(R.id.front_stamp_bg);
		stampParams = (LinearLayout.LayoutParams) stampBg.getLayoutParams();
		frontStampParams = (LinearLayout.LayoutParams) frontStampBg.getLayoutParams();
		frontMsg = (TextView) findViewById(R.id.front_msg);
		frontMsg.setText("");
		frontMsg.setVisibility(View.VISIBLE);
		frontSheet.setVisibility(View.GONE);
		frontStampBg.setBackgroundDrawable(null);
		backSheet.setOnTouchListener(sheetTouchListener);
		nextButton = (Button) findViewById(R.id.next_btn);
		nextButton.setText(R.string.btn_txt_start);
		togoText = (TextView) findViewById(R.id.togo_text);
		lastSheetsText0 = (TextView) findViewById(R.id.sheets_last_0);
		lastSheetsText1 = (TextView) findViewById(R.id.sheets_last_1);
		refreshCounters();
		timeText = (TextView) findViewById(R.id.time_txt);
		bestTimeText = (TextView) findViewById(R.id.best_time_txt);
		halfMsgLayout = (LinearLayout) findViewById(R.id.msg_half_layout);
		halfMsgLayout0 = (LinearLayout) findViewById(R.id.msg_half_0);
		halfMsgLayout1 = (LinearLayout) findViewById(R.id.msg_half_1);
		halfMsgText0 = (TextView) findViewById(R.id.msg_half_text_0);
		halfMsgText1 = (TextView) findViewById(R.id.msg_half_text_1);
		halfMsgText2 = (TextView) findViewById(R.id.msg_half_text_2);
		halfMsgText0.setText("");
		halfMsgText1.setText("");
		halfMsgText2.setText("");
		msgLayout = (LinearLayout) findViewById(R.id.msg_layout);
		msgLayout.setVisibility(View.VISIBLE);
		bigMsgLayout = (LinearLayout) findViewById(R.id.msg_big_layout);
		bigMsgText = (TextView) findViewById(R.id.msg_big_0);
		bigMsgText.setText("");
		fullMask = (TextView) findViewById(R.id.full_mask);
		fullMask.setVisibility(View.VISIBLE);
		fullMaskBackground = fullMask.getBackground();
		fullMask.setBackgroundDrawable(null);
		fullMask.setText("");
		instView = (TextView) findViewById(R.id.inst_view);
		instView.setVisibility(View.GONE);
		msgLayout.removeAllViews();
		effectViews[0] = (EffectView) findViewById(R.id.effect_view_0);
		effectViews[0x01] = (EffectView) findViewById(R.id.effect_view_1);
		for (int idx = 0x00; idx < 10; idx++) {
			sheetBgViews[idx] = findViewById(histIds[idx]);
			sheetBgViews[idx].setBackgroundDrawable(null);
			sheetColorViews[idx] = findViewById(histMarkIds[idx]);
			sheetColorViews[idx].setBackgroundDrawable(null);
		}
		refreshBestTime();
	}
	/**
	 * Only fade-out, scaled fade-in, scaled fade-out and clear report to onAnimationEnd, so only
	 * they may be counted in pendingAnims.
	 */
	private void loadAnimations() {
		leagueUpAnim = AnimationUtils.loadAnimation(this, R.anim.league_u_r);
		leagueDownAnim = AnimationUtils.loadAnimation(this, R.anim.league_d_r);
		frontTurnAnim = AnimationUtils.loadAnimation(this, R.anim.anim_front_turn);
		modeScaleAnim = AnimationUtils.loadAnimation(this, R.anim.mode_scale);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOutAnim.setAnimationListener(this);
		scaledFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.scaled_fade_in);
		scaledFadeInAnim.setAnimationListener(this);
		scaledFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.scaled_fade_out);
		scaledFadeOutAnim.setAnimationListener(this);
		clearAnim = AnimationUtils.loadAnimation(this, R.anim.judge_clear_01);
		clearAnim.setAnimationListener(this);
		frontSheetLayout.startAnimation(frontTurnAnim);
	}
	private void refreshCounters() {
		togoText.setText(String.valueOf(totalStamps - (stampCount >> 2)));
		lastSheetsText0.setText(String.valueOf(sheetCounts[0x00]));
		lastSheetsText1.setText(String.valueOf(sheetCounts[0x01]));
	}
	/**
	 * Recomputes the hash of the given values and compares it with the one stored under
	 * trialFlagKey. On a mismatch it also wipes the pending result. The stored text goes through
	 * messageText, which is later overwritten for display.
	 */
	private boolean verifyRecord(int savedTime, int savedMiss, int savedFlag) {
		boolean valid;
		messageText =
			AppSettings.readString(this, trialFlagKey, "0235");
		String computedHash =
			computeRecordHash(savedTime, savedMiss, savedFlag);
		
		if (!computedHash.equals(messageText)) {
			clearRankingSave(this);
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}
	/**
	 * Stores a new best only if the current values match the last saved hash and beat bestTime.
	 */
	final boolean trySaveRecord() {
		boolean saved = false;
		if (verifyRecord(currentTime, mistakes, cheatFlag)
				&& currentTime < bestTime) {
			saveBestRecord(this, currentTime, mistakes, cheatFlag);
			saved = true;
		}
		return saved;
	}
	/**
	 * Reads the minute and second from both Calendar and Time for almost the same moment. A gap of
	 * more than 1 in either sets the cheat flag. A clock that moves backwards zeroes startTime,
	 * which makes the elapsed time reach the cap.
	 */
	private void checkClockTamper() {
		prevTime = nowTime;
		nowTime = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(nowTime);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		Time now = new Time();
		now.setToNow();
		if (Math.abs(minute-now.minute) > 1 || Math.abs(second-now.second) > 1) {
			cheatFlag = 0x08;
		}
		if (nowTime < prevTime) {
			startTime = 0;
		}
	}
	private String formatTime(long ms) {
		return timeFormat.format(ms);
	}
	/**
	 * timeTag keeps the low 16 bits of the start time, and computeElapsed zeroes startTime if they
	 * no longer match. The first game seeds lastRecordedTime with 9000, and later games use the
	 * previous final time. That value only feeds the first whole-second comparison in
	 * statePlaying.
	 */
	private void startTiming() {
		startTime = nowTime;
		timeTag = (int) (nowTime & 0x0000ffffL);
		if (lastRecordedTime < 0) {
			lastRecordedTime = minValidTime;
		} else {
			lastRecordedTime = currentTime;
		}
	}
	private long lastRecordedTime = -1L;
	int timeTag = 0;
	private void stopTiming() {
		stampEndTime = nowTime;
		currentTime = computeElapsed();
		if (currentTime < minValidTime) {
			currentTime = 3599999;
		}
	}
	/**
	 * The elapsed time is capped at 3599999 and rejected as too short against the frames actually
	 * run. The product elapsedTicks × 33 × 9 is at most 32,399,730, which fits in an int.
	 */
	private int computeElapsed() {
		int currentElapsed = 0;
		if ((startTime & 0x0000ffff) != timeTag) {
			startTime = 0;
		}
		long tempElapsed = (stampEndTime - startTime);
		if (tempElapsed > 3599999) {
			tempElapsed = 3599999;
		}
		// A time shorter than nine tenths of the frames actually run is rejected.
		if (tempElapsed < (long) (elapsedTicks * frameDelay * 9/10)) {
			currentElapsed = 3599999;
		} else {
			currentElapsed = (int) tempElapsed;
		}
		return currentElapsed;
	}
	/**
	 * Keeps the previous value in lastTime, so statePlaying can tell when a whole second has
	 * passed.
	 */
	private void updateTimeDisplay() {
		lastTime = lastRecordedTime;
		lastRecordedTime = nowTime - startTime;
		if (lastRecordedTime > 3599999) {
			lastRecordedTime = 3599999;
		}
		timeText.setText(formatTime(lastRecordedTime));
	}
	private void refreshBestTime() {
		bestTimeText.setText(formatTime(bestTime));
	}
	private void createUiHandler() {
		uiHandler = new FrameHandler(this);
	}
	/**
	 * MD5 gives 16 bytes, and each becomes two lowercase hex digits, so the result is 32
	 * characters.
	 */
	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder(digest.length * 0x02);
		for (int idx = 0x00; idx < digest.length; idx++) {
			sb.append(String.format("%02x", digest[idx]));
		}
		return sb.toString().toLowerCase();
	}
	/**
	 * A new Timer is made on every resume because onPause cancels the old one. It runs first at
	 * once and then every 33 ms.
	 */
	private void startFrameTimer() {
		TimerTask frameTask = new FrameTickTask(this);
		frameTimer = new Timer();
		frameTimer.schedule(frameTask, 0x00, frameDelay);
	}
	@Override
	public void onResume() {
		super.onResume();
		startFrameTimer();
		createUiHandler();
		SoundManager.refreshVolume(this);
		active = true;
		startGameThread();
	}
	/**
	 * showPauseMessage moves a game in progress into phase 1 before the activity loses focus.
	 */
	@Override
	public void onPause() {
		active = false;
		frameTimer.cancel();
		frameTimer.purge();
		showPauseMessage();
		super.onPause();
	}
	/**
	 * Runs on its own thread. It calls shuffleSheets about every 10 ms, which does nothing unless
	 * shuffling is set. onResume starts a new thread after active drops.
	 */
	final void runGameLoop() {
		loopRunning = true;
		while (loopRunning && active) {
			shuffleSheets();
			try {
				Thread.sleep(10);
			} catch (Exception ex) {}
		}
	}
	/**
	 * The clock check and the effect updates run only in phase 0. The state step runs in every
	 * phase.
	 */
	final void onFrame() {
		if (phase == 0x00) checkClockTamper();
		switch (state) {
		case 0x00:
			stateInit();
			break;
		case 0x01:
			stateIntro();
			break;
		case 0x02:
			stateReady();
			break;
		case 0x03:
			statePlaying();
			break;
		case 0x04:
			stateFinish();
			break;
		case 0x05:
			stateWait();
			break;
		case 0x06:
			stateIdle();
			break;
		case 0x07:
			stateComplete();
			break;
		case 0x08:
			stateRanked();
			break;
		default:
			break;
		}
		if (phase == 0x00) {
		effectViews[0].update(effectLevel);
		effectViews[0x01].update(effectLevel);
		}
	}
	/**
	 * Sizes are read from the laid-out views before the intro starts.
	 */
	private void stateInit() {
		if (stepCount == 0x00) {
			stampWidth = stampBg.getWidth();
			stampHeight = stampBg.getHeight();
			sheetWidth = backSheet.getWidth();
			sheetHeight = backSheet.getHeight();
			state = 0x01; stepCount = 0x00;
		}
	}
	/**
	 * Timeline: wait 16 frames, flip to the title, wait 5, play a sound and scale the title, wait
	 * 60, flip to the start message, wait 5, scale it, wait 10, turn the effects red, then go to
	 * state 2. That is about 96 frames, or roughly 3.2 s.
	 */
	private void stateIntro() {
		if (stepCount == 0x00) {
			currentTime = 0;
			stepTimer = turnFrames;
			stepCount++;
		} else if (stepCount == 0x01) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				flipFrontSheet();
				backMsg.setText(titleText);
				stepTimer = flashFrames;
				stepCount++;
			}
		} else if (stepCount == 0x02) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				SoundManager.playSound(this, SoundManager.seDspRound);
				backMsg.startAnimation(modeScaleAnim);
				stepTimer = waitFrames;
				stepCount++;
			}
		} else if (stepCount == 0x03) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				flipFrontSheet();
				backMsg.setText(resources.getString(R.string.starts_message));
				stepTimer = flashFrames;
				stepCount++;
			}
		} else if (stepCount == 0x04) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				SoundManager.playSound(this, SoundManager.seDspRound);
				backMsg.startAnimation(modeScaleAnim);
				stepTimer = 10;
				stepCount++;
			}
		} else if (stepCount == 0x05) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				effectViews[0].set_disp_col(0xffff0000);
				effectViews[0x01].set_disp_col(0xffff0000);
				state = 0x02; stepCount = 0x00;
			}
		}
	}
	/**
	 * Waits while shuffling is set, blinking the next button by bit 3 of effectLevel. Once
	 * shuffling clears, it hides the mask, wires the next button, shows the first sheet and enters
	 * play.
	 */
	private void stateReady() {
		if (stepCount == 0x00) {
			msgLayout.removeAllViews();
			fullMask.setOnTouchListener(maskTouchListener);
			stepCount++;
		} else if (stepCount == 0x01) {
			if (!shuffling) {
				SoundManager.playSound(this, SoundManager.seMsgOpen);
				hideMask();
				nextButton.setText(R.string.btn_txt_next);
				nextButton.setTextColor(resources.getColor(R.color.next_btn_text));
				nextButton.setOnTouchListener(nextTouchListener);
				flipFrontSheet();
				placeStamp();
				refreshHistory();
				refreshCounters();
				refreshBestTime();
				state = 0x03; stepCount = 0x00;
			} else {
				if ((effectLevel & (1 << 3)) == 0x00) {
					nextButton.setTextColor(resources.getColor(R.color.next_btn_text_blink));
				} else {
					nextButton.setTextColor(resources.getColor(R.color.next_btn_text));
				}
			}
		}
	}
	/**
	 * The first frame starts the clock and enables input. After that, each frame checks in order:
	 * a negative pauseFrames means idle, a positive one counts down the mistake pause, and
	 * otherwise 100 finished sheets stop the clock, capture the hash and move on to the finish
	 * state.
	 */
	private void statePlaying() {
		if (stepCount == 0x00) {
			startTiming();
			elapsedTicks = 0x00;
			inputEnabled = true;
			stepTimer = 0x00;
			stepCount++;
		} else if (stepCount == 0x01) {
			if (pauseFrames < 0x00) {
				state = 0x06; stepCount = 0x00;
			} else if(pauseFrames > 0x00) {
				pauseFrames--;
				if (pauseFrames == 0x00) {
					fullMask.setBackgroundDrawable(null);
					hideMask();
					inputEnabled = true;
				}
			} else if ((stampCount>>2) >= totalStamps) {
				stopTiming();
				captureResultHash();
				inputEnabled = false;
				// The loop thread starts shuffling again once play ends.
				shuffling = true;
				state = 0x04; stepCount = 0x00;
			}
		}
		// Runs on every frame of this state, the first one included, but only in phase 0, so the
		// display freezes while paused. startTime is left unchanged, so the elapsed time keeps
		// growing during a pause.
		if (phase == 0x00) {
			updateTimeDisplay();
			if (elapsedTicks < 109090) elapsedTicks++;
			// Detects a whole-second crossing. For example, 1990 ms followed by 2023 ms gives 1
			// and 2, so the views flash and a tick plays.
			if ((int) (lastTime / 1000L) != (int) (lastRecordedTime / 1000L)) {
				effectViews[0].flash();
				effectViews[0x01].flash();
				SoundManager.playSoundRepeat(this, SoundManager.seTimeCount, 10);
			}
		}
	}
	/**
	 * Shows FINISH, waits for the clear animation to end, waits 15 more frames, fades the banner
	 * out, waits for the fade to end, then goes to state 5.
	 */
	private void stateFinish() {
		if (stepCount == 0x00) {
			msgLayout.removeAllViews();
			msgLayout.addView(bigMsgLayout);
			messageText = "FINISH!";
			bigMsgText.setText(messageText);
			pendingAnims++;
			bigMsgText.startAnimation(clearAnim);
			SoundManager.playSound(this
				, SoundManager.seGood);
			stepCount++;
		} else if (stepCount == 0x01) {
			if (pendingAnims == 0x00) {
				stepTimer = 15;
				stepCount++;
			}
		} else if (stepCount == 0x02) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				pendingAnims++;
				bigMsgText.startAnimation(scaledFadeOutAnim);
				stepCount++;
			}
		} else if (stepCount == 0x03) {
			if (pendingAnims == 0x00) {
				state = 0x05;
				stepCount = 0x00;
			}
		}
	}
	/**
	 * A 6-frame gap before the result banner.
	 */
	private void stateWait() {
		if (stepCount == 0x00) {
			stepTimer = 6;
			stepCount++;
		} else if (stepCount == 0x01) {
			stepTimer--;
			if (stepTimer <= 0x00) {
				stepCount++;
				state = 0x07; stepCount = 0x00;
			}
		}
	}
	private void stateIdle() {
	}
	/**
	 * PERFECT means no mistakes. Beating the best adds two lines and lowers the layout weight to
	 * make room. After the banner animation ends the result panel opens, and stepCount 2 then
	 * keeps this state from doing anything further.
	 */
	private void stateComplete() {
		if (stepCount == 0x00) {
			msgLayout.removeAllViews();
			msgLayout.addView(bigMsgLayout);
			LinearLayout.LayoutParams layoutParams =
				(LinearLayout.LayoutParams) bigMsgText.getLayoutParams();
			if (mistakes == 0x00) {
				messageText = "PERFECT!!";
			} else {
				messageText = "COMPLETE!";
			}
			if (currentTime < bestTime) {
				bigMsgText.setText(messageText + "\nBEAT THE\nBEST TIME");
				layoutParams.weight = 0.1f;
			} else {
				bigMsgText.setText(messageText);
				layoutParams.weight = 0.4f;
			}
			bigMsgText.setLayoutParams(layoutParams);
			pendingAnims++;
			bigMsgText.startAnimation(clearAnim);
			SoundManager.playSound(this, SoundManager.seModeDisp);
			stepCount++;
		} else if (stepCount == 0x01) {
			if (pendingAnims == 0x00) {
				showResult();
				stepCount++;
			}
		}
	}
	/**
	 * Shows a result restored in onCreate once, then wipes the pending save so it does not show
	 * again.
	 */
	private void stateRanked() {
		if (stepCount == 0x00) {
			refreshBestTime();
			timeText.setText(formatTime(currentTime));
			showResult();
			clearRankingSave(this);
			stepCount++;
		}
	}
	/**
	 * The hash check runs first and may replace currentTime with the cap. The panel is then chosen
	 * by comparing currentTime with bestTime.
	 */
	private void showResult() {
		SoundManager.playSound(this, SoundManager.seDialog);
		verifyResultHash();
		if (currentTime >= bestTime) {
			showLowTimeEntry();
		} else {
			showRankEntry();
		}
	}
	/**
	 * On a match, the result and its hash are written as a pending save, so onCreate can show them
	 * again after a restart.
	 */
	private void verifyResultHash() {
		String computedHash =
			computeRecordHash(currentTime, mistakes, cheatFlag);
		if (expectedHash.equals(computedHash)) {
			AppSettings.writeInt(this, saveTimeKey, currentTime);
			AppSettings.writeInt(this, saveMissKey, mistakes);
			AppSettings.writeInt(this, saveCheatKey, cheatFlag);
			AppSettings.writeString(this, trialFlagKey, expectedHash);
		} else {
			currentTime = 3599999;
		}
	}
	/**
	 * With version 0, an old best record is copied into an empty ranking list. Version 2 is then
	 * written, so this happens only once.
	 */
	public static void migrateRankingVersion(Context ctx) {
		int version =
			AppSettings.readInt(ctx, boardVerKey, 0x00);
		if (version == 0x00) {
			int oldBestTime =
				AppSettings.readInt(ctx, bestTimeEverKey, 3599999);
			int oldBestMiss =
				AppSettings.readInt(ctx, missCountAllKey, -1);
			if (oldBestTime != 3599999
					&& loadRankingList(ctx).size() == 0) {
				saveBestRecord(
					ctx, oldBestTime, oldBestMiss, 0x00);
				persistRanking(ctx, oldBestTime, oldBestMiss);
			}
			AppSettings.writeInt(ctx, boardVerKey, 2);
		}
	}
	/**
	 * Opens the ranking screen only if the result still matches the stored hash. Tablets get the
	 * large layout.
	 */
	final void openRankingScreen() {
		if (verifyRecord(currentTime, mistakes, cheatFlag)) {
			Intent intent;
			if (StampsActivity.isTablet(this)) {
				intent = new Intent(this, RankView_l.class);
			} else {
				intent = new Intent(this, RankView.class);
			}
			intent.putExtra("extra_time", currentTime);
			intent.putExtra("extra_miss", mistakes);
			intent.putExtra("extra_cheat", cheatFlag);
			intent.putExtra("extra_entry", 0x01);
			startActivity(intent);
		}
	}
	/**
	 * The builder already shows the dialog, and onCreateDialog returns it for id 0.
	 */
	private Dialog createExitDialog() {
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.alert_exit_warning)
			.setPositiveButton(R.string.alert_yes_text, new ExitConfirmListener(this))
			.setNegativeButton(R.string.alert_cancel_text, new ExitCancelListener(this))
			.show();
	}
	/**
	 * Panel for a time that beats the best. showLowTimeEntry is used for the other case.
	 */
	private void showRankEntry() {
		new PersonalRankView(
				this
				, R.string.label_ranking_entry_l
				, currentTime
				, mistakes
				, R.string.label_ranking_entry
				, true
				, new RankEntryCloseListener(this))
			.showIn(mainFrame, true, false);
	}
	private void showLowTimeEntry() {
		new PersonalRankView(
			this
			, R.string.label_low_time_entry_l
			, currentTime
			, mistakes
			, R.string.label_low_time_entry
			, true
			, new LowTimeEntryCloseListener(this))
				.showIn(mainFrame, true, false);
	}
	private void startGameThread() {
		loopThread = new Thread(loopTask);
		loopThread.start();
	}
	/**
	 * The written defaults fail the positive-time test in onCreate, so no result is restored
	 * afterwards.
	 */
	public static void clearRankingSave(Context ctx) {
		AppSettings.writeInt(ctx, saveTimeKey, 0);
		AppSettings.writeInt(ctx, saveMissKey, -1);
		AppSettings.writeInt(ctx, saveCheatKey, 0);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = createExitDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_inst:
			showInstructions();
			break;
		case R.id.menu_settings:
			if (StampsActivity.isTablet(this)) {
				startActivity(
					new Intent(
						this, AppSettings_l.class));
			} else {
				startActivity(
					new Intent(
						this, AppSettings.class));
			}
			break;
		case R.id.menu_exit:
			finishGame();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	/**
	 * Opening the options menu pauses a game in progress.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		showPauseMessage();
		return true;
	}
	/**
	 * Acts only during play, in phase 0, before finishGame. Setting phase 1 stops the clock check,
	 * the effects and the time display in onFrame.
	 */
	private void showPauseMessage() {
		if (finished) return;
		if (state != 0x03) return;
		if (phase != 0x00) return;
		SoundManager.playSound(this, SoundManager.seButton);
		phase = 0x01;
		msgLayout.removeAllViews();
		msgLayout.addView(halfMsgLayout);
		msgLayout.setClickable(true);
		halfMsgText0.setText(R.string.pause_title);
		halfMsgText1.setText(R.string.pause_msg_0);
		halfMsgText2.setText(R.string.pause_msg_1);
		halfMsgLayout0.clearAnimation();
		halfMsgLayout1.clearAnimation();
		msgLayout.setOnClickListener(pauseClickListener);
	}
	/**
	 * phase is left unchanged here. The caller must return it to 0 to resume.
	 */
	final void clearPauseMessage() {
		msgLayout.setOnClickListener(null);
		halfMsgText0.setText("");
		halfMsgText1.setText("");
		halfMsgText2.setText("");
		msgLayout.setClickable(false);
	}
	/**
	 * Ignored while the instructions are already shown. From the pause phase, it first removes the
	 * pause message.
	 */
	private void showInstructions() {
		if (phase != 0x02) {
			if (phase == 0x01) {
				clearPauseMessage();
				msgLayout.removeAllViews();
			}
			SoundManager.playSound(this, SoundManager.seButton);
			phase = 0x02;
			instView.setVisibility(View.VISIBLE);
			instView.setOnClickListener(instClickListener);
		}
	}
	/**
	 * The back key is consumed on press. Any other key, and every release, goes to the default
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// An open result panel takes the back key first. During states 1 to 6 exit needs
				// confirming; otherwise the activity ends at once.
				if (PersonalRankView.detachShown(this)) return handled;
				if (state > 0x00 && state < 0x07) {
					showExitDialog();
				} else {
					finishGame();
				}
				return handled;
			}
			break;
		case KeyEvent.ACTION_UP:
			break;
		}
		handled = super.dispatchKeyEvent(event);
		return handled;
	}
	private void showExitDialog() {
		SoundManager.playSound(this, SoundManager.seDialog);
		showDialog(0);
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
	/**
	 * Shows a game-stopped toast whenever the activity stops without going through finishGame.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (!finished) {
			Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0x00, 0x00);
			String message =
				"[ "+resources.getString(R.string.game_title)+" ]"+"\n";
			message += resources.getString(R.string.game_stop);
			toast.setText(message);
			toast.show();
		}
	}
	/**
	 * Alternating values give five blank and five stamped slots. Setting shuffling then lets the
	 * loop thread mix them.
	 */
	private void initShuffleOrder() {
		shuffleOrder = new int[gridCount];
		for (int idx = 0x00; idx < shuffleOrder.length; idx++) {
			shuffleOrder[idx] =
				(idx & 0x01);
		}
		shuffling = true;
	}
	/**
	 * Each entry is a long array holding the time, the mistakes and the save time in ms. Slots
	 * with time 0 or no time are skipped, so the list has no gaps.
	 */
	public static ArrayList loadRankingList(Context ctx) {
		ArrayList list = new ArrayList();
		for (int idx = 0x00; idx < rankLimit; idx++) {
			int time =
				AppSettings.readInt(ctx, rankingSaveKey+"_"+idx, 0);
			if (time == 0) {
				continue;
			}
			long[] entry = new long[] {
				time
				, AppSettings.readInt(ctx, rankingSavePrefix+"ms_"+idx, 0)
				, AppSettings.readLong(ctx, rankingSavePrefix+"dt_"+idx, 0L)
			};
			list.add(entry);
		}
		return list;
	}
	/**
	 * Writes the list into slots 0 onward. For each later slot, a nonzero time key is removed so
	 * loadRankingList skips that slot. Its ms_ and dt_ keys are left in place.
	 */
	private static void saveRankingList(Context ctx, ArrayList list) {
		for (int idx = 0x00; idx < rankLimit; idx++) {
			if (idx < list.size()) {
				AppSettings.writeInt(ctx, rankingSaveKey+"_"+idx, (int) ((long[]) list.get(idx))[0]);
				AppSettings.writeInt(ctx, rankingSavePrefix+"ms_"+idx, (int) ((long[]) list.get(idx))[0x01]);
				AppSettings.writeLong(ctx, rankingSavePrefix+"dt_"+idx, ((long[]) list.get(idx))[0x02]);
			} else {
				if (AppSettings.readInt(ctx, rankingSaveKey+"_"+idx, 0) == 0x00) {
				} else {
					AppSettings.removeKey(ctx, rankingSaveKey+"_"+idx);
				}
			}
		}
	}
	static void persistRanking(Context ctx, int bTime, int bMiss) {
		ArrayList list = loadRankingList(ctx);
		insertRankEntry(list, bTime, bMiss);
		saveRankingList(ctx, list);
	}
	/**
	 * Returns the stored best only when its hash, computed with flag 0, matches. A best saved with
	 * a nonzero flag therefore reads back as 3599999.
	 */
	public static int loadBestTime(Context ctx) {
		int bestTime =
			AppSettings.readInt(ctx, bestTimeEverKey, 3599999);
		int bestMiss =
			AppSettings.readInt(ctx, missCountAllKey, -1);
		String savedHash =
			AppSettings.readString(ctx, bestTimeKey, "0235");
		String computedHash =
			computeRecordHash(bestTime, bestMiss, 0);
		return computedHash.equals(savedHash)
			? bestTime : 3599999;
	}
	private static void saveBestRecord(
			Context ctx
			, int bTime
			, int bMiss
			, int bFlag) {
		AppSettings.writeInt(ctx, bestTimeEverKey, bTime);
		AppSettings.writeInt(ctx, missCountAllKey, bMiss);
		AppSettings.writeString(ctx, bestTimeKey
			, computeRecordHash(bTime, bMiss, bFlag));
	}
	/**
	 * Hashes a fixed prefix plus the hex of (time + 18477 + mistakes + flag) × 37 with MD5.
	 * Example: time 20000, 2 mistakes and flag 0 give 38479 × 37 = 1,423,723. Only the sum of
	 * mistakes and flag goes in, and any exception listed here gives the fixed fallback text.
	 */
	private static String computeRecordHash(int bTime, int bMiss, int bFlag) {
		String hash = "";
		String message =
			"D1D3"+Integer.toHexString((bTime+18477+((bMiss)+bFlag))*37);
		try {
			java.security.MessageDigest algorithm =
				java.security.MessageDigest.getInstance("MD5");
			algorithm.update(message.getBytes("UTF-8"));
			byte[] messageDigest = algorithm.digest();
			hash = toHex(messageDigest);
		} catch (UnsupportedEncodingException ex) {
			hash = "0235";
		} catch (NoSuchAlgorithmException ex) {
			hash = "0235";
		} catch (NullPointerException ex) {
			hash = "0235";
		}
		return hash;
	}
	/**
	 * Keeps the list sorted by ascending time and returns where the new entry went, or -1 for time
	 * 0. An entry with an equal time is replaced. Example: times [10, 20, 30] with 25 inserted
	 * give [10, 20, 25, 30] and return 2.
	 */
	public static int insertRankEntry(ArrayList list, int bTime, int bMiss) {
		int insertPos = list.size();
		if (bTime != 0x00) {
			for (int idx = 0x00; idx < list.size(); idx++) {
				if (((long[]) list.get(idx))[0] < bTime) {
				} else if (((long[]) list.get(idx))[0] == bTime) {
					list.remove(idx);
					insertPos = idx; break;
				} else {
					insertPos = idx; break;
				}
			}
			list.add(
				insertPos
				, new long[] {bTime, bMiss, System.currentTimeMillis()});
			// Trailing entries past rankLimit are removed, but removal stops at the new entry's
			// position, so the new entry itself is kept.
			for (int idx = list.size()-1; idx >= rankLimit && idx > insertPos; idx--) {
				list.remove(idx);
			}
		} else {
			insertPos = -0x01;
		}
		return insertPos;
	}
}
