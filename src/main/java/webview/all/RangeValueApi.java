/*
 * Answers Dart's reads of a RangeValue's bounds over one channel. It resolves the value by id and
 * passes it to the subclass's getter, and the long result is boxed into the reply.
 */
package webview.all;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Lets Dart read a RangeValue that the instance manager holds. */
public abstract class RangeValueApi {
  private final ApiRegistrar registrar;

  public RangeValueApi(ApiRegistrar registrar) {
    this.registrar = registrar;
  }

  public ApiRegistrar getRegistrar() {
    return registrar;
  }

  public abstract long getStartValue(RangeValue value);

  public abstract long getEndValue(RangeValue value);

  /** "getStartValue" and "getEndValue" take "rangeValueId". */
  public MethodChannel setUp(BinaryMessenger messenger) {
    MethodChannel channel =
        new MethodChannel(messenger, "com.abandoft.webview_all_android/range_value");
    channel.setMethodCallHandler(
        (call, result) -> {
          // One flag picks the getter, so any other method name falls to notImplemented before the
          // id is resolved. An unknown id or an object that is not a RangeValue becomes an error
          // reply.
          boolean start = call.method.equals("getStartValue");
          if (!start && !call.method.equals("getEndValue")) result.notImplemented();
          else
            ApiRegistrar.answer(
                result,
                () -> {
                  RangeValue value = (RangeValue) registrar.instance(call, "rangeValueId");
                  return start ? getStartValue(value) : getEndValue(value);
                });
        });
    return channel;
  }
}
