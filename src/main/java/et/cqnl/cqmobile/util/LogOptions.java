package et.cqnl.cqmobile.util;

/**
 * Available options for loggers.
 */
public enum LogOptions {
    /**
     * These options are passed together as an EnumSet to the ILogger overloads.
     */
    NONE,
    TOAST_SHOW_SHORT,
    TOAST_SHOW_LONG,
    TOAST_ALLOW_ALWAYS,
    LOG_ALWAYS
}
