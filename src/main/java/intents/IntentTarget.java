/*
 * One-method callback that hands an Intent to its implementer and returns nothing.
 */
package intents;

import android.content.Intent;

/**
 * The receiver of id 1: whatever handles the broadcast intent itself.
 */
public interface IntentTarget {
    void handleIntent(Intent intent);
}
