/*
 * Robolectric test of the game screen's options menu during a round. Play starts by tapping the
 * mask until the next button reads NEXT. The test then checks that opening the menu pauses the
 * clock until the message is tapped, that the settings and instructions entries work, and that
 * back asks before it ends the round.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuPauseTest {

	private Stamps stamps;

	/** Frames from the activity's own timer; a touch on the mask while it waits starts play. */
	private void frames(int count) throws Exception {
		for (int idx = 0; idx < count; idx++) {
			Thread.sleep(10);
			// Each pass sleeps 10 ms of real time and advances the main looper by 33 ms, so
			// delayed frame callbacks come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	private String text(int id) {
		return ((TextView) stamps.findViewById(id)).getText().toString();
	}

	@Test
	public void menuPausesAndResumesInstructionsAndExit() throws Exception {
		ActivityController<Stamps> ctl = Robolectric.buildActivity(Stamps.class).setup();
		stamps = ctl.get();
		View mask = stamps.findViewById(R.id.full_mask);
		// The touch is repeated because the mask only starts play while it is waiting; until gives
		// up after 20 s.
		StampsTest.until(() -> {
			StampsTest.touch(mask, 1, 1);
			return text(R.id.next_btn).equals("NEXT");
		}, 20000);
		frames(3);

		// The options menu opened mid-round pauses: the message shows and the clock display stops.
		stamps.openOptionsMenu();
		Menu menu = shadowOf(stamps).getOptionsMenu();
		assertEquals("PAUSE", text(R.id.msg_half_text_0));
		// The clock text must stay identical for ten frames while paused and change within ten
		// frames after the message tap resumes play.
		String paused = text(R.id.time_txt);
		frames(10);
		assertEquals(paused, text(R.id.time_txt));
		stamps.findViewById(R.id.msg_layout).performClick();
		assertEquals("", text(R.id.msg_half_text_0));
		frames(10);
		assertNotEquals(paused, text(R.id.time_txt));
		// The dimmed halves have slid out and stay out.
		Animation out = stamps.findViewById(R.id.msg_half_0).getAnimation();
		// fillAfter keeps the halves at their end position after the animation has finished.
		assertTrue(out.hasEnded() && out.getFillAfter());

		assertTrue(menu.performIdentifierAction(R.id.menu_settings, 0));
		assertEquals(AppSettings.class.getName(),
			shadowOf(stamps).getNextStartedActivity().getComponent().getClassName());

		// Instructions show over play and a tap hides them.
		assertTrue(menu.performIdentifierAction(R.id.menu_inst, 0));
		View inst = stamps.findViewById(R.id.inst_view);
		assertEquals(View.VISIBLE, inst.getVisibility());
		inst.performClick();
		assertEquals(View.GONE, inst.getVisibility());

		// Back asks first: cancel goes on, yes ends the round.
		for (int pass = 0; pass < 2; pass++) {
			stamps.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(pass == 0 ? DialogInterface.BUTTON_NEGATIVE
				: DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling lets the dismissal and the finish run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertEquals(pass == 1, stamps.isFinishing());
		}
		ctl.pause();
	}
}
