/*
 * Receives page text from WebView JavaScript and searches it with browser.tokenPattern. If
 * anything matches, it closes the browser dialog and sends every name/value pair found to the app
 * as an externalLoginComplete update. Text with no match does nothing.
 */
package app.browser;

import android.webkit.JavascriptInterface;

import com.lansavia.nomad.plugins.ChildBrowser;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenJsInterface implements TokenExtractor {

    public final ChildBrowser browser;

    public TokenJsInterface(ChildBrowser browser) {
        this.browser = browser;
    }

    @JavascriptInterface
    @Override
    public void extractTokens(String html) throws JSONException {
        Matcher matcher = browser.tokenPattern.matcher(html);

        //Search the page content for auth tokens
        if (matcher.find()) {

            JSONObject tokens = new JSONObject();
            do {
                // Group 1 is the key and group 2 the value; a repeated key keeps its last value.
                tokens.put(matcher.group(1), matcher.group(2));
            } while (matcher.find());

            // Added last, so it replaces any matched "type" key.
            tokens.put("type", "externalLoginComplete");

            browser.closeDialog();
            browser.sendUpdate(tokens);
        }
    }
}
