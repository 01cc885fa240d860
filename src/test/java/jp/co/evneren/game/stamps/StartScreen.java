/*
 * Starts the local server, then looks up the app's launcher activity through the package manager
 * and runs it through setup. It prints the text of each visible, non-empty TextView in depth-first
 * order. It then forces a 480x800 layout and draws the window into a PNG.
 */
package jp.co.evneren.game.stamps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the launcher activity that the manifest names, prints the texts
 * on its screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Started first so that its ports already answer when the activity is created.
		StandIn.start();
		// getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
		// the next line then throws.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName())
			.asSubclass(Activity.class);
		// The launch intent is passed in, so the activity receives the same intent as a real
		// launch.
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		View root = activity.getWindow().getDecorView();
		// Texts are read before the forced layout, so they show the screen as setup left it.
		printTexts(root);
		// An exact measure and layout at 480x800 make the drawing match the bitmap size, whatever
		// the emulated display is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode is what makes this draw real pixels into the bitmap.
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist,
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// An invisible or gone view skips its whole subtree, even children that are visible
		// themselves.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
				printTexts(((ViewGroup) view).getChildAt(idx));
			}
		}
	}
}
