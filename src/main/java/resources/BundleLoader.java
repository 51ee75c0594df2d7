package resources;

import java.util.Locale;
import java.util.ResourceBundle;

import com.lormeza.cisa.card.Start;

public class BundleLoader {

    private static final String BUNDLE_NAME = "resources.messages";

    // the session's language once the config is read, the default before
    public static ResourceBundle load() {
        // Both checks are needed: before the session exists or while its language is null, the
        // base bundle is used.
        if (Start.appSession != null && Start.appSession.language != null) {
            return ResourceBundle.getBundle(BUNDLE_NAME, Locale.forLanguageTag(Start.appSession.language));
        }
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
