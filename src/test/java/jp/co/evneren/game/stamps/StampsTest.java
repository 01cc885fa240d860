/*
 * Tests the Stamps game activity under Robolectric by sending real touch events to its views. The
 * main looper is idled in step with real sleeps so that the game's frame timer runs. playRound
 * plays all 100 sheets up to the result panel. The other tests check mistake handling, the counter
 * restart when stampCount is altered, and the timing rules, reaching the private startTiming,
 * stopTiming and elapsedTicks by reflection. A last test checks insertRankEntry's order and size
 * cap.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampsTest {

	/** The shown panel is kept in a static, which outlives the test. */
	@After
	public void closePanel() {
		// playRound waits for this field to become non-null, so a panel left by an earlier test
		// would end that wait before the round is over.
		PersonalRankView.current = null;
	}

	/**
	 * Lets the real frame timer and the looper run until done. The game reads the fake clock; it runs
	 * ahead of the real one, so the frames counted never outrun the time measured.
	 */
	static void until(BooleanSupplier done, long ms) throws InterruptedException {
		// done is checked before each turn, so a condition that is already true returns without
		// sleeping. Each turn sleeps 10 ms of real time and advances the fake clock 40 ms, so 100
		// turns are 1 s real and 4 s fake.
		for (long waited = 0; !done.getAsBoolean(); waited += 10) {
			// ms counts real milliseconds in 10 ms steps, so a limit of 20000 allows 2000 turns.
			assertTrue("timed out", waited < ms);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with the down time and the event time both now; no ACTION_UP
		// follows, and the tests rely on the views reacting to the down alone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	static String text(Stamps s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Plays a whole round as a player does, with the given number of mistakes, up to the result panel. */
	static void playRound(Stamps s, int wrong) throws InterruptedException {
		final View mask = s.findViewById(R.id.full_mask);
		final View next = s.findViewById(R.id.next_btn);
		// Keeps tapping the full-screen mask until the next button reads NEXT, which marks the
		// point where the round can be played.
		until(() -> {
			touch(mask, 10, 10);
			return text(s, R.id.next_btn).equals("NEXT");
		}, 20000);
		// A round has 100 sheets; the other test shows 99 to go after the first one.
		for (int sheet = 0; sheet < 100; sheet++) {
			until(() -> s.inputEnabled, 5000);
			// wrong-- spends one mistake on each of the first sheets: with wrong = 1, only sheet 0
			// first gets the wrong action.
			if (wrong-- > 0) {
				// The wrong move is the opposite of the right one below. A mistake blocks input,
				// so the loop waits until input is enabled again.
				if (s.isCurrentBlank()) touch(next, 5, 5); else touch(s.findViewById(R.id.back_sheet), 20, 20);
				until(() -> s.inputEnabled, 5000);
			}
			// The right action is a tap on the back sheet for a blank sheet, and a tap on the next
			// button otherwise.
			if (s.isCurrentBlank()) touch(s.findViewById(R.id.back_sheet), 30, 40); else touch(next, 5, 5);
			// Gives the work posted by the tap 100 ms of fake time to run before the next
			// inputEnabled check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		until(() -> PersonalRankView.current != null, 20000);
	}

	@Test
	public void roundEndsInTheResultPanel() throws Exception {
		Stamps s = Robolectric.buildActivity(Stamps.class).setup().get();
		playRound(s, 1);
		// With wrong = 1, exactly one mistake is counted. After all 100 sheets, the to-go count
		// and both remaining counts read 0.
		assertEquals(1, s.mistakes);
		assertEquals("0", text(s, R.id.togo_text));
		assertEquals("0", text(s, R.id.sheets_last_0));
		assertEquals("0", text(s, R.id.sheets_last_1));
		assertTrue(text(s, R.id.msg_big_0).startsWith("COMPLETE!\nBEAT THE\nBEST TIME"));
		// The panel shows the time, inserted into the (empty) personal records with a mistake mark.
		String time = new SimpleDateFormat("ss'.'SSS").format(s.currentTime);
		// A refused time reads 3599999; this round took at least 10 s and was not refused.
		assertTrue(s.currentTime >= 10000 && s.currentTime < 3599999);
		assertEquals(time, ((TextView) PersonalRankView.current.findViewById(R.id.time)).getText());
		assertEquals(time, ((TextView) PersonalRankView.current.findViewById(R.id.txt_time)).getText());
		assertEquals(0xff606060, ((TextView) PersonalRankView.current.findViewById(R.id.txt_perfect)).getCurrentTextColor());
	}

	@Test
	public void mistakeBlocksInputAndCountersFollow() throws Exception {
		Stamps s = Robolectric.buildActivity(Stamps.class).setup().get();
		// While the sheets shuffle, the start button blinks.
		TextView start = (TextView) s.findViewById(R.id.next_btn);
		// Seeing the blink color and then another color shows that the color changes, not that it
		// was set once.
		int blink = s.getResources().getColor(R.color.next_btn_text_blink);
		until(() -> start.getCurrentTextColor() == blink, 20000);
		until(() -> start.getCurrentTextColor() != blink, 2000);
		View mask = s.findViewById(R.id.full_mask);
		// Taps the mask until input opens, then reads which kind the first sheet is.
		until(() -> {
			touch(mask, 10, 10);
			return s.inputEnabled;
		}, 20000);
		boolean blank = s.isCurrentBlank();
		touch(blank ? s.findViewById(R.id.back_sheet) : s.findViewById(R.id.next_btn), 30, 40);
		// One right action lowers to-go from 100 to 99. It also takes one off the remaining count
		// for that kind: a blank sheet lowers sheets_last_0 to 49, and any other sheet lowers
		// sheets_last_1.
		assertEquals("99", text(s, R.id.togo_text));
		assertEquals(blank ? "49" : "50", text(s, R.id.sheets_last_0));
		assertEquals(blank ? "50" : "49", text(s, R.id.sheets_last_1));
		// After one sheet is handled, the first history slot has a background.
		assertTrue(s.findViewById(R.id.hist_0).getBackground() != null);
		// The wrong action on the next sheet is a mistake: counted, the sheet stays, input blocked.
		touch(s.isCurrentBlank() ? s.findViewById(R.id.next_btn) : s.findViewById(R.id.back_sheet), 30, 40);
		assertEquals(1, s.mistakes);
		assertFalse(s.inputEnabled);
		// The mask shows the mistake count below two empty lines.
		assertEquals("\n\n1 mistake", text(s, R.id.full_mask));
		// While input is blocked, even a tap on next is ignored, so to-go stays at 99.
		touch(s.findViewById(R.id.next_btn), 5, 5);
		assertEquals("99", text(s, R.id.togo_text));
		// Input comes back on its own after a delay, with no tap.
		until(() -> s.inputEnabled, 5000);
	}

	@Test
	public void tamperedCountRestartsTheCounters() throws Exception {
		Stamps s = Robolectric.buildActivity(Stamps.class).setup().get();
		s.stampSheet();
		s.stampSheet();
		// Two direct calls to stampSheet leave 98 to go.
		assertEquals("98", text(s, R.id.togo_text));
		// After the altered value, one more stamp leaves to-go at 99 and stampCount at 4. That
		// matches a first stamp, so the counters restarted and this stamp counted as the first.
		s.stampCount = 40 * 4;
		s.stampSheet();
		assertEquals("99", text(s, R.id.togo_text));
		assertEquals(4, s.stampCount);
	}

	/** The clock: under 9 s, or shorter than nine tenths of the frames run, or a moved start, is refused. */
	@Test
	public void elapsedTimeRules() throws Exception {
		// Only created, not started; the test sets the clock and the tick count itself through
		// stop.
		Stamps s = Robolectric.buildActivity(Stamps.class).create().get();
		// The same 9500 ms is kept with 300 ticks and refused with 330. 8999 ms is under 9 s, and
		// a start moved by 1 ms is refused even with a valid span.
		assertEquals(9500, stop(s, 9500, 300, false));
		assertEquals(3599999, stop(s, 9500, 330, false));
		assertEquals(3599999, stop(s, 8999, 0, false));
		assertEquals(3599999, stop(s, 9500, 0, true));
	}

	private static int stop(Stamps s, int span, int ticks, boolean moveStart) throws Exception {
		// startTiming and stopTiming read nowTime, so setting it before each call fixes the
		// measured span to exactly span milliseconds.
		s.nowTime = 1800000000000L;
		call(s, "startTiming");
		// elapsedTicks is private, so it is set by reflection after startTiming has run.
		Field field = Stamps.class.getDeclaredField("elapsedTicks");
		field.setAccessible(true);
		field.setInt(s, ticks);
		// Moving startTime by 1 ms after the start is what the clock check must catch.
		if (moveStart) s.startTime -= 1;
		s.nowTime = 1800000000000L + span;
		call(s, "stopTiming");
		return s.currentTime;
	}

	/**
	 * Invokes a private method that takes no arguments. An exception thrown inside it comes out
	 * wrapped in InvocationTargetException.
	 */
	private static void call(Stamps s, String name) throws Exception {
		Method method = Stamps.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(s);
	}

	@Test
	public void insertRankEntryKeepsTimeOrder() {
		ArrayList list = new ArrayList();
		// A time of 0 is not inserted and gives -1; the list ends with only 3 entries from the 4
		// later calls.
		assertEquals(-1, Stamps.insertRankEntry(list, 0, 0));
		// The result is the index where the entry landed: 15000 goes before 20000 at 0, and 25000
		// goes after both at 2.
		assertEquals(0, Stamps.insertRankEntry(list, 20000, 1));
		assertEquals(0, Stamps.insertRankEntry(list, 15000, 0));
		assertEquals(2, Stamps.insertRankEntry(list, 25000, 2));
		// An equal time replaces the entry at its place.
		assertEquals(1, Stamps.insertRankEntry(list, 20000, 0));
		assertEquals(3, list.size());
		// Entries are long arrays whose second slot holds the mistakes: 0 now, from the replacing
		// entry, where it was 1 before.
		assertEquals(0L, ((long[]) list.get(1))[1]);
		// 27 more entries bring the list from 3 to 30.
		for (int idx = 0; idx < 27; idx++) {
			Stamps.insertRankEntry(list, 30000 + idx, 0);
		}
		// A new entry slower than a full list stays at 30; past 30 entries the slowest others go.
		assertEquals(30, Stamps.insertRankEntry(list, 40000, 0));
		assertEquals(31, list.size());
		// 16000 lands at index 1, after 15000, and the list drops from 31 back to 30.
		assertEquals(1, Stamps.insertRankEntry(list, 16000, 0));
		assertEquals(30, list.size());
	}
}
