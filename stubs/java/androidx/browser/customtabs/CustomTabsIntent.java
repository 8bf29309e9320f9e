// Stand-in for AndroidX Browser's CustomTabsIntent (served only as an AAR that needs further AARs):
// a VIEW intent carrying the tab's settings as extras, started for a URL.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public static final int SHARE_STATE_DEFAULT = 0;
    public static final int SHARE_STATE_ON = 1;
    public static final int SHARE_STATE_OFF = 2;
    static final String EXTRA_URL_BAR_HIDING = "androidx.browser.customtabs.extra.URL_BAR_HIDING";
    static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";

    /** The VIEW intent that launchUrl starts. */
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /** Sets the URL as the intent's data and starts it from the context. */
    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private boolean urlBarHiding;
        private int shareState = SHARE_STATE_DEFAULT;

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            urlBarHiding = enabled;
            return this;
        }

        public Builder setShareState(int shareState) {
            if (shareState < SHARE_STATE_DEFAULT || shareState > SHARE_STATE_OFF) {
                throw new IllegalArgumentException("Invalid value for the shareState argument");
            }
            this.shareState = shareState;
            return this;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(EXTRA_URL_BAR_HIDING, urlBarHiding);
            intent.putExtra(EXTRA_SHARE_STATE, shareState);
            return new CustomTabsIntent(intent);
        }
    }
}
