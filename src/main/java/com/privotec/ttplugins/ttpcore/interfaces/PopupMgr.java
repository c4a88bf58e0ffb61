/*
 * Contract for coordinating full-screen placements per source type. Callers report requests,
 * shows, failures and closes, ask shouldShow before showing, and get a status string for a
 * location.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
    void onShow(TTPsourceType sourceType, String location, String network);

    void onShow(TTPsourceType sourceType);

    void onDidShow(TTPsourceType sourceType);

    void onClose(TTPsourceType sourceType);

    void onShowFailed(TTPsourceType sourceType);

    void onRequestShow(TTPsourceType sourceType);

    boolean shouldShow(TTPsourceType sourceType);

    String shouldShowStatus(TTPsourceType sourceType, String location);
}
