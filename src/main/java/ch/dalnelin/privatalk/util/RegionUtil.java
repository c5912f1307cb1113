/*
 * Maps "es" to "es_419" and any other code, "en" included, to "en_us".
 */
package ch.dalnelin.privatalk.util;

public class RegionUtil {

    public static String getFormattedLanguage(String language) {

        switch (language) {
            case "es":
                return "es_419";

            case "en":
            default:
                return "en_us";
        }
    }
}
