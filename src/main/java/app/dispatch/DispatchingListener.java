/*
 * An immutable AdbStateListener that holds an untyped target and the int kind telling how that
 * target is treated; the class itself has no behaviour.
 */
package app.dispatch;

import adb.AdbStateListener;

/**
 * The target that DispatchingReceiver acts on when USB debugging is found, picked by kind. Kind 24
 * is a LocalSecurityPlugin, which notifies and closes the app; other kinds only log.
 */
public final class DispatchingListener implements AdbStateListener {
    public final int kind;
    public final Object target;

    public DispatchingListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
