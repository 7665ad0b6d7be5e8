/*
 * Runs the host's closeDialog when the browser dialog is dismissed, then sends the app an update
 * of type browserClose. A JSON error only prints its stack trace, and no update is sent.
 */
package app.browser;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrowserCloseListener implements DialogInterface.OnDismissListener {
    public final ui.BrowserHost browserRef;

    public BrowserCloseListener(ui.BrowserHost browserRef) {
        this.browserRef = browserRef;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        browserRef.browser.closeDialog();
        JSONObject obj = new JSONObject();

        try {
            obj.put("type", "browserClose");
            browserRef.browser.sendUpdate(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
