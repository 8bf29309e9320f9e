// Stand-in for Play Integrity's IntegrityManager (served only as an AAR; the real one asks the Play
// Store). It checks the nonce as the service would and makes the token itself from the nonce and the
// package: base64url(JSON payload) "." base64url(SHA-256 of the payload), with no padding.
package com.google.android.play.core.integrity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class IntegrityManager {
    private static final int MIN_NONCE_LENGTH = 16;
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /** The task succeeds with a token, or fails when the service would refuse the nonce. */
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce();
        try {
            if (nonce == null) {
                return new DoneTask(null, new IllegalArgumentException("Nonce is missing."));
            }
            if (nonce.length() < MIN_NONCE_LENGTH) {
                return new DoneTask(null, new IllegalArgumentException(
                        "Nonce is too short: " + nonce.length() + " characters, at least " + MIN_NONCE_LENGTH + " needed."));
            }
            try {
                Base64.getUrlDecoder().decode(nonce);
            } catch (IllegalArgumentException e) {
                return new DoneTask(null, new IllegalArgumentException("Nonce is not URL-safe Base64: " + e.getMessage()));
            }
            String payload = "{\"requestPackageName\":\"" + packageName + "\",\"nonce\":\"" + nonce + "\"}";
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            return new DoneTask(new IntegrityTokenResponse(encoder.encodeToString(bytes) + "." + encoder.encodeToString(digest)), null);
        } catch (Exception e) {
            return new DoneTask(null, e);
        }
    }

    /**
     * A task that is already done. As with the real tasks, each listener hears the outcome on the
     * main thread, posted after the call that adds it.
     */
    private static final class DoneTask extends Task<IntegrityTokenResponse> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final IntegrityTokenResponse result;
        private final Exception exception;

        DoneTask(IntegrityTokenResponse result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<IntegrityTokenResponse> addOnSuccessListener(OnSuccessListener<? super IntegrityTokenResponse> listener) {
            if (exception == null) {
                mainHandler.post(() -> listener.onSuccess(result));
            }
            return this;
        }

        @Override
        public Task<IntegrityTokenResponse> addOnFailureListener(OnFailureListener listener) {
            if (exception != null) {
                mainHandler.post(() -> listener.onFailure(exception));
            }
            return this;
        }

        /** These tasks are never canceled, so the listener is never called. */
        @Override
        public Task<IntegrityTokenResponse> addOnCanceledListener(OnCanceledListener listener) {
            return this;
        }
    }
}
