/*
 * Tests the player-name setting of AppSettings under Robolectric. The dialog test checks trimming,
 * the shown summary and the stored name, and that blank or invalid input changes nothing. The
 * filter test checks how typed chunks, deletions and normalizeName treat allowed and other
 * characters.
 */
package jp.co.evneren.game.stamps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private AppSettings settings;

	/** Opens the name dialog from the list, types into it and presses OK. */
	private void enter(String typed) {
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = settings.nameText.getEditText();
		// The field is cleared first so that text left from an earlier call does not prefix the
		// new name.
		edit.setText("");
		edit.append(typed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work that the OK click posted to the main looper, so the caller's asserts see
		// the saved result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nameIsTrimmedAndSavedBlankChangesNothing() {
		settings = Robolectric.setupActivity(AppSettings.class);
		enter("  Bob 1  ");
		// The summary wraps the trimmed name as "( name )": "  Bob 1  " shows as "( Bob 1 )".
		assertEquals("( Bob 1 )", settings.nameText.getSummary());
		assertEquals("Bob 1", AppSettings.getUserName(settings, true));

		// Only spaces trims to nothing, so the summary and the stored name keep Bob 1.
		enter("   ");
		assertEquals("( Bob 1 )", settings.nameText.getSummary());
		// The listener returns false for a name made only of disallowed characters, which refuses
		// the change.
		assertFalse(settings.nameText.getOnPreferenceChangeListener()
			.onPreferenceChange(settings.nameText, "#%&"));
		assertEquals("Bob 1", AppSettings.getUserName(settings, true));
	}

	@Test
	public void filterKeepsValidChunksAndDeletions() {
		settings = Robolectric.setupActivity(AppSettings.class);
		EditText edit = settings.nameText.getEditText();
		edit.append("Ab_1.!?: ");
		// A chunk with one refused character is dropped whole: cd# adds nothing.
		edit.append("cd#");
		assertEquals("Ab_1.!?: ", edit.getText().toString());
		edit.getText().delete(0, 2);
		assertEquals("_1.!?: ", edit.getText().toString());
		// Unlike the filter, normalizeName removes just the bad characters: the # and the accented
		// letter go, leaving Ab.
		assertEquals("Ab", AppSettings.normalizeName(settings, "A#b\u00e9"));
	}
}
