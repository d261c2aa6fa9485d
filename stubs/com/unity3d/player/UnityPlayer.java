// Stand-in for Unity's UnityPlayer: the game supplies the real one. Not packaged.
// UnitySendMessage writes the call to the log under tag "Unity", as Unity would receive it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + " " + message);
    }
}
