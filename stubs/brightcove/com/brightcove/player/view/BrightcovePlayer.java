// Stand-in: the Brightcove player SDK's player activity, which hosts its video view.
package com.brightcove.player.view;

import android.app.Activity;

public class BrightcovePlayer extends Activity {
    protected BrightcoveExoPlayerVideoView brightcoveVideoView;
}
