/*
 * Describes the default locale's number layout as one string: grouping separator, grouping size as
 * decimal digits, then decimal separator.
 */
package com.jaldevan.numberformatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

class Format {
    static String getFormat() {
        try {
            NumberFormat tFormatter = NumberFormat.getInstance(Locale.getDefault());
            // A formatter that is not a DecimalFormat is replaced by a new DecimalFormat, so a
            // comma-grouped locale with a point decimal yields ",3.".
            DecimalFormat tDecimalFormatter = tFormatter instanceof DecimalFormat ? (DecimalFormat) tFormatter : new DecimalFormat();
            return tDecimalFormatter.getDecimalFormatSymbols().getGroupingSeparator() +
                    Integer.toString(tDecimalFormatter.getGroupingSize()) +
                    tDecimalFormatter.getDecimalFormatSymbols().getDecimalSeparator();
        } catch (IllegalArgumentException e) {
            return ",3.";
        }
    }
}
