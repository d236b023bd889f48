/*
 * Plays the Flutter engine and Dart for the tests: two LocalMessenger ends are paired, the plug-in
 * is attached to one, and the other sends calls and records what the plug-in sends back. call
 * packs alternating keys and values into a map and returns a Reply that the plug-in's answer
 * fills. The other helpers reach plug-in state through the platform-view registry and the instance
 * manager. Construction attaches the engine and then the activity, and tests may detach or
 * reattach through plugin and binding.
 */
package webview.all;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.LocalMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the Flutter engine and Dart: attaches the plug-in and calls its channels. */
final class Host {
  static final String BROWSER = "com.abandoft.webview_all_android/browser";
  static final String WEBVIEW = "com.abandoft.webview_all_android/webview";

  /**
   * The end the plug-in listens on; dart is the end that the tests speak from.
   */
  final LocalMessenger engine;
  final LocalMessenger dart;
  /**
   * The plug-in registers its view factory here, which view() later reads.
   */
  final PlatformViewRegistryImpl platformViews = new PlatformViewRegistryImpl();
  final WebViewAllPlugin plugin = new WebViewAllPlugin();
  final FlutterPluginBinding binding;
  /**
   * A real activity taken through its lifecycle, handed to the plug-in at attach.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /** What the plug-in sent to Dart, on any channel. */
  final List<MethodCall> received = new ArrayList<>();

  Host() {
    LocalMessenger[] pair = LocalMessenger.pair();
    engine = pair[0];
    dart = pair[1];
    // The handlers go on Dart's end before the plug-in is attached, so anything it sends from then
    // on is recorded and answered with a null success.
    for (String channel : new String[] {BROWSER, WEBVIEW}) {
      new MethodChannel(dart, channel)
          .setMethodCallHandler(
              (call, result) -> {
                received.add(call);
                result.success(null);
              });
    }
    binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine, platformViews);
    plugin.onAttachedToEngine(binding);
    plugin.onAttachedToActivity(() -> activity);
  }

  /** Dart's call; the reply as the stand-in's envelope: [value], [code, message, details] or null. */
  Reply call(String channel, String method, Object... keysAndValues) {
    Map<String, Object> args = new HashMap<>();
    // An odd count throws ArrayIndexOutOfBoundsException, a non-String key throws
    // ClassCastException, and a repeated key keeps its last value.
    for (int index = 0; index < keysAndValues.length; index += 2) {
      args.put((String) keysAndValues[index], keysAndValues[index + 1]);
    }
    Reply reply = new Reply();
    // Each kind of answer increments answered, so a count above 1 means a second answer. Tests
    // read the fields as soon as call returns, which works when the plug-in answers at once; a
    // held answer fills them later.
    new MethodChannel(dart, channel)
        .invokeMethod(
            method,
            args,
            new MethodChannel.Result() {
              @Override
              public void success(Object result) {
                reply.answered++;
                reply.value = result;
              }

              @Override
              public void error(String code, String message, Object details) {
                reply.answered++;
                reply.code = code;
                reply.message = message;
              }

              @Override
              public void notImplemented() {
                reply.answered++;
                reply.code = "notImplemented";
              }
            });
    return reply;
  }

  /** Creates a web view from Dart's side and answers its id. */
  long createWebView(Object... keysAndValues) {
    // Unboxing throws NullPointerException if creation answers with an error instead of an id.
    return (Long) call(WEBVIEW, "createWebView", keysAndValues).value;
  }

  /** The view that Flutter would show for the id, from the platform-view factory. */
  WebViewController.ManagedWebView view(long id) {
    // Tests compare results with assertSame, so they expect the factory to hand back the existing
    // view for a given id.
    return (WebViewController.ManagedWebView)
        platformViews.getFactory(WEBVIEW).create(activity, 0, id).getView();
  }

  /** An object that Dart holds, such as one another part of the program hands it. */
  long add(Object instance) {
    // Lets a test pass an id for any object, including one of the wrong type.
    return plugin.registrar.getInstanceManager().addInstance(instance);
  }

  /** The calls that reached Dart under a method name. */
  List<Map<?, ?>> sent(String method) {
    List<Map<?, ?>> calls = new ArrayList<>();
    // Only calls seen by the handlers installed in the constructor appear here, so a channel whose
    // handler a test replaces stops being recorded. Arguments that aren't a map throw
    // ClassCastException.
    for (MethodCall call : received) if (call.method.equals(method)) calls.add((Map<?, ?>) call.arguments);
    return calls;
  }

  /** A page's GET request for the URL, as WebView hands it to a client. */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static void idle() {
    // Runs the main-looper tasks that are already due, without advancing its clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static final class Reply {
    /**
     * How many times the plug-in answered. code holds an error code, or notImplemented.
     */
    int answered;
    Object value;
    String code;
    String message;
  }
}
