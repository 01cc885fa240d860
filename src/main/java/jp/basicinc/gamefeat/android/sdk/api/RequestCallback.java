/*
 * Receives one request's outcome: success with a body, error, cancel, then finish.
 */
package jp.basicinc.gamefeat.android.sdk.api;

public interface RequestCallback {
    void onSuccess(String content);

    void onError();

    void onCancel();

    void onFinish();
}
