// Stand-in for Play Integrity's IntegrityTokenRequest (served only as an AAR).
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {
    private final String nonce;

    private IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    String nonce() {
        return nonce;
    }

    public static class Builder {
        private String nonce;

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        /** Takes the nonce as given; the manager checks it. */
        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce);
        }
    }
}
