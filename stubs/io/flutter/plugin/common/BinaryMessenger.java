// Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves. Messages
// travel in-process as Java objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Delivers a message to the handler that the other side set for the channel. */
  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    /** Null when nobody handles the channel or the method. */
    void reply(Object reply);
  }
}
