/*
 * Stand-in for Unity's UnityPlayerActivity (the engine cannot be had here): a plain activity that
 * sets UnityPlayer.currentActivity when it is created, as Unity does. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
