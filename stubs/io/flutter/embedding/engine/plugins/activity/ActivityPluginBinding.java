// Stand-in for the Flutter engine's ActivityPluginBinding, which no registry here serves.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  /**
   * Only getActivity here; Flutter's binding also adds result and permission listeners.
   */
  Activity getActivity();
}
