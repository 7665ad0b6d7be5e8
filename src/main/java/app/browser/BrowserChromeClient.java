package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

public final class BrowserChromeClient extends WebChromeClient {

    public final ui.BrowserHost browserRef;

    public BrowserChromeClient(ui.BrowserHost browserRef) {
        this.browserRef = browserRef;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // New-window requests open the hit-test link in an external app via ACTION_VIEW; returning
        // false means the WebView creates no window. A window opened by script has no link, and a
        // link no app handles opens nothing.
        HitTestResult result = view.getHitTestResult();
        String data = result.getExtra();
        if (data == null) {
            return false;
        }
        Context context = view.getContext();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException ignore) {
        }
        return false;
    }

    @Override
    public final void onProgressChanged(WebView webview, int progress) {
        // At 100 percent the bar is hidden as INVISIBLE, which keeps its layout space.
        if (progress == 100) {
            this.browserRef.browser.progressBar.setVisibility(View.INVISIBLE);
        }

    }
}
