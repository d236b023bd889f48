/*
 * Compiles block rules into regular expressions and installs them as a view's primary bridge. That
 * bridge answers a matching request with an empty 403 before any other bridge sees it.
 */
package webview.all;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import webview.all.WebViewController.ManagedWebView;

/**
 * Blocks a view's requests whose URL a rule matches. Rules take the content blockers' form:
 * {"trigger": {"url-filter": regular expression}, "action": {"type": "block"}}.
 */
public final class ContentRules extends ResourceBridge {
  private final List<Pattern> filters;

  private ContentRules(List<Pattern> filters) {
    this.filters = filters;
  }

  /**
   * New rules replace the old, and none clears them; a malformed rule throws and leaves the old
   * rules in force. Answers how many rules are in force.
   */
  public static Object apply(WebView view, Object rules) {
    ManagedWebView managed = (ManagedWebView) view;
    List<Pattern> filters = new ArrayList<>();
    // Null rules give an empty list, which removes the bridge and answers 0.
    if (rules != null) {
      for (Object rule : (List<?>) rules) {
        try {
          Map<?, ?> trigger = (Map<?, ?>) ((Map<?, ?>) rule).get("trigger");
          Map<?, ?> action = (Map<?, ?>) ((Map<?, ?>) rule).get("action");
          if (!"block".equals(action.get("type"))) throw new IllegalArgumentException("not a block");
          filters.add(Pattern.compile((String) trigger.get("url-filter")));
        } catch (RuntimeException error) {
          // A missing trigger, action or filter throws NullPointerException, a non-string filter
          // throws ClassCastException and a bad expression throws PatternSyntaxException; all of
          // them are rewrapped with the rule's text.
          throw new IllegalArgumentException("Malformed content rule " + rule + ": " + error, error);
        }
      }
    }
    // An empty list stores null rather than a bridge with no filters, so interceptRequest skips
    // the slot.
    managed.primaryBridge = filters.isEmpty() ? null : new ContentRules(filters);
    return filters.size();
  }

  @Override
  protected WebResourceResponse respond(ManagedWebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();
    for (Pattern filter : filters) {
      // find matches anywhere in the URL, so a filter of "ads" blocks any URL whose path contains
      // "/ads.js". The first matching filter ends the loop.
      if (filter.matcher(url).find()) return emptyResponse(403, "Blocked");
    }
    return null;
  }
}
