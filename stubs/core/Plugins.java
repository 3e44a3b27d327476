/* Stand-in for the host SDK's registry of what the host registers for its plug-ins. */
package core;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import pluginapi.AgreementProvider;

public final class Plugins {
    private static AgreementProvider agreementProvider;
    private static ShareService shareService;
    private static final Set<Integer> features = new HashSet<>();

    private Plugins() {
    }

    public static void setAgreementProvider(AgreementProvider provider) {
        agreementProvider = provider;
    }

    public static AgreementProvider getAgreementProvider() {
        return agreementProvider;
    }

    public static void setShareService(ShareService service) {
        shareService = service;
    }

    public static ShareService getShareService() {
        return shareService;
    }

    /** Marks a feature as installed (the host does this for each plug-in it ships; scan is 8). */
    public static void addFeature(int feature) {
        features.add(feature);
    }

    public static void removeFeature(int feature) {
        features.remove(feature);
    }

    public static boolean hasFeature(int feature) {
        return features.contains(feature);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
