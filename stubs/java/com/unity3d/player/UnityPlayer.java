package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player class (Unity cannot run here): the host sets
 * currentActivity, and every message the SDK sends back to the game is printed and kept.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    /**
     * Unity delivers to gameObject's method. Here only the text is kept.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(message);
            messages.notifyAll();
        }
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
    }
}
