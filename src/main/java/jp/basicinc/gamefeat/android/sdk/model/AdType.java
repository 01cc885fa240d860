/*
 * Ad kinds, each bound to a fixed endpoint URL that getUrl returns. Only DEFAULT is declared.
 */
package jp.basicinc.gamefeat.android.sdk.model;

public enum AdType {
    DEFAULT("https://www.gamefeat.net/api/v1/appWall");

    private final String url;

    AdType(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
