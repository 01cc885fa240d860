/*
 * Handles the reply to AdManager.requestUuid. On success it reads Items.uuid from the JSON, sets
 * it on the manager, saves it to the manager's preferences and then calls the listener. Cancel,
 * finish and error are passed straight to the listener.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import android.content.SharedPreferences;

import org.json.JSONObject;

class UuidResponseHandler implements RequestCallback {
    final AdManager manager;
    private final ResultListener listener;

    UuidResponseHandler(final AdManager manager,
            final ResultListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        listener.onCancel();
    }

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject root = new JSONObject(content);
            // A reply missing Items or uuid throws, so the listener gets onError and the manager
            // keeps its previous uuid.
            manager.uuid = root.getJSONObject("Items").getString("uuid");
            SharedPreferences pref = manager.getPrefs();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uuid", manager.uuid);
            editor.commit();
            // Called only after the uuid has been committed to preferences.
            listener.onSuccess();
        } catch (Exception e) {
            listener.onError();
        }
    }

    @Override
    public void onFinish() {
        listener.onFinish();
    }

    @Override
    public void onError() {
        listener.onError();
    }
}
