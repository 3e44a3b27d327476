/* Stand-in for the host SDK's one-value callback. */
package core;

public interface Callback<T> {
    void call(T value);
}
