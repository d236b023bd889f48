/*
 * Decodes each Dart method call on the webview channel into a call to one abstract operation,
 * turning ids into objects and objects into ids through the registrar's instance manager.
 * onMethodCall owns the reply. invoke returns a value to send at once, a sentinel for unknown
 * names, or the callback itself when the operation replies later. Events go the other way through
 * sendToDart, which needs setUp to have run and, as a method channel call, must run on the main
 * thread.
 */
package webview.all;

import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/**
 * Lets Dart call each method below by its name. Objects go by instance-manager id: "webViewId" for
 * the view; a created WebView, WebSettings, JavaScriptChannel or WebChromeClientImpl is answered
 * as its id.
 */
public abstract class WebViewApi {
  private final ApiRegistrar registrar;
  /**
   * Null until setUp runs, and sendToDart depends on it.
   */
  private MethodChannel channel;

  public WebViewApi(ApiRegistrar registrar) {
    this.registrar = registrar;
  }

  public ApiRegistrar getRegistrar() {
    return registrar;
  }

  /**
   * invoke adds the returned view to the instance manager, and the view's id is the answer to
   * Dart.
   */
  public abstract WebView createWebView(String profileName, List<String> allowedSchemes);

  public abstract void destroyWebView(WebView webView);

  public abstract void loadUrlWithHeaders(WebView webView, String url, Map<String, String> headers);

  public abstract void loadDataWithBaseUrl(
      WebView webView, String baseUrl, String data, String mimeType, String encoding, String source);

  public abstract void loadData(WebView webView, String data, String mimeType, String encoding);

  public abstract void postUrl(WebView webView, String url, byte[] postData);

  public abstract void reload(WebView webView);

  public abstract void stopLoading(WebView webView);

  public abstract String getUrl(WebView webView);

  public abstract String getTitle(WebView webView);

  public abstract boolean canGoBack(WebView webView);

  public abstract boolean canGoForward(WebView webView);

  public abstract void goBack(WebView webView);

  public abstract void goForward(WebView webView);

  public abstract boolean goToBackForwardIndex(WebView webView, long offset);

  public abstract Map<String, Object> getBackForwardList(WebView webView);

  public abstract void setDebuggingEnabled(boolean enabled);

  public abstract WebSettings getSettings(WebView webView);

  public abstract void addDocumentScript(
      WebView webView, String scriptId, String source, boolean runAtDocumentEnd, String worldName);

  public abstract void addDocumentStartScript(WebView webView, String scriptId, String source);

  public abstract void removeDocumentScript(WebView webView, String scriptId);

  public abstract void removeDocumentScripts(WebView webView);

  public abstract void addJavaScriptChannel(WebView webView, JavaScriptChannel channel);

  public abstract void removeJavaScriptChannel(WebView webView, String channelName);

  public abstract boolean supportsWebMessages(WebView webView);

  public abstract boolean supportsDocumentStartScript(WebView webView);

  public abstract boolean supportsIsolatedWorlds(WebView webView);

  public abstract void addIsolatedWorldJavaScriptChannel(
      WebView webView, JavaScriptChannel channel, String worldName);

  public abstract void applyPrivacySettings(WebView webView);

  public abstract void clearCache(WebView webView, boolean includeDiskFiles);

  /**
   * An async operation receives the callback and must call it with a result or a Throwable. Only
   * the first call replies, and later calls are ignored.
   */
  public abstract void findAll(WebView webView, String text, boolean forward, Function1 callback);

  public abstract void clearFindResults(WebView webView);

  public abstract void evaluateJavascript(WebView view, String javascriptString, Function1 callback);

  public abstract void evaluateInIsolatedWorld(
      WebView webView, String source, String worldName, Function1 callback);

  public abstract void setWebChromeClient(
      WebView webView, WebChromeClientProxy.WebChromeClientImpl chromeClient);

  public abstract void setWebViewClient(WebView webView, WebViewClient client);

  public abstract void setBackgroundColor(WebView webView, long color);

  public abstract void setDownloadListener(WebView webView, DownloadListener listener);

  /** Sends the scroll event, with the view's id, to Dart. */
  public void onScrollChanged(
      WebView view, long left, long top, long oldLeft, long oldTop, Function1 callback) {
    // The event is sent without waiting for Dart, and the callback completes with null at once.
    Map<String, Object> args = new HashMap<>();
    // A view never added to the instance manager sends a null webViewId.
    args.put("webViewId", registrar.getInstanceManager().getIdentifier(view));
    args.put("left", left);
    args.put("top", top);
    args.put("oldLeft", oldLeft);
    args.put("oldTop", oldTop);
    sendToDart("onScrollChanged", args);
    Results.success(null, callback);
  }

  void sendToDart(String method, Map<String, Object> args) {
    // No result handler is given, so Dart's answer or error to the event is dropped.
    channel.invokeMethod(method, args);
  }

  public MethodChannel setUp(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "com.abandoft.webview_all_android/webview");
    channel.setMethodCallHandler(this::onMethodCall);
    return channel;
  }

  private void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // An async method answers once, when its callback fires; the others answer what they return.
    AtomicBoolean answered = new AtomicBoolean();
    // The flag lets the first reply win, so a callback that fires twice, or fires before its
    // operation throws, still answers only once.
    Function1 callback =
        value -> {
          if (answered.compareAndSet(false, true)) ApiRegistrar.reply(result, value);
          return null;
        };
    Object value;
    try {
      value = invoke(call, callback);
    } catch (RuntimeException error) {
      // A synchronous RuntimeException becomes the value and is replied through the callback like
      // any other error; for example, an unknown webViewId gives an IllegalArgumentException
      // reply.
      value = error;
    }
    // Getting the callback back means it went to an async operation that replies later. Any other
    // value, null included, is replied now.
    if (value == NOT_IMPLEMENTED) result.notImplemented();
    else if (value != callback) callback.invoke(value);
  }

  /**
   * A private sentinel compared by identity, so no decoded argument can equal it.
   */
  private static final Object NOT_IMPLEMENTED = new Object();

  /** Returns the answer, or the callback when the method answers through it. */
  private Object invoke(MethodCall call, Function1 callback) {
    ApiRegistrar.InstanceManager instances = registrar.getInstanceManager();
    // The view is resolved before the switch for every call that carries webViewId, so an unknown
    // id fails even for a method name that is not handled.
    WebView view =
        call.argument("webViewId") == null ? null : (WebView) registrar.instance(call, "webViewId");
    switch (call.method) {
      case "createWebView":
        // The answer is the new view's id, a long, and the platform view factory later shows that
        // same object when given this id.
        return instances.addInstance(
            createWebView(call.argument("profileName"), call.argument("allowedSchemes")));
      case "destroyWebView":
        destroyWebView(view);
        return null;
      case "loadUrlWithHeaders":
        // The generic call.argument is cast at this call, so a value of the wrong type, such as a
        // number for url, throws ClassCastException and the reply is an error.
        loadUrlWithHeaders(view, call.argument("url"), call.argument("headers"));
        return null;
      case "loadDataWithBaseUrl":
        loadDataWithBaseUrl(
            view,
            call.argument("baseUrl"),
            call.argument("data"),
            call.argument("mimeType"),
            call.argument("encoding"),
            call.argument("historyUrl"));
        return null;
      case "loadData":
        loadData(view, call.argument("data"), call.argument("mimeType"), call.argument("encoding"));
        return null;
      case "postUrl":
        postUrl(view, call.argument("url"), call.argument("postData"));
        return null;
      case "reload":
        reload(view);
        return null;
      case "stopLoading":
        stopLoading(view);
        return null;
      case "getUrl":
        return getUrl(view);
      case "getTitle":
        return getTitle(view);
      case "canGoBack":
        return canGoBack(view);
      case "canGoForward":
        return canGoForward(view);
      case "goBack":
        goBack(view);
        return null;
      case "goForward":
        goForward(view);
        return null;
      case "goToBackForwardIndex":
        // The offset arrives as a Number and is widened, so both Integer and Long decode; a
        // missing offset throws NullPointerException, which is replied as an error.
        return goToBackForwardIndex(view, ((Number) call.argument("offset")).longValue());
      case "getBackForwardList":
        return getBackForwardList(view);
      case "setDebuggingEnabled":
        // The Boolean is unboxed, so a missing enabled throws NullPointerException and the reply
        // is an error.
        setDebuggingEnabled(call.argument("enabled"));
        return null;
      case "getSettings":
        // If the view returns the same settings object each time, repeated calls answer the same
        // id, because addInstance matches by identity.
        return instances.addInstance(getSettings(view));
      case "addDocumentScript":
        addDocumentScript(
            view,
            call.argument("scriptId"),
            call.argument("source"),
            call.argument("runAtStart"),
            call.argument("worldName"));
        return null;
      case "addDocumentStartScript":
        addDocumentStartScript(view, call.argument("scriptId"), call.argument("source"));
        return null;
      case "removeDocumentScript":
        removeDocumentScript(view, call.argument("scriptId"));
        return null;
      case "removeDocumentScripts":
        removeDocumentScripts(view);
        return null;
      case "createJavaScriptChannel":
        // The channel is only named and given an id here; addJavaScriptChannel later resolves it
        // by that id.
        return instances.addInstance(new JavaScriptChannel(this, call.argument("name")));
      case "addJavaScriptChannel":
        addJavaScriptChannel(view, (JavaScriptChannel) registrar.instance(call, "channelId"));
        return null;
      case "removeJavaScriptChannel":
        removeJavaScriptChannel(view, call.argument("channelName"));
        return null;
      case "supportsWebMessages":
        return supportsWebMessages(view);
      case "supportsDocumentStartScript":
        return supportsDocumentStartScript(view);
      case "supportsIsolatedWorlds":
        return supportsIsolatedWorlds(view);
      case "addIsolatedWorldJavaScriptChannel":
        addIsolatedWorldJavaScriptChannel(
            view,
            (JavaScriptChannel) registrar.instance(call, "channelId"),
            call.argument("worldName"));
        return null;
      case "applyPrivacySettings":
        applyPrivacySettings(view);
        return null;
      case "clearCache":
        clearCache(view, call.argument("includeDiskFiles"));
        return null;
      case "findAll":
        // Returning the callback tells onMethodCall not to reply now; the answer comes when
        // findAll calls the callback.
        findAll(view, call.argument("text"), call.argument("forward"), callback);
        return callback;
      case "clearFindResults":
        clearFindResults(view);
        return null;
      case "evaluateJavascript":
        evaluateJavascript(view, call.argument("javascript"), callback);
        return callback;
      case "evaluateInIsolatedWorld":
        evaluateInIsolatedWorld(
            view, call.argument("javascript"), call.argument("worldName"), callback);
        return callback;
      case "createWebChromeClient":
        // The new client gets an id that setWebChromeClient later resolves under chromeClientId.
        return instances.addInstance(new WebChromeClientProxy.WebChromeClientImpl());
      case "setWebChromeClient":
        setWebChromeClient(
            view,
            (WebChromeClientProxy.WebChromeClientImpl) registrar.instance(call, "chromeClientId"));
        return null;
      case "setWebViewClient":
        setWebViewClient(view, (WebViewClient) registrar.instance(call, "clientId"));
        return null;
      case "setBackgroundColor":
        // The color arrives as a Number and widens to long. A full ARGB value such as 0xFF000000
        // is 4278190080, beyond int range, so the codec may deliver it as a Long.
        setBackgroundColor(view, ((Number) call.argument("color")).longValue());
        return null;
      case "setDownloadListener":
        setDownloadListener(view, (DownloadListener) registrar.instance(call, "listenerId"));
        return null;
      default:
        // Unknown names return the sentinel, which onMethodCall answers with notImplemented.
        return NOT_IMPLEMENTED;
    }
  }
}
