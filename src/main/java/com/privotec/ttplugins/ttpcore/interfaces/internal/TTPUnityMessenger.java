/*
 * Sends a method name and a message string to the Unity side.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);
}
