package csdk.gluapptracking.util.log;

/**
 * Standard lines for an SDK's version and its configuration.
 */
public final class YLoggers {
    private YLoggers() {
    }

    public static void sdkVersion(YLogger log, String sdk, String version) {
        log.d("SDK.VERSION", "sdk", sdk, "version", version);
    }

    /**
     * keysAndValues are key / value pairs describing the configuration.
     */
    public static void sdkConfiguration(YLogger log, String sdk, Object... keysAndValues) {
        Object[] all = new Object[keysAndValues.length + 2];
        all[0] = "sdk";
        all[1] = sdk;
        System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
        log.d("SDK.CONFIGURATION", all);
    }
}
