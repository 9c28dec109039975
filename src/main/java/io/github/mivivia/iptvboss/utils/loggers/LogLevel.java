/*
 * Verbosity levels; declaration order matters because Logger compares ordinals, INFO below
 * VERBOSE.
 */
package io.github.mivivia.iptvboss.utils.loggers;

public enum LogLevel {
    INFO, VERBOSE
}
