/*
 * Exposes one channel method that resolves a Certificate by id and answers with the byte array
 * that the subclass's encode produces.
 */
package webview.all;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.security.cert.Certificate;

/** Lets Dart get the encoding of a Certificate that the instance manager holds. */
public abstract class CertificateApi {
  private final ApiRegistrar registrar;

  public CertificateApi(ApiRegistrar registrar) {
    this.registrar = registrar;
  }

  public ApiRegistrar getRegistrar() {
    return registrar;
  }

  public abstract byte[] encode(Certificate certificate);

  /** "encode" takes "certificateId". */
  public MethodChannel setUp(BinaryMessenger messenger) {
    MethodChannel channel =
        new MethodChannel(messenger, "com.abandoft.webview_all_android/certificate");
    channel.setMethodCallHandler(
        (call, result) -> {
          // Any other method name gets notImplemented. An unknown id, or an object that is not a
          // Certificate, becomes an error reply through answer.
          if (!call.method.equals("encode")) result.notImplemented();
          else
            ApiRegistrar.answer(
                result, () -> encode((Certificate) registrar.instance(call, "certificateId")));
        });
    return channel;
  }
}
