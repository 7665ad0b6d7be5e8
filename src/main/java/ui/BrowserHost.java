package ui;

/**
 * Holds the in-app browser for the clients of its WebView and dialog.
 */
public final class BrowserHost {
    public final Object browser;

    public BrowserHost(Object browser) {
        this.browser = browser;
    }
}
