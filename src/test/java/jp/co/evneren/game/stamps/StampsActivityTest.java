/*
 * Tests the StampsActivity menu under Robolectric. Setup must store version 2, load every sound
 * and add one ad icon. Each button then starts the game, starts the phone or tablet ranking, or
 * opens the personal panel in place. A last test checks that moving an old single best into the
 * personal records happens only once.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StampsActivityTest {

	/** The shown panel is kept in a static, which outlives the test. */
	@After
	public void closePanel() {
		// Otherwise a later test that waits for this field to become non-null would see this
		// test's panel and stop waiting at once.
		PersonalRankView.current = null;
	}

	@Test
	public void menuStartsEachPart() throws Exception {
		StampsActivity menu = Robolectric.buildActivity(StampsActivity.class).setup().get();
		assertEquals(2, AppSettings.readInt(menu, "ver_numb", 0));
		// Every static int field of R.raw is a sound resource; the shadow's notifyResourceLoaded
		// reports each as loaded, which is what lets isLoaded become true.
		for (Field sound : R.raw.class.getFields()) {
			if (Modifier.isStatic(sound.getModifiers())) {
				shadowOf(SoundManager.soundPool).notifyResourceLoaded(sound.getInt(null), true);
			}
		}
		assertTrue(SoundManager.isLoaded());
		// Setup adds exactly one child view to the ad icon block.
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.adicon_block)).getChildCount());
		menu.findViewById(R.id.btn_play).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each check sees
		// only the click just made.
		assertEquals(Stamps.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btn_ranking).performClick();
		assertEquals(RankView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btn_personal).performClick();
		// The personal button starts no activity; it shows a panel inside the menu.
		assertTrue(PersonalRankView.current.isShown());
		assertTrue(shadowOf(SoundManager.soundPool).wasResourcePlayed(R.raw.se_button));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletOpensTheTabletRanking() {
		StampsActivity menu = Robolectric.buildActivity(StampsActivity.class).setup().get();
		menu.findViewById(R.id.btn_ranking).performClick();
		assertEquals(RankView_l.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** An old best from before the personal records seeds them once. */
	@Test
	public void migrationSeedsTheRecordsOnce() {
		// Built but not set up: the migration only needs a Context, so no lifecycle method runs.
		StampsActivity menu = Robolectric.buildActivity(StampsActivity.class).get();
		AppSettings.writeInt(menu, "best_time_all", 12345);
		AppSettings.writeInt(menu, "miss_cnt_all", 2);
		Stamps.migrateRankingVersion(menu);
		// The second call must add nothing: the list keeps one record, and the best time stays the
		// old 12345.
		Stamps.migrateRankingVersion(menu);
		assertEquals(1, Stamps.loadRankingList(menu).size());
		assertEquals(12345, Stamps.loadBestTime(menu));
	}
}
