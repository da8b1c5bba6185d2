/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds only the
 * member the plug-in calls and writes each message to Android's log under the tag "Unity",
 * so that a run or a test can read what Unity was sent. The shipped jar leaves it out.
 */
package com.unity3d.player;

import android.util.Log;

/** Plain stand-in of Unity's player class. */
public class UnityPlayer {

    /** Logs "gameObject.methodName: message" under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
