/*
 * Robolectric tests of the result panel and the personal records. A finished round shows a
 * PersonalRankView that the tests reach through the static PersonalRankView.current and clear
 * after each test. The panel's buttons either enter the result in the ranking or return to the
 * menu, and a stored hash decides whether the next start restores a round. The records opened from
 * the menu are checked for order, formatting, empty state and closing.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultPanelTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String time(long ms) {
		// Formats milliseconds as seconds with three decimals: 15000 gives "15.000". Minutes are
		// not shown, so it matches only times under a minute.
		return new java.text.SimpleDateFormat("ss'.'SSS").format(ms);
	}

	private static Stamps start() {
		return Robolectric.buildActivity(Stamps.class).setup().get();
	}

	/** A stored result comes back once as the panel; the frames run until it shows or 2 s pass. */
	private static ActivityController<Stamps> restore() throws Exception {
		ActivityController<Stamps> s = Robolectric.buildActivity(Stamps.class).setup();
		long end = SystemClock.uptimeMillis() + 2000;
		// The wait ends when a panel appears or after 2 s of uptime; until itself fails after 5 s.
		StampsTest.until(() -> PersonalRankView.current != null || SystemClock.uptimeMillis() > end, 5000);
		return s;
	}

	@After
	public void forgetPanel() {
		// current is static, so without this a panel from one test would be seen by the next.
		PersonalRankView.current = null;
	}

	private static void click(int id) {
		PersonalRankView.current.findViewById(id).performClick();
	}

	private static PersonalRankView records(StampsActivity menu) {
		menu.findViewById(R.id.btn_personal).performClick();
		return PersonalRankView.current;
	}

	@Test
	public void savedRoundsShowInTheMenuRecords() throws Exception {
		Stamps a = start();
		StampsTest.playRound(a, 1);
		int first = a.currentTime;
		// _btn2_0 starts RankView in entry mode (extra_entry 1), finishes the game and makes this
		// time the best.
		click(R.id._btn2_0);
		Intent entry = shadowOf(a).getNextStartedActivity();
		assertEquals(RankView.class.getName(), entry.getComponent().getClassName());
		assertEquals(1, entry.getIntExtra("extra_entry", 0));
		assertTrue(a.isFinishing());
		assertEquals(first, Stamps.loadBestTime(a));

		// A tampered stored hash: no restore, a new round. Save on a slower time only adds it to
		// the records, and the next start is a new round.
		AppSettings.writeString(a, "ttrial_rnd", "0235");
		Stamps b = restore().get();
		assertNull(PersonalRankView.current);
		StampsTest.playRound(b, 4);
		int second = b.currentTime;
		click(R.id._btn2_0);
		assertTrue(b.isFinishing());
		// Two records are kept: the first round and this one.
		assertEquals(2, Stamps.loadRankingList(b).size());

		// After Menu, too, the next start is a new round.
		Stamps c = restore().get();
		assertNull(PersonalRankView.current);
		StampsTest.playRound(c, 0);
		// _btn2_1 is the menu button, and it too finishes the game without restoring.
		click(R.id._btn2_1);
		assertTrue(c.isFinishing());

		// A panel left without a button comes back on the next start, once.
		ActivityController<Stamps> d = restore();
		assertNull(PersonalRankView.current);
		StampsTest.playRound(d.get(), 2);
		int left = d.get().currentTime;
		// Leaving without a button keeps the round; the next start restores it with the same time
		// and text, and the start after that shows nothing.
		d.pause().stop().destroy();
		// Cleared so that restore waits for a newly shown panel only.
		PersonalRankView.current = null;
		assertEquals(left, restore().get().currentTime);
		assertEquals(time(left), text(PersonalRankView.current, R.id.time));
		PersonalRankView.current = null;
		restore();
		assertNull(PersonalRankView.current);

		PersonalRankView view = records(Robolectric.buildActivity(StampsActivity.class).setup().get());
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.scrl_layout);
		assertEquals(2, rows.getChildCount());
		// Rows sort by time ascending, whichever round was played first.
		assertEquals(time(Math.min(first, second)), text(rows.getChildAt(0), R.id.txt_time));
		assertEquals(time(Math.max(first, second)), text(rows.getChildAt(1), R.id.txt_time));
		assertEquals(Math.min(first, second), Stamps.loadBestTime(a));
		AppSettings.writeString(a, "best_rnd", "0235");
		// With best_rnd overwritten the check fails, and loadBestTime returns 3599999 instead of
		// the stored best.
		assertEquals(3599999, Stamps.loadBestTime(a));
	}

	@Test
	public void menuRecordsListAndClose() {
		StampsActivity menu = Robolectric.buildActivity(StampsActivity.class).setup().get();
		PersonalRankView view = records(menu);
		// With no records the title reads No data, the time row is hidden and the ad icon block is
		// still filled.
		assertEquals("No data", text(view, R.id.rank_title));
		assertEquals(View.GONE, view.findViewById(R.id.time_layout).getVisibility());
		assertTrue(((ViewGroup) view.findViewById(R.id.adicon_block)).getChildCount() > 0);
		view.findViewById(R.id._btn1_0).performClick();
		assertNull(view.getParent());

		// Rounds are stored directly: 20 s with one mistake and 15 s with none. The faster one
		// sorts first, and its perfect label's colour differs from the other row's.
		Stamps.persistRanking(menu, 20000, 1);
		Stamps.persistRanking(menu, 15000, 0);
		view = records(menu);
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.scrl_layout);
		assertEquals("2", text(rows.getChildAt(1), R.id.txt_rank));
		assertEquals("15.000", text(rows.getChildAt(0), R.id.txt_time));
		assertEquals("20.000", text(rows.getChildAt(1), R.id.txt_time));
		assertNotEquals(0xff606060, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_perfect)).getCurrentTextColor());
		assertEquals(0xff606060, ((TextView) rows.getChildAt(1).findViewById(R.id.txt_perfect)).getCurrentTextColor());
		assertTrue(text(rows.getChildAt(1), R.id.txt_r_date).matches("\\d{4}/\\d\\d/\\d\\d"));
		assertTrue(text(rows.getChildAt(1), R.id.txt_r_time).matches("\\d\\d:\\d\\d:\\d\\d"));
		// Back removes the panel and leaves the menu open, through StampsActivity.onKeyDown.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(view.getParent());
		assertFalse(menu.isFinishing());

		// opened twice, then each closed with its own button
		view = records(menu);
		PersonalRankView second = records(menu);
		view.findViewById(R.id._btn1_0).performClick();
		second.findViewById(R.id._btn1_0).performClick();
		assertNull(view.getParent());
		assertNull(second.getParent());
	}
}
