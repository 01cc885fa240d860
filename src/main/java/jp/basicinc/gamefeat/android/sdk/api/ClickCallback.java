/*
 * Click-report callback whose outcome only reaches the manager's debug log, with the response body
 * logged as it came; cancel and finish do nothing.
 */
package jp.basicinc.gamefeat.android.sdk.api;

class ClickCallback implements RequestCallback {
    private final AdManager manager;

    ClickCallback(final AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String content) {
        manager.logDebug("CLICK:" + content);
    }

    @Override
    public void onError() {
        manager.logDebug("CLICK_ERROR");
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }
}
