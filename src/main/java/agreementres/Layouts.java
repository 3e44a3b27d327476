package agreementres;

import com.lt.plugin.R;

/** The layout resources of the plug-in, as aapt numbers them. */
public final class Layouts {
    public static final int agreementDialog = R.layout.agreement_dialog;
    public static final int documentSheet = R.layout.document_sheet;

    private Layouts() {
    }
}
