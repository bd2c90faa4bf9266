/*
 * Decides whether a phone number string has an accepted mobile format, using one set of patterns
 * when the prefix code is "86" and another for any other prefix. Each pattern must match the whole
 * string, so separators, a leading plus or an included country code make the check fail.
 */
package com.peltebex.touristapp.utils;

import java.util.regex.Pattern;

public class checkMSISDN {
    public static boolean checkNumber(String number, String prefixCode) {

        // String.matches needs the whole prefixCode to equal "86", so "+86" or "086" take the
        // other branch; a null prefixCode throws NullPointerException.
        if (prefixCode.matches("86")) {

            // Eleven-digit numbers: for example "13812345678" matches here because 138 falls
            // within 13[5-9].
            if (Pattern.compile("[1][3][5-9]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][3][4][0-8]\\d{7}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][9]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][8]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][0]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][7]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][1]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][5][2]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][8][8]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][4][7]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][8][7]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][8][2]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][8][3]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][8][4]\\d{8}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[1][7][8]\\d{8}").matcher(number).matches()) {
                return true;
            }
        } else { // other prefix code

            // Other prefixes accept eight-digit numbers starting 51, 53, 54, 56, 59, 6 or 9;
            // "91234567" passes, while "52345678" does not.
            if (Pattern.compile("[5][1]\\d{6}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[5][3]\\d{6}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[5][4]\\d{6}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[5][6]\\d{6}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[5][9]\\d{6}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[6]\\d{7}").matcher(number).matches()) {
                return true;
            } else if (Pattern.compile("[9]\\d{7}").matcher(number).matches()) {
                return true;
            }
        }
        // Reached only when no pattern in the chosen branch matched.
        return false;
    }
}
