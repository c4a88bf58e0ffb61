/*
 * Names the kind of full-screen placement passed to PopupMgr calls.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPsourceType {
    TTP_INTERSTITIAL,
    TTP_OPENADS,
    TTP_LOADING_SCREEN
}
