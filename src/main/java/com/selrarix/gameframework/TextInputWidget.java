/*
 * Wraps an EditText as a single-line input whose text the native game side receives through a
 * TextInputNative object. setFilters installs two InputFilters that share the widget's fields: one
 * removes characters not in an allowed set, then the other rejects any edit that would push the
 * text past a code-point limit. The input connection it hands to the soft keyboard is adjusted to
 * show a Done action and no fullscreen editor. A Back key release while the widget is visible is
 * reported to the native side as the keyboard closing.
 */
package com.selrarix.gameframework;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Surrogate pairs are handled as single characters throughout, so limits and the allowed set work
 * on code points rather than UTF-16 units.
 */
public class TextInputWidget extends EditText
{
    private TextInputNative m_native;
    private int m_maxCharacterCount;

    public TextInputWidget(Context context, TextInputNative textInputNative)
    {
        super(context);
        m_native = textInputNative;
        // Single-line mode keeps the field to one line.
        setSingleLine(true);
    }

    /**
     * Both filters run in array order, so the length check counts only the characters that the
     * character filter lets through.
     */
    public void setFilters(int maxCharacterCount, String allowedChars, boolean autocorrectEnabled)
    {
        m_allowedChars = allowedChars;
        m_maxCharacterCount = maxCharacterCount;
        // The filter instances are created in the field initializers before the constructor body
        // runs, so they already exist here. They read m_allowedChars and m_maxCharacterCount on
        // each edit, so those fields are assigned first.
        setFilters(new InputFilter[] {unicodeCharFilter, unicodeLengthFilter });

        // Autocorrect and suggestions are mutually exclusive here: enabling one flag means the
        // other is never set.
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (autocorrectEnabled)
            inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        else
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        setInputType(inputType);
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        // The fields are overwritten after super has filled them in, so these values replace
        // whatever EditText chose.
        InputConnection fic = super.onCreateInputConnection(editorInfo);
        editorInfo.hintText = "";
        editorInfo.initialCapsMode = 0;
        editorInfo.initialSelStart = -1;
        editorInfo.initialSelEnd = -1;
        editorInfo.label = "";
        // OR-ing keeps the flags super already set. NO_EXTRACT_UI and NO_FULLSCREEN keep the
        // keyboard from replacing the game screen with its own full-screen editor in landscape.
        editorInfo.imeOptions |= EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        return fic;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event)
    {
        // Only the UP half of a Back press counts, so one press notifies the native side once. A
        // hidden widget sends no notification.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getVisibility() == View.VISIBLE)
        {
            Log.w("keen", "[onKeyPreIme] keyboardClosed");
            m_native.onKeyboardClosed();
        }

        // Returning false lets the Back event continue through normal handling, so the keyboard
        // still closes itself.
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Reporting true makes the input method treat this view as a text editor.
        return true;
    }

    private InputFilter unicodeLengthFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // An empty source is a deletion, which can never exceed the limit, so it is always
            // accepted.
            if (end - start == 0)
                return null;

            int textLength = 0;
            if (dest != null && dest.length() > 0)
            {
                // The replaced range leaves the text.
                String destString = dest.toString();
                // Example: dest "hello" (5) with dstart 1, dend 3 gives 5 - 2 = 3 code points left
                // before the insertion is added.
                textLength = destString.codePointCount(0, destString.length()) - destString.codePointCount(dstart, dend);
            }
            // Counts the characters about to be inserted.
            textLength += Character.codePointCount(source, start, end);

            // Continuing the example with max 10, inserting "abcdefgh" gives 3 + 8 = 11, so the
            // whole insertion is rejected rather than cut down to fit.
            if (textLength <= m_maxCharacterCount)
            {
                // allow the typing
                return null;
            }
            else
            {
                // we have hit the character limit
                StringBuilder sb = new StringBuilder("");
                // Returning an empty sequence drops the entire insertion. Spanned sources get an
                // empty SpannableString so the result stays a Spanned.
                if (source instanceof Spanned)
                {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                }
                else
                {
                    return sb;
                }
            }
        }
    };

    /**
     * A null value disables character filtering, and every character passes.
     */
    private String m_allowedChars;
    private InputFilter unicodeCharFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Allowed characters are copied into out, so a partly rejected insertion still keeps
            // its valid characters. Example: allowed "abc" and source "abxc" yields "abc".
            StringBuilder out = new StringBuilder(end - start);
            String sourceStr = source.toString();

            boolean allowed = true;
            int currPos = start;
            while (currPos < end) {
                int cp = sourceStr.codePointAt(currPos);
                // Code points above 0xFFFF take two chars, and stepping by charCount keeps a
                // surrogate pair together for the contains check.
                int charCount = cp > 0xffff ? 2 : 1;

                CharSequence currChar = sourceStr.subSequence(currPos, currPos + charCount);
                if (m_allowedChars == null || m_allowedChars.contains(currChar))
                {
                    out.append(currChar);
                }
                else
                {
                    allowed = false;
                }

                currPos += charCount;
            }

            // Returning null when nothing was removed tells the framework to keep the source
            // unchanged.
            if (allowed)
                return null;

            if (source instanceof Spanned)
            {
                SpannableString sp = new SpannableString(out);
                TextUtils.copySpansFrom((Spanned) source, start, start + out.length(), null, sp, 0);
                return sp;
            }
            else
            {
                return out;
            }
        }
    };
}
