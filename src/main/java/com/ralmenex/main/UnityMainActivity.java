package com.ralmenex.main;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity, which Android starts and the notifications open.
 */
public class UnityMainActivity extends UnityPlayerActivity {
}
