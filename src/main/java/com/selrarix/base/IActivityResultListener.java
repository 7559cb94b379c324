package com.selrarix.base;

import android.content.Intent;

/**
 * Receives the activity's lifecycle calls and activity results; GameActivity routes them to every
 * registered listener.
 */
public interface IActivityResultListener
{
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
