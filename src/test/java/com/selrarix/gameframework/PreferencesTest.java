/*
 * Checks that preferences written through one GameActivity, used as IPreferences, are read back by
 * a second activity built afterwards for string, float and boolean values, and that a missing key
 * reports unset and yields the given default.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrarix.base.IPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Test
    public void preferencesAreKeptAcrossActivities()
    {
        IPreferences preferences = Robolectric.buildActivity(GameActivity.class).create().get();
        assertFalse(preferences.isPreferenceSet("name"));
        assertEquals("none", preferences.getPreference("name", "none"));
        preferences.setPreference("name", "monster");
        preferences.setPreference("volume", 0.25f);
        preferences.setPreference("tutorial", true);

        IPreferences next = Robolectric.buildActivity(GameActivity.class).create().get();
        assertTrue(next.isPreferenceSet("name"));
        assertEquals("monster", next.getPreference("name", "none"));
        // A delta of 0 asks for an exact match, which 0.25 can meet as it is exact in binary.
        assertEquals(0.25f, next.getPreference("volume", 1.0f), 0);
        assertTrue(next.getPreference("tutorial", false));
    }
}
