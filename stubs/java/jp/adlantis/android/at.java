// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package jp.adlantis.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Icon ad loader: a registers a view, b loads. No ad network is reachable here, so each
 * registered view just shows its plain placeholder.
 */
public class at {

    private static final int placeholderColor = 0xff5a6470;

    private final List<AdlantisIconView> views = new ArrayList<AdlantisIconView>();

    public at(Activity activity, String key) {
    }

    public void a(AdlantisIconView view) {
        views.add(view);
    }

    public void b() {
        for (AdlantisIconView view : views) {
            view.setBackgroundColor(placeholderColor);
        }
    }
}
