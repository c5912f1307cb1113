/*
 * Checks phone numbers against per-region regular expressions taken from the Messaging instance's
 * cached region list. A number is valid if it fully matches the pattern of any region. The
 * by-country variant tries only regions whose title equals the given code. Patterns are compiled
 * anew on every call; one that throws is logged and skipped, and an empty list yields false.
 */
package ch.dalnelin.privatalk.util;

import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.message.Messaging;

import com.dalrovia.commons.logging.Console;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberValidationUtil {


    public static boolean containCountryCode(String phoneNumber) {


        // True for an international prefix, e.g. "+41..." or "0041..."; a null number throws.
        return phoneNumber.startsWith("+") ||
                phoneNumber.startsWith("00");
    }


    public static boolean isValidPhoneNumber(String phoneNumber) {


        List<Region> regions = Messaging.INSTANCE.getCachedRegions();

        for (Region region : regions) {

            try {


                String sourceString = phoneNumber;

                String regex = region.getRegex();

                Pattern pattern = Pattern.compile(regex);

                Matcher matcher = pattern.matcher(sourceString);

                // matches() needs the entire input to fit, so a pattern such as \d{9} rejects a
                // ten-digit number that contains nine matching digits.
                boolean matchFound = matcher.matches();

                if (matchFound) {
                    return true;
                }


            } catch (Exception e) {

                // Syntax error in the regular expression

                Console.error(e);

            }
        }

        return false;
    }

    public static boolean isValidPhoneNumberByCountry(String phoneNumber, String countryCode) {


        List<Region> regions = Messaging.INSTANCE.getCachedRegions();

        for (Region region : regions) {

            // countryCode is compared with the region title; with a non-empty region list, a null
            // countryCode throws here.
            if (!countryCode.equals(region.getTitle())) continue;

            try {


                String sourceString = phoneNumber;

                String regex = region.getRegex();

                Pattern pattern = Pattern.compile(regex);

                Matcher matcher = pattern.matcher(sourceString);

                boolean matchFound = matcher.matches();

                if (matchFound) {
                    return true;
                }


            } catch (Exception e) {

                // Syntax error in the regular expression

                Console.error(e);

            }
        }

        return false;
    }
}
