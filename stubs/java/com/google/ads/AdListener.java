// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package com.google.ads;

public interface AdListener {

    /** A banner arrived. */
    void a(Ad ad);

    /** The request failed. */
    void a(Ad ad, AdRequest.ErrorCode errorCode);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);
}
