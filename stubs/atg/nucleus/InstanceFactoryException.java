// Stand-in for the container's exception for a component that an InstanceFactory cannot make.
package atg.nucleus;

public class InstanceFactoryException extends Exception {
    public InstanceFactoryException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
