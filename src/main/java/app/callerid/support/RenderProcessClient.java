package app.callerid.support;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

/**
 * A WebViewRenderProcessClient implementation to respond to
 * webview issues
 */
public final class RenderProcessClient extends WebViewRenderProcessClient
{

    @Override
    public final void onRenderProcessResponsive (WebView view, WebViewRenderProcess renderer)
    {
        // Nothing to do once the renderer responds again
    }


    /**
     * Passing true also removes the disk cache files. The unresponsive renderer itself is not
     * terminated here.
     */
    @Override
    public final void onRenderProcessUnresponsive (WebView view, WebViewRenderProcess renderer)
    {
        /* The renderer stopped responding: clear the webview's cache. */
        view.clearCache(true);
    }

}
