package ch.dalnelin.privatalk.activity;

/**
 * Tells a North American (+1) number from the digits it is written with.
 */
public final class PhoneNumberUtil {

    private PhoneNumberUtil() {

    }

    /**
     * True for "+1", "001" or "1" followed by a ten-digit number; spaces, dashes, dots and
     * parentheses are ignored.
     */
    public static boolean isUSANumber(String phoneNumber) {

        if (phoneNumber == null) {

            return false;
        }

        String number = phoneNumber.replaceAll("[\\s\\-().]", "");

        if (number.startsWith("+")) {

            number = number.substring(1);

        } else if (number.startsWith("00")) {

            number = number.substring(2);
        }

        return number.matches("1[2-9]\\d{9}");
    }
}
