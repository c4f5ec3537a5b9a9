// Stand-in for the container's XML file exception.
package atg.xml;

public class XMLFileException extends Exception {
    public XMLFileException(String pMessage) {
        super(pMessage);
    }
}
