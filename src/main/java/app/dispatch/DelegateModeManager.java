/*
 * An immutable pairing of a CompatDelegate with an int kind, both fixed in the constructor.
 */
package app.dispatch;

/**
 * The receiver of id 0: a night-mode delegate to refresh, with its kind.
 */
public final class DelegateModeManager {
    public final int kind;
    public final CompatDelegate delegate;

    public DelegateModeManager(CompatDelegate delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }
}
