/*
 * Ties the plugin to the engine's lifecycle. Attaching builds one registrar, sets up the three
 * APIs and WebViewPlugin on the engine's messenger, and registers a factory that returns an
 * already created view by its id. Activity callbacks only swap the registrar's context, and
 * detaching from the engine tears the channels down.
 */
package webview.all;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Flutter engine starts: joins the APIs, WebViewPlugin and the platform view that shows
 * the ManagedWebView of an id. While an Activity is attached it is the registrar's context.
 */
public class WebViewAllPlugin implements FlutterPlugin, ActivityAware {
  ApiRegistrar registrar;
  private WebViewPlugin plugin;
  private Context applicationContext;
  /**
   * Kept so that detaching can remove every handler it installed.
   */
  private final List<MethodChannel> channels = new ArrayList<>();

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    applicationContext = binding.getApplicationContext();
    registrar = new ApiRegistrar(applicationContext);
    channels.add(new WebViewController(registrar).setUp(binding.getBinaryMessenger()));
    channels.add(new CertificateEncoder(registrar).setUp(binding.getBinaryMessenger()));
    channels.add(new RangeValueAdapter(registrar).setUp(binding.getBinaryMessenger()));
    plugin = new WebViewPlugin(registrar, binding.getBinaryMessenger());
    ApiRegistrar.InstanceManager instances = registrar.getInstanceManager();
    // The factory builds nothing: create returns the object that createWebView already stored
    // under the id, cast to PlatformView.
    binding
        .getPlatformViewRegistry()
        .registerViewFactory(
            "com.abandoft.webview_all_android/webview",
            new PlatformViewFactory(null) {
              @Override
              public PlatformView create(Context context, int viewId, Object args) {
                // args is the instance id of the view to show.
                return (PlatformView) instances.getInstance(((Number) args).longValue());
              }
            });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    plugin.detachEngine();
    // Clearing each handler stops Dart calls from reaching APIs that hold the released registrar.
    for (MethodChannel channel : channels) channel.setMethodCallHandler(null);
    channels.clear();
    plugin = null;
    registrar = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // From here on, getContext returns the Activity.
    registrar.setContext(binding.getActivity());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change is handled like a full detach, so the context falls back to the
    // application context until reattachment.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    registrar.setContext(applicationContext);
  }
}
