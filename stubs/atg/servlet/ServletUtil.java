// Stand-in for the container's servlet helpers: the request that the Nucleus serves on this thread.
package atg.servlet;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
    private static final ThreadLocal<HttpServletRequest> sCurrentRequest = new ThreadLocal<HttpServletRequest>();

    /** This container is not WebLogic. */
    public static boolean isWebLogic() {
        return false;
    }

    public static HttpServletRequest getCurrentRequest() {
        return sCurrentRequest.get();
    }

    public static void setCurrentRequest(HttpServletRequest pRequest) {
        sCurrentRequest.set(pRequest);
    }
}
