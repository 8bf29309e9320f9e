// Stand-in for the Facebook SDK's callback manager: it routes an activity result, by request code,
// to the handler that the SDK registered for it.
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallbackManager {
    private final Map<Integer, ResultHandler> mHandlers = new ConcurrentHashMap<>();

    private CallbackManager() {
    }

    /** Handles the result of one request code. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by the SDK's own parts; a later handler for the same code replaces the earlier one. */
    public void registerResultHandler(int requestCode, ResultHandler handler) {
        mHandlers.put(requestCode, handler);
    }

    /** Returns whether a handler took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = mHandlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
