/*
 * Requests a Play Integrity token for a nonce the caller supplies and hands the outcome back to
 * native code through onCallback, keyed by the ptrHolder value passed in. The request runs
 * asynchronously in Play services. Success, failure, cancellation and a synchronous throw each
 * report through onCallback. On success the token is paired with a hash from getDeviceHash. On any
 * error only the message is set, and the token and device identifier are null.
 */
package com.ea.eadp.authentication;

import android.os.Build;
import android.util.Base64;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlayIntegrity {
    /**
     * Builds the manager from ApplicationLifecycle's current activity and puts the nonce into the
     * request unchanged. The method returns at once, and the result arrives later on one of the
     * listeners below.
     */
    public static void requestIntegrityToken(long ptrHolder, String nonce) {
        try {
            IntegrityManagerFactory.create(ApplicationLifecycle.getInstance().getCurrentActivity()).requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build()).addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                public void onSuccess(IntegrityTokenResponse playIntegrityTokenResponse) {
                    try {
                        // The device hash is computed only after the token arrives. If that
                        // throws, the token is dropped and the catch below reports an error
                        // instead.
                        PlayIntegrity.onCallback(ptrHolder, null, playIntegrityTokenResponse.token(), PlayIntegrity.getDeviceHash());
                    } catch (Exception e) {
                        PlayIntegrity.onCallback(ptrHolder, String.format("IntegrityTokenRequest failed with exception:\nCause:%s", e.getMessage()), null, null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {
                    PlayIntegrity.onCallback(ptrHolder, String.format("IntegrityTokenRequest failed with exception:\nCause:%s", e.getMessage()), null, null);
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                public void onCanceled() {
                    // Cancellation has no exception, so it reports a fixed message.
                    PlayIntegrity.onCallback(ptrHolder, "IntegrityTokenRequest canceled by the service", null, null);
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while building or submitting the request, so the native side
            // still gets an error report.
            onCallback(ptrHolder, String.format("requestIntegrityToken() resulted in exception\nCause:%s", e.getMessage()), null, null);
        }
    }

    /**
     * Implemented in native code. ptrHolder is passed back untouched so the native side can match
     * the result to its request. On success errorMessage is null; on error the other two strings
     * are null.
     */
    private static native void onCallback(long ptrHolder, String errorMessage, String integrityToken, String deviceIdentifier);

    /**
     * SHA-256 over manufacturer, product, model, device, board and CPU count, joined with no
     * separators. For example, 8 cores appends "8". Base64.DEFAULT ends the 44-character result in
     * a newline.
     */
    private static String getDeviceHash() throws NoSuchAlgorithmException {
        // data.getBytes below encodes this string with the platform default charset before
        // hashing.
        String data = Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + Build.DEVICE + Build.BOARD
                + Runtime.getRuntime().availableProcessors();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data.getBytes());
        return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
    }
}
