// Stand-in for the container's interface of a component that makes other components
// (named by "$instanceFactory" in a component's properties).
package atg.nucleus;

public interface InstanceFactory {
    Object createInstance(Nucleus pNucleus, PropertyConfiguration pConfiguration, SubClasser pSubClasser,
            Object pPreviousInstance) throws InstanceFactoryException;

    boolean copyState(Nucleus pNucleus, PropertyConfiguration pConfiguration, Object pNewInstance,
            Object pPreviousInstance);
}
