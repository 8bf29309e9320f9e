package csdk.gluapptracking.util.log;

/**
 * Loggers tagged with the class's simple name.
 */
public final class YLoggerFactory {
    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }
}
