/*
 * Shows four server leaderboards (daily, weekly, monthly, all-time) together with the player's own
 * position. onCreate loads the player's stored name, id and best result, or takes the values
 * passed in the intent when submitting an entry. It then builds a fixed set of reusable row views,
 * shows a spinner and starts a worker thread on run(). run() posts the form fields, splits the
 * comma-separated reply, fills the per-type arrays through parseResponse and sends 0 or -1 to the
 * handler. showRankType draws the selected type from those arrays into the rows, and the prev/next
 * buttons step through the types modulo four.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import jp.co.evneren.game.stamps.overall.NameStore;

/**
 * Implements Runnable so the activity itself is the body of the network thread; the arrays run()
 * fills through parseResponse are later read by showRankType.
 */
public class RankView extends Activity implements Runnable {

	/**
	 * Number of leaderboard types; every per-type array is indexed 0..3 by it, matching the four
	 * entries of tabLabels and tabTitles.
	 */
	private final int	rankTypeCount		= 4;
	private final int	rowCount			= 75;
	/**
	 * Tier bounds used by showRankType: ranks 4 to 10 get one style, 11 to 30 a second and
	 * anything above 30 the dim style.
	 */
	private final int	tier2Limit			= 10;
	private final int	tier3Limit			= 30;
	/**
	 * Up to this many rows from the reply's second list are shown below the top rows, ending at
	 * the player's own position.
	 */
	private final int	extraRowCount		= 3;
	private final int	defaultIndex		= 0;

	private String		playerName			= "";
	private int			bestTime			= 0;
	private int			missCount			= -1;
	private int			osId				= 0;
	private int			cheatFlag			= 0;
	private String		checksum			= "";
	/**
	 * Nonzero when the intent asks for a result to be submitted; it is sent to the server as the
	 * "entry" field.
	 */
	int					entryMode			= 0;
	private int			userId				= 0;

	int					selectedType		= 0;

	/**
	 * Both are read from the last two fields of the reply and decide how OS icons and per-OS
	 * totals are shown; an unparseable value leaves the previous one in place.
	 */
	private int			osMode				= 0;
	private int			osTotalsFlag		= 0;
	/**
	 * Totals are kept as the raw reply strings; showRankType parses them only when it needs to
	 * subtract one from another.
	 */
	private String		totalScores[]		= new String[rankTypeCount];
	private String		os0Totals[]			= new String[rankTypeCount];
	private String		os1Totals[]			= new String[rankTypeCount];
	private String		os8Totals[]			= new String[rankTypeCount];
	/**
	 * Top-list data indexed [type][row]; rows the reply does not cover hold time 0, an empty name,
	 * misses -1 and OS code 0.
	 */
	private int			rankTimes[][]		= new int[rankTypeCount][rowCount];
	private String		rankNames[][]		= new String[rankTypeCount][rowCount];
	private int			rankMisses[][]		= new int[rankTypeCount][rowCount];
	private int			rankOsIcons[][]		= new int[rankTypeCount][rowCount];
	/**
	 * Per-type 1-based rank of the player, kept as a string that parseResponse has checked is an
	 * integer or replaced with "0".
	 */
	private String		highlightRows[]		= new String[rankTypeCount];

	/**
	 * Per-type number of rows in the second list; the last of those rows is the player's own.
	 */
	private int			extraCounts[]		= new int[rankTypeCount];
	private int			extraTimes[][]		= new int[rankTypeCount][extraRowCount];
	private String		extraNames[][]		= new String[rankTypeCount][extraRowCount];
	private int			extraMisses[][]		= new int[rankTypeCount][extraRowCount];
	private int			extraOsIcons[][]	= new int[rankTypeCount][extraRowCount];

	private ProgressDialog	progressDialog;
	private AdManager		loader;
	Thread					workerThread;

	private Handler			handler				= new RankViewHandler(this);

	private final int	tabCount		= 4;
	/**
	 * 75 top rows, one separator row at index rowCount and three rows for the second list, 79 in
	 * all.
	 */
	private final int	rowWindowSize	= rowCount + 1 + extraRowCount;

	ScrollView			scrollView;
	private LinearLayout			rowContainer;
	private FrameLayout				rowFrames[]			= new FrameLayout[rowWindowSize];
	private TextView				rankViews[]			= new TextView[rowWindowSize];
	private TextView				timeViews[]			= new TextView[rowWindowSize];
	private TextView				nameViews[]			= new TextView[rowWindowSize];
	private LinearLayout			perfectViews[]		= new LinearLayout[rowWindowSize];
	private ImageView				osIconViews[]		= new ImageView[rowWindowSize];
	private ImageView				bottomBars[]		= new ImageView[rowWindowSize];
	/**
	 * Indexed by the OS code from the reply; a 0 entry clears the icon, and the 16 entries cover
	 * every code from 0 to 15.
	 */
	private final int				osIconResIds[]		= {
		R.drawable.icon_android,    //0
		R.drawable.icon_ios,        //1
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.icon_chicken,    //8
		R.drawable.icon_chicken,    //9
		0,
		0,
		0,
		0,
		0,
		0
	};
	private LinearLayout			highlightFrame;
	private Animation				frameAnimation;
	private TextView				classLabel;
	private TextView				totalRankText;
	private Button					prevButton;
	private Button					nextButton;

	/**
	 * Labels for the prev/next buttons, in the same order as the type index.
	 */
	private String[]	tabLabels		= new String[] {" Daily ", " Weekly ", " Monthly ", " All-Time "};

	private String[]	responseParts;
	/**
	 * 1-based rank highlighted in the top list; 0 never matches a row, because rankIdx is never
	 * -1.
	 */
	int highlightRank	= 0;

	/**
	 * Read from a dimension resource at the end of showRankType, before the scroll task is posted.
	 */
	int rowHeight 	= 0;

	/* (非 Javadoc)
	* @see java.lang.Runnable#run()
	*/
	@Override
	public void run() {
		HttpClient client = new DefaultHttpClient();	// インスタンス化

		// キャッシュ回避のためにURLへ乱数を付与
		HttpPost post = new HttpPost("http://www.rankserver.example/game/stamps/db_view5.php?" + String.valueOf((int)(Math.random() * 10000)));

		try {

			// POST用パラメータをセット
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
			nvps.add(new BasicNameValuePair("uname", playerName));
			nvps.add(new BasicNameValuePair("best", String.valueOf(bestTime)));
			nvps.add(new BasicNameValuePair("miss", String.valueOf(missCount)));
			nvps.add(new BasicNameValuePair("os_id", String.valueOf(osId)));
			nvps.add(new BasicNameValuePair("cheat", String.valueOf(cheatFlag)));
			nvps.add(new BasicNameValuePair("chck", checksum));
			nvps.add(new BasicNameValuePair("u_id", String.valueOf(userId)));
			nvps.add(new BasicNameValuePair("entry", String.valueOf(entryMode)));

			// Encoding the form can throw UnsupportedEncodingException, which is caught below and
			// reported as -1.
			post.setEntity(new UrlEncodedFormEntity(nvps));

			HttpResponse res = client.execute(post);

			// Response文字列を生成
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// The whole body is buffered before the status is checked, so the entity is consumed
			// on both paths.
			res.getEntity().writeTo(bs);

			// 200 = リクエスト成功
			if(res.getStatusLine().getStatusCode() == 200) {
				// The reply is one flat comma-separated list whose field order parseResponse
				// walks.
				responseParts = bs.toString().split(",");
				// 先頭が整数でなければエラー
				Integer.parseInt(responseParts[0]);

				/*ランキング処理*/
				// ランキングデータをパース
				if(parseResponse(responseParts))
					handler.sendEmptyMessage(0);
				else
					handler.sendEmptyMessage(-1);

			}
			else {
				handler.sendEmptyMessage(-1);
			}
		}
		catch (UnsupportedEncodingException e) {
			// Each failure path sends exactly one -1 message, so the handler gets a single 0 or -1
			// per run.
			handler.sendEmptyMessage(-1);
		} catch (NumberFormatException e) {
			handler.sendEmptyMessage(-1);
		} catch (IOException e) {
			handler.sendEmptyMessage(-1);
		} catch (OutOfMemoryError e) {
			handler.sendEmptyMessage(-1);
		}
	}

	final void stopAndFinish() {
		// Clears the reference before finishing; the thread itself is not interrupted and may
		// still run to its end.
		workerThread = null;
		finish();
	}

	/**
	 * Fills the reusable rows for one type. Equal times share a rank because tierRank only moves
	 * when the time changes: times 50000, 50000 and 52000 show as 1, 1 and 3. The second list
	 * continues from the player's rank, and the highlight frame is moved to the player's row
	 * before the scroll view is positioned.
	 */
	void showRankType(int rankType) {

		selectedType = rankType;
		classLabel.setText(tabTitles[selectedType]);

		Drawable bgRank1 = getResources().getDrawable(R.drawable.rank_cell_1);
		Drawable bgRank2 = getResources().getDrawable(R.drawable.rank_cell_2);
		Drawable bgRank3 = getResources().getDrawable(R.drawable.rank_cell_3);
		Drawable bgRank10 = getResources().getDrawable(R.drawable.rank_cell_10);
		Drawable bgRank0 = getResources().getDrawable(R.drawable.rank_cell_0);
		Drawable bgRankLow = getResources().getDrawable(R.drawable.rank_cell_0);
		Drawable bottomBar1 = getResources().getDrawable(R.drawable.rank_bar_1);
		Drawable bottomBar2 = getResources().getDrawable(R.drawable.rank_bar_2);
		Drawable bottomBar3 = getResources().getDrawable(R.drawable.rank_bar_3);
		// Both formats are created here on every call, so formatTime can only run after
		// showRankType has run at least once.
		minuteTimeFormat = new SimpleDateFormat("m':'ss'.'SSS");
		secondTimeFormat = new SimpleDateFormat("ss'.'SSS");
		/* タイムは経過時間なのでUTCで整形する */
		minuteTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		secondTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		int whiteColor = getResources().getColor(R.color.text_white);
		int midColor = getResources().getColor(R.color.text_rank_mid);
		int dimGrayColor = getResources().getColor(R.color.text_rank_low);
		int yellowColor = getResources().getColor(R.color.text_yellow);
		int textColor = whiteColor;
		int timeColor = yellowColor;
		Drawable bgRank = null;
		Drawable backGroundDrawable = null;
		int bottomBarVisiable = View.GONE;
		int getTime = -1;
		int tierRank = 0;
		int adjust = 0;

		/* アニメーションを一旦破棄 */
		highlightFrame.clearAnimation();
		// A view can have only one parent, so the highlight frame is detached from its previous
		// row before it is added to a new one.
		if(highlightFrame.getParent() != null) {
			((ViewGroup)highlightFrame.getParent()).removeView(highlightFrame);
		}

		// Parses safely after a successful parseResponse, because invalid entries were replaced
		// with "0".
		highlightRank = Integer.parseInt(highlightRows[selectedType]);

		/* 1-rowCount位（マイベストを含まない）*/
		int lastTime = -1;

		for (int rankIdx = 0; rankIdx < rowCount; rankIdx++) {

			getTime = rankTimes[selectedType][rankIdx];
			// A time of zero or less always takes its own position, so empty slots never inherit
			// the rank before them.
			if (getTime != lastTime || getTime <= 0) {
				tierRank = rankIdx + 1;
				lastTime = getTime;
			}
			rankViews[rankIdx].setText(String.valueOf(tierRank));

			/* 外観設定 */
			if (tierRank > tier3Limit) {
				bgRank = bgRankLow;
				backGroundDrawable = null;
				bottomBarVisiable = View.GONE;
				textColor = dimGrayColor;
				timeColor = dimGrayColor;

			} else if (tierRank > tier2Limit) {
				bgRank = bgRank0;
				backGroundDrawable = null;
				bottomBarVisiable = View.GONE;
				textColor = midColor;
				timeColor = midColor;

			} else if (tierRank > 3) {
				bgRank = bgRank10;
				backGroundDrawable = null;
				bottomBarVisiable = View.GONE;
				textColor = whiteColor;
				timeColor = yellowColor;

			} else if (tierRank > 2) {
				bgRank = bgRank3;
				backGroundDrawable = bottomBar3;
				bottomBarVisiable = View.VISIBLE;
				textColor = whiteColor;
				timeColor = yellowColor;

			} else if (tierRank > 1) {
				bgRank = bgRank2;
				backGroundDrawable = bottomBar2;
				bottomBarVisiable = View.VISIBLE;
				textColor = whiteColor;
				timeColor = yellowColor;

			} else {
				bgRank = bgRank1;
				backGroundDrawable = bottomBar1;
				bottomBarVisiable = View.VISIBLE;
				textColor = whiteColor;
				timeColor = yellowColor;

			}


			/* 順位 */
			rowFrames[rankIdx].setBackgroundDrawable(bgRank);
			bottomBars[rankIdx].setBackgroundDrawable(backGroundDrawable);
			bottomBars[rankIdx].setVisibility(bottomBarVisiable);
			rankViews[rankIdx].setTextColor(textColor);
			timeViews[rankIdx].setTextColor(timeColor);
			nameViews[rankIdx].setTextColor(textColor);

			/* タイムがある場合はランキング情報を設定 */
			if (getTime > 0) {
				timeViews[rankIdx].setText(formatTime(getTime));
				nameViews[rankIdx].setText(rankNames[selectedType][rankIdx]);
				if (rankMisses[selectedType][rankIdx] == 0) {
					perfectViews[rankIdx].setVisibility(View.VISIBLE);
				} else {
					perfectViews[rankIdx].setVisibility(View.INVISIBLE);
				}

				int osIconValue = rankOsIcons[selectedType][rankIdx];

				// With osMode 0, icons are hidden unless osTotalsFlag is set, and then only the
				// low three bits are used, so codes 8 and 9 become 0 and 1. Otherwise, with the
				// flag clear, only codes that have the 8 bit are shown.
				if(osMode == 0) {
					if(osTotalsFlag == 0) {
						osIconValue = -1;
					}
					else {
						osIconValue &= 0x7;
					}
				}
				else {
					if(osTotalsFlag == 0 && (osIconValue & 8) == 0) {
						osIconValue = -1;
					}
				}

				// Codes outside the table clear the icon instead of indexing past the end of the
				// array.
				if(osIconValue < 0 || osIconValue >= osIconResIds.length) {
					osIconViews[rankIdx].setBackgroundResource(0);
				}
				else {
					osIconViews[rankIdx].setBackgroundResource(osIconResIds[osIconValue]);
				}

				rowFrames[rankIdx].setVisibility(View.VISIBLE);

				// highlightRank is 1-based, so rank 12 highlights index 11.
				if (rankIdx == highlightRank-1) {
					/*アニメーション*/
					rowFrames[rankIdx].addView(highlightFrame);
					highlightFrame.startAnimation(frameAnimation);
				} else {
					rowFrames[rankIdx].removeView(highlightFrame);
				}


			} else {
				// Rows without a time are hidden entirely.
				timeViews[rankIdx].setText("---");
				nameViews[rankIdx].setText("");
				perfectViews[rankIdx].setVisibility(View.INVISIBLE);
				bottomBars[rankIdx].setVisibility(View.GONE);
				rowFrames[rankIdx].setVisibility(View.GONE);
			}
		}

		/* 区切り行 */
		if(highlightRank > rowCount+extraRowCount) {
			rankViews[rowCount].setTextColor(dimGrayColor);
			timeViews[rowCount].setTextColor(dimGrayColor);
			nameViews[rowCount].setTextColor(dimGrayColor);

			rankViews[rowCount].setText(":");
			timeViews[rowCount].setText(":");
			nameViews[rowCount].setText(":");

			rowFrames[rowCount].setBackgroundDrawable(null);
			rowFrames[rowCount].setVisibility(View.VISIBLE);
		}
		else {
			rankViews[rowCount].setText("");
			timeViews[rowCount].setText("");
			nameViews[rowCount].setText("");

			rowFrames[rowCount].setVisibility(View.GONE);
		}
		perfectViews[rowCount].setVisibility(View.GONE);
		bottomBars[rowCount].setVisibility(View.GONE);

		/* 準ランカー */
		adjust = highlightRank - extraCounts[selectedType];
		if(adjust > rowCount) {
			lastTime = -1;
			tierRank = adjust;
		}

		/* マイベストの順位とタイムを設定 */
		for (int rankIdx = rowCount+1, extraIdx = 0; rankIdx < rowCount+extraRowCount+1; rankIdx++, extraIdx++, adjust++) {

			bottomBars[rankIdx].setVisibility(View.GONE);

			getTime = extraTimes[selectedType][extraIdx];

			// Rows that would repeat a top-list rank are skipped. With highlightRank 77 and three
			// rows, adjust starts at 74, so the first row is dropped and the others show 76 and
			// 77.
			if (highlightRank > rowCount && getTime > 0 && adjust >= rowCount) {

				if(getTime != lastTime || getTime <= 0) {
					tierRank = adjust + 1;
					lastTime = getTime;
				}

				rankViews[rankIdx].setText(String.valueOf(tierRank));
				timeViews[rankIdx].setText(formatTime(getTime));
				nameViews[rankIdx].setText(extraNames[selectedType][extraIdx]);
				rankViews[rankIdx].setTextColor(dimGrayColor);
				timeViews[rankIdx].setTextColor(dimGrayColor);
				nameViews[rankIdx].setTextColor(dimGrayColor);
				if (extraMisses[selectedType][extraIdx] == 0) {
					perfectViews[rankIdx].setVisibility(View.VISIBLE);
				} else {
					perfectViews[rankIdx].setVisibility(View.INVISIBLE);
				}

				int osIconValue = extraOsIcons[selectedType][extraIdx];

				if(osMode == 0) {
					if(osTotalsFlag == 0) {
						osIconValue = -1;
					}
					else {
						osIconValue &= 0x7;
					}
				}
				else {
					if(osTotalsFlag == 0 && (osIconValue & 8) == 0) {
						osIconValue = -1;
					}
				}

				if(osIconValue < 0 || osIconValue >= osIconResIds.length) {
					osIconViews[rankIdx].setBackgroundResource(0);
				}
				else {
					osIconViews[rankIdx].setBackgroundResource(osIconResIds[osIconValue]);
				}

				rowFrames[rankIdx].setVisibility(View.VISIBLE);

				// The player's own row is the last row of the second list.
				if (extraIdx == extraCounts[selectedType]-1) {
					/*アニメーション*/
					rowFrames[rankIdx].addView(highlightFrame);
					highlightFrame.startAnimation(frameAnimation);
				} 

			} else {
				timeViews[rankIdx].setText("");
				nameViews[rankIdx].setText("");
				perfectViews[rankIdx].setVisibility(View.GONE);
				rowFrames[rankIdx].setVisibility(View.GONE);
			}
		}

		totalRankText.setText(totalScores[selectedType]);

		if(osTotalsFlag != 0) {
			findViewById(R.id.os_totals).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.os_0_total)).setText(os0Totals[selectedType]);
			((TextView)findViewById(R.id.os_1_total)).setText(os1Totals[selectedType]);
			// Both values stay -1 if either total fails to parse, and then the plain total text is
			// kept.
			int os0And1Total = -1;
			int os8Total = -1;
			try {
				os8Total = Integer.parseInt(os8Totals[selectedType]);
				// Example: a total of 500 with 120 from code 8 gives 380, which replaces the total
				// when the code 8 figures are hidden.
				os0And1Total = Integer.parseInt(totalScores[selectedType]) - os8Total;
			}
			catch(NumberFormatException e) {
			}

			if(osMode != 0 && os8Total > 0) {
				findViewById(R.id.os_icon_8).setVisibility(View.VISIBLE);
				findViewById(R.id.os_8_total).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.os_8_total)).setText(os8Totals[selectedType]);
			}
			else {
				findViewById(R.id.os_icon_8).setVisibility(View.GONE);
				findViewById(R.id.os_8_total).setVisibility(View.GONE);
				if(os0And1Total > -1) {
					totalRankText.setText("" + os0And1Total);
				}
			}
		}
		else {
			findViewById(R.id.os_totals).setVisibility(View.INVISIBLE);
		}

		updateTabButtons();

		rowHeight = (int) getResources().getDimension(R.dimen.rank_cell_height);

		/* ハイライト行がある場合はレイアウト後にスクロール */
		if(highlightFrame.getParent() != null) {
			scrollView.post(new RankViewScrollTask(this));
		}
		else {
			scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * Null until showRankType first runs.
	 */
	private SimpleDateFormat minuteTimeFormat;
	private SimpleDateFormat secondTimeFormat;

	/**
	 * For each type the reply holds four totals, a count N, 4N fields (time, name, misses, OS
	 * code), a count M and 4M fields of the same kind. These are followed by four highlight ranks
	 * and then osMode and osTotalsFlag. A type with N=2 and M=1 takes 4+1+8+1+4 = 18 fields. A
	 * missing count or a short array gives false; a bad single field falls back to 0 or -1.
	 */
	private boolean parseResponse(String[] responseData) {

		int nextIdx = 0;
		int rowsCount = 0;
		int firstItemIdx = 0;
		int dataIdx = 0;
		int rankIdx = 0;
		int firstTypeIdx = 0;

		for (rankIdx = 0; rankIdx < rankTypeCount; rankIdx++) {

			// Makes sure the four totals and the count field exist for this type.
			if (responseData.length < firstTypeIdx + rankTypeCount + 1) {
				return false;
			}

			nextIdx = firstTypeIdx;

			// 合計スコア
			totalScores[rankIdx] = responseData[nextIdx++];
			os0Totals[rankIdx] = responseData[nextIdx++];
			os1Totals[rankIdx] = responseData[nextIdx++];
			os8Totals[rankIdx] = responseData[nextIdx++];

			// 個数
			try {
				rowsCount = Integer.parseInt(responseData[nextIdx++]);
			} catch (NumberFormatException e) {
				return false;
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}
			firstItemIdx = nextIdx;

			// 1件あたり4項目
			if (responseData.length < firstItemIdx + rowsCount * 4) {
				return false;
			}

			// アイテム
			for (dataIdx = 0; dataIdx < rowCount; dataIdx++) {
				if (rowsCount > dataIdx) {
					try {
						rankTimes[rankIdx][dataIdx] = Integer
								.parseInt(responseData[4 * dataIdx
										+ firstItemIdx + (0)]);
					} catch (NumberFormatException e) {
						rankTimes[rankIdx][dataIdx] = 0;
					}
					rankNames[rankIdx][dataIdx] = responseData[4
							* dataIdx + firstItemIdx + 1];

					try {
						rankMisses[rankIdx][dataIdx] = Integer
								.parseInt(responseData[4 * dataIdx
										+ firstItemIdx + 2]);
					} catch (NumberFormatException e) {
						rankMisses[rankIdx][dataIdx] = -1;
					}

					try {
						rankOsIcons[rankIdx][dataIdx] = Integer
								.parseInt(responseData[4 * dataIdx
										+ firstItemIdx + 3]);
					} catch (NumberFormatException e) {
						rankOsIcons[rankIdx][dataIdx] = 0;
					}
				} else {
					// Slots past the count are cleared so values from an earlier parse cannot
					// show.
					rankTimes[rankIdx][dataIdx] = 0;
					rankNames[rankIdx][dataIdx] = "";
					rankMisses[rankIdx][dataIdx] = -1;
					rankOsIcons[rankIdx][dataIdx] = 0;
				}
			}

			// Moves past all N rows, so a reply with more than rowCount rows still lines up for
			// the next field.
			nextIdx = firstItemIdx + rowsCount * 4;

			extraCounts[rankIdx] = 0;

			try {
				extraCounts[rankIdx] = Integer.parseInt(responseData[nextIdx++]);
			} catch (NumberFormatException e) {
				return false;
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}

			firstItemIdx = nextIdx;

			if (responseData.length < firstItemIdx + 4 * extraCounts[rankIdx]) {
				return false;
			}

			// アイテム
			for (dataIdx = 0; dataIdx < extraRowCount; dataIdx++) {
				if (extraCounts[rankIdx] > dataIdx) {
					try {
						extraTimes[rankIdx][dataIdx] = Integer
								.parseInt(responseData[4 * dataIdx
										+ firstItemIdx + (0)]);
					} catch (NumberFormatException e) {
						extraTimes[rankIdx][dataIdx] = 0;
					}
					extraNames[rankIdx][dataIdx] = responseData[4
							* dataIdx + firstItemIdx + 1];
					try {
						extraMisses[rankIdx][dataIdx] = Integer
								.parseInt(responseData[4 * dataIdx
										+ firstItemIdx + 2]);
					} catch (NumberFormatException e) {
						extraMisses[rankIdx][dataIdx] = -1;
					}

					try {
						extraOsIcons[rankIdx][dataIdx] = Integer
						.parseInt(responseData[4 * dataIdx
						+ firstItemIdx + 3]);
					} catch (NumberFormatException e) {
						extraOsIcons[rankIdx][dataIdx] = 0;
					}
				} else {
					extraTimes[rankIdx][dataIdx] = 0;
					extraNames[rankIdx][dataIdx] = "";
					extraMisses[rankIdx][dataIdx] = -1;
					extraOsIcons[rankIdx][dataIdx] = 0;
				}
			}

			// The next type starts right after this type's last row in the second list.
			firstTypeIdx = firstItemIdx + extraCounts[rankIdx]
					* 4;
		}

		// The four highlight ranks must be present; a value that does not parse becomes "0"
		// instead of failing.
		if (responseData.length < firstTypeIdx + rankTypeCount) {
			return false;
		}

		for (rankIdx = 0; rankIdx < rankTypeCount; rankIdx++, firstTypeIdx++) {
			try {
				highlightRows[rankIdx] = responseData[firstTypeIdx];
				// 整数値かチェック
				Integer.parseInt(highlightRows[rankIdx]);
			} catch (NumberFormatException e) {
				highlightRows[rankIdx] = "0";
			}
		}

		// Both OS fields must be present; a value that does not parse leaves the old setting in
		// place.
		if (responseData.length < firstTypeIdx + 2) {
			return false;
		}

		try {
			osMode = Integer.parseInt(responseData[firstTypeIdx++]);
		}
		catch(NumberFormatException e) {
		}

		try {
			osTotalsFlag = Integer.parseInt(responseData[firstTypeIdx++]);
		}
		catch(NumberFormatException e) {
		}

		return true;
	}

	/**
	 * Milliseconds are formatted as a UTC date: 83456 gives "1:23.456" and 5432 gives "05.432".
	 */
	private String formatTime(int millisecond) {
		return millisecond >= 60000 ? minuteTimeFormat.format(millisecond)
				: secondTimeFormat.format(millisecond);
	}

	final void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
    		// Dismiss can throw IllegalArgumentException when the dialog's window is already gone;
    		// it is ignored here.
    		try {
    			progressDialog.dismiss();
    		}
    		catch(IllegalArgumentException e) {
    		}
		}
	}

	final void showConnectError() {
		SoundManager.playSound(this, SoundManager.seDialog);
		// The dialog cannot be cancelled, so its only way out is the OK button's listener.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.label_connect_error)
		.setPositiveButton(R.string.alert_ok_text, new RankDialogListener(this))
		.setCancelable(false)
		.show();
	}

	final void returnToStamps() {
		Stamps.clearRankingSave(this);
	}

	/**
	 * Inflates all 79 rows once; showRankType only restyles and hides them afterwards. The ranks 1
	 * to 79 set here are placeholders until the first render.
	 */
	private void bindViews() {
		classLabel = (TextView) findViewById(R.id.txt_class);
		// tabTitles is declared at the end of the class but is set during construction, so it is
		// filled before this runs.
		classLabel.setText(tabTitles[selectedType]);

		scrollView = (ScrollView) findViewById(R.id.rank_scroll);
		rowContainer = (LinearLayout) findViewById(R.id.scrl_layout);

		/* Inflater */
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		/* 動的ViewをLayoutに追加 */
		for (int rowIdx=0; rowIdx<rowWindowSize; rowIdx++) {
			LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.rank_list_layout, null);

			rowFrames[rowIdx] = (FrameLayout) rowView.findViewById(R.id.rank_1_layout);
			rowFrames[rowIdx].setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_cell_0));
			bottomBars[rowIdx] = (ImageView) rowView.findViewById(R.id.bottom_bar_1);
			bottomBars[rowIdx].setVisibility(View.GONE);
			rankViews[rowIdx] = (TextView) rowView.findViewById(R.id.txt_rank_0);
			timeViews[rowIdx] = (TextView) rowView.findViewById(R.id.txt_time_0);
			nameViews[rowIdx] = (TextView) rowView.findViewById(R.id.txt_uname_0);
			perfectViews[rowIdx] = (LinearLayout) rowView.findViewById(R.id.txt_perfect_0);
			osIconViews[rowIdx] = (ImageView) rowView.findViewById(R.id.os_icon);
			osIconViews[rowIdx].setBackgroundResource(0);

			/* 一旦初期化 */
			rankViews[rowIdx].setText(String.valueOf(rowIdx+1));
			timeViews[rowIdx].setText("---");
			nameViews[rowIdx].setText("");
			perfectViews[rowIdx].setVisibility(View.INVISIBLE);

			rowContainer.addView(rowView);
		}

		/* 総合ランク */
		totalRankText = (TextView) findViewById(R.id.txt_total_rank);
		findViewById(R.id.os_totals).setVisibility(View.INVISIBLE);


		/* アニメーション用レイアウトをInflate */
		highlightFrame = (LinearLayout) inflater.inflate(R.layout.rank_list_frame, null);
		frameAnimation = AnimationUtils.loadAnimation(this, R.anim.rank_frame);

		prevButton = (Button)findViewById(R.id.btn_prev);
		nextButton = (Button)findViewById(R.id.btn_next);

		updateTabButtons();

		prevButton.setOnClickListener(onPrevClick);
		nextButton.setOnClickListener(onNextClick);

		findViewById(R.id.btn_ksg).setOnClickListener(onKsgClick);

	}

	/**
	 * Adding tabCount keeps the index from going negative: with selectedType 0, prev shows index 3
	 * (" All-Time ") and next shows index 1 (" Weekly ").
	 */
	private void updateTabButtons() {

		prevButton.setText(tabLabels[ (selectedType + tabCount - 1) % tabCount ]);
		nextButton.setText(tabLabels[ (selectedType + 1) % tabCount ]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank);
		
		/* load from preference */
		playerName = AppSettings.getUserName(this, true);
		// Stored best result; entry mode replaces it below with the result passed in the intent.
		bestTime = AppSettings.readInt(this, "best_time_all", 3599999);
		missCount = AppSettings.readInt(this, "miss_cnt_all", -1);
		osId = 0;
		cheatFlag = 0;
		checksum = "";


		userId = NameStore.loadUserId(this);

		// A negative id from NameStore means none is stored, so the id from AppSettings is used
		// instead.
		if(userId < 0) {
			userId = AppSettings.getUserId(this);
		}


		Intent intent = getIntent();
		entryMode = intent.getIntExtra("extra_entry", 0);
		if(entryMode != 0) {
			bestTime = intent.getIntExtra("extra_time", 0);
			missCount = intent.getIntExtra("extra_miss", -1);
			cheatFlag = intent.getIntExtra("extra_cheat", 0);
			checksum = AppSettings.readString(this, "ttrial_rnd", "0235");
		}

		/* BGMをメディアストリームに変更 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Views must exist before the thread starts, because its result is delivered through the
		// handler to this activity.
		bindViews();

		loader = new AdManager(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Connecting...");
		// The dialog cannot be cancelled, so the cancel listener set below is only reached if that
		// setting is changed.
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setOnCancelListener(new RankViewCancelListener(this));

		/***** 通信スレッド *****/
		workerThread = new Thread(this);
		workerThread.start();
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		loader.destroyAds();
		super.onDestroy();
	}
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Only the reference is cleared; a request already running still completes and sends its
		// message.
		workerThread = null;
		loader.pauseAds();
		super.onPause();
	}


	@Override
	public void onResume() {
		loader.resumeAds();
		super.onResume();
	}

	@Override
	protected void onStop() {
		loader.startAds();
		super.onStop();
	}
	
	
	/**
	 * Created during construction, before onCreate, so bindViews can attach these listeners.
	 */
	View.OnClickListener	onKsgClick	= new RankViewRankingClickListener(this);
	View.OnClickListener	onPrevClick	= new RankViewPrevClickListener(this);
	View.OnClickListener	onNextClick	= new RankViewNextClickListener(this);

	private String[]	tabTitles		= new String[] {"[ Daily(24h) ]", "[ Weekly ]", "[ Monthly ]", "[ All-Time ]"};

}
