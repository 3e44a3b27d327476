/* Stand-in for the Huawei scan kit's analyzer options (the kit is not served here). */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /** the code types to look for, as a bit mask */
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
