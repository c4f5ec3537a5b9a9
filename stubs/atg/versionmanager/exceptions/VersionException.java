// Stand-in for the publishing platform's version exception.
package atg.versionmanager.exceptions;

public class VersionException extends Exception {
    public VersionException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
