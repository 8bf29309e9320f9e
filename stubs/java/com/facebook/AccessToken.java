// Stand-in for the Facebook SDK's access token: the granted token, its permissions and dates, and
// the process-wide current token.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static volatile AccessToken sCurrent;
    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Set<String> mDeclinedPermissions;
    private final Date mExpires;
    private final Date mLastRefresh;
    private final Date mDataAccessExpirationTime;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Date expires, Date lastRefresh, Date dataAccessExpirationTime) {
        // Nothing is checked here; the SDK rejects an empty token, app id or user id.
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        mDeclinedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(declinedPermissions));
        mExpires = new Date(expires.getTime());
        mLastRefresh = new Date(lastRefresh.getTime());
        mDataAccessExpirationTime = new Date(dataAccessExpirationTime.getTime());
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Only stores the token in this field; the SDK also caches it in shared preferences and
     * broadcasts the change, which this stub does not.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public Set<String> getDeclinedPermissions() {
        return mDeclinedPermissions;
    }

    public Date getExpires() {
        return new Date(mExpires.getTime());
    }

    public Date getLastRefresh() {
        return new Date(mLastRefresh.getTime());
    }

    public Date getDataAccessExpirationTime() {
        return new Date(mDataAccessExpirationTime.getTime());
    }

    public boolean isExpired() {
        return !new Date().before(mExpires);
    }

    public boolean isDataAccessExpired() {
        return !new Date().before(mDataAccessExpirationTime);
    }
}
