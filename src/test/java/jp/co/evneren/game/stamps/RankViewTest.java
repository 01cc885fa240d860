/*
 * Robolectric tests of RankView. Results are entered through the real Stamps flow, stored and
 * verified by their hash, then sent to StandIn; the list is checked for both players, the own-row
 * highlight and the period tabs. Other tests cover a stopped StandIn, cancelling during a slow
 * fetch, short replies refused by parseResponse, and the stamp ad that fills a failed banner.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.evneren.game.stamps.overall.NameStore;

@RunWith(RobolectricTestRunner.class)
public class RankViewTest {

	private static Object call(Object obj, String name, Class<?> type, Object arg) throws Exception {
		// A null type means no parameters; otherwise one parameter of that type. getDeclaredMethod
		// skips superclasses, and setAccessible allows private methods.
		Method m = obj.getClass().getDeclaredMethod(name, type == null ? new Class<?>[0] : new Class<?>[] {type});
		m.setAccessible(true);
		return type == null ? m.invoke(obj) : m.invoke(obj, arg);
	}

	/** Opens the ranking as the intent asks and waits for the server's reply. */
	private static RankView open(Intent intent) throws Exception {
		RankView view = Robolectric.buildActivity(RankView.class, intent).setup().get();
		// Waits up to 20 s for the fetch thread, then idles the looper so the results it posted
		// are applied.
		view.workerThread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** A finished round of this player, stored and verified by Stamps, sent through the ranking screen. */
	private static RankView enter(String name, int time, int miss) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		NameStore.saveName(app, name);
		// Removing user_id means the second entry is not sent under the first entry's id, and both
		// then appear as separate rows.
		AppSettings.removeKey(app, "user_id");
		Stamps game = Robolectric.buildActivity(Stamps.class).create().get();
		game.currentTime = time;
		game.mistakes = miss;
		call(game, "captureResultHash", null, null);
		// Capture then verify stores the time under save_ranking_time, which the next assertion
		// checks.
		call(game, "verifyResultHash", null, null);
		assertEquals(time, AppSettings.readInt(app, "save_ranking_time", 0));
		game.openRankingScreen();
		return open(shadowOf(game).getNextStartedActivity());
	}

	private static int row(RankView view, String name) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.scrl_layout);
		for (int idx = 0; idx < rows.getChildCount(); idx++) {
			// Returns the first row whose txt_uname_0 text equals name, or -1 when there is none.
			if (name.equals(((TextView) rows.getChildAt(idx).findViewById(R.id.txt_uname_0)).getText().toString())) return idx;
		}
		return -1;
	}

	/** Two players enter results; the second sees both, its own row highlighted; tabs step both ways. */
	@Test
	public void entriesAppearInWorldRanking() throws Exception {
		StandIn.start();
		// A random time in 9000..9899 used in both names keeps this run's rows apart from entries
		// left over from earlier runs.
		int time = 9000 + (int) (Math.random() * 900);
		String first = "A" + time, second = "B" + time;
		enter(first, time, 0);
		// One more millisecond and two misses, so the second entry must rank below the first.
		RankView view = enter(second, time + 1, 2);

		int rowA = row(view, first), rowB = row(view, second);
		assertTrue(rowA >= 0 && rowB > rowA);
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.scrl_layout);
		// the highlight frame is added to the player's own row only
		assertEquals(3, ((ViewGroup) rows.getChildAt(rowB).findViewById(R.id.rank_1_layout)).getChildCount());
		assertEquals(2, ((ViewGroup) rows.getChildAt(rowA).findViewById(R.id.rank_1_layout)).getChildCount());
		// Sending the entry resets the stored time to 0.
		assertEquals(0, AppSettings.readInt(view, "save_ranking_time", -1));

		TextView label = (TextView) view.findViewById(R.id.txt_class);
		assertEquals("[ Daily(24h) ]", label.getText().toString());
		view.findViewById(R.id.btn_next).performClick();
		assertEquals("[ Weekly ]", label.getText().toString());
		view.findViewById(R.id.btn_prev).performClick();
		// Two prev clicks from Weekly pass Daily and reach All-Time, whose next button is labelled
		// Daily.
		view.findViewById(R.id.btn_prev).performClick();
		assertEquals("[ All-Time ]", label.getText().toString());
		assertEquals(" Daily ", ((TextView) view.findViewById(R.id.btn_next)).getText().toString());
		assertTrue(row(view, second) > row(view, first));
	}

	@Test
	public void serverDownShowsErrorAndCloses() throws Exception {
		// With StandIn stopped the fetch fails; finally restarts it so later tests still reach it.
		StandIn.stop();
		try {
			RankView view = open(new Intent(RuntimeEnvironment.getApplication(), RankView.class));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(view.isFinishing());
		} finally {
			StandIn.start();
		}
	}

	/** A fetch still running on a slow network: 3 s unless interrupted. */
	static Thread slowFetch() {
		Thread worker = new Thread(() -> {
			try {
				// An interrupt ends the sleep at once and the thread just returns.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		});
		worker.start();
		return worker;
	}

	/** Cancelling the progress dialog closes the screen at once, not when the fetch ends. */
	@Test
	public void cancelDoesNotWaitForTheFetch() throws Exception {
		StandIn.start();
		RankView view = Robolectric.buildActivity(RankView.class).setup().get();
		view.workerThread = slowFetch();
		long start = System.currentTimeMillis();
		// The screen must finish in under 2 s, well before the 3 s worker ends.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void shortReplyIsRefused() throws Exception {
		// Built without a lifecycle because parseResponse is called directly by reflection.
		RankView view = new RankView();
		// These replies have four, nine and six fields; each must give false, not throw.
		String[] cases = {"3,1,1,0", "1,1,0,0,2,9000,A,0,0", "0,0,0,0,0,0"};
		for (String reply : cases) {
			assertEquals(false, call(view, "parseResponse", String[].class, reply.split(",")));
		}
	}

	/** The banner request fails, the stamp ad fills the banner area, its tap opens the store. */
	@Test
	public void failedBannerShowsStampAd() throws Exception {
		StandIn.start();
		RankView view = open(new Intent(RuntimeEnvironment.getApplication(), RankView.class));
		ViewGroup banner = (ViewGroup) view.findViewById(R.id.banner_block);
		// The banner area holds only the stamp ad, whose tap must open the store page.
		assertEquals(1, banner.getChildCount());
		banner.getChildAt(0).performClick();
		Intent store = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.co.evneren.game.stamps", store.getDataString());

		// left and resumed before the banner answers: the request made again fails the same way
		ActivityController<RankView> again = Robolectric.buildActivity(RankView.class, view.getIntent()).create().start().resume();
		again.get().workerThread.join(20000);
		again.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ViewGroup) again.get().findViewById(R.id.banner_block)).getChildAt(0) instanceof ImageView);
	}
}
