// Stand-in for the Facebook SDK's profile: the signed-in user's id and the process-wide current
// profile.
package com.facebook;

public final class Profile {
    private static volatile Profile sCurrent;
    private final String mId;

    public Profile(String id) {
        mId = id;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }
}
