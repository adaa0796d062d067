// Stand-in for the Unity engine: the engine is not rebuilt. UnitySendMessage hands each message
// on as one log line under the tag "Unity", where a test or the example can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + parameter + ")");
    }
}
