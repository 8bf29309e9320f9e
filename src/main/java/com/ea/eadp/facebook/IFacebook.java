/*
 * Contract for the Facebook bridge. It covers init and cleanup, login and reauthorization with a
 * native callback holder, Graph requests for user info and friends, and read-only getters on the
 * current access token.
 */
package com.ea.eadp.facebook;

import java.util.HashMap;
import java.util.List;

public interface IFacebook {
    void cleanup();

    String getAccessToken();

    String getAppId();

    long getDataAccessExpirationTime();

    List<String> getDeclinedPermissions();

    long getExpirationTime();

    long getLastRefreshTime();

    List<String> getPermissions();

    String getUserId();

    boolean hasOpenSession();

    void init();

    boolean isDataAccessExpired();

    void login(List<String> permissions, long callbackPtrHolder);

    void logout();

    void reauthorizeDataAccess(long callbackPtrHolder);

    void requestFriends(HashMap<String, String> params, long callbackPtrHolder);

    void requestUserInfo(HashMap<String, String> params, long callbackPtrHolder);
}
