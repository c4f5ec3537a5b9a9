// Stand-in for the publishing platform's exception for an item the user may not read.
package atg.repository;

public class RepositorySecurityException extends Exception {
    public RepositorySecurityException(String pMessage) {
        super(pMessage);
    }
}
