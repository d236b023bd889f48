// Stand-in for the Flutter engine's MethodChannel, which no registry here serves. A reply is a
// list as in Flutter's envelope: [value] for success, [code, message, details] for an error, and
// null for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    // Sends the MethodCall object itself without encoding it, unlike Flutter, which encodes it to
    // bytes with the channel's codec.
    messenger.send(
        name,
        new MethodCall(method, arguments),
        callback == null
            ? null
            : reply -> {
              List<?> envelope = (List<?>) reply;
              if (envelope == null) callback.notImplemented();
              else if (envelope.size() == 1) callback.success(envelope.get(0));
              else callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            });
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // An exception thrown by the handler propagates here, unlike Flutter, which catches it and
    // sends an error reply.
    messenger.setMessageHandler(
        name,
        handler == null
            ? null
            : (message, reply) ->
                handler.onMethodCall(
                    (MethodCall) message,
                    new Result() {
                      @Override
                      public void success(Object result) {
                        reply.reply(Collections.singletonList(result));
                      }

                      @Override
                      public void error(String code, String message, Object details) {
                        reply.reply(Arrays.asList(code, message, details));
                      }

                      @Override
                      public void notImplemented() {
                        reply.reply(null);
                      }
                    }));
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}
