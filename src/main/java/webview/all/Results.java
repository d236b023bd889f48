/*
 * Passes either outcome to the same callback; WebViewApi's callback tells the two apart by whether
 * the value is a Throwable.
 */
package webview.all;

import kotlin.jvm.functions.Function1;

/**
 * Hands an async outcome to its callback: the value on success, the Throwable on failure.
 */
public final class Results {
  private Results() {}

  @SuppressWarnings("unchecked")
  public static void success(Object value, Function1 callback) {
    callback.invoke(value);
  }

  @SuppressWarnings("unchecked")
  public static void failure(Throwable error, Function1 callback) {
    callback.invoke(error);
  }
}
