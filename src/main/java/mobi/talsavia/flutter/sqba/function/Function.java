/*
 * Single-method interface mapping one value of type T to an R.
 */
package mobi.talsavia.flutter.sqba.function;

public interface Function<T, R> {
    R apply(T value);
}
