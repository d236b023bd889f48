/*
 * Plays the Dart side of the plug-in through a Host: each test sends method calls on the webview
 * channel, with the id made in createView as webViewId, and checks the Android WebView through
 * Robolectric's shadow or the three nested shadows named in @Config. androidx.webkit is listed as
 * instrumented so that the Features and Compat shadows can replace its static methods. A
 * Host.Reply can gain its value, error code and answered count after the call returns, when a
 * callback such as evaluateJavascript's or the find listener fires later. Features.supported
 * switches every androidx.webkit feature at once, and Compat records the scripts and web message
 * listeners the plug-in installs.
 */
package webview.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptExecutionWorld;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewOutcomeReceiver;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import webview.all.WebViewController.ManagedWebView;

/** Dart's calls on the WebView, Certificate and RangeValue APIs. */
@RunWith(RobolectricTestRunner.class)
@Config(
    instrumentedPackages = "androidx.webkit",
    shadows = {WebViewApiTest.Features.class, WebViewApiTest.Compat.class, WebViewApiTest.Finding.class})
public class WebViewApiTest {
  // JUnit makes a new test instance for every test method, so each test starts with its own Host
  // and the plug-in inside it.
  private final Host host = new Host();
  // Handle that createWebView returns; call sends it as webViewId, and host.view turns it back
  // into the ManagedWebView.
  private long id;
  private ManagedWebView view;

  @Before
  public void createView() {
    // Features and Compat keep static state that outlives each test instance, so it is reset
    // first; otherwise one test's feature switch, listeners and scripts would carry into the next.
    Features.supported = false;
    Compat.listeners.clear();
    Compat.scripts.clear();
    id = host.createWebView();
    view = host.view(id);
  }

  // Prepends the "webViewId", id pair to the flat list of alternating keys and values, so every
  // call here targets the view made in createView.
  private Host.Reply call(String method, Object... keysAndValues) {
    List<Object> args = new ArrayList<>(Arrays.asList("webViewId", id));
    args.addAll(Arrays.asList(keysAndValues));
    return host.call(Host.WEBVIEW, method, args.toArray());
  }

  @Test
  public void createsAndDestroysAWebView() {
    // The scheme "myapp" is stored on the view, while "https" as an allowed scheme makes
    // createWebView fail with IllegalArgumentException.
    long schemed = host.createWebView("allowedSchemes", Arrays.asList("myapp"));
    assertEquals(Arrays.asList("myapp"), host.view(schemed).allowedSchemes);
    assertEquals("IllegalArgumentException",
        host.call(Host.WEBVIEW, "createWebView", "allowedSchemes", Arrays.asList("https")).code);
    assertEquals("UnsupportedOperationException",
        host.call(Host.WEBVIEW, "createWebView", "profileName", "work").code);
    // answered counts replies, so destroying answers exactly once, then both closes the
    // ManagedWebView and calls WebView.destroy.
    assertEquals(1, call("destroyWebView").answered);
    assertTrue(view.isClosed());
    assertTrue(shadowOf(view).wasDestroyCalled());
    // An unknown method name gives the notImplemented code; an id that no view holds, such as 999,
    // gives IllegalArgumentException.
    assertEquals("notImplemented", call("unknown").code);
    assertEquals("IllegalArgumentException", host.call(Host.WEBVIEW, "reload", "webViewId", 999L).code);
  }

  @Test
  public void loadsPagesAndReloadsAndStops() {
    ShadowWebView shadow = shadowOf(view);
    call("loadUrlWithHeaders", "url", "https://a.test/", "headers", Collections.singletonMap("X-A", "1"));
    assertEquals("https://a.test/", shadow.getLastLoadedUrl());
    assertEquals(Collections.singletonMap("X-A", "1"), shadow.getLastAdditionalHttpHeaders());
    call("loadData", "data", "<p>a</p>", "mimeType", "text/html", "encoding", "utf-8");
    assertEquals("<p>a</p>", shadow.getLastLoadData().data);
    call("loadDataWithBaseUrl", "baseUrl", "https://b.test/", "data", "<p>b</p>",
        "mimeType", "text/html", "encoding", "utf-8", "historyUrl", "about:blank");
    assertEquals("https://b.test/", shadow.getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("about:blank", shadow.getLastLoadDataWithBaseURL().historyUrl);
    call("postUrl", "url", "https://c.test/", "postData", new byte[] {1});
    // The active shadow of the view is Finding, registered in @Config, so Shadow.extract can be
    // cast to it to read the POST and stop records.
    assertEquals("https://c.test/", ((Finding) Shadow.extract(view)).postedUrl);
    call("reload");
    assertEquals(1, shadow.getReloadInvocations());
    call("stopLoading");
    assertTrue(((Finding) Shadow.extract(view)).stopped);
  }

  @Test
  public void walksTheHistory() {
    ShadowWebView shadow = shadowOf(view);
    for (String url : new String[] {"https://a.test/0", "https://a.test/1", "https://a.test/2"}) {
      // Each push makes the pushed page current, so after three pushes the current index is 2 and
      // there is nothing ahead.
      shadow.pushEntryToHistory(url);
    }
    Map<?, ?> list = (Map<?, ?>) call("getBackForwardList").value;
    // Numbers come back to Dart as Long, hence 2L rather than 2.
    assertEquals(2L, list.get("currentIndex"));
    assertEquals("https://a.test/1", ((Map<?, ?>) ((List<?>) list.get("items")).get(1)).get("url"));
    assertEquals("https://a.test/2", call("getUrl").value);
    assertEquals(true, call("canGoBack").value);
    assertEquals(false, call("canGoForward").value);
    // The offset acts as an absolute index: from index 2, offset 0 lands on entry 0 rather than
    // staying put, and offset 3 lies past the last index 2, so it answers false.
    assertEquals(true, call("goToBackForwardIndex", "offset", 0).value);
    assertEquals("https://a.test/0", call("getUrl").value);
    assertEquals(false, call("goToBackForwardIndex", "offset", 3).value);
    // From entry 0, forward reaches entry 1, and back then returns to 0.
    call("goForward");
    assertEquals("https://a.test/1", call("getUrl").value);
    call("goBack");
    assertEquals("https://a.test/0", call("getUrl").value);
    // Only that a reply came is checked, not the title.
    assertEquals(1, call("getTitle").answered);
  }

  @Test
  public void addsAndRemovesDocumentScripts() {
    // With Features.supported false, both ways of adding a script fail with
    // UnsupportedOperationException and the support query answers false.
    assertEquals("UnsupportedOperationException",
        call("addDocumentScript", "scriptId", "a", "source", "A", "runAtStart", false).code);
    assertEquals("UnsupportedOperationException",
        call("addDocumentStartScript", "scriptId", "b", "source", "B").code);
    assertEquals(false, call("supportsDocumentStartScript").value);
    Features.supported = true;
    // Once features are on, each source lands in Compat.scripts, whether it runs at start or in
    // the named world w.
    call("addDocumentScript", "scriptId", "a", "source", "A", "runAtStart", false);
    call("addDocumentStartScript", "scriptId", "b", "source", "B");
    call("addDocumentScript", "scriptId", "c", "source", "C", "runAtStart", true, "worldName", "w");
    assertTrue(Compat.scripts.containsAll(Arrays.asList("A", "B", "C")));
    // Removing by scriptId drops only that script's source, B, through its ScriptHandler.
    call("removeDocumentScript", "scriptId", "b");
    assertFalse(Compat.scripts.contains("B"));
    // Two sources remain after b goes, and removeDocumentScripts is expected to leave exactly one
    // of them.
    call("removeDocumentScripts");
    assertEquals(1, Compat.scripts.size());
  }

  @Test
  public void aPageMessageReachesDartThroughEachKindOfChannel() {
    // The channel is created without a webViewId and comes back as a Long id, which
    // addJavaScriptChannel then attaches to the view.
    long channel = (Long) host.call(Host.WEBVIEW, "createJavaScriptChannel", "name", "Native").value;
    call("addJavaScriptChannel", "channelId", channel);
    // Without web message listeners the channel itself is exposed to the page.
    ((JavaScriptChannel) shadowOf(view).getJavascriptInterface("Native")).postMessage("hi");
    // The message reaches Dart as an onJavaScriptChannelMessage event carrying the channel id and
    // the text; host.sent lists such events in order.
    assertEquals(channel, host.sent("onJavaScriptChannelMessage").get(0).get("channelId"));
    assertEquals("hi", host.sent("onJavaScriptChannelMessage").get(0).get("message"));
    call("removeJavaScriptChannel", "channelName", "Native");
    assertNull(shadowOf(view).getJavascriptInterface("Native"));

    // With features on, the same call adds a document script naming "Native" and a web message
    // listener instead of an interface.
    Features.supported = true;
    call("addJavaScriptChannel", "channelId", channel);
    assertTrue(Compat.scripts.get(0).contains("\"Native\""));
    Compat.post(view, Compat.listeners.keySet().iterator().next(), "hey", null);
    assertEquals("hey", host.sent("onJavaScriptChannelMessage").get(1).get("message"));
    assertEquals("https://a.test", host.sent("onJavaScriptChannelMessage").get(1).get("origin"));
    call("removeJavaScriptChannel", "channelName", "Native");
    // Removing by name takes away both the listener and the script.
    assertTrue(Compat.listeners.isEmpty() && Compat.scripts.isEmpty());

    // An isolated-world channel registers two listeners, yet posting "from w" to both adds only
    // one event, so the total goes from 2 to 3.
    call("addIsolatedWorldJavaScriptChannel", "channelId", channel, "worldName", "w");
    assertEquals(2, Compat.listeners.size());
    for (String listener : Compat.listeners.keySet()) Compat.post(view, listener, "from w", null);
    assertEquals("from w", host.sent("onJavaScriptChannelMessage").get(2).get("message"));
    assertEquals(3, host.sent("onJavaScriptChannelMessage").size());
  }

  @Test
  public void evaluatesJavaScriptInTheMainAndAnIsolatedWorld() {
    Host.Reply main = call("evaluateJavascript", "javascript", "6*7");
    // The reply stays unanswered until the WebView's callback runs; firing it with "42" fills in
    // the value after call has returned.
    assertEquals(0, main.answered);
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
    assertEquals("42", main.value);
    assertEquals("UnsupportedOperationException",
        call("evaluateInIsolatedWorld", "javascript", "1", "worldName", "w").code);

    Features.supported = true;
    // Before any message with a reply proxy has come from world w, the call fails with
    // javascript-world-unavailable.
    assertEquals("javascript-world-unavailable",
        call("evaluateInIsolatedWorld", "javascript", "1", "worldName", "w").code);
    // One-slot array, so the anonymous proxy reads a result the test can change later; null makes
    // it report a destroyed frame.
    String[] outcome = {"7"};
    JavaScriptReplyProxy proxy =
        new JavaScriptReplyProxy() {
          @Override
          public void postMessage(String message) {}

          @Override
          public void postMessage(byte[] message) {}

          @Override
          public void executeJavaScript(
              String source, WebViewOutcomeReceiver<String, JavaScriptExecutionException> receiver) {
            if (outcome[0] == null) {
              receiver.onError(new JavaScriptExecutionException(
                  JavaScriptExecutionException.ERROR_FRAME_DESTROYED, "gone"));
            } else {
              receiver.onResult(outcome[0]);
            }
          }
        };
    // The listener registered first, being first in the LinkedHashMap, receives "ready" with the
    // proxy, which later evaluations in world w go through.
    Compat.post(view, Compat.listeners.keySet().iterator().next(), "ready", proxy);
    // The proxy answers inside executeJavaScript, so the reply already holds "7" when call
    // returns.
    assertEquals("7", call("evaluateInIsolatedWorld", "javascript", "3+4", "worldName", "w").value);
    outcome[0] = null;
    // ERROR_FRAME_DESTROYED from the proxy reaches Dart as the same javascript-world-unavailable
    // code.
    assertEquals("javascript-world-unavailable",
        call("evaluateInIsolatedWorld", "javascript", "3+4", "worldName", "w").code);
  }

  @Test
  public void findsInPageStepsToTheNextMatchAndClears() {
    // findAllAsync does nothing in Finding, so each search answers only when the test fires the
    // captured FindListener.
    Finding finding = (Finding) Shadow.extract(view);
    Host.Reply first = call("findAll", "text", "a", "forward", true);
    finding.listener.onFindResultReceived(0, 3, true);
    // onFindResultReceived(0, 3, true) becomes match found, count 3, active index 0, with the
    // numbers as Long.
    assertEquals(Map.of("matchFound", true, "matchCount", 3L, "activeMatchIndex", 0L), first.value);
    // Repeating the same text steps with findNext(true) instead of starting a new search, and the
    // next result, index 1, answers it.
    Host.Reply next = call("findAll", "text", "a", "forward", true);
    assertEquals(Boolean.TRUE, finding.nextForward);
    finding.listener.onFindResultReceived(1, 3, true);
    assertEquals(1L, ((Map<?, ?>) next.value).get("activeMatchIndex"));
    // A backward search steps back once from the first match before it answers.
    Host.Reply backward = call("findAll", "text", "b", "forward", false);
    finding.listener.onFindResultReceived(0, 2, true);
    assertEquals(Boolean.FALSE, finding.nextForward);
    assertEquals(0, backward.answered);
    finding.listener.onFindResultReceived(1, 2, true);
    assertEquals(1L, ((Map<?, ?>) backward.value).get("activeMatchIndex"));
    Host.Reply pending = call("findAll", "text", "c", "forward", true);
    // Clearing answers a search still waiting with null and drops the find listener, which Finding
    // sees as setFindListener(null).
    call("clearFindResults");
    assertEquals(1, pending.answered);
    assertNull(pending.value);
    assertNull(finding.listener);
  }

  @Test
  public void appliesSettingsPrivacyAndClients() {
    ShadowWebView shadow = shadowOf(view);
    // The instance manager maps the Long ids Dart holds to Java objects; getSettings answers with
    // the id of the view's own WebSettings.
    ApiRegistrar.InstanceManager instances = host.plugin.registrar.getInstanceManager();
    assertSame(view.getSettings(), instances.getInstance((Long) call("getSettings").value));
    // Privacy settings turn off the cache, clear the history and set clearOnDetach on the view.
    call("applyPrivacySettings");
    assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
    assertTrue(shadow.wasClearHistoryCalled() && view.clearOnDetach);
    call("clearCache", "includeDiskFiles", true);
    assertTrue(shadow.didClearCacheIncludeDiskFiles());
    // Debugging takes no webViewId, so it goes through host.call directly.
    assertEquals(1, host.call(Host.WEBVIEW, "setDebuggingEnabled", "enabled", true).answered);
    // The colour travels as a long: 0xFF00FF00L is 4278255360, which as an int is -16711936, the
    // value getBackgroundColor returns.
    call("setBackgroundColor", "color", 0xFF00FF00L);
    assertEquals(0xFF00FF00, shadow.getBackgroundColor());
    long chromeClient = (Long) host.call(Host.WEBVIEW, "createWebChromeClient").value;
    call("setWebChromeClient", "chromeClientId", chromeClient);
    assertSame(instances.getInstance(chromeClient), view.getWebChromeClient());
    WebViewClient client = new WebViewClient();
    // host.add registers a Java object and returns the id under which the plug-in looks it up.
    call("setWebViewClient", "clientId", host.add(client));
    assertSame(client, shadow.getWebViewClient());
    DownloadListener listener = (url, agent, disposition, type, length) -> {};
    call("setDownloadListener", "listenerId", host.add(listener));
    assertSame(listener, shadow.getDownloadListener());
  }

  @Test
  public void scrollChangesReachDart() {
    view.scrollTo(3, 7);
    Host.idle();
    // left and top arrive as Long, together with the view's id.
    Map<?, ?> event = host.sent("onScrollChanged").get(0);
    assertEquals(id, event.get("webViewId"));
    assertEquals(3L, event.get("left"));
    assertEquals(7L, event.get("top"));
  }

  @Test
  public void encodesACertificateAndReadsARangeValue() {
    // One-slot array holding the bytes, so setting it to null later makes the anonymous
    // Certificate throw.
    byte[][] encoded = {{48, 3, 1, 2, 3}};
    Certificate certificate =
        new Certificate("X.509") {
          @Override
          public byte[] getEncoded() throws CertificateEncodingException {
            if (encoded[0] == null) throw new CertificateEncodingException("broken");
            return encoded[0];
          }

          @Override
          public void verify(PublicKey key) {}

          @Override
          public void verify(PublicKey key, String sigProvider) {}

          @Override
          public String toString() {
            return "certificate";
          }

          @Override
          public PublicKey getPublicKey() {
            return null;
          }
        };
    long certificateId = host.add(certificate);
    String channel = "com.abandoft.webview_all_android/certificate";
    // encode returns the certificate's getEncoded bytes unchanged.
    assertArrayEquals(encoded[0], (byte[]) host.call(channel, "encode", "certificateId", certificateId).value);
    encoded[0] = null;
    // A CertificateEncodingException reaches Dart under the code RuntimeException, not under its
    // own class name.
    assertEquals("RuntimeException", host.call(channel, "encode", "certificateId", certificateId).code);
    // RangeValue(5, 9) reads back as start 5 and end 9, both Long.
    long rangeId = host.add(new RangeValue(5, 9));
    channel = "com.abandoft.webview_all_android/range_value";
    assertEquals(5L, host.call(channel, "getStartValue", "rangeValueId", rangeId).value);
    assertEquals(9L, host.call(channel, "getEndValue", "rangeValueId", rangeId).value);
  }

  /** Stands in for the features that the installed WebView reports. */
  @Implements(WebViewFeature.class)
  public static class Features {
    /**
     * One switch for every feature: isFeatureSupported ignores the name, so a test turns all
     * androidx.webkit features on or off at once.
     */
    static boolean supported;

    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return supported;
    }
  }

  /** Stands in for the WebView provider's scripts and message listeners. */
  @Implements(WebViewCompat.class)
  public static class Compat {
    /**
     * Insertion order is kept, so iterator().next() gives the listener registered first; keys are
     * names only, so a second listener of the same name replaces the first, whatever its world.
     */
    static final Map<String, WebViewCompat.WebMessageListener> listeners = new LinkedHashMap<>();
    /**
     * Sources of the scripts now installed; equal sources stay separate entries.
     */
    static final List<String> scripts = new ArrayList<>();

    static void post(WebView view, String listener, String message, JavaScriptReplyProxy proxy) {
      listeners.get(listener)
          .onPostMessage(view, new WebMessageCompat(message), Uri.parse("https://a.test"), true, proxy);
    }

    private static ScriptHandler script(String source) {
      scripts.add(source);
      // The handler's remove drops one entry equal to the source, so of two identical scripts only
      // one goes per call.
      return () -> scripts.remove(source);
    }

    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView view, String source, Set<String> rules) {
      return script(source);
    }

    @Implementation
    public static ScriptHandler addJavaScriptOnEvent(
        WebView view, String source, int event, Set<String> rules, JavaScriptExecutionWorld world) {
      return script(source);
    }

    @Implementation
    public static JavaScriptExecutionWorld getExecutionWorld(WebView view, String name) {
      return new JavaScriptExecutionWorld(name, view);
    }

    @Implementation
    public static void addWebMessageListener(
        WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
      listeners.put(name, listener);
    }

    @Implementation
    public static void addWebMessageListener(
        WebView view, String name, Set<String> rules, JavaScriptExecutionWorld world,
        WebViewCompat.WebMessageListener listener) {
      listeners.put(name, listener);
    }

    @Implementation
    public static void removeWebMessageListener(WebView view, String name) {
      listeners.remove(name);
    }

    @Implementation
    public static void removeWebMessageListener(WebView view, JavaScriptExecutionWorld world, String name) {
      // The world is ignored; removal goes by name alone, matching how the listener was stored.
      listeners.remove(name);
    }
  }

  /** Robolectric's WebView, plus find in page, POST and stop, which it leaves out. */
  @Implements(WebView.class)
  public static class Finding extends ShadowWebView {
    /**
     * Captured so the test can fire find results itself; null here shows the listener was cleared.
     */
    WebView.FindListener listener;
    Boolean nextForward;
    String postedUrl;
    boolean stopped;

    @Implementation
    protected void setFindListener(WebView.FindListener listener) {
      this.listener = listener;
    }

    /**
     * Empty, so no result arrives until the test calls the listener.
     */
    @Implementation
    protected void findAllAsync(String find) {}

    @Implementation
    protected void findNext(boolean forward) {
      // Records the step direction so a test can tell a forward step from a backward one.
      nextForward = forward;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
      postedUrl = url;
    }

    @Implementation
    protected void stopLoading() {
      stopped = true;
    }
  }
}
