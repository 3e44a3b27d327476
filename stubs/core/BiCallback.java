/* Stand-in for the host SDK's two-value callback. */
package core;

public interface BiCallback<A, B> {
    void call(A first, B second);
}
