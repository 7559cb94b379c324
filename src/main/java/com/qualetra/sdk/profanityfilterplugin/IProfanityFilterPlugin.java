package com.qualetra.sdk.profanityfilterplugin;

/**
 * The display language decides which word lists isBlacklisted checks.
 */
public interface IProfanityFilterPlugin {
    /**
     * Set the displayed language of your game. Should be either a full locale comprised of i.e. "en-US" followed by a
     * hyphen and locale identifier, or just a locale identifier i.e. "en". 
     * @param language Locale identifier
     */
    void setDisplayLanguage(String language);

    /**
     * Checks if a word is blacklisted according to the host applications "whitelist".
     * @param word Text to check against the blacklist.
     * @return   True if word is blacklisted.
     */
    boolean isBlacklisted(String word);

}
