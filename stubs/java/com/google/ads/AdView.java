// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * No ad network is reachable here: every request fails with NETWORK_ERROR, reported to the
 * listener later on the main looper, as the real one answers.
 */
public class AdView extends RelativeLayout implements Ad, Runnable {

    private AdListener listener;
    private boolean loading = false;

    public AdView(Activity activity) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Does nothing while a request is pending. */
    public void loadAd(AdRequest request) {
        if (!loading) {
            loading = true;
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    @Override
    public void run() {
        if (loading && listener != null) {
            loading = false;
            listener.a(this, AdRequest.ErrorCode.NETWORK_ERROR);
        }
    }

    /** Stops a pending request. */
    @Override
    public void a() {
        loading = false;
    }

    /** Destroys the view: stops loading and drops the listener. */
    public void b() {
        a();
        listener = null;
    }
}
