/*
 * Consent states. fromString trims and matches names without regard to case, so " ua " gives UA,
 * and null or unmatched text gives UNKNOWN.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN,
    UA,
    NE,
    PA;

    public static ConsentType fromString(String value) {
        if (value != null) {
            for (ConsentType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
