/*
 * Empty interface the manager can register a plug-in under as a lookup key.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface OpenAds {
}
