/*
 * Manages Android WebView instances for a Flutter embedding. createWebView builds a ManagedWebView
 * with validated custom schemes and an optional named profile, and the remaining overrides pass
 * navigation, settings and client calls to the given view. Per-view state is kept in weak-keyed
 * maps: document scripts, JavaScript channels, isolated worlds and find-in-page state. When the
 * listener features exist, each channel and isolated world pairs a web message listener with a
 * document-start script, and adding a channel registers every document script again so it comes
 * after the channel script. ManagedWebView.destroy calls back into the controller to remove
 * scripts, channels and worlds before the platform view is destroyed.
 */
package webview.all;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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

import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import kotlin.jvm.functions.Function1;

public class WebViewController extends WebViewApi {
  /**
   * Static, so one map is shared by every controller; the static releaseFindState reads it without
   * needing a controller.
   */
  public static final Map<WebView, FindState> findStates = new WeakHashMap<>();
  /**
   * Inner maps are LinkedHashMaps keyed by caller script id, so reinjectDocumentScripts registers
   * scripts again in insertion order.
   */
  public final Map<WebView, Map<String, DocumentScript>> documentScripts = new WeakHashMap<>();
  /**
   * Keyed by page-visible channel name; a binding with a null listener name stands for an object
   * added with addJavascriptInterface.
   */
  public final Map<WebView, Map<String, ChannelBinding>> javaScriptChannels = new WeakHashMap<>();
  /**
   * Keyed by caller world name; the matching execution world is always looked up as "webview_all."
   * plus that name.
   */
  public final Map<WebView, Map<String, IsolatedWorld>> isolatedWorlds = new WeakHashMap<>();

  public WebViewController(ApiRegistrar host) {
    super(host);
  }

  /**
   * Used when choosing an internal listener name, so a fresh random name can't match an existing
   * channel name or listener name.
   */
  public static boolean isChannelNameUsed(
      Map<String, ChannelBinding> channels, String channelName) {
    // Both page-visible channel names (keys) and internal listener names (binding.listenerName)
    // count as taken.
    if (channels.containsKey(channelName)) {
      return true;
    }
    for (ChannelBinding binding : channels.values()) {
      if (channelName.equals(binding.listenerName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holds the ready-listener name and the document-start script handle registered for one world.
   * replyProxy stays null until the world's main frame posts a message, and it is the only route
   * evaluateInIsolatedWorld has into that world.
   */
  public static final class IsolatedWorld {
    public final String listenerName;
    public final ScriptHandler handle;
    public JavaScriptReplyProxy replyProxy;

    public IsolatedWorld(String listenerName, ScriptHandler handle) {
      this.listenerName = listenerName;
      this.handle = handle;
    }
  }

  /**
   * Returns the cached world for this view and name, or registers a new one: a listener in the
   * execution world, then a document-start script that posts 'ready' from the top frame. The world
   * enters the map only after both registrations succeed, so a failure leaves no entry and the
   * next call tries again. Throws UnsupportedOperationException when
   * JS_INJECTION_IN_FRAME_AND_WORLD is missing.
   */
  public final IsolatedWorld ensureIsolatedWorld(WebView view, String world) {
    if (!supportsIsolatedWorlds(view)) {
      throw new UnsupportedOperationException("Isolated JavaScript worlds are unavailable.");
    }
    Map<String, IsolatedWorld> worlds =
        isolatedWorlds.computeIfAbsent(view, unused -> new HashMap<>());
    IsolatedWorld existing = worlds.get(world);
    if (existing != null) return existing;
    // A random UUID gives each new world its own global listener name on the page.
    String listener = "webview_all.world." + UUID.randomUUID();
    JavaScriptExecutionWorld executionWorld = WebViewCompat.getExecutionWorld(view, "webview_all." + world);
    // The world's ready message from the main frame delivers the proxy used for evaluation.
    WebViewCompat.addWebMessageListener(
        view,
        listener,
        Collections.singleton("*"),
        executionWorld,
        (ignoredView, ignoredMessage, ignoredOrigin, isMainFrame, replyProxy) -> {
          IsolatedWorld target = worlds.get(world);
          // Only main-frame messages for a world still in the map set the reply proxy. Until one
          // arrives, evaluateInIsolatedWorld fails.
          if (isMainFrame && target != null) target.replyProxy = replyProxy;
        });
    ScriptHandler handle;
    try {
      // The listener name is embedded through toJsString, so it appears in the script as a quoted
      // literal rather than raw text.
      handle =
          WebViewCompat.addJavaScriptOnEvent(
              view,
              "if (globalThis.top === globalThis) globalThis["
                  + toJsString(listener)
                  + "].postMessage('ready');",
              WebViewCompat.INJECTION_EVENT_DOCUMENT_START,
              Collections.singleton("*"),
              executionWorld);
    } catch (RuntimeException error) {
      // Drops the listener added above, so a failed script registration leaves nothing registered
      // for this world.
      WebViewCompat.removeWebMessageListener(view, executionWorld, listener);
      throw error;
    }
    // releaseWebViewResources passes the listener name back as the listener to remove.
    IsolatedWorld value = new IsolatedWorld(listener, handle);
    worlds.put(world, value);
    return value;
  }

  /**
   * One per view with an active search. searchText and matchCount decide whether findAll steps
   * with findNext or starts a new findAllAsync. awaitingNext marks a backward search that still
   * needs its first step. pendingCallback is the single caller waiting for the next final report.
   */
  public static final class FindState {
    public String searchText;
    public int matchCount;
    public boolean awaitingNext;
    public Function1 pendingCallback;
  }

  /**
   * source is kept so reinjectDocumentScripts can register the script again, and handle is mutable
   * because that pass swaps in the new handle. Entries made by addDocumentStartScript keep
   * runAtDocumentEnd false and worldName null.
   */
  public static final class DocumentScript {
    public final String source;
    public boolean runAtDocumentEnd;
    public String worldName;
    public ScriptHandler handle;

    public DocumentScript(String source, ScriptHandler handle) {
      this.source = source;
      this.handle = handle;
    }
  }

  /**
   * Records how one channel was installed: listenerName and handle for the listener path,
   * worldName when the channel lives in an isolated world.
   */
  public static final class ChannelBinding {
    public final String listenerName;
    public String worldName;
    public final ScriptHandler handle;

    public ChannelBinding(String listenerName, ScriptHandler handle) {
      this.listenerName = listenerName;
      this.handle = handle;
    }

    /**
     * The page-side script is removed first. A world binding's listener must be removed from the
     * same execution world it was added to, so the world is looked up by name again here.
     */
    public void unbind(WebView view, String name) {
      if (handle != null) handle.remove();
      // A null listenerName marks a plain addJavascriptInterface binding, removed by its
      // page-visible name.
      if (listenerName != null) {
        if (worldName == null) {
          WebViewCompat.removeWebMessageListener(view, listenerName);
        } else {
          WebViewCompat.removeWebMessageListener(view, WebViewCompat.getExecutionWorld(view, "webview_all." + worldName), listenerName);
        }
      } else {
        view.removeJavascriptInterface(name);
      }
    }
  }

  /**
   * Builds a self-invoking script that captures window[listener] and defines window[name] as an
   * object whose postMessage converts its argument to a string before forwarding it; for example
   * postMessage(42) sends "42". String and Object.defineProperty are reached through the
   * constructors of literals rather than global names. The property is configurable, enumerable
   * and writable, and both names pass through toJsString.
   */
  public static String buildChannelScript(String name, String listener) {
    return "(function(){var bridge=window["
        + toJsString(listener)
        + "],string=''.constructor;"
        + "({}).constructor.defineProperty(window,"
        + toJsString(name)
        + ",{configurable:true,enumerable:true,writable:true,value:{"
        + "postMessage:function(value){bridge.postMessage(string(value));}"
        + "}});})();";
  }

  // Quotes a value as a JavaScript string literal.
  public static String toJsString(String value) {
    StringBuilder output = new StringBuilder("\"");
    String hex = "0123456789abcdef";
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character == '"' || character == '\\') output.append('\\').append(character);
      else if (character < 0x20 || character == 0x2028 || character == 0x2029)
        output
            .append("\\u")
            .append(hex.charAt(character >> 12 & 15))
            .append(hex.charAt(character >> 8 & 15))
            .append(hex.charAt(character >> 4 & 15))
            .append(hex.charAt(character & 15));
      else output.append(character);
    }
    return output.append('"').toString();
  }

  /**
   * Drops the view's find state and detaches its find listener. Any findAll callback still waiting
   * is completed with a null result, so its caller gets an answer; with no state the method only
   * clears the listener.
   */
  public static void releaseFindState(WebView view) {
    FindState state = findStates.remove(view);
    view.setFindListener(null);
    if (state != null && state.pendingCallback != null) {
      Results.success(null, state.pendingCallback);
      state.pendingCallback = null;
    }
  }

  /**
   * WebView that is also the Flutter PlatformView. It keeps its own references to the installed
   * clients and gives the chrome client the current WebViewClient. Render-process loss goes to
   * WebViewPlugin and request interception goes to ResourceBridge, and destroy runs the controller
   * cleanup.
   */
  public static class ManagedWebView extends WebView implements PlatformView {
    public final WebViewController manager;
    public WebViewClient webViewClient;
    public WebChromeClientProxy.SecureWebChromeClient chromeClient;
    /**
     * volatile so a bridge written on one thread is seen by threads that read it without locking.
     */
    public volatile ResourceBridge primaryBridge;
    public volatile ResourceBridge secondaryBridge;
    public volatile ResourceBridge tertiaryBridge;
    public volatile List<String> activeSchemes;
    /**
     * Both fields start as the same empty list; createWebView replaces allowedSchemes with an
     * unmodifiable copy when schemes are given.
     */
    public List<String> allowedSchemes = activeSchemes = Collections.emptyList();
    public boolean destroyed;
    public boolean closed;
    /**
     * Set by applyPrivacySettings; makes destroy clear history and form data unless the view was
     * already marked closed.
     */
    public boolean clearOnDetach;

    public ManagedWebView(WebViewController manager) {
      super(manager.getRegistrar().getContext());
      this.manager = manager;
      webViewClient =
          new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
              return WebViewPlugin.onRenderProcessGone(view, detail);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
              return ResourceBridge.interceptRequest(view, request);
            }
          };
      // chromeClient must exist before setWebViewClient runs, because the override below forwards
      // the client to it; with the two calls swapped the constructor would hit a null
      // chromeClient.
      chromeClient = new WebChromeClientProxy.SecureWebChromeClient();
      setWebViewClient(webViewClient);
      setWebChromeClient(chromeClient);
    }

    /**
     * Nothing happens on Flutter disposal; teardown runs through destroy, which destroyWebView
     * calls.
     */
    @Override
    public void dispose() {}

    @Override
    public void destroy() {
      // The destroyed flag turns repeat calls into no-ops. Inside the try, the order is: plugin
      // notice, bridges, document scripts, channels and worlds, then optional clearing. Any
      // RuntimeException there is logged, and super.destroy still runs in finally.
      if (destroyed) return;
      destroyed = true;
      NamedProfileHandler.unregisterProfile(this);
      try {
        WebViewPlugin.onViewClosed(this);
        if (primaryBridge != null) primaryBridge.close();
        if (secondaryBridge != null) secondaryBridge.close();
        if (tertiaryBridge != null) tertiaryBridge.close();
        manager.removeDocumentScripts(this);
        manager.releaseWebViewResources(this);
        // Cleared only when the privacy flag is set and markClosed has not already run for this
        // view.
        if (clearOnDetach && !closed) {
          clearHistory();
          clearFormData();
        }
      } catch (RuntimeException error) {
        Log.w("webview_all", "WebView cleanup failed: " + error);
      } finally {
        super.destroy();
      }
    }

    @Override
    public View getView() {
      return this;
    }

    @Override
    public WebChromeClient getWebChromeClient() {
      return chromeClient;
    }

    /**
     * A view counts as closed once either destroy or markClosed has run.
     */
    public boolean isClosed() {
      return destroyed || closed;
    }

    /**
     * Returns true only for the first close of a view that is still open; later calls, or calls
     * after destroy, return false and change nothing.
     */
    public boolean markClosed() {
      if (isClosed()) return false;
      closed = true;
      return true;
    }

    public final FlutterView findFlutterParent() {
      ViewParent current = this;
      // Returns the nearest ancestor of type FlutterView, or null. The view itself is never checked.
      while (current.getParent() != null) {
        current = current.getParent();
        if (current instanceof FlutterView) return (FlutterView) current;
      }
      return null;
    }

    @Override
    public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Autofill importance exists from API 26 (O); on attach, the nearest FlutterView ancestor is
      // marked important for autofill.
      if (manager.getRegistrar().sdkIsAtLeast(Build.VERSION_CODES.O)) {
        FlutterView flutterView = findFlutterParent();
        if (flutterView != null) flutterView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
      }
    }

    @Override
    public void onScrollChanged(int newX, int newY, int oldX, int oldY) {
      super.onScrollChanged(newX, newY, oldX, oldY);
      // The scroll report is posted through the registrar's main-thread runner, and its reply
      // callback discards the result.
      manager
          .getRegistrar()
          .runOnMainThread(() -> manager.onScrollChanged(this, newX, newY, oldX, oldY, unused -> null));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // A touch-down on an unfocused view requests focus before the WebView handles the event.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !hasFocus()) requestFocus();
      return super.onTouchEvent(event);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
      // Only SecureWebChromeClient instances are accepted. The field is then updated and given the
      // current WebViewClient, so both clients stay linked.
      super.setWebChromeClient(client);
      if (!(client instanceof WebChromeClientProxy.SecureWebChromeClient)) {
        throw new AssertionError("Client must be a SecureWebChromeClient.");
      }
      chromeClient = (WebChromeClientProxy.SecureWebChromeClient) client;
      chromeClient.setWebViewClient(webViewClient);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
      // Records the client and hands it to the chrome client, which therefore must already be set.
      super.setWebViewClient(client);
      webViewClient = client;
      chromeClient.setWebViewClient(client);
    }
  }

  @Override
  public ApiRegistrar getRegistrar() {
    return super.getRegistrar();
  }

  @Override
  public WebView createWebView(String profileName, List<String> allowedSchemes) {
    DisplayTracker tracker = new DisplayTracker();
    DisplayManager displayManager =
        (DisplayManager) getRegistrar().getContext().getSystemService(Context.DISPLAY_SERVICE);
    tracker.beforeWebViewCreated(displayManager);
    ManagedWebView view = new ManagedWebView(this);
    if (allowedSchemes != null) {
      // Accepts up to 16 schemes. Each must be a lowercase letter followed by at most 31 of a-z,
      // 0-9, '+', '.' or '-', and must not be one of the listed schemes. For example ["myapp",
      // "x-cb"] passes, "MyApp" fails the pattern and "blob" is listed. The &= keeps checking
      // after a failure, but valid stays false.
      boolean valid = allowedSchemes.size() <= 16;
      for (String scheme : allowedSchemes) {
        valid &= scheme.matches("[a-z][a-z0-9+.-]{0,31}") && !Arrays.asList(
          "http",
          "https",
          "file",
          "data",
          "about",
          "javascript",
          "blob",
          "ws",
          "wss",
          "content",
          "intent",
          "webview-all-resource"
        ).contains(scheme);
      }
      if (!valid) {
        view.destroy();
        throw new IllegalArgumentException("Invalid or engine-owned custom scheme.");
      }
      // A copy, so later changes to the caller's list do not reach the view.
      view.allowedSchemes = Collections.unmodifiableList(new ArrayList<>(allowedSchemes));
    }
    if (profileName != null) {
      // The name must be 1 to 64 of A-Z, a-z, 0-9, '_' or '-'. The profile actually set carries a
      // prefix, so "work" becomes "webview_all_work".
      if (!profileName.matches("[A-Za-z0-9_-]{1,64}")
          || !WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
        view.destroy();
        throw new UnsupportedOperationException(
            "Named profiles require MULTI_PROFILE support and a 1-64 character ASCII name.");
      }
      try {
        WebViewCompat.setProfile(view, "webview_all_" + profileName);
        NamedProfileHandler.registerProfile(view, profileName);
      } catch (RuntimeException error) {
        view.destroy();
        throw error;
      }
    }
    tracker.afterWebViewCreated(displayManager);
    WebViewPlugin plugin = getRegistrar().plugin;
    // With no plugin, the view is returned without being attached.
    if (plugin != null) plugin.attachView(view);
    return view;
  }

  @Override
  public void destroyWebView(WebView webView) {
    // The find state is released first, so a waiting find callback completes before the view is
    // destroyed.
    releaseFindState(webView);
    webView.destroy();
  }

  @Override
  public void loadUrlWithHeaders(WebView webView, String url, Map<String, String> headers) {
    // Each load entry point marks the view ready with WebViewPlugin before starting; stopLoading
    // and the history navigation methods do not.
    WebViewPlugin.markViewReady(webView);
    webView.loadUrl(url, headers);
  }

  @Override
  public void loadDataWithBaseUrl(
      WebView webView, String baseUrl, String data, String mimeType, String encoding, String source) {
    WebViewPlugin.markViewReady(webView);
    webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, source);
  }

  @Override
  public void loadData(WebView webView, String data, String mimeType, String encoding) {
    WebViewPlugin.markViewReady(webView);
    webView.loadData(data, mimeType, encoding);
  }

  @Override
  public void postUrl(WebView webView, String url, byte[] postData) {
    WebViewPlugin.markViewReady(webView);
    webView.postUrl(url, postData);
  }

  @Override
  public void reload(WebView webView) {
    WebViewPlugin.markViewReady(webView);
    webView.reload();
  }

  @Override
  public void stopLoading(WebView webView) {
    webView.stopLoading();
  }

  @Override
  public String getUrl(WebView webView) {
    return webView.getUrl();
  }

  @Override
  public String getTitle(WebView webView) {
    return webView.getTitle();
  }

  @Override
  public boolean canGoBack(WebView webView) {
    return webView.canGoBack();
  }

  @Override
  public boolean canGoForward(WebView webView) {
    return webView.canGoForward();
  }

  @Override
  public void goBack(WebView webView) {
    webView.goBack();
  }

  @Override
  public void goForward(WebView webView) {
    webView.goForward();
  }

  @Override
  public boolean goToBackForwardIndex(WebView webView, long offset) {
    WebBackForwardList history = webView.copyBackForwardList();
    // offset is an absolute history index, not a relative step. With 5 entries and current index
    // 3, offset 1 calls goBackOrForward(-2); offset 5 or -1 returns false without navigating.
    if (offset < 0 || offset >= history.getSize()) return false;
    webView.goBackOrForward((int) offset - history.getCurrentIndex());
    return true;
  }

  @Override
  public Map<String, Object> getBackForwardList(WebView webView) {
    WebBackForwardList history = webView.copyBackForwardList();
    List<Map<String, Object>> items = new ArrayList<>();
    // Items follow the list's own index order, so currentIndex points into this same array.
    for (int index = 0; index < history.getSize(); index++) {
      WebHistoryItem item = history.getItemAtIndex(index);
      Map<String, Object> entry = new HashMap<>();
      entry.put("url", item.getUrl());
      entry.put("title", item.getTitle());
      entry.put("originalUrl", item.getOriginalUrl());
      items.add(entry);
    }
    Map<String, Object> result = new HashMap<>();
    result.put("items", items);
    // Stored as a long, matching the long index that goToBackForwardIndex accepts.
    result.put("currentIndex", (long) history.getCurrentIndex());
    return result;
  }

  @Override
  public void setDebuggingEnabled(boolean enabled) {
    // A static WebView setting, so it applies to every WebView in the process, not one view.
    WebView.setWebContentsDebuggingEnabled(enabled);
  }

  @Override
  public WebSettings getSettings(WebView webView) {
    return webView.getSettings();
  }

  @Override
  public void addDocumentScript(
      WebView webView,
      String scriptId,
      String source,
      boolean runAtDocumentEnd,
      String worldName) {
    // The new script is registered before the map entry changes, so a registration failure leaves
    // any earlier script with this id in place. Because put on an existing key keeps its
    // LinkedHashMap position, a replaced id keeps its place in the reinjection order.
    ScriptHandler handle = createUserScript(webView, source, runAtDocumentEnd, worldName);
    DocumentScript script = new DocumentScript(source, handle);
    script.runAtDocumentEnd = runAtDocumentEnd;
    script.worldName = worldName;
    DocumentScript previous =
        documentScripts.computeIfAbsent(webView, unused -> new LinkedHashMap<>()).put(scriptId, script);
    // The old handle is removed only after the new one is stored.
    if (previous != null) previous.handle.remove();
  }

  @Override
  public void addDocumentStartScript(WebView webView, String scriptId, String source) {
    if (!supportsDocumentStartScript(webView)) {
      throw new UnsupportedOperationException(
          "The installed Android System WebView does not support document-start scripts.");
    }
    // Unlike addDocumentScript, the old entry is removed before the new one is put, so a replaced
    // id moves to the end of the reinjection order.
    ScriptHandler handle = WebViewCompat.addDocumentStartJavaScript(webView, source, Collections.singleton("*"));
    Map<String, DocumentScript> scripts =
        documentScripts.computeIfAbsent(webView, unused -> new LinkedHashMap<>());
    DocumentScript previous = scripts.remove(scriptId);
    if (previous != null) previous.handle.remove();
    scripts.put(scriptId, new DocumentScript(source, handle));
  }

  public final ScriptHandler createUserScript(
      WebView webView, String source, boolean runAtDocumentEnd, String worldName) {
    if (supportsIsolatedWorlds(webView)) {
      // The world is set up first so its ready listener exists before user code is injected into
      // it; this throws if world setup fails.
      if (worldName != null) ensureIsolatedWorld(webView, worldName);
      JavaScriptExecutionWorld executionWorld = WebViewCompat.getExecutionWorld(webView, worldName == null ? "" : "webview_all." + worldName);
      return WebViewCompat.addJavaScriptOnEvent(
          webView,
          source,
          runAtDocumentEnd
              ? WebViewCompat.INJECTION_EVENT_DOCUMENT_END
              : WebViewCompat.INJECTION_EVENT_DOCUMENT_START,
          Collections.singleton("*"),
          executionWorld);
    }
    // The fallback has no world support. runAtDocumentEnd is emulated by running the source once
    // on DOMContentLoaded.
    if (worldName != null || !supportsDocumentStartScript(webView)) {
      throw new UnsupportedOperationException("The requested user-script capability is unavailable.");
    }
    // For document-end, the source is wrapped in a DOMContentLoaded listener with once set, so it
    // runs a single time per document after parsing.
    return WebViewCompat.addDocumentStartJavaScript(
        webView,
        runAtDocumentEnd
            ? "document.addEventListener('DOMContentLoaded', function() {\n"
                + source
                + "\n}, {once: true});"
            : source,
        Collections.singleton("*"));
  }

  @Override
  public void removeDocumentScript(WebView webView, String scriptId) {
    // An unknown view or id returns without error; the view's map is dropped once its last script
    // is gone.
    Map<String, DocumentScript> scripts = documentScripts.get(webView);
    if (scripts == null) return;
    DocumentScript script = scripts.remove(scriptId);
    if (script != null) script.handle.remove();
    if (scripts.isEmpty()) documentScripts.remove(webView);
  }

  @Override
  public void removeDocumentScripts(WebView webView) {
    // The whole map is detached before any handle is removed, so later lookups for the view find
    // nothing.
    Map<String, DocumentScript> scripts = documentScripts.remove(webView);
    if (scripts != null) for (DocumentScript script : scripts.values()) script.handle.remove();
  }

  // Re-registers every document script so it runs after newly added channel scripts.
  public final void reinjectDocumentScripts(WebView webView) {
    // Works in two phases: every replacement is registered first, and only when all succeed are
    // the old handles removed and swapped. A failure leaves the original handles untouched.
    Map<String, DocumentScript> scripts = documentScripts.get(webView);
    if (scripts == null) return;
    Map<DocumentScript, ScriptHandler> replacements = new LinkedHashMap<>();
    try {
      for (DocumentScript script : scripts.values()) {
        replacements.put(
            script,
            script.worldName == null && !script.runAtDocumentEnd
                ? WebViewCompat.addDocumentStartJavaScript(webView, script.source, Collections.singleton("*"))
                : createUserScript(webView, script.source, script.runAtDocumentEnd, script.worldName));
      }
    } catch (RuntimeException error) {
      // For example, with three scripts and a failure on the third, the two new handles are
      // removed and the error is rethrown.
      for (ScriptHandler replacement : replacements.values()) replacement.remove();
      throw error;
    }
    for (Map.Entry<DocumentScript, ScriptHandler> entry : replacements.entrySet()) {
      entry.getKey().handle.remove();
      // The script object stays in the map; only its handle changes, so ids and order are
      // unchanged.
      entry.getKey().handle = entry.getValue();
    }
  }

  @Override
  public void addJavaScriptChannel(WebView webView, JavaScriptChannel channel) {
    // With WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, a channel pairs a random listener with
    // a document-start script that defines window[name]. Without them it falls back to
    // addJavascriptInterface and a binding that has no listener or handle.
    String channelName = channel.name;
    Map<String, ChannelBinding> channels =
        javaScriptChannels.computeIfAbsent(webView, unused -> new HashMap<>());
    // A name equal to an existing internal listener name is rejected before any binding is
    // touched.
    for (ChannelBinding binding : channels.values()) {
      if (channelName.equals(binding.listenerName)) {
        throw new IllegalArgumentException("The JavaScript channel name is already in use internally.");
      }
    }
    boolean useListener =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
            && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    // An existing channel of the same name is unbound first, so adding a name again replaces it.
    ChannelBinding previous = channels.remove(channelName);
    if (previous != null) previous.unbind(webView, channelName);
    if (!useListener) {
      webView.addJavascriptInterface(channel, channelName);
      // Both fields null mark the binding as an addJavascriptInterface object for unbind.
      channels.put(channelName, new ChannelBinding(null, null));
      return;
    }
    // Pick a listener name that clashes with no channel.
    String listener;
    do {
      listener = "webview_all.internal." + UUID.randomUUID();
    } while (channelName.equals(listener) || isChannelNameUsed(channels, listener));
    WebViewCompat.addWebMessageListener(
        webView,
        listener,
        Collections.singleton("*"),
        (ignoredView, message, sourceOrigin, isMainFrame, ignoredReplyProxy) -> {
          // ArrayBuffer messages are forwarded as the fixed text shown. A null payload is forwarded
          // as the text "null".
          String value =
              message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER
                  ? "[object ArrayBuffer]"
                  : message.getData();
          channel.postMessage(value == null ? "null" : value, sourceOrigin.toString(), isMainFrame);
        });
    ScriptHandler handle = null;
    try {
      handle =
          WebViewCompat.addDocumentStartJavaScript(
              webView,
              buildChannelScript(channelName, listener),
              Collections.singleton("*"));
      // Document scripts are registered again after the channel script. The binding is stored only
      // after this succeeds.
      reinjectDocumentScripts(webView);
      channels.put(channelName, new ChannelBinding(listener, handle));
    } catch (RuntimeException error) {
      // Removes the script and listener added by this call before rethrowing, so nothing from this
      // call stays registered.
      if (handle != null) handle.remove();
      WebViewCompat.removeWebMessageListener(webView, listener);
      throw error;
    }
  }

  @Override
  public void removeJavaScriptChannel(WebView webView, String channelName) {
    Map<String, ChannelBinding> channels = javaScriptChannels.get(webView);
    // When nothing is recorded for the name, the interface is still removed by that name.
    ChannelBinding binding = channels == null ? null : channels.remove(channelName);
    if (binding != null) binding.unbind(webView, channelName);
    else webView.removeJavascriptInterface(channelName);
    // Drops the view's map once its last channel is gone.
    if (channels != null && channels.isEmpty()) javaScriptChannels.remove(webView);
  }

  @Override
  public boolean supportsWebMessages(WebView webView) {
    // The same feature pair that addJavaScriptChannel checks to choose the listener path.
    return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
  }

  @Override
  public boolean supportsDocumentStartScript(WebView webView) {
    return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
  }

  @Override
  public boolean supportsIsolatedWorlds(WebView webView) {
    return WebViewFeature.isFeatureSupported(WebViewFeature.JS_INJECTION_IN_FRAME_AND_WORLD);
  }

  @Override
  public void addIsolatedWorldJavaScriptChannel(
      WebView webView, JavaScriptChannel channel, String worldName) {
    // ensureIsolatedWorld throws when worlds are unsupported, so no listener is added in that
    // case.
    IsolatedWorld world = ensureIsolatedWorld(webView, worldName);
    JavaScriptExecutionWorld executionWorld = WebViewCompat.getExecutionWorld(webView, "webview_all." + worldName);
    String listener = "webview_all.internal." + UUID.randomUUID();
    WebViewCompat.addWebMessageListener(
        webView,
        listener,
        Collections.singleton("*"),
        executionWorld,
        (ignoredView, message, sourceOrigin, isMainFrame, replyProxy) -> {
          // Any main-frame message on this channel refreshes the world's reply proxy.
          if (isMainFrame) world.replyProxy = replyProxy;
          String value =
              message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER
                  ? "[object ArrayBuffer]"
                  : message.getData();
          channel.postMessage(value == null ? "null" : value, sourceOrigin.toString(), isMainFrame);
        });
    ScriptHandler handle = null;
    try {
      handle =
          WebViewCompat.addJavaScriptOnEvent(
              webView,
              buildChannelScript(channel.name, listener),
              WebViewCompat.INJECTION_EVENT_DOCUMENT_START,
              Collections.singleton("*"),
              executionWorld);
      // As with main-world channels, document scripts are registered again after the channel
      // script.
      reinjectDocumentScripts(webView);
      ChannelBinding binding = new ChannelBinding(listener, handle);
      binding.worldName = worldName;
      // Here the new binding is stored before any previous binding of the same name is unbound,
      // the reverse of the order in addJavaScriptChannel.
      ChannelBinding previous =
          javaScriptChannels.computeIfAbsent(webView, unused -> new HashMap<>()).put(channel.name, binding);
      if (previous != null) previous.unbind(webView, channel.name);
    } catch (RuntimeException error) {
      if (handle != null) handle.remove();
      // The listener is removed from the same execution world it was added to.
      WebViewCompat.removeWebMessageListener(webView, executionWorld, listener);
      throw error;
    }
  }

  @Override
  public void applyPrivacySettings(WebView webView) {
    // Turns off caching and saved passwords and form data, and excludes the view and its
    // descendants from autofill on API 26 and up. It clears the current history and form data, and
    // flags a ManagedWebView to clear them again on destroy.
    WebSettings settings = webView.getSettings();
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setSavePassword(false);
    settings.setSaveFormData(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    webView.clearHistory();
    webView.clearFormData();
    if (webView instanceof ManagedWebView) ((ManagedWebView) webView).clearOnDetach = true;
  }

  @Override
  public void clearCache(WebView webView, boolean includeDiskFiles) {
    webView.clearCache(includeDiskFiles);
  }

  @Override
  public void findAll(
      WebView webView, String text, boolean forward, Function1 callback) {
    // The find listener is installed once per view, when its state is first created; later calls
    // reuse it.
    FindState state = findStates.get(webView);
    if (state == null) {
      state = new FindState();
      findStates.put(webView, state);
      // The listener holds the view only weakly and skips the backward step once the view is gone.
      WeakReference<WebView> reference = new WeakReference<>(webView);
      FindState target = state;
      webView.setFindListener(
          (activeOrdinal, matchCountValue, isDone) -> {
            // Only final reports matter, and only while a caller is waiting.
            if (!isDone || target.pendingCallback == null) return;
            target.matchCount = matchCountValue;
            WebView current = reference.get();
            // A backward search steps once from the first match before reporting.
            if (target.awaitingNext
                && matchCountValue > 1
                && current != null) {
              // awaitingNext is cleared before stepping, so the report that follows findNext is
              // delivered instead of stepping again. With exactly one match there is no step, and
              // the first report is delivered.
              target.awaitingNext = false;
              current.findNext(false);
              return;
            }
            Map<String, Object> arguments = new HashMap<>();
            // For 3 matches with active ordinal 1, the result is matchFound true, matchCount 3,
            // activeMatchIndex 1; with no matches, activeMatchIndex is null.
            arguments.put("matchFound", matchCountValue > 0);
            arguments.put("matchCount", (long) matchCountValue);
            arguments.put(
                "activeMatchIndex", matchCountValue > 0 ? (long) activeOrdinal : null);
            // Cleared before completing, so a findAll made from inside the callback does not see
            // it as still pending.
            Function1 pending = target.pendingCallback;
            target.pendingCallback = null;
            Results.success(arguments, pending);
          });
    }
    // A callback replaced by a newer call is completed with null.
    if (state.pendingCallback != null)
      Results.success(null, state.pendingCallback);
    state.pendingCallback = callback;
    // Repeating the same text after a search that found matches steps instead of searching again:
    // findAll("cat", true) then findAll("cat", true) with 4 matches calls findNext(true) the
    // second time. New text, or a previous count of 0, starts a fresh findAllAsync.
    if (text.equals(state.searchText) && state.matchCount > 0) {
      state.awaitingNext = false;
      webView.findNext(forward);
      return;
    }
    state.searchText = text;
    // A backward search starts at the first match, so it is flagged to take one step back when the
    // results arrive.
    state.awaitingNext = !forward;
    webView.findAllAsync(text);
  }

  @Override
  public void clearFindResults(WebView webView) {
    // Also completes any waiting find callback with null before clearing the highlighted matches.
    releaseFindState(webView);
    webView.clearMatches();
  }

  public void releaseWebViewResources(WebView webView) {
    // Called from ManagedWebView.destroy. Each world's ready script is removed and its listener is
    // removed from its execution world, then every channel is unbound. Both maps are detached from
    // the controller first.
    Map<String, IsolatedWorld> worlds = isolatedWorlds.remove(webView);
    if (worlds != null) {
      for (Map.Entry<String, IsolatedWorld> entry : worlds.entrySet()) {
        IsolatedWorld world = entry.getValue();
        world.handle.remove();
        WebViewCompat.removeWebMessageListener(
            webView,
            WebViewCompat.getExecutionWorld(webView, "webview_all." + entry.getKey()),
            world.listenerName);
      }
    }
    Map<String, ChannelBinding> channels = javaScriptChannels.remove(webView);
    if (channels != null) {
      for (Map.Entry<String, ChannelBinding> entry : channels.entrySet()) {
        entry.getValue().unbind(webView, entry.getKey());
      }
    }
  }

  @Override
  public void evaluateJavascript(WebView view, String javascriptString, Function1 callback) {
    // The string the WebView hands back is passed on unchanged through Results.success.
    view.evaluateJavascript(
        javascriptString,
        newValue -> {
          Results.success(newValue, callback);
        });
  }

  @Override
  public void evaluateInIsolatedWorld(
      WebView webView, String source, String worldName, Function1 callback) {
    // Creates the world if it is missing; a world created here has no proxy yet, so the call fails
    // below.
    IsolatedWorld world = ensureIsolatedWorld(webView, worldName);
    JavaScriptReplyProxy replyProxy = world.replyProxy;
    // No main-frame message has delivered a reply proxy yet, for example because the document is
    // not ready.
    if (replyProxy == null) {
      Results.failure(
          new ApiError(
              "javascript-world-unavailable",
              "Register the isolated world before loading a document and wait for the document to become ready.",
              null),
          callback);
      return;
    }
    // Runs through the proxy last delivered by the world's main frame.
    replyProxy.executeJavaScript(
        source,
        new WebViewOutcomeReceiver<String, JavaScriptExecutionException>() {
          @Override
          public void onResult(String result) {
            Results.success(result, callback);
          }

          @Override
          public void onError(JavaScriptExecutionException error) {
            // A destroyed frame is reported with the destroyed-document message. Other errors pass
            // through unchanged.
            if (error.getErrorType() == JavaScriptExecutionException.ERROR_FRAME_DESTROYED) {
              Results.failure(
                  new ApiError(
                      "javascript-world-unavailable",
                      "The original JavaScript document was destroyed.",
                      null),
                  callback);
              return;
            }
            Results.failure(error, callback);
          }
        });
  }

  @Override
  public void setWebChromeClient(
      WebView webView, WebChromeClientProxy.WebChromeClientImpl chromeClient) {
    // When the view is a ManagedWebView, this reaches its override, which accepts only
    // SecureWebChromeClient instances.
    webView.setWebChromeClient(chromeClient);
  }

  @Override
  public void setWebViewClient(WebView webView, WebViewClient client) {
    webView.setWebViewClient(client);
  }

  @Override
  public void setBackgroundColor(WebView webView, long color) {
    // The cast keeps the low 32 bits as the ARGB int, so 0xFF000000L becomes opaque black.
    webView.setBackgroundColor((int) color);
  }

  @Override
  public void setDownloadListener(WebView webView, DownloadListener listener) {
    webView.setDownloadListener(listener);
  }
}
