// Stand-in for the container's base component: logging flags and log lines on standard output,
// the component's Nucleus and name, start and stop hooks, and its admin servlet.
package atg.nucleus;

import atg.beans.DynamicBeans;
import atg.nucleus.logging.VariableArgumentApplicationLogging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

public class GenericService implements VariableArgumentApplicationLogging {
    private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)(?:\\.(\\w+))?\\}");

    private Nucleus mNucleus;
    private String mAbsoluteName;
    private Servlet mAdminServlet;
    private boolean mLoggingDebug = false;
    private boolean mLoggingInfo = true;
    private boolean mLoggingWarning = true;
    private boolean mLoggingError = true;

    public Nucleus getNucleus() {
        return mNucleus;
    }

    public void setNucleus(Nucleus pNucleus) {
        mNucleus = pNucleus;
    }

    public String getAbsoluteName() {
        return mAbsoluteName;
    }

    public void setAbsoluteName(String pAbsoluteName) {
        mAbsoluteName = pAbsoluteName;
    }

    public Object resolveName(String pName) {
        return getNucleus().resolveName(pName);
    }

    public void doStartService() throws ServiceException {
    }

    public void doStopService() throws ServiceException {
    }

    protected Servlet createAdminServlet() {
        return new ServiceAdminServlet(this, getNucleus());
    }

    /** The servlet that the Nucleus serves for this component at /nucleus/&lt;absolute name&gt;. */
    public synchronized Servlet getAdminServlet() {
        if (mAdminServlet == null) {
            mAdminServlet = createAdminServlet();
        }
        return mAdminServlet;
    }

    public boolean isLoggingDebug() { return mLoggingDebug; }
    public void setLoggingDebug(boolean pLogging) { mLoggingDebug = pLogging; }
    public boolean isLoggingInfo() { return mLoggingInfo; }
    public void setLoggingInfo(boolean pLogging) { mLoggingInfo = pLogging; }
    public boolean isLoggingWarning() { return mLoggingWarning; }
    public void setLoggingWarning(boolean pLogging) { mLoggingWarning = pLogging; }
    public boolean isLoggingError() { return mLoggingError; }
    public void setLoggingError(boolean pLogging) { mLoggingError = pLogging; }

    public void logDebug(String pMessage) { log("debug", pMessage, null); }
    public void logDebug(Throwable pThrowable) { log("debug", null, pThrowable); }
    public void logDebug(String pMessage, Throwable pThrowable) { log("debug", pMessage, pThrowable); }
    public void logInfo(String pMessage) { log("info", pMessage, null); }
    public void logInfo(Throwable pThrowable) { log("info", null, pThrowable); }
    public void logInfo(String pMessage, Throwable pThrowable) { log("info", pMessage, pThrowable); }
    public void logWarning(String pMessage) { log("warning", pMessage, null); }
    public void logWarning(Throwable pThrowable) { log("warning", null, pThrowable); }
    public void logWarning(String pMessage, Throwable pThrowable) { log("warning", pMessage, pThrowable); }
    public void logError(String pMessage) { log("error", pMessage, null); }
    public void logError(Throwable pThrowable) { log("error", null, pThrowable); }
    public void logError(String pMessage, Throwable pThrowable) { log("error", pMessage, pThrowable); }

    public void vlogDebug(String pPattern, Object... pArgs) { vlogDebug(null, pPattern, pArgs); }
    public void vlogInfo(String pPattern, Object... pArgs) { vlogInfo(null, pPattern, pArgs); }
    public void vlogWarning(String pPattern, Object... pArgs) { vlogWarning(null, pPattern, pArgs); }
    public void vlogError(String pPattern, Object... pArgs) { vlogError(null, pPattern, pArgs); }

    public void vlogDebug(Throwable pThrowable, String pPattern, Object... pArgs) {
        if (isLoggingDebug()) logDebug(format(pPattern, pArgs), pThrowable);
    }

    public void vlogInfo(Throwable pThrowable, String pPattern, Object... pArgs) {
        if (isLoggingInfo()) logInfo(format(pPattern, pArgs), pThrowable);
    }

    public void vlogWarning(Throwable pThrowable, String pPattern, Object... pArgs) {
        if (isLoggingWarning()) logWarning(format(pPattern, pArgs), pThrowable);
    }

    public void vlogError(Throwable pThrowable, String pPattern, Object... pArgs) {
        if (isLoggingError()) logError(format(pPattern, pArgs), pThrowable);
    }

    /** Replaces "{N}" with argument N and "{N.prop}" with property prop of argument N. */
    static String format(String pPattern, Object[] pArgs) {
        Matcher matcher = ARGUMENT.matcher(pPattern);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            Object value = (pArgs != null && index < pArgs.length) ? pArgs[index] : null;
            if (value != null && matcher.group(2) != null) {
                value = DynamicBeans.getPropertyValue(value, matcher.group(2));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * This stub prints each log line to standard output, whereas ATG's GenericService hands log
     * events to the component's log listeners.
     */
    private void log(String pLevel, String pMessage, Throwable pThrowable) {
        System.out.println("**** " + pLevel + "\t" + getAbsoluteName() + "\t"
                + (pMessage != null ? pMessage : String.valueOf(pThrowable)));
        if (pThrowable != null) {
            pThrowable.printStackTrace(System.out);
        }
    }
}
