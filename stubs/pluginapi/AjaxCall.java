/* Stand-in for the host SDK's handle of one call from the page; the host answers the page through it. */
package pluginapi;

public interface AjaxCall {
    /** keep: the call stays open for more replies. */
    void send(int code, String data, boolean keep);
}
