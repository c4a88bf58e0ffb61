/*
 * Contract the cross-promotion plug-in is looked up by: show at a location, check readiness.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface CrossPromotion {
    boolean show(String location);

    boolean isReady();
}
