/*
 * Preference screen for the player name, plus static helpers through which the game reads and
 * writes the default SharedPreferences. Input in the name field passes through NameInputFilter,
 * and changes go to NamePreferenceChangeListener. The name shown comes from NameStore, not from
 * the preference value. Every write helper commits synchronously.
 */
package jp.co.evneren.game.stamps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;

import java.util.Random;

import jp.co.evneren.game.stamps.overall.NameStore;

/**
 * 設定画面。静的メソッドはゲームの全プリファレンスの読み書きを受け持つ。
 */
public class AppSettings extends PreferenceActivity {
	
	EditTextPreference nameText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// Requires R.xml.settings to define an EditTextPreference keyed user_name; otherwise the
		// cast or the next line fails.
		nameText = (EditTextPreference) findPreference("user_name");
		nameText.getEditText().setFilters(new InputFilter[] {new NameInputFilter(this)});
		nameText.setOnPreferenceChangeListener(new NamePreferenceChangeListener(this));
		
		// Loaded without the default, so a player with no name sees an empty field and no summary.
		String name = getUserName(this, false);
		nameText.setText(name);
		if (name.length() > 0) {
			nameText.setSummary("( " + name + " )");
		}
	}
	
	
	/**
	 * Keeps only the characters that NameInputFilter lets through.
	 */
	static String normalizeName(AppSettings settings, String name) {
		
		NameInputFilter filter = new NameInputFilter(settings);
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < name.length(); idx++) {
			// Each character is filtered alone, as a one-character source with no destination, so
			// the result keeps what typing that character by itself would keep.
			sb.append(filter.filter(name.substring(idx, idx + 1), 0, 1, null, 0, 0));
		}
		return sb.toString();
	}
	
	
	/**
	 * The saved player name; with orDefault, "NO NAME" while none is saved.
	 */
	static String getUserName(Context ctx, boolean orDefault) {
		
		String name = NameStore.loadName(ctx);
		// Example: with no name saved, orDefault true returns "NO NAME" and orDefault false
		// returns the empty string.
		if (name.length() == 0 && orDefault) {
			name = "NO NAME";
		}
		return name;
	}
	
	
	/**
	 * A lasting id for the ranking, made on first use.
	 */
	static int getUserId(Context ctx) {
		
		// -1 marks an id not yet created. Generated ids lie in 0 to Integer.MAX_VALUE - 1, so they
		// never equal the marker.
		int id = readInt(ctx, "user_id", -1);
		if (id < 0) {
			id = new Random().nextInt(Integer.MAX_VALUE);
			// Stored at once, so every later call returns the same id.
			writeInt(ctx, "user_id", id);
		}
		return id;
	}
	
	
	private static SharedPreferences prefs(Context ctx) {
		// All helpers share the app's default preferences, the same store that the settings screen
		// edits.
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	static int readInt(Context ctx, String key, int def) {
		return prefs(ctx).getInt(key, def);
	}
	
	static void writeInt(Context ctx, String key, int value) {
		// commit blocks until the value is written, so a read right after returns it.
		prefs(ctx).edit().putInt(key, value).commit();
	}
	
	static long readLong(Context ctx, String key, long def) {
		return prefs(ctx).getLong(key, def);
	}
	
	static void writeLong(Context ctx, String key, long value) {
		prefs(ctx).edit().putLong(key, value).commit();
	}
	
	static String readString(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}
	
	static void writeString(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}
	
	static void removeKey(Context ctx, String key) {
		prefs(ctx).edit().remove(key).commit();
	}
	
	static void putBoolean(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).commit();
	}
	
}
