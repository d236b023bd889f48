// Stand-in for the Flutter engine's PlatformViewRegistry, which no registry here serves.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
  boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
