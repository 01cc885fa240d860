// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package jp.adlantis.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** One icon slot; at fills it. */
public class AdlantisIconView extends View {

    public AdlantisIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
