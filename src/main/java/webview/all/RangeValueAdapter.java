/*
 * Exposes the start and end of a RangeValue as longs through the range API it extends, built on
 * the shared registrar.
 */
package webview.all;

public class RangeValueAdapter extends RangeValueApi {
    public RangeValueAdapter(ApiRegistrar registrar) {
        super(registrar);
    }

    @Override
    public long getStartValue(RangeValue value) {
        return value.getStart();
    }

    @Override
    public long getEndValue(RangeValue value) {
        return value.getEnd();
    }
}
