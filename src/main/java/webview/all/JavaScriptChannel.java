/*
 * Carries page messages for one named channel to Dart. The JavascriptInterface entry runs on a
 * WebView thread, so postMessage moves to the main thread before it sends through WebViewApi.
 */
package webview.all;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/** A named channel whose page messages reach Dart, on the main thread, with the channel's id. */
public class JavaScriptChannel {
  public final String name;
  private final WebViewApi api;

  public JavaScriptChannel(WebViewApi api, String name) {
    this.api = api;
    this.name = name;
  }

  public void postMessage(String message, String origin, boolean isMainFrame) {
    ApiRegistrar registrar = api.getRegistrar();
    registrar.runOnMainThread(
        () -> {
          Map<String, Object> args = new HashMap<>();
          // The id is looked up at send time, so a channel never added to the instance manager
          // sends a null channelId.
          args.put("channelId", registrar.getInstanceManager().getIdentifier(this));
          args.put("message", message);
          args.put("origin", origin);
          args.put("isMainFrame", isMainFrame);
          api.sendToDart("onJavaScriptChannelMessage", args);
        });
  }

  /** The page's name.postMessage(text) where this object itself is exposed to it. */
  @JavascriptInterface
  public void postMessage(String message) {
    // Messages from this entry carry no origin and are marked as coming from the main frame.
    postMessage(message, null, true);
  }
}
