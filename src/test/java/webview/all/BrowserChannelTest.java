/*
 * Drives the plug-in's browser channel through Host, as Dart would, and checks each answer against
 * what Android reports through the Robolectric shadows declared in this class. Every test gets a
 * fresh Host, so plug-in state such as print jobs, navigation snapshots and pending archives
 * starts empty, while the shadows' static fields are set by the tests that need them. Replies are
 * read straight after each call, except where a test holds the archive callback and then advances
 * the main looper so that a timeout, a closed view or a detach answers the pending call.
 */
package webview.all;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ProfileStoreImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserChannelTest.ArchivingWebView.class, BrowserChannelTest.Printer.class})
public class BrowserChannelTest {
  // The bytes the archiving shadow writes to disk, which the plug-in must hand back unchanged as
  // the MHTML archive.
  private static final byte[] MHTML = "MIME-Version: 1.0\r\n\r\npage".getBytes(StandardCharsets.UTF_8);
  private final Host host = new Host();

  // Keys and values alternate, and each key must be a String.
  private Host.Reply browser(String method, Object... keysAndValues) {
    return host.call(Host.BROWSER, method, keysAndValues);
  }

  @Test
  public void reportsCapabilitiesAndRefusesProfilesWithoutMultiProfile() {
    // Process failures are supported even without multi-profile support, while everything
    // profile-related reports as off.
    assertEquals(true, browser("supportsProcessFailures").value);
    assertEquals(false, browser("supportsNamedProfiles").value);
    assertEquals(false, browser("supportsCompleteDataClearing").value);
    Map<?, ?> capabilities = (Map<?, ?>) browser("profileManagementCapabilities").value;
    assertEquals(Arrays.asList(false, false), Arrays.asList(capabilities.get("listing"), capabilities.get("deletion")));
    Host.Reply list = browser("listProfiles");
    // When listing is unsupported, listProfiles answers exactly once, and with null rather than an
    // empty list.
    assertEquals(Arrays.asList(1, null), Arrays.asList(list.answered, list.value));
    assertEquals("unsupported", status(browser("requestProfileDeletion", "name", "work")));
  }

  @Test
  @Config(shadows = {MultiProfile.class, Profiles.class, MultiProcess.class})
  public void listsAndDeletesPluginProfilesWithMultiProfile() {
    // Profiles.names is static, so it is reset before the plug-in reads it.
    Profiles.names.clear();
    // Only names with the webview_all_ prefix are listed, and the prefix is dropped; "other" shows
    // the filter, and the name with a space is left out too, so the expected list is work then
    // loaded.
    Profiles.names.addAll(Arrays.asList("webview_all_work", "webview_all_loaded", "other", "webview_all_bad name"));
    assertEquals(true, ((Map<?, ?>) browser("profileManagementCapabilities").value).get("deletion"));
    assertEquals(Arrays.asList(Map.of("name", "work"), Map.of("name", "loaded")), browser("listProfiles").value);
    // "bad name" fails, "missing" has no profile, and "loaded" makes the shadow throw
    // IllegalStateException, which the plug-in reports as requiresRestart.
    assertEquals("failed", status(browser("requestProfileDeletion", "name", "bad name")));
    assertEquals("notFound", status(browser("requestProfileDeletion", "name", "missing")));
    assertEquals("requiresRestart", status(browser("requestProfileDeletion", "name", "loaded")));
    // While a view uses the profile, deletion reports busy. Once that view is destroyed, the same
    // request reports pending and the shadow has removed the name, so listing drops work.
    long id = host.createWebView("profileName", "work");
    assertEquals("busy", status(browser("requestProfileDeletion", "name", "work")));
    host.call(Host.WEBVIEW, "destroyWebView", "webViewId", id);
    assertEquals("pending", status(browser("requestProfileDeletion", "name", "work")));
    assertEquals(Arrays.asList(Map.of("name", "loaded")), browser("listProfiles").value);
  }

  @Test
  public void printsAndTracksJobsWithinTheLimits() {
    long id = host.createWebView();
    // With no activity attached, printing is refused; the same activity is reattached before the
    // name checks.
    host.plugin.onDetachedFromActivity();
    assertEquals("print_unavailable", browser("printPage", "webViewId", id, "jobName", "Doc").code);
    host.plugin.onAttachedToActivity(() -> host.activity);
    // A blank name and a 257-character name are refused with the same code as a missing activity.
    assertEquals("print_unavailable", browser("printPage", "webViewId", id, "jobName", "  ").code);
    assertEquals("print_unavailable", browser("printPage", "webViewId", id, "jobName", "x".repeat(257)).code);
    Map<?, ?> job = (Map<?, ?>) browser("printPage", "webViewId", id, "jobName", "Doc").value;
    assertEquals("started", job.get("state"));
    Object jobId = job.get("jobId");
    // Cancelling moves the shadowed job to STATE_CANCELED, which is reported as cancelled, and a
    // second cancel answers false. Releasing forgets the id, so its state becomes unknown.
    assertEquals(true, browser("cancelPrintJob", "jobId", jobId).value);
    assertEquals("cancelled", browser("printJobState", "jobId", jobId).value);
    assertEquals(false, browser("cancelPrintJob", "jobId", jobId).value);
    browser("releasePrintJob", "jobId", jobId);
    assertEquals("unknown", browser("printJobState", "jobId", jobId).value);
    // The first job is already released, so these 31 plus last make 32 unreleased jobs. The 33rd
    // is refused, and releasing one makes room, so the limit counts jobs not yet released,
    // cancelled or not.
    for (int index = 0; index < 31; index++) browser("printPage", "webViewId", id, "jobName", "Doc");
    Object last = ((Map<?, ?>) browser("printPage", "webViewId", id, "jobName", "Doc").value).get("jobId");
    assertEquals("print_unavailable", browser("printPage", "webViewId", id, "jobName", "Doc").code);
    browser("releasePrintJob", "jobId", last);
    assertNull(browser("printPage", "webViewId", id, "jobName", "Doc").code);
  }

  @Test
  public void savesRestoresAndReleasesNavigationSnapshots() {
    long source = host.createWebView();
    // Two history entries give the snapshot something to restore; the second should become
    // current.
    shadowOf(host.view(source)).pushEntryToHistory("https://a.test/");
    shadowOf(host.view(source)).pushEntryToHistory("https://b.test/");
    Object state = browser("saveNavigationState", "webViewId", source).value;
    long privateView = host.createWebView();
    // A view that has had applyPrivacySettings refuses the restore with false rather than an error
    // code.
    host.call(Host.WEBVIEW, "applyPrivacySettings", "webViewId", privateView);
    assertEquals(false, browser("restoreNavigationState", "webViewId", privateView, "stateId", state).value);
    // A view with its own history is refused with restore_requires_new_view, and so is one that
    // has only loaded a URL.
    assertEquals("restore_requires_new_view", browser("restoreNavigationState", "webViewId", source, "stateId", state).code);
    long loading = host.createWebView(); // Loading marks a view as used before any history exists.
    host.call(Host.WEBVIEW, "loadUrlWithHeaders", "webViewId", loading, "url", "https://c.test/", "headers", Map.of());
    assertEquals("restore_requires_new_view", browser("restoreNavigationState", "webViewId", loading, "stateId", state).code);
    long target = host.createWebView();
    assertEquals(true, browser("restoreNavigationState", "webViewId", target, "stateId", state).value);
    assertEquals("https://b.test/", host.view(target).copyBackForwardList().getCurrentItem().getUrl());
    assertEquals(2, host.view(target).copyBackForwardList().getSize());
    browser("releaseNavigationState", "stateId", state);
    // A released snapshot id no longer restores, even into a fresh view.
    assertEquals(false, browser("restoreNavigationState", "webViewId", host.createWebView(), "stateId", state).value);
    // All 16 of these snapshots are live, so the 17th save hits snapshot_limit; releasing just the
    // last one saved frees a slot.
    for (int index = 0; index < 16; index++) state = browser("saveNavigationState", "webViewId", source).value;
    assertEquals("snapshot_limit", browser("saveNavigationState", "webViewId", source).code);
    browser("releaseNavigationState", "stateId", state);
    assertNull(browser("saveNavigationState", "webViewId", source).code);
    assertEquals(true, browser("clearNavigationHistory", "webViewId", source).value);
    assertEquals(0, host.view(source).copyBackForwardList().getSize());
  }

  @Test
  public void capturesALaidOutViewAsPng() {
    long id = host.createWebView();
    // A new view has zero width and height, which the plug-in refuses with capture_size.
    assertEquals("capture_size", browser("takeScreenshot", "webViewId", id).code);
    WebView view = host.view(id);
    // WebView.setFrame goes to the missing System WebView, so the frame is set as layout would.
    view.setRight(50);
    view.setBottom(40);
    // Bytes 1 to 3 of a PNG signature spell PNG, so the format is checked without decoding the
    // image.
    byte[] png = (byte[]) browser("takeScreenshot", "webViewId", id).value;
    assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
  }

  @Test
  public void archivesMhtmlAndCancelsWhenTheViewCloses() {
    long id = host.createWebView();
    // With hold off, saveWebArchive writes the file and calls back at once, so the reply is filled
    // before call returns.
    ArchivingWebView.hold = false;
    assertArrayEquals(MHTML, (byte[]) browser("createArchive", "webViewId", id, "format", "mhtml").value);
    // Only mhtml is archived; any other format is answered once, with null.
    Host.Reply other = browser("createArchive", "webViewId", id, "format", "pdf");
    assertEquals(Arrays.asList(1, null), Arrays.asList(other.answered, other.value));
    // With hold on, no callback comes, and advancing the main looper by 30 s lets the plug-in's
    // own timer answer with archive_timeout.
    ArchivingWebView.hold = true;
    Host.Reply timedOut = browser("createArchive", "webViewId", id, "format", "mhtml");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("archive_timeout", timedOut.code);
    // Destroying the view answers the still-pending archive with archive_cancelled before the held
    // callback ever fires.
    Host.Reply closed = browser("createArchive", "webViewId", id, "format", "mhtml");
    host.call(Host.WEBVIEW, "destroyWebView", "webViewId", id);
    assertEquals("archive_cancelled", closed.code);
    ArchivingWebView.finishHeld(); // A late archive is dropped, not answered twice.
    assertEquals(1, closed.answered);
    // No file under the webview-all-archive- prefix may remain in the cache directory, including
    // the one the late callback wrote.
    assertEquals(0, host.activity.getCacheDir().list((dir, name) -> name.startsWith("webview-all-archive-")).length);
  }

  @Test
  public void renderProcessGoneDestroysTheViewAndReportsIt() {
    long id = host.createWebView();
    WebView view = host.view(id);
    // Giving the view a parent lets the test check that the plug-in detaches it.
    new FrameLayout(host.activity).addView(view);
    RenderProcessGoneDetail detail =
        new RenderProcessGoneDetail() {
          @Override public boolean didCrash() { return true; }
          @Override public int rendererPriorityAtExit() { return 0; }
        };
    // The client must claim the crash by returning true, then remove and destroy the view and tell
    // Dart with didCrash.
    assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, detail));
    assertNull(view.getParent());
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertEquals(Arrays.asList(Map.of("webViewId", id, "didCrash", true)), host.sent("processFailed"));
    // A second report for the same view sends nothing more, and the id is no longer valid for
    // other calls.
    shadowOf(view).getWebViewClient().onRenderProcessGone(view, detail);
    assertEquals(1, host.sent("processFailed").size());
    assertEquals("invalid_view", browser("takeScreenshot", "webViewId", id).code);
  }

  @Test
  public void refusesUnknownViewsAndMethodsAndAnswersAllOnDetach() {
    // 999 was never handed out, the id from add names a plain Object rather than a web view, and a
    // call without any webViewId is refused the same way.
    assertEquals("invalid_view", browser("takeScreenshot", "webViewId", 999L).code);
    assertEquals("invalid_view", browser("printPage", "webViewId", host.add(new Object()), "jobName", "Doc").code);
    assertEquals("invalid_view", browser("saveNavigationState").code);
    assertEquals("notImplemented", browser("noSuchMethod").code);
    long id = host.createWebView();
    ArchivingWebView.hold = true;
    Host.Reply archive = browser("createArchive", "webViewId", id, "format", "mhtml");
    // Detaching from the engine answers every pending call, here the held archive; later calls on
    // the channel get notImplemented.
    host.plugin.onDetachedFromEngine(host.binding);
    assertEquals("archive_cancelled", archive.code);
    assertEquals("notImplemented", browser("supportsProcessFailures").code);
    // The 30 s that would have timed the archive out bring no second answer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(1, archive.answered);
  }

  // Throws NullPointerException if the reply has no value, and ClassCastException if the value
  // isn't a map.
  private static Object status(Host.Reply reply) {
    return ((Map<?, ?>) reply.value).get("status");
  }

  /** saveWebArchive writes the page and calls back, or holds the callback until finishHeld. */
  @Implements(WebView.class)
  public static class ArchivingWebView extends ShadowWebView {
    /**
     * Static, because Robolectric makes one shadow per WebView; tests set hold before asking for
     * an archive.
     */
    static boolean hold;
    /**
     * The path and callback of the latest saveWebArchive; a later call overwrites a callback that
     * is still held.
     */
    static String heldPath;
    static ValueCallback<String> held;

    @Implementation
    protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
      heldPath = path;
      held = callback;
      if (!hold) finishHeld();
    }

    /**
     * Needs a prior saveWebArchive. The file is written before the callback runs, so the plug-in
     * always finds it complete.
     */
    static void finishHeld() {
      try {
        Files.write(Paths.get(heldPath), MHTML);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      held.onReceiveValue(heldPath);
    }
  }

  /** A print service whose jobs start at once and can be cancelled. */
  @Implements(PrintManager.class)
  public static class Printer {
    /**
     * The manager this shadow belongs to, passed into each PrintJob so that the job's cancel and
     * state lookups come back to this shadow.
     */
    @RealObject PrintManager manager;
    /**
     * Every printed job stays in this map; nothing ever removes one.
     */
    final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      PrintJobInfo info = new PrintJobInfo();
      info.setId(new PrintJobId());
      info.setState(PrintJobInfo.STATE_STARTED);
      jobs.put(info.getId(), info);
      // ReflectionHelpers builds the PrintJob from the info and the manager, because PrintJob has
      // no public constructor.
      return ReflectionHelpers.callConstructor(
          PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
    }

    @Implementation protected PrintJobInfo getPrintJobInfo(PrintJobId id) { return jobs.get(id); }
    /**
     * An unknown id makes jobs.get return null, so cancelling it throws NullPointerException.
     */
    @Implementation protected void cancelPrintJob(PrintJobId id) { jobs.get(id).setState(PrintJobInfo.STATE_CANCELED); }
  }

  /** A multi-process System WebView with MULTI_PROFILE (which needs MULTI_PROCESS). */
  @Implements(ApiFeature.class)
  public static class MultiProfile {
    @RealObject ApiFeature feature;

    @Implementation
    protected boolean isSupportedByWebView() {
      // Every other feature reports as unsupported, so only the profile path and the multi-process
      // support it needs are switched on.
      return Arrays.asList("MULTI_PROFILE", "MULTI_PROCESS").contains(feature.getPublicFeatureName());
    }
  }

  @Implements(WebViewCompat.class)
  public static class MultiProcess {
    @Implementation protected static boolean isMultiProcessEnabled() { return true; }
    /**
     * Does nothing, so a view created with a profile name succeeds without touching real profiles.
     */
    @Implementation protected static void setProfile(WebView webView, String profileName) {}
  }

  /** The profiles on disk; "loaded" is in use by this process and cannot be deleted. */
  @Implements(ProfileStoreImpl.class)
  public static class Profiles {
    /**
     * Static and shared; the multi-profile test resets it before use.
     */
    static final List<String> names = new ArrayList<>();

    @Implementation
    protected static ProfileStoreImpl getInstance() {
      // Built with a null boundary, which the shadowed methods below never use.
      return ReflectionHelpers.callConstructor(
          ProfileStoreImpl.class, ClassParameter.from(ProfileStoreBoundaryInterface.class, null));
    }

    /**
     * Returns a copy, so later deletions don't change a list the plug-in already holds.
     */
    @Implementation protected List<String> getAllProfileNames() { return new ArrayList<>(names); }

    @Implementation
    protected boolean deleteProfile(String name) {
      // Throws for the profile that the test treats as in use; any other name is removed, and the
      // answer is false when it was absent.
      if (name.equals("webview_all_loaded")) throw new IllegalStateException("loaded");
      return names.remove(name);
    }
  }
}
