// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package jp.co.imobile.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Icon ad block usable from a layout; with no ad network here it shows only its children. */
public class AdIconView extends LinearLayout {

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
