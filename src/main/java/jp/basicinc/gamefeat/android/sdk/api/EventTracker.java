/*
 * Process-wide event reporter. getInstance creates the single instance lazily. sendEvent issues a
 * GET that carries the manager's uuid and site id with the screen and count. Every response
 * callback is empty, so the outcome of a report is dropped.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import android.content.Context;

public class EventTracker implements RequestCallback {
    private static EventTracker instance;

    /**
     * The context argument plays no part in creating the instance.
     */
    public static EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * イベントを報告する
     */
    public void sendEvent(Context context, int screen, int count) {
        AdManager manager = AdManager.getInstance(context);
        new HttpTask(this).get("https://www.gamefeat.net/api/v1/reportEvent?uuid="
                + manager.uuid + "&site_id=" + manager.siteId + "&screen="
                + screen + "&count=" + count);
    }

    @Override
    public void onSuccess(String content) {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }
}
