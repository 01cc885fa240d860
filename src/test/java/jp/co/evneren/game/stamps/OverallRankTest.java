/*
 * Robolectric tests of OverallRank with real HTTP posts to StandIn. Scores are posted as the
 * ranking screen posts them, and the overall_standing cell is compared with what overall.php
 * returns for the same user. The tests also cover row taps, which start the game or open its store
 * page, cancelling the progress dialog while a fetch hangs, and polling that picks up a better
 * score.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverallRankTest {

	private static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.rankserver.example/game/" + path).openConnection();
		// setDoOutput makes this a request with a body, so the form is sent as the POST body;
		// try-with-resources closes the reply stream.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A best time sent in entry mode, as RankView.run sends it. */
	private static void score(int uid, int best) throws Exception {
		// best is a time, so lower is better, which pollShowsBetterScore relies on.
		post("stamps/db_view5.php?1", "uname=p&best=" + best + "&miss=0&os_id=0&cheat=0&chck=0&u_id=" + uid + "&entry=1");
	}

	/** The player's standing as the server holds it: rank (or "-") / players. */
	private static String standing(int uid) throws Exception {
		String[] r = post("overall.php", "u_id=" + uid + "&games=stamps").split(",");
		// The reply is split on commas into rank then players, and a rank of 0 shows as "-":
		// "3,10" gives "3 / 10" and "0,10" gives "- / 10".
		return (r[0].equals("0") ? "-" : r[0]) + " / " + r[1];
	}

	/** The standing cell once it shows what the server holds for the player (waits at most 15 s). */
	private static TextView shown(OverallRank rank, int uid) throws Exception {
		TextView text = null;
		// Up to 75 passes of 200 ms, the 15 s limit; each pass idles the looper so posted updates
		// apply, and looks the cell up again. The assertion after the loop reports any mismatch
		// left when time runs out.
		for (int i = 0; i < 75 && (text == null || !standing(uid).equals(text.getText().toString())); i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			text = rank.findViewById(R.id.overall_standing);
		}
		assertEquals(standing(uid), text.getText().toString());
		return text;
	}

	@Test
	public void showsStandingAndRowTapStartsGameOrStore() throws Exception {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		int uid = AppSettings.getUserId(app);
		score(uid, 1000);

		RankView view = Robolectric.buildActivity(RankView.class).setup().get();
		view.findViewById(R.id.btn_ksg).performClick();
		ActivityController<OverallRank> c = Robolectric.buildActivity(OverallRank.class, shadowOf(view).getNextStartedActivity()).setup();
		TextView text = shown(c.get(), uid);
		// Rank and count must both be positive whole numbers without leading zeros, so "-" fails
		// once a score is posted.
		assertTrue(text.getText().toString().matches("[1-9]\\d* / [1-9]\\d*"));
		View row = (View) text.getParent();

		// this game is installed: its launcher starts
		row.performClick();
		Intent started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(StampsActivity.class.getName(), started.getComponent().getClassName());
		c.pause().destroy();

		// not installed: its store page
		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		// A new OverallRank is built after the package removal, and its row must now open the
		// store.
		c = Robolectric.buildActivity(OverallRank.class).setup();
		row = (View) shown(c.get(), uid).getParent();
		row.performClick();
		started = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=jp.co.evneren.game.stamps", started.getDataString());
		c.pause().destroy();
	}

	@Test
	public void cancelDoesNotWaitForTheFetch() throws Exception {
		StandIn.start();
		ActivityController<OverallRank> c = Robolectric.buildActivity(OverallRank.class).setup();
		// The worker is replaced by one that sleeps 3 s; finishing within 2 s of cancel shows that
		// cancel does not wait for the fetch.
		c.get().workerThread = RankViewTest.slowFetch();
		long start = System.currentTimeMillis();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		assertTrue(System.currentTimeMillis() - start < 2000);
		c.pause().destroy();
	}

	@Test
	public void pollShowsBetterScore() throws Exception {
		StandIn.start();
		int uid = AppSettings.getUserId(RuntimeEnvironment.getApplication());
		// uid ^ 1 flips the lowest bit, giving a different player with a worse time of 500, which
		// is still lower than 1000.
		score(uid ^ 1, 500);
		score(uid, 1000);
		ActivityController<OverallRank> c = Robolectric.buildActivity(OverallRank.class).setup();
		String before = shown(c.get(), uid).getText().toString();

		// 100 beats the earlier 1000, so the server's standing changes and the polled cell must
		// show a different text.
		score(uid, 100);
		assertNotEquals(before, shown(c.get(), uid).getText().toString());
		c.pause().destroy();
	}
}
