/*
 * Stand-in for Unity's UnityPlayer (the engine cannot be had here): only the field the plug-in
 * reads, the activity that Unity's scripts run in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
