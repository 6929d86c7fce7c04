// Stand-in for the Unity engine's player (the engine is not rebuilt here): holds the current
// activity and, instead of calling the game's scripts, keeps every message sent to them in order
// as "gameObject.method(message)" and prints it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** What the game's scripts would have received, oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(received);
        System.out.println("Unity received " + received);
    }
}
