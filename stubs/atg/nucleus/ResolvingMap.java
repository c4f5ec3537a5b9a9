// Stand-in for the container's map property type, filled from "key=value,..." text.
package atg.nucleus;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class ResolvingMap extends HashMap {
}
