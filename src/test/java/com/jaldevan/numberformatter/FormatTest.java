/*
 * Checks the three-character packed format (grouping separator, group size, decimal separator)
 * from the default locale: ",3." for the US and ".3," for Germany.
 */
package com.jaldevan.numberformatter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class FormatTest
{
    @Test
    public void formatPacksGroupingSeparatorGroupSizeAndDecimalSeparator()
    {
        Locale locale = Locale.getDefault();
        try
        {
            Locale.setDefault(Locale.US);
            assertEquals(",3.", Format.getFormat());
            Locale.setDefault(Locale.GERMANY);
            assertEquals(".3,", Format.getFormat());
        }
        finally
        {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
