/*
 * Static helpers that read recognized speech as yes/no answers or as numbers.
 */
package com.obtafen.epda2.flow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechUtils {

    /**
     * Compares the whole string, ignoring case, so "ja bitte" counts as neither yes nor no.
     */
    public static boolean isYes(String text) {
        return text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("ja") || text.equalsIgnoreCase("richtig") || text.equalsIgnoreCase("das ist richtig");
    }

    public static boolean isNo(String text) {
        return text.equalsIgnoreCase("no") || text.equalsIgnoreCase("nein") || text.equalsIgnoreCase("falsch") || text.equalsIgnoreCase("das ist nicht richtig");
    }

    /**
     * Takes the first run of digits with an optional decimal comma, e.g. "12,50 Euro" gives 12.5.
     * The text is parsed as a float, so the result has float precision; it is NaN when there are
     * no digits.
     */
    static Double parseNumber(String amount) {
        Pattern p = Pattern.compile("[0-9]+\\,?[0-9]*");
        Matcher m = p.matcher(amount);
        while (m.find()) {
            return (double) Float.parseFloat(m.group().replace(',', '.'));
        }
        return Double.NaN;
    }

    /**
     * The spoken word "minus" takes priority: "minus 5" gives -5.0 via parseNumber. Otherwise a
     * leading sign character is kept, e.g. "-3,5" gives -3.5.
     */
    static Double parseSignedNumber(String amount) {
        {
            Pattern p = Pattern.compile("minus ?[0-9]+\\,?[0-9]*");
            Matcher m = p.matcher(amount);
            while (m.find()) {
                return -parseNumber(m.group());
            }
        }
        {
            Pattern p = Pattern.compile("[\\+|-]?[0-9]+\\,?[0-9]*");
            Matcher m = p.matcher(amount);
            while (m.find()) {
                return (double) Float.parseFloat(m.group().replace(',', '.'));
            }
        }
        return Double.NaN;
    }

}
