// Stand-in for the Flutter engine's FlutterView, which no registry here serves: the view that
// holds the platform views.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
  public FlutterView(Context context) {
    super(context);
  }
}
