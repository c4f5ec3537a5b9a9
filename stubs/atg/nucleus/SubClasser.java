// Stand-in for the container's subclassing hook; this container passes none, so it has no members.
package atg.nucleus;

public interface SubClasser {

    class Utilities {
        /** Makes an instance of pClass through its no-argument constructor. */
        public static Object createInstanceUsingSubClasser(SubClasser pSubClasser, Class<?> pClass, Nucleus pNucleus,
                PropertyConfiguration pConfiguration, Object pPreviousInstance) throws ReflectiveOperationException {
            return pClass.getDeclaredConstructor().newInstance();
        }
    }
}
