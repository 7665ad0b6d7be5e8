/*
 * Runs a javascript: URL in the WebView that passes token data back to
 * NativeInterface.extractTokens. The mode picks whether that data comes from localStorage or from
 * the page markup.
 */
package app.browser;

import android.webkit.WebView;

public final class TokenScriptRunnable implements Runnable {

    public final int mode;
    public final WebView webView;

    public TokenScriptRunnable(WebView webView, int mode) {
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 sends the three localStorage entries as one JSON string.
                this.webView.loadUrl("javascript:NativeInterface.extractTokens(JSON.stringify({access_token:localStorage.getItem('_AuthAccessToken')," +
                        "refresh_token:localStorage.getItem('_AuthRefreshToken')," +
                        "download_token:localStorage.getItem('_DownloadToken')}));");
                break;
            default:
                // Any other mode sends the whole page markup, wrapped again in html tags, for the
                // pattern search.
                this.webView.loadUrl("javascript:NativeInterface.extractTokens('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }

    }
}
