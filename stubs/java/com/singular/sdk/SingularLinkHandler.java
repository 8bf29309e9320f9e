// Stand-in for the Singular SDK's link callback (no registry here serves it).
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
