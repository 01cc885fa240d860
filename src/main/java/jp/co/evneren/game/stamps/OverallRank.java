/*
 * Activity that lists the maker's games with this player's rank and player count in each. onCreate
 * resolves the user id and which listed packages are installed, shows a spinner and starts a
 * worker thread. The worker's run fetches the standings once and signals OverallRankHandler with 0
 * or -1. While the activity is resumed, OverallRankRefreshRunnable runs on its own thread and
 * OverallRankTimerTask every 100 ms. pollRankings sleeps and then fetches, raising tickFlag and
 * refreshPending. standings and lastResponse are written on worker threads and read on the UI
 * thread.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import jp.co.evneren.game.stamps.overall.NameStore;

/**
 * 総合ランキング（メーカーのゲームごとの順位）
 */
public class OverallRank extends Activity implements Runnable {

	final String		basePackage			= "jp.co.evneren.game.";
	final String		packageSuffixes[]	= {"stamps"};
	final String		marketSuffixes[]	= {"stamps"};
	/**
	 * Each game's package is basePackage plus the suffix at the same index, and every per-game
	 * array is sized by totalRows.
	 */
	final int			totalRows			= packageSuffixes.length;
	boolean				installed[]			= new boolean[totalRows];
	private CharSequence	gameNames[]		= new CharSequence[totalRows];

	/** このゲームの行 */
	int					currentIndex		= 0;
	/**
	 * Set from the rank_cell_height dimension in showRankList; it is 0 until then.
	 */
	int					rowHeight			= 0;
	ScrollView			scrollView;
	private LinearLayout	rowContainer;

	private int			userId				= 0;
	/** ゲームごとの「順位 / 人数」 */
	private volatile String	standings[]		= new String[totalRows];
	/**
	 * The last body received, which pollRankings compares against to detect a change. It starts
	 * empty.
	 */
	private volatile String	lastResponse	= "";

	private ProgressDialog	progressDialog;
	Thread				workerThread;
	/**
	 * Created during construction, so it is bound to the looper of the thread that creates the
	 * activity.
	 */
	private Handler		handler				= new OverallRankHandler(this);

	/** 表示中は定期的に読み直す */
	volatile boolean	running				= false;
	volatile boolean	refreshPending		= false;
	Handler				refreshHandler		= new OverallRankRefreshHandler(this);

	/** 読み込みごとに立て、タイマーで回数を数える */
	volatile boolean	tickFlag			= false;
	int					tickCount			= 0;
	private Timer		timer;


	@Override
	public void run() {

		// Runs on workerThread. Message 0 means the standings are ready, and -1 means the fetch
		// failed.
		String res = fetchRankings();
		if (res != null) {
			lastResponse = res;
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * 順位を取得して standings に設定し、返答を返す。失敗したら null
	 */
	private String fetchRankings() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://www.rankserver.example/game/overall.php");

		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			// Sent as a URL-encoded form, for example u_id=5&games=stamps; with several suffixes
			// they are joined by commas.
			nvps.add(new BasicNameValuePair("u_id", String.valueOf(userId)));
			nvps.add(new BasicNameValuePair("games", TextUtils.join(",", packageSuffixes)));
			post.setEntity(new UrlEncodedFormEntity(nvps));

			HttpResponse res = client.execute(post);

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			res.getEntity().writeTo(bs);

			if (res.getStatusLine().getStatusCode() != 200) {
				return null;
			}

			// ゲームごとに 順位,人数
			String[] parts = bs.toString().split(",");
			// Needs a rank and a total for each game, and extra fields are ignored. Example: the
			// body "3,120" gives "3 / 120".
			if (parts.length < totalRows * 2) {
				return null;
			}
			String[] list = new String[totalRows];
			for (int i = 0; i < totalRows; i++) {
				int rank = Integer.parseInt(parts[i * 2].trim());
				int total = Integer.parseInt(parts[i * 2 + 1].trim());
				// A rank of 0 or less counts as unranked and shows as "-", so "0,120" gives "- /
				// 120".
				list[i] = (rank > 0 ? String.valueOf(rank) : "-") + " / " + total;
			}
			// The finished array replaces the old one in a single volatile write, so a reader
			// never sees it half filled.
			standings = list;
			// Returns the raw body rather than the formatted list, so callers can compare whole
			// responses.
			return bs.toString();
		} catch (NumberFormatException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 少し待ってから読み直し、答えが変わっていれば refreshPending を立てる
	 */
	void pollRankings() {

		// Waits up to 30 x 100 ms = 3 s, checking running every 100 ms so that a pause ends the
		// wait early.
		for (int i = 0; i < 30 && running; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends this round without fetching.
				return;
			}
		}
		if (!running) {
			return;
		}

		String res = fetchRankings();
		// Raised after every fetch attempt, whether it failed or not.
		tickFlag = true;
		// refreshPending is raised only when a successful body differs from the previous one, so
		// an identical answer causes no redraw.
		if (res != null && !res.equals(lastResponse)) {
			lastResponse = res;
			refreshPending = true;
		}
	}

	final void stopAndFinish() {
		workerThread = null;
		finish();
	}

	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// dismiss can throw IllegalArgumentException once the dialog's window is detached, and
			// that exception is ignored here.
			try {
				progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so its OK button, handled by OverallRankDialogClickListener,
	 * is the only way to close it.
	 */
	final void showConnectError() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.label_connect_error)
		.setPositiveButton(R.string.alert_ok_text, new OverallRankDialogClickListener(this))
		.setCancelable(false)
		.show();
	}

	/**
	 * ゲームごとの行を作り、現在の行へスクロール
	 */
	void showRankList() {

		View.OnClickListener listener = new OverallRankItemClickListener(this);

		rowContainer.removeAllViews();
		for (int i = 0; i < totalRows; i++) {
			View row = getLayoutInflater().inflate(R.layout.overall_rank_row, rowContainer, false);
			// The row index is stored as the tag, which gives the shared click listener the row's
			// position.
			row.setTag(i);
			row.setOnClickListener(listener);
			// Only this game's row gets the highlighted cell background.
			row.setBackgroundResource(i == currentIndex ? R.drawable.rank_cell_10 : R.drawable.rank_cell_0);
			((TextView) row.findViewById(R.id.overall_game)).setText(gameNames[i]);
			rowContainer.addView(row);
		}

		rowHeight = (int) getResources().getDimension(R.dimen.rank_cell_height);
		// Posted so that the scroll runs after the new rows have been laid out.
		scrollView.post(new OverallRankScrollRunnable(this));
	}

	void updateList() {

		// Read once into a local, so all rows come from the same array. Child i shows game i.
		String[] list = standings;
		for (int i = 0; i < rowContainer.getChildCount(); i++) {
			((TextView) rowContainer.getChildAt(i).findViewById(R.id.overall_standing)).setText(list[i]);
		}
	}

	void refreshList() {

		updateList();
		// Cleared after the rows are rewritten.
		refreshPending = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overall_rank);

		scrollView = (ScrollView) findViewById(R.id.overall_scroll);
		rowContainer = (LinearLayout) findViewById(R.id.overall_list);

		userId = NameStore.loadUserId(this);

		// A negative id from NameStore falls back to the id that AppSettings generates and keeps.
		if(userId < 0) {
			userId = AppSettings.getUserId(this);
		}

		/* インストール済みか */
		PackageManager manager = getPackageManager();
		for (int i = 0; i < totalRows; i++) {
			String name = basePackage + packageSuffixes[i];
			// The row whose package is this app becomes currentIndex; it stays 0 if no row
			// matches.
			if (name.equals(getPackageName())) {
				currentIndex = i;
			}
			try {
				// The label lookup also serves as the install check. A package that is not
				// installed shows its bare suffix as the name.
				gameNames[i] = manager.getApplicationLabel(manager.getApplicationInfo(name, 0));
				installed[i] = true;
			} catch (PackageManager.NameNotFoundException e) {
				gameNames[i] = packageSuffixes[i];
				installed[i] = false;
			}
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Connecting...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setOnCancelListener(new OverallRankCancelListener(this));

		// The first fetch runs off the UI thread, and its result comes back through handler.
		workerThread = new Thread(this);
		workerThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before the refresh thread starts, so its wait loop does not exit at once.
		running = true;
		new Thread(new OverallRankRefreshRunnable(this)).start();
		timer = new Timer();
		// First tick after 100 ms, then every 100 ms. A new Timer is made on each resume because a
		// cancelled Timer cannot schedule again.
		timer.schedule(new OverallRankTimerTask(this), 100, 100);
	}

	@Override
	public void onPause() {
		// Clearing running lets a waiting pollRankings stop within 100 ms without fetching.
		running = false;
		timer.cancel();
		super.onPause();
	}

}
