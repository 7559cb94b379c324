package com.qualetra.sdk.social;

/**
 * Manages the opening and sharing of social pages.
 * <p>
 * The configuration maps a social name to a list of URL format strings.
 */
public interface ISocialSystem {

    /**
     * Opens a social media url (E.g. Facebook) based on the configuration available to the class.
     * @param identifier Identifier in 'social name - URL' map
     * @param userName the user name for 'userName' formatting in the URL
     * @return <code>true</code> if one of the configured URLs could be opened, <code>false</code> otherwise.
     */
    boolean openSocialPage(String identifier, String userName);

    /**
     * Opens a URL and falls back to another URL if it fails.
     *
     * @param preferredUrl  URL to try opening first.
     * @param fallbackUrl   the alternative URL which will be opened if <code>preferredUrl</code> could not be opened. If no fallback is desired, leave as <code>null</code>.
     * @return <code>true</code> if one of the URLs could be opened, <code>false</code> otherwise.
     */
    public boolean openSocialPageWithUrl(String preferredUrl, String fallbackUrl);

    /**
     * Shorthand for <code>openSocialPageWithUrl(preferredUrl, null)</code>
     * @param preferredUrl URL to open
     */
    boolean openSocialPageWithUrl(String preferredUrl);

    /**
     * Opens the Android share view with the given URL and a description.
     *
     * @param url the URL which will be put into the text field view
     * @param description the sharer's description to accompany the URL
     */
    public void shareLinkWithDescription(String url, String description);
}
