/*
 * Plays Dart against a fresh Host: it creates a web view allowing "myapp", loads a page, asks the
 * webview and browser channels about it, destroys it and asks once more, printing each reply.
 * Nothing is asserted, so the test passes unless a call throws.
 */
package webview.all;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, no more: the Flutter engine's stand-in attaches the plug-in, Dart creates a web
 * view, loads a page and asks the browser channel a few questions. Run it with
 * `mvn -q test -Dtest=WebViewExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {
  @Test
  public void run() {
    Host host = new Host();
    long id = host.createWebView("allowedSchemes", java.util.Arrays.asList("myapp"));
    System.out.println("createWebView -> " + id);
    ask(host, Host.WEBVIEW, "loadUrlWithHeaders", "webViewId", id, "url", "https://example.test/",
        "headers", java.util.Collections.singletonMap("Accept-Language", "en"));
    ask(host, Host.WEBVIEW, "getUrl", "webViewId", id);
    ask(host, Host.BROWSER, "supportsProcessFailures");
    ask(host, Host.BROWSER, "supportsNamedProfiles");
    ask(host, Host.BROWSER, "profileManagementCapabilities");
    ask(host, Host.BROWSER, "saveNavigationState", "webViewId", id);
    ask(host, Host.BROWSER, "takeScreenshot", "webViewId", id);
    ask(host, Host.WEBVIEW, "destroyWebView", "webViewId", id);
    // Asked again after destroyWebView, to show what a browser call on a destroyed id answers.
    ask(host, Host.BROWSER, "takeScreenshot", "webViewId", id);
  }

  /**
   * Prints the value when code is null, else the error code and message.
   */
  private static void ask(Host host, String channel, String method, Object... keysAndValues) {
    Host.Reply reply = host.call(channel, method, keysAndValues);
    System.out.println(
        method + " -> " + (reply.code == null ? reply.value : "error " + reply.code + ": " + reply.message));
  }
}
