// A plain stand-in for the outside ad SDK (no registry serves it), called members only.
package com.google.ads;

public interface Ad {

    /** Stops a pending request. */
    void a();
}
