// Stand-in for the Flutter engine's messenger pair (the plug-in's side and Dart's side), which no
// registry here serves. What one side sends reaches the handler that the other side set.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class LocalMessenger implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private LocalMessenger peer;

  /** Two joined messengers: give one to the plug-in, and play Dart on the other. */
  public static LocalMessenger[] pair() {
    LocalMessenger engine = new LocalMessenger();
    LocalMessenger dart = new LocalMessenger();
    engine.peer = dart;
    dart.peer = engine;
    return new LocalMessenger[] {engine, dart};
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    BinaryMessageHandler handler;
    synchronized (peer.handlers) {
      handler = peer.handlers.get(channel);
    }
    BinaryReply reply = callback == null ? ignored -> {} : callback;
    // The peer's handler runs at once on the calling thread; Flutter's messenger delivers messages
    // asynchronously.
    if (handler == null) reply.reply(null);
    else handler.onMessage(message, reply);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    synchronized (handlers) {
      if (handler == null) handlers.remove(channel);
      else handlers.put(channel, handler);
    }
  }
}
