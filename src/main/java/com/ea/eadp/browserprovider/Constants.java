package com.ea.eadp.browserprovider;

/** Names that CustomTabActivity and the sign-in redirect share. */
public class Constants {
    public static final String EXTRA_URL = "com.ea.eadp.browserprovider.EXTRA_URL";
    public static final String EXTRA_ERROR = "com.ea.eadp.browserprovider.EXTRA_ERROR";
    public static final String CUSTOM_TAB_REDIRECT_ACTION = "com.ea.eadp.browserprovider.CUSTOM_TAB_REDIRECT";
}
