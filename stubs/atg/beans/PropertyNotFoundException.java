// Stand-in for the container's exception for a bean property that does not exist.
package atg.beans;

public class PropertyNotFoundException extends Exception {
    public PropertyNotFoundException(String pMessage) {
        super(pMessage);
    }
}
