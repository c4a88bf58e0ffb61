/*
 * Receives sign-in results as true or false, plus sign-out notices, from TTPSocial.
 */
package com.privotec.ttplugins.tt_plugins_social;

public interface TTPSocialDelegate {
    void onSignIn(boolean signedIn);
    void onSignOut();
}
