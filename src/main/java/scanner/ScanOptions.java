package scanner;

/** The options of a scan call; no action and no height means the full-screen scanner. */
public class ScanOptions {
    /** pause, resume, light, status or remove; empty embeds the scan view */
    public String action;
    /** dp */
    public int height;
    /** top or bottom */
    public String position;
    /** ms before scanning goes on after a code */
    public int interval;
}
