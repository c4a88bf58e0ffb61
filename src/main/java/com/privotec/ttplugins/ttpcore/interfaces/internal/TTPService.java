/*
 * Lives in the internal package, so the manager never uses it as a lookup key.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
