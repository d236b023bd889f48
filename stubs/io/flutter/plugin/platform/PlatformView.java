// Stand-in for the Flutter engine's PlatformView, which no registry here serves.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
