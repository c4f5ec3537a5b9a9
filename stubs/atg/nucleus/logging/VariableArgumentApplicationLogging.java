// Stand-in for the container's pattern logging interface. In a pattern "{N}" is argument N and
// "{N.prop}" is the bean property "prop" of argument N.
package atg.nucleus.logging;

public interface VariableArgumentApplicationLogging extends ApplicationLogging {
    void vlogDebug(String pPattern, Object... pArgs);
    void vlogDebug(Throwable pThrowable, String pPattern, Object... pArgs);
    void vlogInfo(String pPattern, Object... pArgs);
    void vlogInfo(Throwable pThrowable, String pPattern, Object... pArgs);
    void vlogWarning(String pPattern, Object... pArgs);
    void vlogWarning(Throwable pThrowable, String pPattern, Object... pArgs);
    void vlogError(String pPattern, Object... pArgs);
    void vlogError(Throwable pThrowable, String pPattern, Object... pArgs);
}
