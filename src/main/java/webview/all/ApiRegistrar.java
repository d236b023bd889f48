/*
 * Holds the state that all channel APIs share and turns method outcomes into channel replies. A
 * caller hands answer a Supplier; answer catches a RuntimeException and passes either the value or
 * the error to reply, which picks error or success. InstanceManager maps each object that Dart
 * holds to a numeric id, and instance resolves an id in a call back to its object. runOnMainThread
 * lets code on a WebView or other thread reach the main thread before it touches a channel.
 */
package webview.all;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * What the APIs share: the context (the Activity while one is attached), the main thread, the ids
 * of the objects Dart holds, and the latest WebViewPlugin.
 */
public class ApiRegistrar {
  /** The latest WebViewPlugin; null after its detachEngine. */
  public WebViewPlugin plugin;

  private Context context;
  private final InstanceManager instanceManager = new InstanceManager();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public ApiRegistrar(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Compares the running SDK level: with SDK_INT 33, a version of 30 gives true and 34 gives
   * false.
   */
  public boolean sdkIsAtLeast(int version) {
    return Build.VERSION.SDK_INT >= version;
  }

  /** Runs at once on the main thread, else posts there. */
  public void runOnMainThread(Runnable runnable) {
    // On the main thread the runnable finishes before this returns; from any other thread it is
    // queued behind earlier posts.
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
    else mainHandler.post(runnable);
  }

  public InstanceManager getInstanceManager() {
    return instanceManager;
  }

  /** The object whose id Dart passed under the key. */
  public Object instance(MethodCall call, String key) {
    // The id is read as a Number because the channel codec may decode a Dart int as Integer or
    // Long. A missing key yields null and throws NullPointerException, which answer turns into an
    // error reply.
    Object instance = instanceManager.getInstance(((Number) call.argument(key)).longValue());
    if (instance == null) throw new IllegalArgumentException("No instance for " + key + ".");
    return instance;
  }

  /** Answers Dart with what the method returns, or with what it throws. */
  public static void answer(MethodChannel.Result result, Supplier<Object> method) {
    Object value;
    try {
      value = method.get();
    } catch (RuntimeException error) {
      // Only RuntimeException is caught here; an Error still propagates out of the handler.
      value = error;
    }
    reply(result, value);
  }

  /** A Throwable goes as an error: an ApiError with its own code, any other with its class name. */
  public static void reply(MethodChannel.Result result, Object value) {
    if (value instanceof ApiError) {
      ApiError error = (ApiError) value;
      result.error(error.code, error.getMessage(), error.details);
    } else if (value instanceof Throwable) {
      // For example, an IllegalArgumentException gives the code "IllegalArgumentException" and its
      // toString, with package and message, as the message.
      result.error(value.getClass().getSimpleName(), value.toString(), null);
    } else {
      result.success(value);
    }
  }

  /** Gives each object that Dart holds one id, and finds the object again by it. */
  public static final class InstanceManager {
    /**
     * Identity keys give two equal but distinct objects separate ids. Both maps change together
     * under the lock, because callers run on the main thread and on WebView threads. This class
     * offers no way to remove an entry.
     */
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private final Map<Long, Object> instances = new HashMap<>();
    private long nextIdentifier = 1;

    /** The object's id, given on its first addition. */
    public synchronized long addInstance(Object instance) {
      // Adding the same object again returns its existing id and does not advance the counter.
      Long identifier = identifiers.get(instance);
      if (identifier != null) return identifier;
      identifiers.put(instance, nextIdentifier);
      instances.put(nextIdentifier, instance);
      return nextIdentifier++;
    }

    public synchronized Long getIdentifier(Object instance) {
      return identifiers.get(instance);
    }

    public synchronized Object getInstance(long identifier) {
      return instances.get(identifier);
    }
  }
}
