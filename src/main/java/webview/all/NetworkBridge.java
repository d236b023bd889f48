/*
 * Blocks a WebView background thread on each served request while the call to Dart runs on the
 * main thread, and joins the two through a CompletableFuture. configure builds or removes the
 * bridge in a view's secondary slot, so content rules get the first look at every request. Waiting
 * futures are tracked in a set, so close can release every blocked thread at once with a failed
 * answer.
 */
package webview.all;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import webview.all.WebViewController.ManagedWebView;

/**
 * Serves a view's requests for its active custom schemes from Dart: each goes to Dart as
 * "handleNetworkRequest" (webViewId, url, method, headers) on the browser channel, and Dart's
 * answer (status, mimeType, headers, body) becomes the response. No answer in time, an error or
 * no answer at all gives a failed response.
 */
public final class NetworkBridge extends ResourceBridge {
  /** How long a request waits for Dart. */
  static long timeoutMillis = 10_000L;

  private final MethodChannel channel;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A concurrent set, because respond adds and removes futures on WebView threads while close
   * iterates over them from another thread.
   */
  private final Set<CompletableFuture<Object>> waiting = ConcurrentHashMap.newKeySet();
  private volatile boolean closed;

  private NetworkBridge(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "com.abandoft.webview_all_android/browser");
  }

  /**
   * Serves the schemes that "schemes" names, each allowed when the view was created; none turns
   * the bridge off. Answers true.
   */
  public static Object configure(WebView view, BinaryMessenger messenger, Map<?, ?> arguments) {
    ManagedWebView managed = (ManagedWebView) view;
    List<?> named = (List<?>) arguments.get("schemes");
    List<String> schemes = new ArrayList<>();
    if (named != null) for (Object scheme : named) schemes.add((String) scheme);
    // The check runs before any state changes, so a refused scheme leaves the current bridge and
    // schemes in place. With allowed schemes app and res, naming app passes and naming ftp throws.
    if (!managed.allowedSchemes.containsAll(schemes)) {
      throw new IllegalArgumentException("Only schemes allowed when the view was created are served.");
    }
    ResourceBridge previous = managed.secondaryBridge;
    managed.secondaryBridge = schemes.isEmpty() ? null : new NetworkBridge(messenger);
    managed.activeSchemes = Collections.unmodifiableList(schemes);
    // The old bridge is closed only after the new one is installed. Its waiting requests then get
    // a 502, while new requests go to the replacement.
    if (previous != null) previous.close();
    return true;
  }

  @Override
  protected WebResourceResponse respond(ManagedWebView view, WebResourceRequest request) {
    if (!view.activeSchemes.contains(request.getUrl().getScheme())) return null;
    Map<String, Object> args = new HashMap<>();
    args.put("webViewId", view.manager.getRegistrar().getInstanceManager().getIdentifier(view));
    args.put("url", request.getUrl().toString());
    args.put("method", request.getMethod());
    args.put("headers", request.getRequestHeaders());
    CompletableFuture<Object> answer = new CompletableFuture<>();
    // The future joins the set before closed is read. A close before the read is seen there, and a
    // close after it completes this future, so no request waits out the timeout once the bridge is
    // closed.
    waiting.add(answer);
    try {
      if (closed) return failedResponse();
      // The channel call is made on the main thread, while this background thread blocks on the
      // future.
      mainHandler.post(
          () ->
              channel.invokeMethod(
                  "handleNetworkRequest",
                  args,
                  new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                      answer.complete(result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                      // An error or a missing handler on the Dart side completes the future with
                      // null, which becomes a 502 below.
                      answer.complete(null);
                    }

                    @Override
                    public void notImplemented() {
                      answer.complete(null);
                    }
                  }));
      // A timeout, a reply that is not a map or a missing status all throw, and the catch turns
      // them into a 502.
      Map<?, ?> reply = (Map<?, ?>) answer.get(timeoutMillis, TimeUnit.MILLISECONDS);
      if (reply == null) return failedResponse();
      @SuppressWarnings("unchecked")
      Map<String, String> headers = (Map<String, String>) reply.get("headers");
      byte[] body = (byte[]) reply.get("body");
      return new WebResourceResponse(
          (String) reply.get("mimeType"),
          null,
          ((Number) reply.get("status")).intValue(),
          "OK",
          headers == null ? Collections.emptyMap() : headers,
          new ByteArrayInputStream(body == null ? new byte[0] : body));
    } catch (Exception error) {
      return failedResponse();
    } finally {
      // Removal runs on every path, so the set holds only requests that are still blocked.
      waiting.remove(answer);
    }
  }

  @Override
  public void close() {
    closed = true;
    for (CompletableFuture<Object> answer : waiting) answer.complete(null);
  }

  private static WebResourceResponse failedResponse() {
    return emptyResponse(502, "Bad Gateway");
  }
}
