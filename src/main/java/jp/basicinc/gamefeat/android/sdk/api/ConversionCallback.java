/*
 * Handles the answer to a conversion report for one pid, which is a key in the JSON that the
 * manager stores under the "cpi" preference. A Status of "OK" removes that entry. Any other
 * status, or content that won't parse, goes through onError, which stamps cv_time on the entry and
 * keeps it. Both paths rewrite the whole JSON string.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import android.content.SharedPreferences;

import org.json.JSONObject;

class ConversionCallback implements RequestCallback {
    private final AdManager manager;
    private final String pid;
    private final long cvTime;

    ConversionCallback(final AdManager manager, final String pid,
            final long cvTime) {
        this.manager = manager;
        this.pid = pid;
        // Zero means no time was given, so the time at which this callback was created is used
        // instead.
        this.cvTime = cvTime != 0 ? cvTime : System.currentTimeMillis();
    }

    @Override
    public void onSuccess(String content) {
        try {
            if ("OK".equals(new JSONObject(content).getString("Status"))) {
                manager.logDebug("CV_OK:" + pid);
                JSONObject json = manager.getCpiJson();
                if (json != null) {
                    json.remove(pid);
                    save(json);
                }
                return;
            }
        } catch (Exception e) {
            // ignore
        }
        // Reached both for a status other than OK and for content that fails to parse.
        onError();
    }

    /**
     * 報告に失敗したら cv_time を記録してリトライ対象にする
     */
    @Override
    public void onError() {
        manager.logDebug("CV_NG:" + pid);
        try {
            JSONObject json = manager.getCpiJson();
            // A pid already removed from the JSON is left alone, so an error after removal does
            // not bring it back.
            if (json != null && json.has(pid)) {
                json.getJSONObject(pid).put("cv_time", cvTime);
                save(json);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void save(JSONObject json) {
        SharedPreferences.Editor editor = manager.getPrefs().edit();
        editor.putString("cpi", json.toString());
        editor.commit();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }
}
