package et.cqnl.cqmobile.util;

import java.util.EnumSet;

/**
 * The logger utility used to write log messages
 */
public interface ILogger {
    /**
     * Write a log message indicating information.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     */
    public void infoLog(String tag, String message);

    /**
     * Write a log message indicating information.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param options Extra options.
     */
    public void infoLog(String tag, String message, EnumSet<LogOptions> options);

    /**
     * Write a log message indicating an warning.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     */
    public void warningLog(String tag, String message);

    /**
     * Write a log message indicating a warning.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param options Extra options.
     */
    public void warningLog(String tag, String message, EnumSet<LogOptions> options);

    /**
     * Write a log message indicating an error.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     */
    public void errorLog(String tag, String message);

    /**
     * Write a log message indicating an error.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param options Extra options.
     */
    public void errorLog(String tag, String message, EnumSet<LogOptions> options);

    /**
     * Write a log message indicating an error.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param throwable the exception that occurred.
     */
    public void errorLog(String tag, String message, Throwable throwable);

    /**
     * Write a log message indicating an error.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param throwable the exception that occurred.
     * @param options Extra options.
     */
    public void errorLog(String tag, String message, Throwable throwable, EnumSet<LogOptions> options);

    /**
     * Write a log message indicating verbose logging. This should be used with messages containing very little logic or values
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     */
    public void verboseLog(String tag, String message);

    /**
     * Write a log message indicating verbose logging. This should be used with messages containing very little logic or values
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param options Extra options.
     */
    public void verboseLog(String tag, String message, EnumSet<LogOptions> options);

    /**
     * Write a log message indicating debug logging.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     */
    public void debugLog(String tag, String message);

    /**
     * Write a log message indicating debug logging.
     * @param tag used to indicate the area from which this log message was written.
     * @param message The message to log.
     * @param options Extra options.
     */
    public void debugLog(String tag, String message, EnumSet<LogOptions> options);
}
