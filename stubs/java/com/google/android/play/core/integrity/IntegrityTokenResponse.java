// Stand-in for Play Integrity's IntegrityTokenResponse (served only as an AAR).
package com.google.android.play.core.integrity;

public class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
