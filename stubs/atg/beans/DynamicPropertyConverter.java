// Stand-in for the container's value converter interface.
package atg.beans;

public interface DynamicPropertyConverter {
    Object convertValue(Class<?> pType, Object pValue);
}
