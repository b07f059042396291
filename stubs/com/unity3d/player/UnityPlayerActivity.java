package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (Unity is not rebuilt here). A plain Activity:
 * the default callbackActivityName of sound notifications, and the activity that the README
 * example starts to make the game's calls from.
 */
public class UnityPlayerActivity extends Activity {
}
