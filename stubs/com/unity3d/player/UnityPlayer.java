package com.unity3d.player;

/**
 * Stand-in for the Unity engine (not rebuilt): prints each message the SDK sends to the game.
 */
public class UnityPlayer {
    /**
     * This only prints, while Unity calls the method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
