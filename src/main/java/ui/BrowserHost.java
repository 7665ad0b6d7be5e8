/*
 * Final reference set once in the constructor; clients reach the plugin's state through browser.
 */
package ui;

import com.lansavia.nomad.plugins.ChildBrowser;

/**
 * Holds the in-app browser for the clients of its WebView and dialog.
 */
public final class BrowserHost {
    public final ChildBrowser browser;

    public BrowserHost(ChildBrowser browser) {
        this.browser = browser;
    }
}
