/*
 * Keeps an inserted chunk only if every character is an ASCII letter, digit, underscore, period,
 * !, ?, colon or space; otherwise the whole chunk is dropped.
 */
package jp.co.evneren.game.stamps;

import android.text.InputFilter;
import android.text.Spanned;

class NameInputFilter implements InputFilter {
	
	final AppSettings settings;
	
	
	NameInputFilter(AppSettings settings) {
		
		this.settings = settings;
	}
	

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		String validCharRegex = "^[a-zA-Z_0-9.!?:\\x20]+$";
		String test = source.toString();

		// An empty source, as on deletion, fails the + in the pattern and returns "", so the
		// deletion still goes through.
		if (test.matches(validCharRegex)) {
			return source;
		} else {
			return "";
		}
	}

}
