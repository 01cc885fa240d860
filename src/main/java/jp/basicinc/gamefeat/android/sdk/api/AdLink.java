/*
 * Immutable pair of an id and an ad id, both fixed by the constructor and only read afterwards.
 */
package jp.basicinc.gamefeat.android.sdk.api;

public class AdLink {
    private final String id;
    private final String adId;

    public AdLink(final String id, final String adId) {
        this.id = id;
        this.adId = adId;
    }

    public String getId() {
        return id;
    }

    public String getAdId() {
        return adId;
    }
}
