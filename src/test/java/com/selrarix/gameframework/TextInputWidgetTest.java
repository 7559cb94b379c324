/*
 * Checks the widget's input filters: a length limit counted in code points, an allowed-character
 * set applied to each typed or pasted string, and the flag that picks auto-correct or no
 * suggestions for the input type.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextInputWidgetTest
{
    @Test
    public void filtersLimitCodePointsAndKeepOnlyAllowedCharacters()
    {
        TextInputWidget widget = new TextInputWidget(RuntimeEnvironment.getApplication(), new TextInputNative(r -> { }));
        // Limit 3, allowed a, b and the surrogate pair, auto-correct off.
        widget.setFilters(3, "ab\uD83D\uDE00", false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, widget.getInputType());

        Editable text = widget.getText();
        text.append("a");
        // x is not in the set and is dropped.
        text.append("x");
        text.append("b");
        // A surrogate pair counts as one character.
        text.append("\uD83D\uDE00");
        // A fourth code point would pass the limit of 3, so this a is dropped.
        text.append("a");
        assertEquals("ab\uD83D\uDE00", text.toString());
        // A paste that would go past the limit is dropped whole.
        text.clear();
        text.append("a");
        text.append("bab");
        assertEquals("a", text.toString());

        // Pasted text keeps its allowed characters; a null set allows all.
        text.clear();
        // x and y are stripped, leaving abb, three code points within the limit.
        text.append("axbyb");
        assertEquals("abb", text.toString());
        widget.setFilters(10, null, true);
        // With the limit at 10 and no set, xyz is kept, six characters in all.
        text.append("xyz");
        assertEquals("abbxyz", text.toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, widget.getInputType());
    }
}
