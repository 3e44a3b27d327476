package options;

/** The options of the fs download call. */
public class DownloadOptions {
    public String url;
    /**
     * Relative to the app's files folder, as "dl/a.txt". An existing folder there is refused.
     */
    public String path;
    public boolean force;
    /**
     * Opens the file once it has downloaded.
     */
    public boolean autoOpen;
}
