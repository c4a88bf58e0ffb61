/*
 * The four states of a cross promotion, from not cached through caching and cached to showing.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

public enum CrossPromotionStatus {
    NotCached,
    Caching,
    Cached,
    Showing
}
