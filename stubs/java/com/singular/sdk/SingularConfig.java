// Stand-in for the Singular SDK's init settings (no registry here serves it): it keeps what it is
// given for Singular.init.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public String customUserId;
    public Intent linkIntent;
    public SingularLinkHandler linkHandler;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withCustomUserId(String id) {
        customUserId = id;
        return this;
    }

    /** The intent whose data may hold a Singular link, and who receives the resolved link. */
    public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
        linkIntent = intent;
        linkHandler = handler;
        return this;
    }
}
