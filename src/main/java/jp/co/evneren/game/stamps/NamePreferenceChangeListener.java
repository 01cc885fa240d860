/*
 * Handles edits to the name preference. A non-null value is passed through
 * AppSettings.normalizeName and trimmed. A non-empty result is shown in the settings screen's
 * nameText and in the summary, flagged through name_edit and saved by NameStore. Returning false
 * stops the framework from storing the raw value, so only the normalized name is kept.
 */
package jp.co.evneren.game.stamps;

import android.preference.Preference;

import jp.co.evneren.game.stamps.overall.NameStore;

/**
 * 名前プリファレンス変更用リスナ
 *
 */
class NamePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	
	final AppSettings settings;
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param settings 設定画面
	 */
	NamePreferenceChangeListener(AppSettings settings) {
		
		this.settings = settings;
	}

	
	//-----------------------------------------------------
	// Preference.OnPreferenceChangeListener の実装
	
	/**
	 * 名前プリファレンスが変更された
	 * 
	 * @param pref プリファレンス
	 * @param v 値
	 * @return 常にfalse
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object v) {
		
		if (v != null) {
			String name = v.toString();
			name = AppSettings.normalizeName(settings, name).trim();
			// A name that normalizes to blank is ignored, and nothing is shown or saved.
			if (name.length() > 0) {
				settings.nameText.setText(name);
				pref.setSummary("( " + name + " )");
				AppSettings.putBoolean(pref.getContext(), "name_edit", true);
				// 名前を保存
				NameStore.saveName(pref.getContext(), name);
			}
		}

		return false;
	}

}
