/*
 * Routes a ManagedWebView's new-window and close requests to WebViewPlugin. Otherwise it loads the
 * popup's target in the opener itself.
 */
package webview.all;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The WebChromeClients that a ManagedWebView takes. */
public final class WebChromeClientProxy {
  private WebChromeClientProxy() {}

  /**
   * Sends new-window and close requests to WebViewPlugin. Without a delegate for the opener, the
   * popup's URL goes to the opener's WebViewClient, and no second window is kept.
   */
  public static class SecureWebChromeClient extends WebChromeClient {
    /**
     * The opener's client, set from outside. While it is null, every popup URL loads in the
     * opener.
     */
    private WebViewClient webViewClient;

    public void setWebViewClient(WebViewClient webViewClient) {
      this.webViewClient = webViewClient;
    }

    @Override
    public boolean onCreateWindow(
        WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      Boolean handled = WebViewPlugin.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
      if (handled != null) return handled;
      // A window that only catches the popup's first navigation and hands it to the opener.
      WebView window = new WebView(view.getContext());
      window.setWebViewClient(
          new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView popup, WebResourceRequest request) {
              // The opener's client is asked with the opener view, not the popup. The opener loads
              // the URL only when that client does not take it.
              if (webViewClient == null || !webViewClient.shouldOverrideUrlLoading(view, request)) {
                view.loadUrl(request.getUrl().toString());
              }
              // After the popup is destroyed, returning true keeps it from loading anything.
              popup.destroy();
              return true;
            }
          });
      ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
      // Handing the window through the transport and sending the message is what lets WebView
      // route the popup's first navigation to it.
      resultMsg.sendToTarget();
      return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
      WebViewPlugin.onCloseWindow(window);
    }
  }

  /** A SecureWebChromeClient that Dart creates and sets on a view. */
  public static class WebChromeClientImpl extends SecureWebChromeClient {}
}
