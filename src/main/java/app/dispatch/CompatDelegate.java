/*
 * One method lets a caller ask an implementer to refresh its mode.
 */
package app.dispatch;

/**
 * A delegate that re-applies its night mode when the time or the power mode changes.
 */
public interface CompatDelegate {
    void refreshMode(boolean allowRecreation, boolean force);
}
