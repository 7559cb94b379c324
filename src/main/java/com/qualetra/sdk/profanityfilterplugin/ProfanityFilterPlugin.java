/*
 * Checks words against word lists loaded from the app assets at profanityfilter/<language>.txt,
 * one entry per line. setDisplayLanguage must be called before isBlacklisted will match anything.
 * It replaces the list with the file for the chosen language and, for any language other than
 * "en", adds the English file as well. isBlacklisted trims the word and looks it up lowercased
 * under both English and active-locale rules.
 */
package com.qualetra.sdk.profanityfilterplugin;

import android.app.Application;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class ProfanityFilterPlugin extends FlareSDKPlugin implements IProfanityFilterPlugin
{
    public static final String DEFAULT_LANGUAGE = "en";
    public static final Locale DEFAULT_LOCALE = new Locale(DEFAULT_LANGUAGE);

    public static final String LOG_TAG = "ProfanityFilterPlugin";

    /**
     * Holds the file lines exactly as read, neither trimmed nor lowercased, so only lowercase
     * entries can ever match.
     */
    private HashSet<String> wordList;
    private String activeLanguage = null;
    private Locale activeLocale;


    public ProfanityFilterPlugin(Application application)
    {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment)
    {
        return true;
    }

    @Override
    public void setDisplayLanguage(String language)
    {
        // A null or empty language clears the active language, so isBlacklisted returns false
        // until a new one is set; the loaded list is kept.
        if (language == null || language.isEmpty()) {
            activeLanguage = null;
            return;
        }

        language = language.toLowerCase();
        // The comparison is made after lowercasing, so "EN-us" after "en-US" skips the reload.
        if (language.equals(activeLanguage))
        {
            return;
        }

        activeLanguage = language;
        // "pt-br" builds its locale from "pt".
        activeLocale = new Locale(getLocaleIdentifier(activeLanguage));
        Logger.info(LOG_TAG, "Set profanity language: " + activeLanguage);

        // The chosen language replaces the set first, then English is appended.
        loadFile(activeLanguage, false);

        if(!activeLanguage.equals(DEFAULT_LANGUAGE)) {
            loadFile(DEFAULT_LANGUAGE, true);
        }
    }

    @Override
    public boolean isBlacklisted(String word)
    {
        if(activeLanguage == null)
        {
            Logger.error(LOG_TAG, "No language set! 'isBlacklisted' will not work correctly until a display language is set");
            return false;
        }

        if(word == null)
        {
            return false;
        }

        word = word.trim();
        // Both lowercasings are tried because they can differ; for example, "I" lowercases to a
        // dotless i under Turkish rules but to "i" under English rules.
        return wordList.contains(word.toLowerCase(DEFAULT_LOCALE)) || wordList.contains(word.toLowerCase(activeLocale));
    }

    private void loadFile(final String language, boolean append)
    {
        // A missing or unreadable file is logged only, leaving the set empty when replacing, or
        // partly filled if reading failed partway through.
        if(!append) {
            wordList = new HashSet<String>();
        }
        String filePath = "profanityfilter/" + language + ".txt";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(application.getAssets().open(filePath))))
        {
            String line;
            while((line = br.readLine()) != null)
            {
                wordList.add(line);
            }
        }
        catch(Exception exception)
        {
            Logger.error(LOG_TAG, "Loading word filter file(" +  language + ") failed! Exception: " + exception + ", " + exception.getMessage());
        }
    }

    private String getLocaleIdentifier(String localeString)
    {
        // Keeps the text before the first hyphen, or the whole string when there is none.
        int index = localeString.indexOf("-");
        return index != -1 ? localeString.substring(0, index) : localeString;
    }
}
