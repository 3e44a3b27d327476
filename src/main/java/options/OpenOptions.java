package options;

/** The options of the fs open call: s is the file's path. */
public class OpenOptions {
    /**
     * Relative to the app's files folder. A missing file answers 1 "file not exist".
     */
    public String s;
}
