/*
 * A completion listener for a Task that yields a string: when the task finishes it answers one
 * Cordova callback, with the result as success or with a message as error.
 */
package app.notifications;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;

/**
 * Answers getDeviceToken with the push token, or with the task's failure.
 */
public final class TokenListener implements OnCompleteListener<String> {
    public final CallbackContext callbackContext;
    public final int kind;

    public TokenListener(CallbackContext callbackContext, int kind) {
        this.callbackContext = callbackContext;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            callbackContext.success(task.getResult());
        } else {
            // A failed task may carry no exception, so a fixed message is sent in that case
            // instead of calling getMessage on null.
            callbackContext.error(task.getException() != null ? task.getException().getMessage() : "Fetching the token failed");
        }
    }
}
