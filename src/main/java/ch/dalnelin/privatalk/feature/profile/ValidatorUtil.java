/*
 * Two factories build ValidatedEditTextPreference.Validator lambdas that return an error message
 * for rejected text and null for accepted text, and a formatter shows byte counts in steps of
 * 1024. Both validators treat null as empty and trim before testing.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;

/**
 * Validators for the profile entries and a readable file size.
 */
public final class ValidatorUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private ValidatorUtil() {

    }

    public static ValidatedEditTextPreference.Validator createNotEmptyEntryValidator(final String emptyMessage) {

        return text -> TextUtils.isEmpty(text == null ? null : text.trim()) ? emptyMessage : null;
    }

    public static ValidatedEditTextPreference.Validator createEmailEntryValidator(final String emptyMessage,
                                                                                  final String formatMessage) {

        return text -> {

            String email = text == null ? "" : text.trim();

            if (email.isEmpty()) {

                return emptyMessage;
            }

            // The whole trimmed text has to match the pattern, not just part of it.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches() ? null : formatMessage;
        };
    }

    public static String getFileSizeWithUnits(Locale locale, long size) {

        if (size < 1024) {

            // Negative sizes also land here and print as 0 B.
            return String.format(locale, "%d %s", Math.max(size, 0), UNITS[0]);
        }

        double value = size;
        int unit = 0;

        // Example: 1536 divides once to 1.5 at unit 1, giving 1.5 KB with the locale's decimal
        // mark. From 1024 TB up, the value stays in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {

            value /= 1024;
            unit++;
        }

        return String.format(locale, "%.1f %s", value, UNITS[unit]);
    }
}
