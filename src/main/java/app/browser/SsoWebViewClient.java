package app.browser;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lansavia.nomad.plugins.ChildBrowser;

import java.io.ByteArrayInputStream;

import org.json.JSONException;

public final class SsoWebViewClient extends WebViewClient {
    public final ChildBrowser browser;

    public SsoWebViewClient(ChildBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        try {
            // Closes the dialog after every page load while ssoLogout is set; a missing option
            // only logs.
            if (this.browser.options.getBoolean("ssoLogout")) {
                this.browser.closeDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called off the UI thread, so token scripts are posted to the view instead of run here.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        try {
            //Exit early if not SSO login attempt
            if(!browser.options.getBoolean("ssoLogin"))
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing ssoLogin option lets the request load normally.
            return null;
        }


        String url = request.getUrl().toString();

        if (this.browser.interceptPattern.matcher(url).find()) {
            //On a matching request, async run script to fetch tokens from localStorage
            view.post(new TokenScriptRunnable(view, 0));

            //Serve a stub script in place of the requested one
            ByteArrayInputStream inputStream = new ByteArrayInputStream("$=function(){}".getBytes());
            // Returning a response keeps the real script from loading; the stub only defines $ as
            // a no-op function.
            return new WebResourceResponse("application/javascript", "utf-8", inputStream);
        } else {
            //Otherwise async run script to search the page HTML for tokens
            view.post(new TokenScriptRunnable(view, 1));
            // Null lets the request load normally; every non-matching request queues one more HTML
            // scan.
            return null;
        }
    }
}
