/*
 * Outcome listener, without a body, that the SDK callbacks forward to.
 */
package jp.basicinc.gamefeat.android.sdk.api;

public interface ResultListener {
    void onSuccess();

    void onError();

    void onCancel();

    void onFinish();
}
