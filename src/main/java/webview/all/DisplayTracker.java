/*
 * Wraps the display listeners that a new WebView registers. beforeWebViewCreated snapshots the
 * registered listeners by reflection on DisplayManager's private fields. afterWebViewCreated takes
 * a second snapshot, unregisters the difference and replaces it with one forwarding listener. The
 * two calls must bracket the view's creation on the same instance, because the first snapshot
 * waits in a field between them.
 */
package webview.all;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManager.DisplayListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the display listeners that creating a WebView registers: they are put behind one
 * listener that passes display changes on only for displays that DisplayManager still knows.
 * Where the listener list cannot be read, nothing changes.
 */
public class DisplayTracker {
  private List<DisplayListener> listenersBefore;

  public void beforeWebViewCreated(DisplayManager displayManager) {
    listenersBefore = readListeners(displayManager);
  }

  public void afterWebViewCreated(DisplayManager displayManager) {
    List<DisplayListener> added = readListeners(displayManager);
    // A null snapshot on either side means reflection failed, so the listeners stay as they were
    // registered.
    if (listenersBefore == null || added == null) return;
    // removeAll compares with equals, so only the listeners absent before creation remain; with
    // three before and five after, the two new ones are wrapped.
    added.removeAll(listenersBefore);
    if (added.isEmpty()) return;
    for (DisplayListener listener : added) displayManager.unregisterDisplayListener(listener);
    // With a null handler, DisplayManager delivers events on the calling thread's looper.
    displayManager.registerDisplayListener(
        new DisplayListener() {
          @Override
          public void onDisplayAdded(int displayId) {
            for (DisplayListener listener : added) listener.onDisplayAdded(displayId);
          }

          @Override
          public void onDisplayRemoved(int displayId) {
            for (DisplayListener listener : added) listener.onDisplayRemoved(displayId);
          }

          @Override
          public void onDisplayChanged(int displayId) {
            // A change for a display that DisplayManager no longer returns is dropped, so the
            // wrapped listeners get no change event for a removed display.
            if (displayManager.getDisplay(displayId) == null) return;
            for (DisplayListener listener : added) listener.onDisplayChanged(displayId);
          }
        },
        null);
  }

  /** The registered listeners, or null where they cannot be read. */
  private static List<DisplayListener> readListeners(DisplayManager displayManager) {
    try {
      Field globalField = DisplayManager.class.getDeclaredField("mGlobal");
      globalField.setAccessible(true);
      Object global = globalField.get(displayManager);
      Field listenersField = global.getClass().getDeclaredField("mDisplayListeners");
      listenersField.setAccessible(true);
      List<DisplayListener> listeners = new ArrayList<>();
      // Each list entry is a delegate whose mListener field holds the registered listener. A
      // missing field or a failed cast ends in the catch, which returns null.
      for (Object delegate : (List<?>) listenersField.get(global)) {
        Field listenerField = delegate.getClass().getDeclaredField("mListener");
        listenerField.setAccessible(true);
        listeners.add((DisplayListener) listenerField.get(delegate));
      }
      return listeners;
    } catch (ReflectiveOperationException | RuntimeException error) {
      return null;
    }
  }
}
