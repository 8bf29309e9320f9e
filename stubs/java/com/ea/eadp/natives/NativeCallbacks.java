// Part of the stand-in for the game's native libraries (stubs/native): the C callbacks hand each
// call here, so that a test or the example can read what the native side heard.
package com.ea.eadp.natives;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeCallbacks {
    /** Each call as {name, arguments in order (boxed)}, oldest first. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    private NativeCallbacks() {
    }

    /** Called from C. */
    static void record(String name, Object[] args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        Log.i("NativeCallbacks", Arrays.toString(call));
        calls.add(call);
    }
}
