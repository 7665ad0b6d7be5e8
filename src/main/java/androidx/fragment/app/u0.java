package androidx.fragment.app;

/**
 * Log level arithmetic for Logger: the internal levels run 1 (debug) to 4 (error), their stored
 * and displayed ordinals 0 to 3.
 */
public final class u0 {
    private u0() {
    }

    /** The ordinal of a log level. */
    public static int e(int level) {
        return level - 1;
    }
}
