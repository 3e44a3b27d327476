/* Stand-in for the host SDK's marker of a location plug-in. */
package pluginapi;

public interface LocationProvider {
}
