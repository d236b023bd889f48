/*
 * Checks two ways the plug-in answers a web view's resource requests: content rules set from Dart,
 * which block matching URLs with an empty 403, and a network bridge that asks Dart to serve chosen
 * schemes. Each request runs as Android runs it, on a background thread through the view's
 * WebViewClient, while the test thread idles the main looper so the plug-in's channel traffic can
 * proceed. dart() replaces the Host recorder on the browser channel, and toDart records what the
 * bridge sends. Rules are checked before the bridge, and a failure, silence or a destroyed view
 * ends a bridged request with 502.
 */
package webview.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceBridgeTest {
  private final Host host = new Host();
  /** The calls that reached Dart's browser channel, once dart() has replaced the recorder. */
  private final List<MethodCall> toDart = new CopyOnWriteArrayList<>();

  @Test
  public void contentRulesBlockMatchingRequestsAndReplaceOldRules() throws Exception {
    long id = host.createWebView();
    WebView view = host.view(id);
    // The answer is 1 for this one-rule list.
    assertEquals(1, host.call(Host.BROWSER, "setContentRules", "webViewId", id, "rules", Arrays.asList(block("ads\\."))).value);
    // url-filter is a regular expression, so ads\\. matches the literal "ads." in the host.
    WebResourceResponse blocked = intercept(view, "https://ads.example.com/banner.js");
    assertEquals(403, blocked.getStatusCode());
    // A blocked request gets an empty body.
    assertEquals(0, body(blocked).length);
    assertNull(intercept(view, "https://example.com/"));

    // New rules replace the old.
    host.call(Host.BROWSER, "setContentRules", "webViewId", id, "rules", Arrays.asList(block("tracker")));
    assertNull(intercept(view, "https://ads.example.com/banner.js"));
    assertEquals(403, intercept(view, "https://example.com/tracker.js").getStatusCode());

    // A list with one malformed rule changes nothing: not even its good rules apply.
    Map<String, Object> notABlock = block("example");
    notABlock.put("action", Collections.singletonMap("type", "allow"));
    // Each of these lists fails: one has an action other than block, one has a filter that isn't a
    // valid regular expression, and one has a null action. After each, the tracker rule still
    // blocks and example.com still loads.
    for (Object bad : new Object[] {notABlock, block("("), Collections.singletonMap("action", null)}) {
      Host.Reply reply =
          host.call(Host.BROWSER, "setContentRules", "webViewId", id, "rules", Arrays.asList(block("example"), bad));
      assertEquals("network_configuration", reply.code);
      assertEquals(403, intercept(view, "https://example.com/tracker.js").getStatusCode());
      assertNull(intercept(view, "https://example.com/"));
    }
  }

  @Test
  public void networkBridgeServesActiveSchemesFromDart() throws Exception {
    // The allowedSchemes set at creation limit what configureNetworkBridge may activate.
    long id = host.createWebView("allowedSchemes", Arrays.asList("myapp", "other"));
    WebView view = host.view(id);
    dart(
        (call, result) -> {
          Map<String, Object> answer = new HashMap<>();
          answer.put("status", 201);
          answer.put("mimeType", "text/html");
          answer.put("headers", Collections.singletonMap("X-From", "dart"));
          answer.put("body", "<p>hi</p>".getBytes());
          result.success(answer);
        });
    assertEquals("network_configuration",
        host.call(Host.BROWSER, "configureNetworkBridge", "webViewId", id, "schemes", Arrays.asList("myapp", "evil")).code);
    assertNull(intercept(view, "myapp://app/index.html"));
    assertEquals(true,
        host.call(Host.BROWSER, "configureNetworkBridge", "webViewId", id, "schemes", Arrays.asList("myapp")).value);

    // Dart's status, MIME type, headers and body all carry over into the response.
    WebResourceResponse response = intercept(view, "myapp://app/index.html");
    assertEquals(201, response.getStatusCode());
    assertEquals("text/html", response.getMimeType());
    assertEquals("dart", response.getResponseHeaders().get("X-From"));
    assertArrayEquals("<p>hi</p>".getBytes(), body(response));
    // Exactly one call reached Dart, carrying the view id, the URL and the method.
    assertEquals(1, toDart.size());
    Map<?, ?> sent = (Map<?, ?>) toDart.get(0).arguments;
    assertEquals("handleNetworkRequest", toDart.get(0).method);
    assertEquals(id, ((Number) sent.get("webViewId")).longValue());
    assertEquals("myapp://app/index.html", sent.get("url"));
    assertEquals("GET", sent.get("method"));

    // Allowed but not active, and ordinary schemes, load as usual without asking Dart.
    assertNull(intercept(view, "other://app/"));
    assertNull(intercept(view, "https://example.com/"));
    assertEquals(1, toDart.size());
  }

  @Test
  public void networkBridgeFailsWithinTheBoundWhenDartFailsOrIsSilent() throws Exception {
    // timeoutMillis is static, so the finally block restores it and other tests keep the default.
    long saved = NetworkBridge.timeoutMillis;
    try {
      NetworkBridge.timeoutMillis = 300;
      long id = host.createWebView("allowedSchemes", Arrays.asList("myapp"));
      WebView view = host.view(id);
      host.call(Host.BROWSER, "configureNetworkBridge", "webViewId", id, "schemes", Arrays.asList("myapp"));
      // An error, notImplemented, a null success and no answer at all must each end in 502.
      MethodChannel.MethodCallHandler[] answers = {
        (call, result) -> result.error("boom", "failed", null),
        (call, result) -> result.notImplemented(),
        (call, result) -> result.success(null),
        (call, result) -> {} // silence
      };
      for (MethodChannel.MethodCallHandler answer : answers) {
        dart(answer);
        long started = System.nanoTime();
        assertEquals(502, intercept(view, "myapp://app/").getStatusCode());
        // The 3 s bound sits well above 300 ms, which leaves room for thread start-up and looper
        // idling.
        assertTrue((System.nanoTime() - started) / 1_000_000 < 3_000);
      }
    } finally {
      NetworkBridge.timeoutMillis = saved;
    }
  }

  @Test
  public void destroyReleasesWaitingRequestsAndLaterOnes() throws Exception {
    long id = host.createWebView("allowedSchemes", Arrays.asList("myapp"));
    WebView view = host.view(id);
    host.call(Host.BROWSER, "configureNetworkBridge", "webViewId", id, "schemes", Arrays.asList("myapp"));
    dart((call, result) -> {}); // Dart never answers; the default bound is 10 s.
    Pending waiting = start(view, "myapp://app/");
    long deadline = System.currentTimeMillis() + 5_000;
    while (toDart.isEmpty() && System.currentTimeMillis() < deadline) Host.idle();
    assertNull(host.call(Host.WEBVIEW, "destroyWebView", "webViewId", id).code);
    // The waiting request is released with 502, and a later one also gets 502 without another call
    // to Dart.
    assertEquals(502, waiting.finish().getStatusCode());
    assertEquals(502, intercept(view, "myapp://app/later").getStatusCode());
    assertEquals(1, toDart.size());
  }

  @Test
  public void blockedRequestIsNotSentToDart() throws Exception {
    long id = host.createWebView("allowedSchemes", Arrays.asList("myapp"));
    WebView view = host.view(id);
    dart((call, result) -> result.success(null));
    host.call(Host.BROWSER, "configureNetworkBridge", "webViewId", id, "schemes", Arrays.asList("myapp"));
    // A rule matching the bridged scheme blocks with 403 before Dart is asked.
    host.call(Host.BROWSER, "setContentRules", "webViewId", id, "rules", Arrays.asList(block("^myapp://ads/")));
    assertEquals(403, intercept(view, "myapp://ads/banner.js").getStatusCode());
    assertTrue(toDart.isEmpty());
  }

  /** Plays Dart on the browser channel, recording each call before answering. */
  private void dart(MethodChannel.MethodCallHandler answer) {
    // Replaces the Host recorder on this channel, so host.sent no longer sees browser-channel
    // calls.
    new MethodChannel(host.dart, Host.BROWSER)
        .setMethodCallHandler(
            (call, result) -> {
              toDart.add(call);
              answer.onMethodCall(call, result);
            });
  }

  private static Map<String, Object> block(String urlFilter) {
    Map<String, Object> rule = new HashMap<>();
    // One rule in the shape the plug-in reads: a trigger with url-filter and a block action. The
    // outer map is mutable so a test can swap in a bad action.
    rule.put("trigger", Collections.singletonMap("url-filter", urlFilter));
    rule.put("action", Collections.singletonMap("type", "block"));
    return rule;
  }

  private static byte[] body(WebResourceResponse response) throws IOException {
    // Reads the whole stream, and throws NullPointerException if the response has no data.
    return response.getData().readAllBytes();
  }

  private static WebResourceResponse intercept(WebView view, String url) throws Exception {
    // Blocks until the answer comes; null means the plug-in leaves the URL for WebView to load
    // itself.
    return start(view, url).finish();
  }

  /** Asks the view's WebViewClient on a background thread, as Android does. */
  private static Pending start(WebView view, String url) {
    WebResourceRequest request = Host.request(url);
    Pending pending =
        new Pending(() -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request));
    // A plain thread, as Android calls shouldInterceptRequest off the main thread; finish keeps
    // the main looper running in the meantime.
    new Thread(pending).start();
    return pending;
  }

  private static final class Pending extends FutureTask<WebResourceResponse> {
    Pending(java.util.concurrent.Callable<WebResourceResponse> task) {
      super(task);
    }

    /** Runs the main looper until the request is answered; fails if it waits over 5 s. */
    WebResourceResponse finish() throws Exception {
      // The deadline keeps a stuck request from hanging the test. Each pass runs the main-looper
      // tasks that are due, then sleeps 2 ms so the request thread can move on.
      long deadline = System.currentTimeMillis() + 5_000;
      while (!isDone()) {
        if (System.currentTimeMillis() > deadline) fail("the request is still waiting");
        Host.idle();
        Thread.sleep(2);
      }
      // get rethrows any exception from shouldInterceptRequest, wrapped in an ExecutionException.
      return get();
    }
  }
}
