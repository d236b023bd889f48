package webview.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewApiTest {
  private final Host host = new Host();

  @Test
  public void createsAndDestroysAWebView() {
    long id = host.createWebView("allowedSchemes", Arrays.asList("myapp"));
    WebViewController.ManagedWebView view = host.view(id);
    assertEquals(Arrays.asList("myapp"), view.allowedSchemes);
    assertEquals("IllegalArgumentException", host.call(Host.WEBVIEW, "createWebView", "allowedSchemes", Arrays.asList("https")).code);
    assertEquals("UnsupportedOperationException", host.call(Host.WEBVIEW, "createWebView", "profileName", "work").code);
    assertNull(host.call(Host.WEBVIEW, "destroyWebView", "webViewId", id).code);
    assertTrue(view.isClosed());
    assertTrue(shadowOf(view).wasDestroyCalled());
  }
}
