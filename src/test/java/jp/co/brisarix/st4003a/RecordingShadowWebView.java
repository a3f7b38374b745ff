package jp.co.brisarix.st4003a;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: keeps the last WebView given a client, so a test can finish its page load. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    public static RecordingShadowWebView last;

    @RealObject
    public WebView view;

    @Override
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        last = this;
    }
}
