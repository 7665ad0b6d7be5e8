/*
 * Two static wrappers over RoleManager, both fixed to the call-screening role. One checks whether
 * the app already holds the role; the other builds the system request Intent, which the caller
 * must start itself.
 */
package roles;

import android.app.role.RoleManager;
import android.content.Intent;

/**
 * The call-screening role (API 29 and later), which CallerIdService needs to screen calls.
 */
public final class RoleHelper {
    private RoleHelper() {
    }

    public static boolean isRoleHeld(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public static Intent createRoleRequestIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
    }
}
