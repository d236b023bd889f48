/*
 * Serves a Flutter method channel for per-WebView features: print jobs, navigation snapshots,
 * MHTML archives, screenshots, content rules, network bridge setup and popup windows, after first
 * passing profile methods to NamedProfileHandler. Static weak maps link each WebView to a used
 * flag and to its owning plugin instance, so the static WebView callbacks (window creation, window
 * close, renderer loss, view closed, view ready) can reach the right channel. Popups and archives
 * are asynchronous requests held in per-instance maps. Each one is finished once, by an answer, a
 * timeout, closing of its view or detaching of the engine. Timeouts are posted to the main looper.
 */
package webview.all;

import static java.lang.Boolean.TRUE;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import webview.all.WebViewController.ManagedWebView;

public final class WebViewPlugin {
  /**
   * Marks views that are ready, restored or attached as popup children. A true entry blocks
   * attaching or restoring into that view. Weak keys let closed WebViews be collected.
   */
  private static final Map<WebView, Boolean> usedViews = new WeakHashMap<>();
  /**
   * Owner lookup for the static callbacks. attachView fills it; a view's entry is cleared when it
   * closes, and all of an instance's entries are cleared on detach.
   */
  private static final Map<WebView, WebViewPlugin> viewOwners = new WeakHashMap<>();

  private final ApiRegistrar registrar;
  private final MethodChannel channel;
  /**
   * Popups waiting for attachNewWindow or rejectNewWindow, keyed by the random request id sent to
   * Dart.
   */
  private final Map<String, PendingWindow> pendingWindows = new HashMap<>();
  /**
   * Views whose window.open handling Dart has enabled. An absent or false entry makes
   * onCreateWindow decline.
   */
  private final Map<WebView, Boolean> newWindowDelegates = new WeakHashMap<>();
  /**
   * Saved back/forward states keyed by a random id, with at most 16 held at once.
   */
  private final Map<String, NavigationSnapshot> navigationStates = new HashMap<>();
  /**
   * In-flight archives keyed by their temp file, so closing the view or detaching the engine can
   * fail them.
   */
  private final Map<File, ArchiveRequest> archiveRequests = new HashMap<>();
  /**
   * Print jobs keyed by a random id, with at most 32 handles held until Dart releases them.
   */
  private final Map<String, PrintJob> printJobs = new HashMap<>();

  public WebViewPlugin(ApiRegistrar registrar, BinaryMessenger binaryMessenger) {
    this.registrar = registrar;
    // The latest instance receives the registrar's callbacks.
    registrar.plugin = this;
    channel =
        new MethodChannel(binaryMessenger, "com.abandoft.webview_all_android/browser");

    channel.setMethodCallHandler(
        (call, result) -> {
          // Profile methods are checked first; a true return means the call has already been
          // answered.
          if (NamedProfileHandler.handleProfileRequest(call, result)) return;
          if (call.method.equals("printJobState")
              || call.method.equals("cancelPrintJob")
              || call.method.equals("releasePrintJob")) {
            // An unknown or released jobId gives a null job: its state is unknown, cancel answers
            // false, and release still succeeds.
            String jobId = call.argument("jobId");
            PrintJob printJob = printJobs.get(jobId);
            try {
              if (call.method.equals("releasePrintJob")) {
                printJobs.remove(jobId);
                result.success(null);
              } else if (call.method.equals("printJobState")) {
                result.success(describeJobState(printJob));
              } else {
                // Only a job that is still in progress is cancelled, so a job that has already
                // finished answers false.
                boolean cancelled =
                    printJob != null
                        && !printJob.isCompleted()
                        && !printJob.isCancelled()
                        && !printJob.isFailed();
                if (cancelled) printJob.cancel();
                result.success(cancelled);
              }
            } catch (RuntimeException e) {
              result.error("print_failed", e.toString(), null);
            }
          } else if (call.method.equals("releaseNavigationState")) {
            // Removing an unknown id does nothing and still answers null.
            navigationStates.remove(call.argument("stateId"));
            result.success(null);
          } else if (call.method.equals("supportsProcessFailures")) {
            // Renderer-loss reporting relies on onRenderProcessGone, which is available from API
            // 26 (Android O).
            result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
          } else if (call.method.equals("supportsNamedProfiles")) {
            result.success(WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE));
          } else if (call.method.equals("supportsCompleteDataClearing")) {
            result.success(WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA));
          } else if (call.method.equals("attachNewWindow") || call.method.equals("rejectNewWindow")) {
            String requestId = call.argument("requestId");
            // An unknown or already completed request answers false, because complete removes the
            // request from the map.
            PendingWindow pendingWindow = pendingWindows.get(requestId);
            if (pendingWindow == null) {
              result.success(false);
            } else if (call.method.equals("rejectNewWindow")) {
              pendingWindow.complete(null);
              result.success(true);
            } else {
              // The child is looked up by its instance-manager id. A missing id, or an instance
              // that is not a WebView, fails the checks below.
              Number rawChildId = call.argument("childWebViewId");
              Object child =
                  rawChildId == null
                      ? null
                      : registrar.getInstanceManager().getInstance(rawChildId.longValue());
              WebView webView = child instanceof WebView ? (WebView) child : null;
              // If the opener has been collected, the profile and privacy comparison is skipped.
              // Otherwise a private opener (clearOnDetach) paired with a non-private child fails
              // the match.
              WebView opener = pendingWindow.webViewRef.get();
              // The child must be a fresh, open WebView other than the opener, in the opener's
              // profile and privacy mode.
              if (webView == null
                  || webView == opener
                  || (webView instanceof ManagedWebView && ((ManagedWebView) webView).isClosed())
                  || TRUE.equals(usedViews.get(webView))
                  || webView.copyBackForwardList().getSize() != 0
                  || (opener != null && !new NavigationSnapshot(opener, null).matches(webView))) {
                pendingWindow.complete(null); // Reject the pending popup before returning.
                // A failed check both rejects the popup and errors the call, so this request id
                // cannot be tried again.
                result.error(
                    "invalid_child",
                    "A fresh WebView in the opener's session is required.",
                    null);
              } else {
                // Mark the child as used so it cannot be attached again.
                usedViews.put(webView, true);
                // Answers whether the transport accepted the child; the answer is false if
                // delivery threw.
                result.success(pendingWindow.complete(webView));
              }
            }
          } else if (call.method.equals("takeScreenshot")
              || call.method.equals("setContentRules")
              || call.method.equals("configureNetworkBridge")
              || call.method.equals("createArchive")
              || call.method.equals("printPage")
              || call.method.equals("clearNavigationHistory")
              || call.method.equals("saveNavigationState")
              || call.method.equals("restoreNavigationState")
              || call.method.equals("setNewWindowDelegateEnabled")
              || call.method.equals("observeWindowClose")) {
            // Every per-view method shares this lookup and the closed-view check before it is
            // dispatched.
            Number rawViewId = call.argument("webViewId");
            Object view =
              rawViewId == null
                ? null
                : registrar.getInstanceManager().getInstance(rawViewId.longValue());
            if (!(view instanceof WebView)
                || (view instanceof ManagedWebView && ((ManagedWebView) view).isClosed())) {
              result.error("invalid_view", "The WebView is closed or unavailable.", null);
            } else {
              WebView webView = (WebView) view;
              if (call.method.equals("setContentRules")
                  || call.method.equals("configureNetworkBridge")) {
                try {
                  // The return values of ContentRules and NetworkBridge are sent as given; runtime
                  // failures from either share one error code.
                  result.success(
                      call.method.equals("setContentRules")
                          ? ContentRules.apply(
                              webView, call.argument("rules"))
                          : NetworkBridge.configure(
                              webView,
                              binaryMessenger,
                              (Map) call.arguments));
                } catch (RuntimeException e) {
                  result.error("network_configuration", e.toString(), null);
                }
              } else if (call.method.equals("createArchive")) {
                // Any format other than mhtml answers null rather than an error.
                if (!"mhtml".equals(call.argument("format"))) {
                  result.success(null);
                } else {
                  ArchiveRequest archiveRequest = null;
                  try {
                    // The temp file lives in the app cache dir and is deleted when the request
                    // finishes.
                    File archiveFile =
                        File.createTempFile(
                            "webview-all-archive-", ".mhtml", registrar.getContext().getCacheDir());
                    // The constructor registers the request and starts its 30 s timeout before
                    // saving begins, so a synchronous failure in saveWebArchive is finished
                    // through the request.
                    archiveRequest = new ArchiveRequest(webView, archiveFile, result);
                    webView.saveWebArchive(
                        archiveFile.getAbsolutePath(),
                        false,
                        archiveRequest::onArchiveSaved);
                  } catch (IOException | RuntimeException e) {
                    // If the request exists, fail finishes it once and deletes the file. Otherwise
                    // nothing was registered, and the error goes straight to the caller.
                    if (archiveRequest != null) {
                      archiveRequest.fail("archive_failed", e.toString());
                    } else {
                      result.error("archive_failed", e.toString(), null);
                    }
                  }
                }
              } else if (call.method.equals("printPage")) {
                String requestedJobName = call.argument("jobName");
                // Printing needs an Activity context, a non-blank name of at most 256 chars and a
                // free slot. For example, a 257-char name is refused, and so is a 33rd job while
                // 32 remain unreleased.
                if (!(registrar.getContext() instanceof Activity)
                    || requestedJobName == null
                    || requestedJobName.trim().isEmpty()
                    || requestedJobName.length() > 256
                    || printJobs.size() >= 32) {
                  result.error(
                      "print_unavailable",
                      "Printing requires an attached Activity, a valid name and an available "
                          + "job slot. Dispose old job handles.",
                      null);
                } else {
                  try {
                    PrintManager manager =
                        (PrintManager) registrar.getContext().getSystemService(Context.PRINT_SERVICE);
                    // A missing print service answers null rather than an error.
                    if (manager == null) result.success(null);
                    else {
                      PrintJob printJob =
                          manager.print(
                              requestedJobName,
                              webView.createPrintDocumentAdapter(requestedJobName),
                              null);
                      // The job stays in printJobs until releasePrintJob or detachEngine, even
                      // after it completes.
                      String jobId = UUID.randomUUID().toString();
                      printJobs.put(jobId, printJob);
                      Map<String, Object> printJobResult = new HashMap<>();
                      printJobResult.put("jobId", jobId);
                      printJobResult.put("state", describeJobState(printJob));
                      printJobResult.put("canQuery", true);
                      printJobResult.put("canCancel", true);
                      result.success(printJobResult);
                    }
                  } catch (RuntimeException e) {
                    result.error("print_failed", e.toString(), null);
                  }
                }
              } else if (call.method.equals("clearNavigationHistory")) {
                webView.clearHistory();
                // Always answers true, since clearHistory returns nothing.
                result.success(true);
              } else if (call.method.equals("saveNavigationState")) {
                // The 17th save errors until Dart releases an older snapshot.
                if (navigationStates.size() >= 16) {
                  result.error(
                      "snapshot_limit",
                      "Dispose unused navigation snapshots before saving another.",
                      null);
                } else {
                  Bundle nativeState = new Bundle();
                  // A null history from saveState is reported as a null id, and nothing is stored.
                  WebBackForwardList history = webView.saveState(nativeState);
                  if (history == null) {
                    result.success(null);
                  } else {
                    String stateId = UUID.randomUUID().toString();
                    // The snapshot also records the view's profile and privacy mode so a restore
                    // can be matched against them.
                    navigationStates.put(stateId, new NavigationSnapshot(webView, nativeState));
                    result.success(stateId);
                  }
                }
              } else if (call.method.equals("restoreNavigationState")) {
                // An unknown id, or a view in a different profile or privacy mode, answers false.
                // A matching view that is already used or has history gets an error instead.
                NavigationSnapshot snapshot =
                    navigationStates.get(call.argument("stateId"));
                // The destination must be a fresh WebView.
                if (snapshot == null || !snapshot.matches(webView)) {
                  result.success(false);
                } else if (usedViews.containsKey(webView) || webView.copyBackForwardList().getSize() > 0) {
                  result.error(
                      "restore_requires_new_view",
                      "Android restoreState requires a fresh WebView that has not started "
                          + "navigation. Create a related session in the same profile before "
                          + "restoring. The current page was retained.",
                      null);
                } else {
                  // Restore from a copy so the stored snapshot stays unchanged.
                  Bundle restored = new Bundle(snapshot.savedState);
                  WebBackForwardList history = webView.restoreState(restored);
                  boolean success = history != null;
                  // A restored view is marked used, so a later restore or popup attach into it is
                  // refused.
                  if (success) usedViews.put(webView, true);
                  result.success(success);
                }
              } else if (call.method.equals("setNewWindowDelegateEnabled")) {
                // Any value other than a literal true, including null, is stored as false.
                newWindowDelegates.put(webView, TRUE.equals(call.argument("enabled")));
                // Disabling the delegate rejects popups already waiting on this view.
                if (!TRUE.equals(newWindowDelegates.get(webView))) {
                  for (PendingWindow pendingWindow
                      : new ArrayList<>(pendingWindows.values())) {
                    if (pendingWindow.webViewRef.get() == webView) {
                      pendingWindow.complete(null);
                    }
                  }
                }
                result.success(null);
              } else if (call.method.equals("observeWindowClose")) {
                // Nothing is stored here: onCloseWindow notifies Dart for every owned view whether
                // or not this was called.
                result.success(null);
              } else {
                // Capture the viewport as a PNG within the size limits.
                Bitmap bitmap = null;
                try {
                  int width = webView.getWidth();
                  int height = webView.getHeight();
                  // The long cast avoids int overflow. The pixel count may be at most 16,777,216,
                  // so 4096 by 4096 is accepted and 4097 by 4096 is refused.
                  if (width <= 0 || height <= 0 || (long) width * height > 16_777_216L) {
                    result.error(
                        "capture_size",
                        "The viewport is empty or exceeds the capture size limit.",
                        null);
                  } else {
                  bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                  // draw renders the view's current content into the bitmap at view size.
                  webView.draw(new Canvas(bitmap));
                  ByteArrayOutputStream png = new ByteArrayOutputStream();
                  // Compression failure and PNG output over 64 MiB both error with the same code.
                  if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
                      || png.size() > 64 * 1024 * 1024) {
                    result.error(
                        "capture_failed",
                        "The native snapshot could not be encoded within the size limit.",
                        null);
                  } else {
                    result.success(png.toByteArray());
                  }
                  }
                } catch (Exception e) {
                  result.error("capture_failed", e.toString(), null);
                } finally {
                  // The bitmap is recycled on every path once it exists, including after an error.
                  if (bitmap != null) bitmap.recycle();
                }
              }
            }
          } else {
            // Any method not matched above answers notImplemented.
            result.notImplemented();
          }
        });
  }

  /**
   * Clears the view's used flag and owner, then uses the owning instance to fail the view's
   * archives and reject its popups.
   */
  public static void onViewClosed(WebView webView) {
    usedViews.remove(webView);
    WebViewPlugin plugin = viewOwners.remove(webView);
    if (plugin != null) {
      plugin.newWindowDelegates.remove(webView);
      // Fail archive requests bound to the closed view.
      for (ArchiveRequest archiveRequest : new ArrayList<>(plugin.archiveRequests.values())) {
        // The loop walks a copy because fail removes entries from archiveRequests.
        if (archiveRequest.webViewRef.get() == webView) {
          archiveRequest.fail(
              "archive_cancelled", "The WebView was closed.");
        }
      }
      // Reject popups opened by the closed view.
      for (PendingWindow pendingWindow : new ArrayList<>(plugin.pendingWindows.values())) {
        // complete removes entries from pendingWindows, which is why the loop walks a copy.
        if (pendingWindow.webViewRef.get() == webView) pendingWindow.complete(null);
      }
    }
  }

  /**
   * Marks the view used, so it can no longer be a popup child or a restore target.
   */
  public static void markViewReady(WebView webView) {
    usedViews.put(webView, true);
    WebViewPlugin plugin = viewOwners.get(webView);
    if (plugin != null) {
      // Reject popups still pending for this view.
      for (PendingWindow pendingWindow : new ArrayList<>(plugin.pendingWindows.values())) {
        // complete removes the entry, so this loop also walks a copy.
        if (pendingWindow.webViewRef.get() == webView) pendingWindow.complete(null);
      }
    }
  }

  /**
   * Static callbacks reach this instance for the view only after this call; a later attach by
   * another instance takes the view over.
   */
  public void attachView(WebView webView) {
    viewOwners.put(webView, this);
  }

  /**
   * Archives are failed and popups rejected before the maps are cleared, so each pending Dart
   * result and transport message gets an answer.
   */
  public void detachEngine() {
    registrar.plugin = null;
    for (ArchiveRequest request : new ArrayList<>(archiveRequests.values())) {
      request.fail("archive_cancelled", "The Flutter engine was detached.");
    }
    navigationStates.clear();
    printJobs.clear();
    for (PendingWindow pendingWindow : new ArrayList<>(pendingWindows.values())) {
      pendingWindow.complete(null); // Reject popups that can no longer be attached.
    }
    // Walks a key copy, and removes only views still owned by this instance; views taken over by
    // another instance keep that owner.
    for (WebView webView : new ArrayList<>(viewOwners.keySet())) {
      if (viewOwners.get(webView) == this) viewOwners.remove(webView);
    }
    newWindowDelegates.clear();
    channel.setMethodCallHandler(null);
  }

  /**
   * Terminal states are checked before active ones, so a job that both started and failed reports
   * failed. A non-null job with no flag set reports presented.
   */
  private static String describeJobState(PrintJob printJob) {
    if (printJob == null) return "unknown";
    if (printJob.isCompleted()) return "completed";
    if (printJob.isCancelled()) return "cancelled";
    if (printJob.isFailed()) return "failed";
    if (printJob.isBlocked()) return "blocked";
    if (printJob.isStarted()) return "started";
    if (printJob.isQueued()) return "queued";
    return "presented";
  }

  /**
   * Used by NavigationSnapshot. Without MULTI_PROFILE, every view resolves to Default.
   */
  static String getProfileName(WebView webView) {
    return resolveProfileName(webView);
  }

  private static String resolveProfileName(WebView webView) {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
      return WebViewCompat.getProfile(webView).getName();
    }
    return "Default";
  }

  /**
   * Always returns true. A managed view whose markClosed returns false was already closed, so
   * nothing further is done for it.
   */
  public static boolean onRenderProcessGone(
      WebView webView, RenderProcessGoneDetail detail) {
    // Renderer crashes in package views are reported instead of terminating the host app.
    if (webView instanceof ManagedWebView && !((ManagedWebView) webView).markClosed()) return true;
    // The owner and id are read before destroy. An unowned view is still destroyed, but nothing is
    // reported for it.
    WebViewPlugin plugin = viewOwners.get(webView);
    Long viewId = plugin == null ? null : plugin.registrar.getInstanceManager().getIdentifier(webView);
    // Removal from the parent runs first, and destroy runs even if that removal throws; a failure
    // in either is only logged.
    try {
      try {
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
      } finally {
        webView.destroy();
      }
    } catch (RuntimeException e) {
      Log.w("webview_all", "Cleaning up the failed renderer: " + e);
    }
    if (viewId != null) {
      Map<String, Object> args = new HashMap<>();
      args.put("webViewId", viewId);
      // didCrash separates a renderer crash from the system killing the renderer.
      args.put("didCrash", detail.didCrash());
      plugin.channel.invokeMethod("processFailed", args);
    }
    return true;
  }

  /**
   * Returns null when the view is unowned or its delegate is off, and true once the popup is
   * queued and Dart has been notified.
   */
  public static Boolean onCreateWindow(
      WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    WebViewPlugin plugin = viewOwners.get(view);
    if (plugin == null || !TRUE.equals(plugin.newWindowDelegates.get(view))) return null;
    PendingWindow pendingWindow = plugin.new PendingWindow(view, resultMsg);
    plugin.pendingWindows.put(pendingWindow.requestId, pendingWindow);
    // An unanswered popup is rejected after 25 seconds through onTimeout.
    pendingWindow.timeoutHandler.postDelayed(
        pendingWindow.timeoutTask,
        25_000L);

    Map<String, Object> args = new HashMap<>();
    args.put("webViewId", plugin.registrar.getInstanceManager().getIdentifier(view));
    args.put("requestId", pendingWindow.requestId);
    args.put("isDialog", isDialog);
    args.put("isUserGesture", isUserGesture);
    plugin.channel.invokeMethod("newWindowRequested", args);
    return true;
  }

  /**
   * Forwards window.close() to Dart; the view itself is left open here.
   */
  public static void onCloseWindow(WebView view) {
    WebViewPlugin plugin = viewOwners.get(view);
    if (plugin == null) return; // Ignore window.close() from unmanaged WebViews.
    Map<String, Object> args = new HashMap<>();
    args.put("webViewId", plugin.registrar.getInstanceManager().getIdentifier(view));
    plugin.channel.invokeMethod("windowCloseRequested", args);
  }

  /**
   * One popup request. It holds the WebViewTransport message and a weak reference to the opener.
   */
  private final class PendingWindow {
    private final String requestId = UUID.randomUUID().toString();
    private final WeakReference<WebView> webViewRef;
    private final Message transportMessage;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;
    /**
     * Set by the first complete, so later attach, reject, timeout, close or detach calls return
     * false.
     */
    private boolean completed;

    private PendingWindow(WebView view, Message resultMsg) {
      webViewRef = new WeakReference<>(view);
      transportMessage = resultMsg;
    }

    // Completes the request once; a null child rejects the popup.
    private boolean complete(WebView childWebView) {
      if (completed) return false;
      completed = true;
      pendingWindows.remove(requestId);
      // Cancels the timeout so it cannot fire after an explicit answer.
      timeoutHandler.removeCallbacks(timeoutTask);
      try {
        ((WebView.WebViewTransport) transportMessage.obj).setWebView(childWebView);
        transportMessage.sendToTarget();
        return childWebView != null;
      } catch (RuntimeException e) {
        return false;
      }
    }

    private void onTimeout() {
      complete(null);
    }
  }

  /**
   * One in-flight MHTML save. tryFinish lets only the first of the save callback, a failure or the
   * timeout answer Dart.
   */
  private final class ArchiveRequest {
    private final WeakReference<WebView> webViewRef;
    private final File archiveFile;
    private final MethodChannel.Result callback;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;
    private boolean completed;

    private ArchiveRequest(WebView view, File archiveFile, MethodChannel.Result callback) {
      webViewRef = new WeakReference<>(view);
      this.archiveFile = archiveFile;
      this.callback = callback;
      archiveRequests.put(archiveFile, this);
      timeoutHandler.postDelayed(timeoutTask, 30_000L);
    }

    private void onArchiveSaved(String path) {
      if (!tryFinish()) {
        archiveFile.delete(); // The request already finished; drop the late archive file.
        return;
      }
      // The file is accepted only if WebView reports the same path and the file is between 1 byte
      // and 64 MiB.
      try {
        if (path == null
            || !archiveFile.getAbsolutePath().equals(path)
            || archiveFile.length() <= 0
            || archiveFile.length() > 64 * 1024 * 1024) {
          throw new IOException("The archive is empty or exceeds the 64 MiB limit.");
        }
        try (FileInputStream input = new FileInputStream(archiveFile)) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // The limit is checked before writing, and written as a subtraction to avoid int
            // overflow. With 64 MiB minus 10 bytes already buffered, a 64 KiB read is refused.
            if (output.size() > 64 * 1024 * 1024 - read) {
              throw new IOException("Archive exceeds the output limit.");
            }
            output.write(buffer, 0, read);
          }
          callback.success(output.toByteArray());
        }
      } catch (IOException | RuntimeException e) {
        callback.error("archive_failed", e.toString(), null);
      } finally {
        // The temp file is removed whether the bytes or an error were sent.
        archiveFile.delete();
      }
    }

    /**
     * Ignored if the request has already finished; otherwise it deletes the file and errors the
     * call.
     */
    private void fail(String code, String message) {
      if (!tryFinish()) return;
      archiveFile.delete();
      callback.error(code, message, null);
    }

    /**
     * Returns true only for the first caller; that call unregisters the request and cancels its
     * timeout.
     */
    private boolean tryFinish() {
      if (completed) return false;
      completed = true;
      archiveRequests.remove(archiveFile);
      timeoutHandler.removeCallbacks(timeoutTask);
      return true;
    }

    private void onTimeout() {
      fail(
          "archive_timeout",
          "The native archive timed out.");
    }
  }

  /**
   * Holds a saved Bundle together with the profile name and privacy flag of its source view. The
   * popup check builds one with a null Bundle only to compare views.
   */
  private static final class NavigationSnapshot {
    private final Bundle savedState;
    private final String profileName;
    private final boolean isPrivate;

    private NavigationSnapshot(WebView view, Bundle savedState) {
      this.savedState = savedState;
      profileName = getProfileName(view);
      isPrivate = view instanceof ManagedWebView && ((ManagedWebView) view).clearOnDetach;
    }

    /**
     * Two views match only when they have the same profile name and the same clearOnDetach flag. A
     * view that is not a ManagedWebView counts as non-private.
     */
    private boolean matches(WebView view) {
      return profileName.equals(getProfileName(view))
          && isPrivate == (view instanceof ManagedWebView && ((ManagedWebView) view).clearOnDetach);
    }
  }
}
