/*
 * Looks up the pattern for the key in the messages bundle for the given locale and fills its
 * placeholders with MessageFormat in that same locale.
 */
package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Texts of the bundle {@code ch/so/agi/gretl/i18n/messages.properties}. */
public final class Messages {
    private Messages() {}

    public static String format(Locale locale, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale).getString(key);
        return new MessageFormat(pattern, locale).format(args);
    }
}
