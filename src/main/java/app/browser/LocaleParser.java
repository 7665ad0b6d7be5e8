package app.browser;

import java.util.Locale;
import java.util.function.Function;

/**
 * Turns strings like "en_US" into a Locale; values the builder rejects are logged and return null.
 */
public final class LocaleParser implements Function {
    @Override
    public final Object apply(Object localeString) {
        try {
            // A string without "_" has no parts[1]; it is logged and gives null as well.
            String[] parts = ((String) localeString).split("_");
            String lang = parts[0];
            String region = parts[1];
            return (new Locale.Builder()).setLanguage(lang).setRegion(region).build();
        } catch (Exception e) {
            com.lansavia.nomad.Logger.writeEntry(3, "NATIVE", e.getMessage(), null);
            return null;
        }
    }
}
