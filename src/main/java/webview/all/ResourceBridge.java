/*
 * Defines the per-request hook that ContentRules and NetworkBridge implement, and the static entry
 * that walks a view's three bridge slots in a fixed order.
 */
package webview.all;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import webview.all.WebViewController.ManagedWebView;

/** Answers a ManagedWebView's requests in its place; called on WebView's background thread. */
public abstract class ResourceBridge {
  /** The response, or null to leave the request to the next bridge or to WebView. */
  protected abstract WebResourceResponse respond(ManagedWebView view, WebResourceRequest request);

  /** Stops the bridge and answers any request still waiting. */
  public void close() {}

  /** The first response of the view's bridges, in order; null lets WebView load as usual. */
  public static WebResourceResponse interceptRequest(WebView view, WebResourceRequest request) {
    // Views of any other class carry no bridges, so WebView loads their requests normally.
    if (!(view instanceof ManagedWebView)) return null;
    ManagedWebView managed = (ManagedWebView) view;
    // The primary slot comes first, so a blocking rule answers before a request can reach the
    // secondary bridge; empty slots are skipped.
    for (ResourceBridge bridge :
        new ResourceBridge[] {managed.primaryBridge, managed.secondaryBridge, managed.tertiaryBridge}) {
      WebResourceResponse response = bridge == null ? null : bridge.respond(managed, request);
      if (response != null) return response;
    }
    return null;
  }

  /**
   * Shared by the bridges for their 403 and 502 answers: a text/plain body of zero bytes with no
   * headers.
   */
  static WebResourceResponse emptyResponse(int statusCode, String reasonPhrase) {
    return new WebResourceResponse(
        "text/plain",
        "utf-8",
        statusCode,
        reasonPhrase,
        Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }
}
