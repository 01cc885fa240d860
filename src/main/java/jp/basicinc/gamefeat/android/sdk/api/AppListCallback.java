/*
 * Turns the candidate-app list in a response into the subset the manager finds installed, stores
 * that subset on the manager and reports it through reportInstalledApps, which is given the same
 * listener. The reported flag decides who finishes the listener, so that it sees one onFinish
 * either way.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import org.json.JSONArray;
import org.json.JSONObject;

class AppListCallback implements RequestCallback {
    private final AdManager manager;
    private final ResultListener listener;
    private boolean reported = false;

    AppListCallback(final AdManager manager, final ResultListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * インストール済みのアプリを抜き出して報告する
     */
    @Override
    public void onSuccess(String content) {
        try {
            // A missing key, malformed JSON or a throwing manager call all land in the catch and
            // report onError, and reported stays false.
            JSONArray items = new JSONObject(content).getJSONArray("Items");
            JSONArray packages = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                String pkg = items.getJSONObject(i).getString("package");
                if (manager.isAppInstalled(pkg)) {
                    packages.put(pkg);
                }
            }
            manager.setInstalledPackages(packages);
            manager.reportInstalledApps(packages, listener);
            // Set only after both manager calls return, so a failure partway still leaves onFinish
            // here to notify the listener.
            reported = true;
        } catch (Exception e) {
            listener.onError();
        }
    }

    @Override
    public void onError() {
        listener.onError();
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }

    /**
     * 報告した場合は InstallAppsCallback が onFinish を通知する
     */
    @Override
    public void onFinish() {
        if (!reported) {
            listener.onFinish();
        }
    }
}
