/*
 * Lets callers register a listener told of consent updates and each received TTID.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTIDProvider {
    interface Listener {
        void onConsentUpdate();

        void onReceivedTTID(String ttid);
    }

    void registerToTTID(Listener listener);
}
