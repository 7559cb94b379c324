/*
 * Checks the result codes of Process.openURL: 0 when it starts a view intent for the URL, 1 for a
 * null activity or a null or empty URL, and 2 when no activity can take the intent.
 */
package com.selrarix.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest
{
    @Test
    public void openUrlStartsAViewAndReportsBadInput()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(0, Process.openURL(activity, "https://example.com/page"));
        // getNextStartedActivity hands back the intent the activity started, so its action and
        // data can be checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());

        assertEquals(1, Process.openURL(null, "https://example.com"));
        assertEquals(1, Process.openURL(activity, null));
        assertEquals(1, Process.openURL(activity, ""));
        // No browser installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(2, Process.openURL(activity, "https://example.com/page"));
    }
}
