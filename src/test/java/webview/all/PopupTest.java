/*
 * Checks how the plug-in handles windows that a page opens and closes, by calling the chrome
 * client it installs on a web view the way WebView would. openWindow gives that client a Message
 * carrying a WebViewTransport. The plug-in answers a popup by sending that message, which
 * webViewHandler records in answered, so a transport holding a web view is an attached popup and
 * one without is a refused one. With the new-window delegate on, requests go to Dart as
 * newWindowRequested and stay open until an attach, a reject, a timeout or the delegate being
 * turned off. Without the delegate, a temporary window hands its first navigation to the opener.
 */
package webview.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
  private final Host host = new Host();
  /** The transports whose message reached WebView: the popups that got their answer. */
  private final List<WebViewTransport> answered = new ArrayList<>();
  /**
   * Runs on the main looper, so a sent message reaches answered only once that looper is idled.
   */
  private final Handler webViewHandler =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
          answered.add((WebViewTransport) message.obj);
        }
      };

  /** What WebView does when its page opens a window: asks the view's chrome client. */
  private WebViewTransport openWindow(WebView view) {
    WebViewTransport transport = view.new WebViewTransport();
    Message message = Message.obtain(webViewHandler, 0, transport);
    // The chrome client must accept the window by returning true, and idling afterwards delivers
    // any answer it posted.
    assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, true, false, message));
    Host.idle();
    return transport;
  }

  private Host.Reply browser(String method, Object... keysAndValues) {
    return host.call(Host.BROWSER, method, keysAndValues);
  }

  private Object lastRequestId() {
    List<Map<?, ?>> requests = host.sent("newWindowRequested");
    // Throws if no request has been sent yet.
    return requests.get(requests.size() - 1).get("requestId");
  }

  private long openerWithDelegate() {
    long id = host.createWebView();
    // An answered count of 1 shows the call got exactly one reply, whatever its value.
    assertEquals(1, browser("setNewWindowDelegateEnabled", "webViewId", id, "enabled", true).answered);
    return id;
  }

  /** The popup's first navigation, which WebView hands to the temporary window's client. */
  private static boolean navigate(WebView window, String url) {
    // The temporary window has a client of its own, set by the plug-in, which is called here as
    // WebView would call it for the first URL.
    return shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, Host.request(url));
  }

  /** A client of Dart's that keeps every URL it is asked about. */
  private long overridingClient(List<String> asked) {
    return host.add(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Records the view's id from the instance manager, so the test can tell which view the
            // client was asked about.
            asked.add(request.getUrl() + " from " + host.plugin.registrar.getInstanceManager().getIdentifier(view));
            return true;
          }
        });
  }

  @Test
  public void delegateAsksDartAndAttachesAFreshChild() {
    long id = openerWithDelegate();
    WebViewTransport transport = openWindow(host.view(id));
    Map<?, ?> request = host.sent("newWindowRequested").get(0);
    assertEquals(id, request.get("webViewId"));
    assertEquals(true, request.get("isDialog"));
    assertEquals(false, request.get("isUserGesture"));
    // Nothing is answered while Dart has yet to choose a child.
    assertTrue(answered.isEmpty());
    long child = host.createWebView();
    // A fresh child is accepted, and once the main looper runs the transport carries the child's
    // view.
    assertEquals(true, browser("attachNewWindow", "requestId", request.get("requestId"), "childWebViewId", child).value);
    Host.idle();
    assertEquals(List.of(transport), answered);
    assertSame(host.view(child), transport.getWebView());
  }

  @Test
  public void attachNewWindowRefusesAUsedOrClosedChildAndRejectsThePopup() {
    long id = openerWithDelegate();
    long child = host.createWebView();
    openWindow(host.view(id));
    // The first popup takes child, so for the next request it counts as used.
    browser("attachNewWindow", "requestId", lastRequestId(), "childWebViewId", child);
    WebViewTransport toUsed = openWindow(host.view(id));
    assertEquals("invalid_child", browser("attachNewWindow", "requestId", lastRequestId(), "childWebViewId", child).code);
    long closed = host.createWebView();
    host.call(Host.WEBVIEW, "destroyWebView", "webViewId", closed);
    WebViewTransport toClosed = openWindow(host.view(id));
    assertEquals("invalid_child", browser("attachNewWindow", "requestId", lastRequestId(), "childWebViewId", closed).code);
    Host.idle();
    // After the one successful popup, both refused popups are answered with no view, so WebView
    // gets no window for them.
    assertEquals(List.of(toUsed, toClosed), answered.subList(1, answered.size()));
    assertTrue(toUsed.getWebView() == null && toClosed.getWebView() == null);
  }

  @Test
  public void requestsEndWhenRejectedTimedOutOrTheDelegateIsTurnedOff() {
    long id = openerWithDelegate();
    WebView opener = host.view(id);
    openWindow(opener);
    // A request is answered only once, so rejecting it again reports false.
    assertEquals(true, browser("rejectNewWindow", "requestId", lastRequestId()).value);
    assertEquals(false, browser("rejectNewWindow", "requestId", lastRequestId()).value);
    Host.idle();
    assertEquals(1, answered.size());
    openWindow(opener);
    // An open request is still unanswered at 24.9 s and is answered, with no view, by 25 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24_900));
    assertEquals(1, answered.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(2, answered.size());
    openWindow(opener);
    // Turning the delegate off answers the open request at once.
    browser("setNewWindowDelegateEnabled", "webViewId", id, "enabled", false);
    Host.idle();
    assertEquals(3, answered.size());
    for (WebViewTransport transport : answered) assertNull(transport.getWebView());
  }

  @Test
  public void withoutDelegateThePopupUrlGoesToTheOpenersClientThenLoadsInTheOpener() {
    long id = host.createWebView();
    WebView opener = host.view(id);
    // Without the delegate, the plug-in gives WebView a temporary window instead of asking Dart.
    WebView window = openWindow(opener).getWebView();
    assertTrue(navigate(window, "https://a.test/"));
    // The URL loads in the opener, and the temporary window is destroyed.
    assertEquals("https://a.test/", shadowOf(opener).getLastLoadedUrl());
    assertTrue(shadowOf(window).wasDestroyCalled());
    List<String> asked = new ArrayList<>();
    // Once Dart's client overrides the URL, the opener doesn't load it, and the client is asked
    // with the opener's id rather than the window's.
    host.call(Host.WEBVIEW, "setWebViewClient", "webViewId", id, "clientId", overridingClient(asked));
    window = openWindow(opener).getWebView();
    assertTrue(navigate(window, "https://b.test/"));
    assertEquals(List.of("https://b.test/ from " + id), asked);
    assertEquals("https://a.test/", shadowOf(opener).getLastLoadedUrl());
    // No newWindowRequested was sent in either case.
    assertTrue(host.sent("newWindowRequested").isEmpty());
  }

  @Test
  public void windowCloseGoesToDart() {
    long id = host.createWebView();
    // The call answers once, with neither a value nor an error.
    Host.Reply observed = browser("observeWindowClose", "webViewId", id);
    assertEquals(1, observed.answered);
    assertNull(observed.code);
    assertNull(observed.value);
    WebView view = host.view(id);
    shadowOf(view).getWebChromeClient().onCloseWindow(view);
    assertEquals(List.of(Map.of("webViewId", id)), host.sent("windowCloseRequested"));
  }

  @Test
  public void aChromeClientFromDartKeepsPopupsAndCloseRequests() {
    long id = host.createWebView();
    WebView view = host.view(id);
    List<String> asked = new ArrayList<>();
    host.call(Host.WEBVIEW, "setWebViewClient", "webViewId", id, "clientId", overridingClient(asked));
    Object chrome = host.call(Host.WEBVIEW, "createWebChromeClient").value;
    assertNull(host.call(Host.WEBVIEW, "setWebChromeClient", "webViewId", id, "chromeClientId", chrome).code);
    // Dart's chrome client replaces the plug-in's own, yet popups still reach the web view client,
    // and with the delegate on they reach Dart; close requests reach Dart too.
    assertTrue(shadowOf(view).getWebChromeClient() instanceof WebChromeClientProxy.WebChromeClientImpl);
    assertTrue(navigate(openWindow(view).getWebView(), "https://a.test/"));
    assertEquals(List.of("https://a.test/ from " + id), asked);
    browser("setNewWindowDelegateEnabled", "webViewId", id, "enabled", true);
    openWindow(view);
    assertEquals(id, host.sent("newWindowRequested").get(0).get("webViewId"));
    shadowOf(view).getWebChromeClient().onCloseWindow(view);
    assertEquals(id, host.sent("windowCloseRequested").get(0).get("webViewId"));
  }

  /** An Activity without a display service, so no display listener can be read. */
  public static class NoDisplayActivity extends Activity {
    @Override
    public Object getSystemService(String name) {
      // Every other service passes through unchanged.
      return Context.DISPLAY_SERVICE.equals(name) ? null : super.getSystemService(name);
    }
  }

  @Test
  public void createsWebViewsWhereDisplayListenersCannotBeRead() {
    NoDisplayActivity activity = Robolectric.buildActivity(NoDisplayActivity.class).setup().get();
    // Reattaching swaps the activity that the plug-in uses for new views.
    host.plugin.onAttachedToActivity(() -> activity);
    Host.Reply created = host.call(Host.WEBVIEW, "createWebView");
    assertNull(created.code);
    // Creation still succeeds, and the view's context is the attached activity.
    assertSame(activity, host.view((Long) created.value).getContext());
  }

  @Test
  public void displayChangesReachCreationListenersOnlyForDisplaysStillKnown() {
    DisplayManager displays =
        (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
    // A display added through the shadow, which the changes below resize.
    int display = ShadowDisplayManager.addDisplay("w100dp-h200dp");
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    // Creation runs on a looper of its own, whose display events the test can hold back.
    HandlerThread thread = new HandlerThread("creation");
    thread.start();
    Looper looper = thread.getLooper();
    DisplayManager.DisplayListener created =
        new DisplayManager.DisplayListener() {
          public void onDisplayAdded(int id) { events.add("added"); }
          public void onDisplayRemoved(int id) { events.add("removed"); }
          public void onDisplayChanged(int id) { events.add("changed"); }
        };
    // The tracker brackets the creation step: beforeWebViewCreated, then the registration that
    // stands for what WebView does, then afterWebViewCreated.
    DisplayTracker tracker = new DisplayTracker();
    new Handler(looper).post(() -> {
      tracker.beforeWebViewCreated(displays);
      // A null handler makes the listener run on the registering thread's looper, here the
      // creation thread.
      displays.registerDisplayListener(created, null);
      tracker.afterWebViewCreated(displays);
    });
    shadowOf(looper).idle();
    ShadowDisplayManager.changeDisplay(display, "w300dp-h200dp");
    shadowOf(looper).idle();
    // A change to a known display reaches the listener once.
    assertEquals(List.of("changed"), events);
    // A change still queued when its display goes away is dropped; the removal passes on.
    shadowOf(looper).pause();
    ShadowDisplayManager.changeDisplay(display, "w200dp-h200dp");
    ShadowDisplayManager.removeDisplay(display);
    shadowOf(looper).unPause();
    shadowOf(looper).idle();
    assertEquals(List.of("changed", "removed"), events);
    // Stops the creation thread so it doesn't outlive the test.
    thread.quit();
  }
}
