/*
 * Logger reads the level before building any entry, so NONE also skips formatting and file writes.
 */
package com.uc.vadda.util.log;

/**
 * How much the {@link Logger} writes: FULL writes every entry, NONE writes nothing.
 */
public enum LogLevel {
    FULL,
    NONE
}
