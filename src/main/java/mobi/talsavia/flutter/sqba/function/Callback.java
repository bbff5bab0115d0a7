/*
 * Two-outcome result callback: onSuccess carries the value, onFail the exception.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Callback<T> {
    void onSuccess(T result);
    void onFail(Exception e);
}
