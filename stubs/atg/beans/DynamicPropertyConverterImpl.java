// Stand-in for the container's value converter: text to numbers, booleans and comma-separated
// String arrays, and any value to its text.
package atg.beans;

public class DynamicPropertyConverterImpl implements DynamicPropertyConverter {
    public static final DynamicPropertyConverter CONVERTER = new DynamicPropertyConverterImpl();

    /** Converts pValue to pType; returns null when it has no conversion for pType. */
    public Object convertValue(Class<?> pType, Object pValue) {
        if (pValue == null || pType.isInstance(pValue)) {
            return pValue;
        }
        String text = pValue.toString().trim();
        if (pType == String.class) return pValue.toString();
        if (pType == int.class || pType == Integer.class) return Integer.valueOf(text);
        if (pType == long.class || pType == Long.class) return Long.valueOf(text);
        if (pType == boolean.class || pType == Boolean.class) {
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("Not a boolean: \"" + text + "\"");
            }
            return Boolean.valueOf(text);
        }
        if (pType == String[].class) {
            String[] values = text.isEmpty() ? new String[0] : text.split(",");
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].trim();
            }
            return values;
        }
        return null;
    }
}
