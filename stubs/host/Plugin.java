/* Stand-in for the host SDK's marker of a plug-in whose public actions the page may call. */
package host;

public interface Plugin {
}
