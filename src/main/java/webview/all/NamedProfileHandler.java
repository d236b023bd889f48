/*
 * Answers three profile-management channel methods: reporting capabilities, listing this plugin's
 * named profiles and requesting deletion of one, using the AndroidX ProfileStore when
 * MULTI_PROFILE is supported. Views register and unregister their profile name in a weak map.
 * Deletion checks that map, so a profile still used by a registered view answers busy. Every
 * outcome except an unexpected runtime failure is sent as a success value, usually a status and
 * description map.
 */
package webview.all;

import android.webkit.WebView;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class NamedProfileHandler {
  // Profile names of registered views, checked before a deletion request.
  private static final Map<WebView, String> activeProfiles = new WeakHashMap<>();

  /**
   * For any other method it returns false and leaves result untouched, so the caller can keep
   * dispatching. For these three methods it replies and returns true.
   */
  public static boolean handleProfileRequest(MethodCall call, MethodChannel.Result result) {
    if (!call.method.equals("profileManagementCapabilities")
        && !call.method.equals("listProfiles")
        && !call.method.equals("requestProfileDeletion")) {
      return false;
    }
    try {
      boolean supported = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
      if (call.method.equals("profileManagementCapabilities")) {
        Map<String, Object> value = new HashMap<>();
        value.put("listing", supported);
        value.put("deletion", supported);
        value.put(
            "limitation",
            "Only plugin-owned named profiles are managed. Android cannot delete profiles "
                + "loaded during this process, even after their views close; restart before "
                + "deleting. Disk deletion is asynchronous.");
        result.success(value);
      } else if (!supported) {
        // Without MULTI_PROFILE, listing answers null while deletion answers an unsupported status
        // map.
        result.success(
            call.method.equals("listProfiles")
                ? null
                : buildStatusMap("unsupported", "MULTI_PROFILE is unavailable in this System WebView."));
      } else {
        ProfileStore profiles = ProfileStore.getInstance();
        if (call.method.equals("listProfiles")) {
          List<Map<String, Object>> names = new ArrayList<>();
          for (String profile : profiles.getAllProfileNames()) {
            // Only list well-formed profiles that carry this plugin's prefix.
            if (!profile.startsWith("webview_all_")) continue;
            String name = profile.substring("webview_all_".length());
            // Names that are not 1 to 64 letters, digits, underscores or hyphens are skipped, so
            // webview_all_work-1 is listed as work-1 while webview_all_a b is not listed.
            if (!name.matches("[A-Za-z0-9_-]{1,64}")) continue;
            Map<String, Object> item = new HashMap<>();
            item.put("name", name);
            names.add(item);
          }
          result.success(names);
        } else {
          String name = call.argument("name");
          if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}")) {
            result.success(buildStatusMap("failed", "Invalid named profile; no data was deleted."));
          } else if (activeProfiles.containsValue(name)) {
            result.success(
                buildStatusMap(
                    "busy", "Close all views in this profile before requesting deletion."));
          } else if (!profiles.getAllProfileNames().contains("webview_all_" + name)) {
            result.success(buildStatusMap("notFound", "The named profile does not exist."));
          } else {
            try {
              // A false return from deleteProfile is also reported as notFound.
              result.success(
                  profiles.deleteProfile("webview_all_" + name)
                      ? buildStatusMap(
                          "pending",
                          "Android accepted deletion; remaining files are removed asynchronously.")
                      : buildStatusMap("notFound", "The named profile does not exist."));
            } catch (IllegalStateException e) {
              // An IllegalStateException from deleteProfile becomes a requiresRestart status
              // rather than a channel error.
              result.success(
                  buildStatusMap(
                      "requiresRestart",
                      "Android has loaded this profile in the current process. Restart the app "
                          + "and request deletion before reopening the profile."));
            }
          }
        }
      }
    } catch (RuntimeException e) {
      // Any other runtime failure, including one from feature detection, becomes a channel error.
      result.error("profile_management_failed", e.toString(), null);
    }
    return true;
  }

  private static Map<String, Object> buildStatusMap(String status, String description) {
    Map<String, Object> value = new HashMap<>();
    value.put("status", status);
    value.put("description", description);
    return value;
  }

  /**
   * A later call for the same view replaces its name. Deletion compares request names against
   * these stored values exactly as they were given.
   */
  public static void registerProfile(WebView webView, String profileName) {
    activeProfiles.put(webView, profileName);
  }

  /**
   * Removes only this view's entry, so a name stays busy while any other view is still registered
   * with it.
   */
  public static void unregisterProfile(WebView webView) {
    activeProfiles.remove(webView);
  }
}
