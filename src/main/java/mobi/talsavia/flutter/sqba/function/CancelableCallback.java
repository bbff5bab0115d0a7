/*
 * Adds onCancel to Callback, a third outcome beside success and failure.
 */
package mobi.talsavia.flutter.sqba.function;

public interface CancelableCallback<T> extends Callback<T> {
    void onCancel();
}
