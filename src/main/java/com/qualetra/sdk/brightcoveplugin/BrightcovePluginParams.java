/*
 * Options for one video playback; fields left unset keep the defaults shown here.
 */
package com.qualetra.sdk.brightcoveplugin;

public class BrightcovePluginParams
{
    public String videoId = "";

    public String deliveryId = "";

    public String endcardUrl = null;

    public String actionUrl = null;

    public boolean autoClose = false;

    public int closeButtonDelay = 0;
}
