/*
 * Contract for a JavaScript-callable receiver of page text to scan for tokens.
 */
package app.browser;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

public interface TokenExtractor {
    @JavascriptInterface
    void extractTokens(String html) throws JSONException;
}
