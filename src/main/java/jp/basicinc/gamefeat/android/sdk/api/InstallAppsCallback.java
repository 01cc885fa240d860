/*
 * Forwards the outcome of the installed-apps report one to one to a ResultListener. The response
 * body is logged in debug before success is signalled. Error, cancel and finish are passed through
 * unchanged.
 */
package jp.basicinc.gamefeat.android.sdk.api;

class InstallAppsCallback implements RequestCallback {
    private final AdManager manager;
    private final ResultListener listener;

    InstallAppsCallback(final AdManager manager,
            final ResultListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String content) {
        manager.logDebug("INSTALL_APPS:" + content);
        listener.onSuccess();
    }

    @Override
    public void onError() {
        listener.onError();
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }

    @Override
    public void onFinish() {
        listener.onFinish();
    }
}
