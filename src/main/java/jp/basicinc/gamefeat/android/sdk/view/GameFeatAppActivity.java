/*
 * Full-screen WebView activity that loads the manager's base URL and intercepts navigation. Links
 * the manager does not recognise load in the WebView itself. Recognised links are parsed and
 * opened through their url parameter, or through the store when that parameter is empty, and the
 * WebView does not load them.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.basicinc.gamefeat.android.sdk.api.AdLink;
import jp.basicinc.gamefeat.android.sdk.api.AdManager;

public class GameFeatAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new AdWallClient());
        setContentView(webView);
        webView.loadUrl(AdManager.getInstance(this).buildBaseUrl());
    }

    /**
     * gamefeat:// のリンクは広告として開き、それ以外はその場で読み込む
     */
    private class AdWallClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdManager manager = AdManager.getInstance(GameFeatAppActivity.this);
            if (manager.isNotGameFeatLink(url)) {
                return false;
            }
            AdLink link = manager.parseAdLink(url);
            String adUrl = manager.extractUrlParam(url);
            // An empty url parameter means the link has no target of its own, so the store is
            // opened for it instead.
            if (adUrl.length() != 0) {
                manager.openAdLink(GameFeatAppActivity.this, link, adUrl);
            } else {
                manager.openStore(GameFeatAppActivity.this, link);
            }
            // Returning true tells the WebView that the link has been handled here and must not be
            // loaded.
            return true;
        }
    }
}
