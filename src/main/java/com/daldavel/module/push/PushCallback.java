package com.daldavel.module.push;

/**
 * Receives the pushes delivered to the game.
 */
public interface PushCallback {
    void onReceivedGCMPush(int pushType, int pushId);

    void onReceivedLocalPush(int pushType, int pushId);
}
