// Stand-in for the container's bean property access: sets a property from its text through the
// setter, and reads a property through its getter.
package atg.beans;

import atg.nucleus.Nucleus;
import atg.nucleus.ResolvingMap;
import atg.xml.XMLFile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class DynamicBeans {

    /**
     * Sets property pName of pBean from pText: numbers, booleans, strings, comma-separated String
     * arrays and "key=value" maps, host names, XML files on the config path, and for any other type
     * the component at that path.
     *
     * @throws PropertyNotFoundException when the bean has no setter for the property
     * @throws IllegalArgumentException when the text does not convert to the setter's type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void setPropertyValueFromString(Object pBean, String pName, String pText)
            throws PropertyNotFoundException {
        String setterName = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
        Method setter = null;
        for (Method method : pBean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1
                    && (setter == null || method.getParameterTypes()[0] == String.class)) {
                setter = method;
            }
        }
        if (setter == null) {
            throw new PropertyNotFoundException("No property \"" + pName + "\" in " + pBean.getClass().getName());
        }
        Class<?> type = setter.getParameterTypes()[0];
        Object value = DynamicPropertyConverterImpl.CONVERTER.convertValue(type, pText);
        if (value == null && Map.class.isAssignableFrom(type)) {
            Map map = type.isAssignableFrom(HashMap.class) ? new HashMap() : new ResolvingMap();
            for (String pair : pText.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            value = map;
        } else if (value == null && type == InetAddress.class) {
            try {
                value = InetAddress.getByName(pText);
            } catch (UnknownHostException uhe) {
                throw new IllegalArgumentException("Unknown host \"" + pText + "\"", uhe);
            }
        } else if (value == null && type == XMLFile.class) {
            value = new XMLFile(pText);
        } else if (value == null) {
            value = Nucleus.getGlobalNucleus().resolveName(pText);
        }
        try {
            setter.invoke(pBean, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Unable to set property \"" + pName + "\"", e);
        }
    }

    /** Returns property pName of pBean through a public getter, or null when there is none. */
    public static Object getPropertyValue(Object pBean, String pName) {
        String suffix = Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
        for (Class<?> type = pBean.getClass(); type != null; type = type.getSuperclass()) {
            Object value = invokeGetter(type, pBean, suffix);
            for (Class<?> face : type.getInterfaces()) {
                value = (value != null) ? value : invokeGetter(face, pBean, suffix);
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Object invokeGetter(Class<?> pType, Object pBean, String pSuffix) {
        if (!Modifier.isPublic(pType.getModifiers())) {
            return null;
        }
        for (String prefix : new String[] { "get", "is" }) {
            try {
                return pType.getMethod(prefix + pSuffix).invoke(pBean);
            } catch (ReflectiveOperationException e) {
                // try the next form
            }
        }
        return null;
    }
}
