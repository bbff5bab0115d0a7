/*
 * Single-method supplier returning a value of type T on demand.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Provider<T> {
    T get();
}
