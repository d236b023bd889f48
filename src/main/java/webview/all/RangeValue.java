/*
 * An immutable pair of long bounds that Dart reads through RangeValueApi.
 */
package webview.all;

/** A range from start to end. */
public final class RangeValue {
  private final long start;
  private final long end;

  public RangeValue(long start, long end) {
    this.start = start;
    this.end = end;
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }
}
