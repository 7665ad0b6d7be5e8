/*
 * A Runnable that hands script to the plugin's WebView through loadUrl, so script has to be text
 * the WebView can load, such as a javascript: URL.
 */
package app.tasks;

import org.apache.cordova.CordovaPlugin;

/**
 * Runs an event script in the page; it must run on the UI thread. Kind 11 is a document event.
 */
public final class EventRunnable implements Runnable {
    public final CordovaPlugin plugin;
    public final String script;
    public final int kind;

    public EventRunnable(CordovaPlugin plugin, String script, int kind) {
        this.plugin = plugin;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public void run() {
        plugin.webView.loadUrl(script);
    }
}
