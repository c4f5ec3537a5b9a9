// Stand-in for the container's logging interface: the members this project calls.
package atg.nucleus.logging;

public interface ApplicationLogging {
    boolean isLoggingDebug();
    boolean isLoggingInfo();
    boolean isLoggingWarning();
    boolean isLoggingError();

    void logDebug(String pMessage);
    void logDebug(Throwable pThrowable);
    void logDebug(String pMessage, Throwable pThrowable);
    void logInfo(String pMessage);
    void logInfo(Throwable pThrowable);
    void logInfo(String pMessage, Throwable pThrowable);
    void logWarning(String pMessage);
    void logWarning(Throwable pThrowable);
    void logWarning(String pMessage, Throwable pThrowable);
    void logError(String pMessage);
    void logError(Throwable pThrowable);
    void logError(String pMessage, Throwable pThrowable);
}
