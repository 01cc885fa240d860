/*
 * Static helpers over the private preferences file "overall", looked up again on every call, so
 * nothing is cached here. Only the name is ever written; the user id is only read, under the key
 * u_id.
 */
package jp.co.evneren.game.stamps.overall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's name and ranking id, kept apart from the game's own settings.
 */
public class NameStore {
	
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("overall", Context.MODE_PRIVATE);
	}
	
	
	public static void saveName(Context ctx, String name) {
		prefs(ctx).edit().putString("name", name).commit();
	}
	
	
	public static String loadName(Context ctx) {
		return prefs(ctx).getString("name", "");
	}
	
	
	/**
	 * -1 while none is saved.
	 */
	public static int loadUserId(Context ctx) {
		return prefs(ctx).getInt("u_id", -1);
	}
	
}
