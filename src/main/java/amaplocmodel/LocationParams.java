package amaplocmodel;

/** The options of a location call, read from the page's JSON. */
public class LocationParams {
    /**
     * Keeps answering each fix until stop is called.
     */
    public boolean watch;
    /** seconds between fixes while watching */
    public int watchInterval;
    /** 2 Device_Sensors, 3 Battery_Saving, else high accuracy */
    public int locationMode;
    /** seconds, 1..60 */
    public int timeOut;
    public boolean notAddress;
    /**
     * A relative url is taken against the page's address: "loc" from /app/index.html posts to
     * /app/loc.
     */
    public String postToUrl;
    public String notifyTitle;
    public String notifyContent;
}
