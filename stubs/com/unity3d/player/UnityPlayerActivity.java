// Stand-in for the Unity engine: the engine's player activity is not rebuilt. This plain Activity
// lets the plug-in's activity, which extends it, start and run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
