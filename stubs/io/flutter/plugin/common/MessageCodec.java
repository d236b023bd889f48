// Stand-in for the Flutter engine's MessageCodec, which no registry here serves. Messages travel
// in-process as Java objects, so no codec encodes anything.
package io.flutter.plugin.common;

/**
 * Declares no encodeMessage or decodeMessage, unlike Flutter's interface.
 */
public interface MessageCodec<T> {}
