/*
 * Forwards social sign-in and sign-out callbacks to Unity by method name through the supplied
 * messenger, each with an empty payload.
 */
package com.privotec.ttplugins.tt_plugins_social.unity;

import com.privotec.ttplugins.tt_plugins_social.TTPSocialDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

public class TTPUnitySocialDelegate implements TTPSocialDelegate {

    private TTPUnityMessenger mUnityMessenger;

    public TTPUnitySocialDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onSignIn(boolean isConnected) {
        // The boolean picks which Unity method is called, so a failed sign-in arrives as a
        // separate OnSocialSignInFail message rather than as a flag.
        if (isConnected) {
            mUnityMessenger.unitySendMessage("OnSocialSignInSuccess", "");
        } else {
            mUnityMessenger.unitySendMessage("OnSocialSignInFail", "");
        }
    }

    @Override
    public void onSignOut() {
        mUnityMessenger.unitySendMessage("OnSocialSignOut", "");
    }
}
