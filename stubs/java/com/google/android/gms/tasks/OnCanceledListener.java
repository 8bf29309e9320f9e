// Stand-in for Google Play services' OnCanceledListener (served only as an AAR).
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
