// Stand-in for Unity's UnityPlayer, which the game brings: the current activity and the message
// to a game object, printed as one line of standard output. Not packed into the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
