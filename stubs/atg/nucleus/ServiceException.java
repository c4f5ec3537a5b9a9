// Stand-in for the container's service start/stop exception.
package atg.nucleus;

public class ServiceException extends Exception {
    public ServiceException(String pMessage) {
        super(pMessage);
    }

    public ServiceException(Throwable pCause) {
        super(pCause);
    }

    public ServiceException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
