// Stand-in for Play Integrity's IntegrityManagerFactory (served only as an AAR; the real one talks
// to the Play Store, which is not here).
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    /** A manager for the calling app's package. */
    public static IntegrityManager create(Context context) {
        return new IntegrityManager(context.getPackageName());
    }
}
